/*
 * Runs the installer's wizard panels without a display. A mocked WizardFrame is given to the panel
 * factory, and each test clicks radio buttons and types paths by searching the panels' component
 * trees. It then calls validatePanel, aboutToDisplay and the install panel's run in the order the
 * frame would. A small etim_installer.zip, zipped from a temporary folder, is installed by the
 * tests for a new Linux install and an upgrade. Validation failures would open a message box,
 * which throws without a display, so those messages are checked in the log instead.
 */
package com.solralio.etim.installer.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.solralio.commons.IOUtils;
import com.solralio.commons.wizard.WizardFrame;
import com.solralio.etim.installer.util.ZipUtil;
import com.solralio.etim.shared.LogBuffer;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer's panels as the wizard drives them: the wizard frame needs a display,
 * so a mock stands in for it and each test calls the panels' hooks in the frame's order.
 */
public class InstallerTest {

	/**
	 * The zip is made once in the working directory before all tests and deleted after them.
	 */
	private static final File ZIP = new File("etim_installer.zip");

	@ClassRule
	public static TemporaryFolder shipped = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * BeforeClass runs before any test instance is created, so the factory already has the mock
	 * frame when this field is set.
	 */
	private final WizardPanelsFactory panels = WizardPanelsFactory.sharedInstance();

	/** An etim_installer.zip in the working directory, as the build makes it. */
	@BeforeClass
	public static void makeInstallerZip() throws Exception {
		WizardFrame frame = mock(WizardFrame.class);
		// The mock's getComponentOrientation is given a non-null answer for any panel code that
		// reads the orientation.
		when(frame.getComponentOrientation()).thenReturn(ComponentOrientation.UNKNOWN);
		WizardPanelsFactory.setWizardFrame(frame);
		File folder = shipped.getRoot();
		// These paths, relative to the zipped folder, are where the tests later expect the files
		// under the install folder.
		IOUtils.writeTextFile(new File(folder, "lib/etim.jar"), "jar");
		IOUtils.writeTextFile(new File(folder, "props/etim.properties"), "PORT=5015\n");
		ZipUtil.createZipFile(folder, ZIP);
	}

	@AfterClass
	public static void removeInstallerZip() {
		ZIP.delete();
	}

	@Test
	public void newInstallOnLinux() throws Exception {
		// The folder is not created here; the new installation has to make it.
		File folder = new File(tmp.getRoot(), "etim");
		chooseOnLinux("New Installation");
		ChooseInstallLocationPanel location = panels.getChooseInstallLocationPanel();
		// After "New Installation" is chosen, the OS panel leads to the install location panel.
		assertEquals(location.getPanelID(), panels.getSelectOSPanel().getNextPanelID());
		type(location, folder.getPath());
		assertTrue(location.validatePanel());
		install();

		assertTrue(new File(folder, "lib/etim.jar").isFile());
		assertTrue(read(new File(folder, "classpaths_etim")).contains("./lib/etim.jar"));
		String environment = read(new File(folder, "lxsetenv.sh"));
		// JAVA_HOME comes from the path install() types into the JRE panel. ETIM_HOME is written
		// as the folder's canonical path.
		assertTrue(environment.contains("JAVA_HOME=\"" + System.getProperty("java.home") + "\""));
		assertTrue(environment.contains("ETIM_HOME=\"" + folder.getCanonicalPath() + "\""));
	}

