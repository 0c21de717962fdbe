package com.solralio.etim.installer.panels;

import com.solralio.commons.IOUtils;
import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanelNotFoundException;
import com.solralio.etim.installer.constants.SetupConstants;
import com.solralio.etim.installer.util.SetupData;
import com.solralio.etim.installer.util.SetupUtils;

import java.io.File;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Location step of the setup wizard: proposes a default directory, checks the entry, and hands
 * control to the JRE location panel.
 */
public class ChooseInstallLocationPanel extends
		com.solralio.commons.wizard.panels.ChooseInstallLocationPanel {

	private static final long serialVersionUID = 1L;
	private Logger _logger = LoggerFactory
			.getLogger(ChooseInstallLocationPanel.class);

	private String _strInfo1 = "<html>"
			+ "Setup will install the eTIM in the following directory."
			+ "<br><br>"
			+ "To install in a different directory, click the <b>Browse</b> button and select another directory. Click <b>Next</b> to <br>continue."
			+ "<br><br><br><br><br><br><br></html>";

	public ChooseInstallLocationPanel(String panelID, WizardFrame frame) {
		super(panelID, frame);
		// We need to initialize the icon URL here, before calling the initPanel
		// method.
		setIconURL(SetupUtils
				.getResourceURL("/images/logo.jpg", this.getClass()));
		// Set the private attributes associated with this instance and
		// initialize the panel.
		this.initPanel();
	}

	public void initPanel() {
		setDescription("Choose the location to install Terminal Interface.");
		setInfo(_strInfo1);
		setDefaultInstallationDIRTrailer(SetupConstants.DEF_INSTALL_DIR_NAME);
		super.initPanel();
	}

	@Override
	protected void aboutToDisplay() {
		// Not needed.
	}

	@Override
	protected void aboutToHide() {
		// Not needed.
	}

	@Override
	protected void justDisplayed() {
		// Focus is requested only after display, because a component that is not yet showing
		// cannot take it.
		_txtPath.requestFocusInWindow();
	}

	@Override
	protected void doOneTimeExecution() {
		File path = null;
		String strInstallDIR = null;
		if (SetupConstants.OSType.LINUX_INSTALLATION == SetupData
				.sharedInstance().getSelectedOS()) {
			strInstallDIR = SetupConstants.DEF_LINUX_INSTALL_DIR_NAME;
		} else {
			// Walk up from java.home to the file system root and append the
			// default folder to it.
			path = new File(System.getProperty("java.home", "."));
			// The loop stops once getParentFile returns null, which leaves the file system root.
			// For example, a java.home of C:\Java\jre ends at C:\ and the default folder name is
			// appended there. If java.home is unset, "." has no parent, so the name lands under
			// the working directory once made canonical.
			while (null != path.getParentFile()) {
				path = path.getParentFile();
			}
			path = new File(path, SetupConstants.DEF_INSTALL_DIR_NAME);
			strInstallDIR = IOUtils.getCanonicalPath(path);
		}
		_txtPath.setText(strInstallDIR);
	}

	@Override
	protected boolean validatePanel() {
		if (!this.checkLocation()) {
			return (false);
		}
		// Move ahead to next panel.
		JRELocationPanel nextPanel = null;
		// Get the JRE location panel.
		nextPanel = WizardPanelsFactory.sharedInstance().getJRELocationPanel();
		// Set the back panel ID so as to set to where to return when the
		// user click the 'Back' button from the next panel.
		nextPanel.setBackPanelID(this.getPanelID());
		// Get the panel ID.
		String strNextPanelID = nextPanel.getPanelID();
		// The directory is stored only after the next panel is set. On failure the wizard stays
		// here and any earlier stored value is kept.
		try {
			setNextPanelID(strNextPanelID);
		} catch (WizardPanelNotFoundException e) {
			_logger.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(getWizardFrame(), e.getMessage(),
					null, JOptionPane.ERROR_MESSAGE);
			return (false);
		}
		// Write installation directory to the installation object.
		SetupData.sharedInstance().setInstallationDIR(_txtPath.getText().trim());
		return (true);
	}
}