	@Test
	public void upgradeBacksUpAndKeepsTheProps() throws Exception {
		// Starts from an existing install with an old jar and three props files set to PORT=5301,
		// while the zip ships PORT=5015.
		File folder = tmp.newFolder("etim");
		IOUtils.writeTextFile(new File(folder, "lib/old.jar"), "jar");
		for (String props : new String[] { "etim", "paymentprocessor", "device" }) {
			IOUtils.writeTextFile(new File(folder, "props/" + props + ".properties"), "PORT=5301\n");
		}
		chooseOnLinux("Upgrade");
		UpgradeLocationPanel location = panels.getUpgradeLocationPanel();
		assertEquals(location.getPanelID(), panels.getSelectOSPanel().getNextPanelID());
		type(location, folder.getPath());
		assertTrue(location.validatePanel());
		install();

		// The backup goes to a sibling folder named after the install folder plus "_backup".
		// Exactly one zip must be there, and it must hold the old jar.
		File[] backups = new File(folder.getPath() + "_backup").listFiles((dir, name) -> name.endsWith(".zip"));
		assertEquals(1, backups.length);
		try (ZipFile backup = new ZipFile(backups[0])) {
			assertNotNull(backup.getEntry("lib/old.jar"));
		}
		// The old props content survives the upgrade, while lib is replaced by the zip's contents.
		assertEquals("PORT=5301\n", read(new File(folder, "props/etim.properties")));
		assertFalse(new File(folder, "lib/old.jar").exists());
		assertTrue(new File(folder, "lib/etim.jar").isFile());
	}

	@Test
	public void aMissingUpgradeFolderAndAJRELocationWithoutJavaGetTheirMessages() {
		// The folder "none" is never created, so validation must report that the path does not
		// exist.
		type(panels.getUpgradeLocationPanel(), new File(tmp.getRoot(), "none").getPath());
		assertMessage(() -> panels.getUpgradeLocationPanel().validatePanel(), "path selected does not exist");
		type(panels.getJRELocationPanel(), tmp.getRoot().getPath());
		// The bare temporary folder holds no Java, so the JRE panel must reject it and name the
		// folder in its message.
		assertMessage(() -> panels.getJRELocationPanel().validatePanel(), "No Java was found in " + tmp.getRoot());
	}

	/** The first two panels: the installation type, and Linux. */
	private void chooseOnLinux(String installationType) {
		// The installation type is chosen first, because it decides which panel the OS panel leads
		// to next.
		choose(panels.getNewOrUpgradePanel(), installationType);
		assertTrue(panels.getNewOrUpgradePanel().validatePanel());
		choose(panels.getSelectOSPanel(), "Linux");
		assertTrue(panels.getSelectOSPanel().validatePanel());
	}

	/** The JRE and confirm panels, then the install panel's work, as the wizard runs them. */
	private void install() {
		JRELocationPanel jre = panels.getJRELocationPanel();
		type(jre, System.getProperty("java.home"));
		assertTrue(jre.validatePanel());
		ConfirmInstallPanel confirm = panels.getConfirmInstallPanel();
		assertEquals(confirm.getPanelID(), jre.getNextPanelID());
		// aboutToDisplay is called before validatePanel, as the frame does when the confirm panel
		// is shown.
		confirm.aboutToDisplay();
		assertTrue(confirm.validatePanel());
		// The install runs on the test thread, so the files exist as soon as this returns.
		panels.getInstallPanel().run();
	}

	/** Headless, the message box cannot open: the message is in the log. */
	private static void assertMessage(Runnable validate, String message) {
		try {
			// Only HeadlessException is caught. If validation returns without trying to show a
			// message, the fail call ends the test.
			validate.run();
			fail("no message box: " + message);
		} catch (HeadlessException e) {
			assertTrue(LogBuffer.getData(message).contains(message));
		}
	}

	private static void choose(Container panel, String text) {
		// Clicks the first button whose text matches. find returns null if none does, so a wrong
		// label ends in a NullPointerException.
		find(panel, AbstractButton.class, text).doClick();
	}

	private static void type(Container panel, String text) {
		// Sets the first text field found depth-first; each panel typed into here is treated as
		// having one text field.
		find(panel, JTextField.class, null).setText(text);
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			// The cast to AbstractButton is only reached when a text is given, which choose does
			// with button types only.
			if (type.isInstance(component) && (null == text || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			// Searches the children before moving to the next sibling, so the first match in
			// pre-order wins.
			T found = component instanceof Container ? find((Container) component, type, text) : null;
			if (null != found) {
				return found;
			}
		}
		return null;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
