/*
 * Runs the actual installation on a worker thread once this last wizard step is shown, reporting
 * progress through Swing-queued UI updates. On an upgrade, run() first zips the current install
 * into a sibling "_backup" directory, deletes its admin, lib and etimsystem.properties, and
 * unpacks the zip into a timestamped folder. It then unzips etim_installer.zip into the install
 * directory, writes classpaths_etim and an OS-specific setenv script, and copies helper scripts.
 * On an upgrade it then restores certs and config from the unpacked backup and rewrites
 * device.properties keys. Any step that throws is reported through installationFailed and ends the
 * run.
 */
package com.solralio.etim.installer.panels;

import com.solralio.commons.GUIUtils;
import com.solralio.commons.IOUtils;
import com.solralio.commons.wizard.WizardFrame;
import com.solralio.etim.installer.constants.SetupConstants;
import com.solralio.etim.installer.util.InstallException;
import com.solralio.etim.installer.util.ScriptFile;
import com.solralio.etim.installer.util.SetupData;
import com.solralio.etim.installer.util.SetupUtils;
import com.solralio.etim.installer.util.UnzipUtil;
import com.solralio.etim.installer.util.ZipUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipException;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Runnable so that justDisplayed can hand the whole install sequence to a separate
 * thread instead of blocking the Swing event thread.
 */
public class InstallPanel extends com.solralio.commons.wizard.panels.InstallPanel implements Runnable {
	
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(InstallPanel.class);
	
	/**
	 * Shared setup singleton, fetched in initPanel; supplies the install type, install directory,
	 * selected OS and the JRE location that JRELocationPanel stores.
	 */
	private SetupData _setupData = null;
	/**
	 * Set only by handleUpgrade; it stays null on a fresh install, where run() never calls the
	 * copyOld* methods that read it.
	 */
	private File _dirRenamedUpgradeLocation;

	public InstallPanel(String panelID, WizardFrame wizardFrame) {
		super(panelID, wizardFrame);

		initPanel();
	}

	public void initPanel() {
		setIconURL(SetupUtils.getResourceURL("/images/logo.jpg", getClass()));
		_setupData = SetupData.sharedInstance();

		super.initPanel();
	}

	protected void aboutToDisplay() {
		//Nothing to do
	}

	protected void aboutToHide() {
		//Nothing to do
	}

	/**
	 * Disables Cancel and Next before the worker starts so the user cannot leave mid-install;
	 * installationSuccessful and installationFailed re-enable Next when the work ends.
	 */
	protected void justDisplayed() {
		getWizardFrame().setFinishPanelReached(true);
		getWizardFrame().setCancelButtonEnabled(false);
		getWizardFrame().setNextButtonEnabled(false);

		// Running off the event thread keeps the panel painting while the invokeLater updates
		// queued by the helpers below arrive.
		new Thread(this).start();
	}

	protected void doOneTimeExecution() {
		//Nothing to do
	}

	protected boolean validatePanel() {
		return true;
	}

	/**
	 * Step order matters: the backup must be taken before the new archive overwrites the
	 * directory, classpaths_etim lists lib only after unzipETIM fills it, and old settings are
	 * restored after the new files so they replace the shipped defaults. Each failing step reports
	 * and returns, so later steps never run.
	 */
	public void run() {
		log.debug("ENTER");
		
		//In case of UPGRADE Installation, archive the existing installation and remove the replaced parts.
		log.info("If it's an upgrade, rename the old location.");
		if(_setupData.getInstallationType() == SetupConstants.InstallType.UPGRADE_INSTALLATION) {
			try {
				handleUpgrade();
			} catch (IOException ioe) {
				installationFailed(ioe);
				log.debug("EXIT");
				return;
			}
		}

		//Unzip the etim_installer.zip file
		log.info("Unzip etim_installer.zip file.");
		try {
			unzipETIM();
		} catch (InstallException ie) {
			installationFailed(ie);
			log.debug("EXIT");
			return;
		}

		log.info("Create classpaths_etim files under the installation directory.");
		try {
			createClasspaths();
		} catch (InstallException ie) {
			installationFailed(ie);
			log.debug("EXIT");
			return;
		}
		
		log.info("Create the setenv script");
		try {
			createEnvironmentScript();
		} catch (InstallException ie) {
			installationFailed(ie);
			log.debug("EXIT");
			return;
		}

		log.info("Create the other scripts");
		try {
			copyOtherScripts();
		} catch (InstallException ie) {
			installationFailed(ie);
			log.debug("EXIT");
			return;
		}
		
		log.info("If it's an upgrade, copy the certs file and properties file.");
		if(_setupData.getInstallationType() == SetupConstants.InstallType.UPGRADE_INSTALLATION) {
			// Neither copy throws: copyFile logs a failed file and carries on, so a missing cert
			// or property file does not fail the install.
			copyOldCertFiles();
			copyOldConfigFiles();
			try {
				// Edits the device.properties just restored into the new installation, so it must
				// follow copyOldConfigFiles; any exception here, such as a missing file, fails the
				// install.
				upgradeVersion1to2();
			} catch (Exception e) {
				installationFailed(e);
				log.debug("EXIT");
				return;
			}
			copyOldArchiveConfigFiles();
		}
		
		log.info("Installation Successful.");
		installationSuccessful();
		log.info("EXIT");
	}

	/**
	 * Update the UI with the successful template messages
	 */
	protected void installationSuccessful() {
		log.debug("ENTER");
		
		final JPanel panelNewTitle = GUIUtils.getDecoratedHeader("Installation Successful", "<html>You have successfully " +
				"installed eTIM on your computer.</html>",
				SetupUtils.getResourceURL("/images/logo.jpg", getClass()),Color.BLACK, Color.WHITE);

		// Called from the worker thread, so the header swap and button changes are queued onto the
		// event thread; revalidate lays out the new header in place of the removed _panelTitle.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				log.debug("ENTER");
				remove(_panelTitle);
				add(panelNewTitle, BorderLayout.NORTH);
				revalidate();	

				appendTextArea("\n***************************\n* Installation Successful *\n***************************\n");
				updateLabel("<html><font color=green>Installation Successful.</font></html>");
				getWizardFrame().setNextButtonEnabled(true);
				getWizardFrame().setCancelButtonEnabled(false);
				getWizardFrame().requestFocusOnNextButton();
				log.debug("EXIT");
			}
		});
		
		log.debug("EXIT");
	}

	/**
	 * Update the UI with the failure template messages
	 * @param e Throwable
	 */
	protected void installationFailed(final Throwable e) {
		log.debug("ENTER");
		
		final JPanel panelNewTitle = GUIUtils.getDecoratedHeader("Installation Failed", "<html>Your installation has failed. " +
				"Please see the content area below.</html>", SetupUtils.getResourceURL("/images/logo.jpg", getClass()), Color.BLACK, 
				Color.WHITE);

		// Same header swap as on success, queued to the event thread; Next is re-enabled here too,
		// so the user can still leave the wizard after a failure.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				log.debug("EXIT");
				remove(_panelTitle);
				add(panelNewTitle, BorderLayout.NORTH);
				revalidate();
				
				String message = "\n" + e.getMessage() + "\n" + "***********************\n" +
						"* Installation Failed *\n" + "***********************\n";
				appendTextArea(message);
				// Logs the full stack trace, while the text area shows only the exception message.
				log.error("", e);
				updateLabel("<html><font color=red>Installation Failed.</font></html>");
				getWizardFrame().setNextButtonEnabled(true);
				getWizardFrame().setCancelButtonEnabled(false);
				getWizardFrame().requestFocusOnNextButton();
				log.debug("EXIT");
			}
		});

		log.debug("EXIT");
	}

	/**
	 * Copy the configuration files from the old/renamed location to the newly created location
	 */
	private void copyOldArchiveConfigFiles() {
		log.debug("ENTER");
		
		//Copy all the Archive properties files and the folders content from the renamed location as it is to the new folderlocation.
		File oldArchiveConfigDir = new File(_dirRenamedUpgradeLocation,
				SetupConstants.DIR_ARCHIVE_CONFIG_PROPS_PATH);
		// The restored archive config keeps the same relative path under the new installation
		// directory.
		File newArchiveConfigDir = new File(_setupData.getInstallationDIR(),
				SetupConstants.DIR_ARCHIVE_CONFIG_PROPS_PATH);
		
		//Validate if any Archive Configuration properties exists under the old directory.
		if (!oldArchiveConfigDir.exists()) {
			// No old archive config means nothing to restore; the progress bar is left untouched.
			log.debug(oldArchiveConfigDir.getAbsolutePath() + " doesn't exists. EXIT.");
			return;
		}
		
		// mkdirs creates any missing parents, so the single-level mkdir for each subdirectory
		// below is enough.
		newArchiveConfigDir.mkdirs();	//Create new Archive Config directory
		// updateProgressBar sets an absolute value rather than adding to it, so the bar reads 1 of
		// 7 for every file until setProgressBarValueToMax fills it.
		setProgressBarMax(7);
		updateProgressBar(0);
		
		File[] storedFiles = oldArchiveConfigDir.listFiles();
		if (null == storedFiles) {
			log.debug("The File Array Object is null.");
			log.debug("EXIT");
			return;
		}
		
		// Only subdirectories are copied, and only one level deep: plain files directly under the
		// archive-config directory are skipped, and nested directories reach copyFile, which
		// ignores anything that is not a regular file.
		for (int i = 0; i < storedFiles.length; i++) {
			if (storedFiles[i].isDirectory()) {
				File[] files = storedFiles[i].listFiles();
				// Empty subdirectories are not recreated in the new location.
				if (null == files || 0 == files.length) {
					log.debug("No files found in Directory < "
							+ storedFiles[i].getAbsolutePath() + " >");
					continue;
				}
				File dirStoredFiles = new File(newArchiveConfigDir,
						storedFiles[i].getName());	//Create new Archive Config directory
				dirStoredFiles.mkdir();
				for (int j = 0; j < files.length; j++) {
					log.info("Copying < " + files[j].getName() + " >.");
					updateProgressBar(1);
					copyFile(files[j], dirStoredFiles);
				}//End inner For Loop 
			}//End If Loop
		}//End For Loop
		
		setProgressBarValueToMax();
		log.debug("EXIT");
	}
	
	

	/**
	 * Copy the cert files from the old/renamed location to the newly created location
	 */
	private void copyOldCertFiles() {
		log.debug("ENTER");

		File oldCertsDir = new File(_dirRenamedUpgradeLocation, "certs");
		File newCertsDir = new File(_setupData.getInstallationDIR(), "certs");
		
		// The bar is reset before the existence check, so with no old certs it stays at 0 until
		// the next step moves it.
		setProgressBarMax(7);
		updateProgressBar(0);

		//Validate if any old certs exists.
		if (!oldCertsDir.exists()) {
			log.debug(oldCertsDir.getAbsolutePath() + " doesn't exists. EXIT.");
			return;
		}

		// Every entry is handed to copyFile, which copies only regular files and skips
		// subdirectories.
		File[] certFiles = oldCertsDir.listFiles();

		for (int i = 0; i < certFiles.length; i++) {
			log.info("Copying < " + certFiles[i].getName() + " >.");
			updateProgressBar(1);
			copyFile(certFiles[i], newCertsDir);
		}

		setProgressBarValueToMax();
		log.debug("EXIT");
	}
	
	/**
	 * Copy all the files from the old/renamed location to the newly created location
	 */
	private void copyOldConfigFiles() {
		log.debug("ENTER");

		// Old and new config directories share the same relative path, one under the unpacked
		// backup and one under the install directory.
		File oldConfigFilesDir = new File(_dirRenamedUpgradeLocation, SetupConstants.DIR_PROPS_PATH);
		File newConfigFilesDir = new File(_setupData.getInstallationDIR(), SetupConstants.DIR_PROPS_PATH);
		newConfigFilesDir.mkdirs();	//Create new prop folder
		
		//The hard coded value 7 reflects that there are 7(seven) config files copied below.
		//The setProgressBarMax() value needs to be changed for any change in the number of config files.
		setProgressBarMax(7);
		updateProgressBar(0);

		// If the backup has no props directory, nothing is copied and the bar jumps straight to
		// its maximum.
		if (oldConfigFilesDir.isDirectory()) {
			//Copying etim.properties from the renamed to the new location.
			log.info("Copy ETIM Properties file.");
			updateProgressBar(1);
			// copyFile skips a source that is not an existing regular file, so any of these seven
			// files may be absent without an error.
			copyFile(new File(oldConfigFilesDir, "etim.properties"), newConfigFilesDir);

			//Copying paymentprocessor.properties from the renamed to the new location.
			log.info("Copy Payment Processor Properties file.");
			updateProgressBar(2);
			copyFile(new File(oldConfigFilesDir, "paymentprocessor.properties"), newConfigFilesDir);

			//Copying device.properties from the renamed to the new location.
			log.info("Copy Device Properties file.");
			updateProgressBar(3);
			copyFile(new File(oldConfigFilesDir, "device.properties"), newConfigFilesDir);

			//Copying CardTable.xml from the renamed to the new location.
			log.info("Copy Card Table XML file");
			updateProgressBar(5);
			copyFile(new File(oldConfigFilesDir, "CardTable.xml"), newConfigFilesDir);

			//Copying receipt.properties from the renamed to the new location.
			log.info("Copy Receipt Properties file");
			updateProgressBar(6);
			copyFile(new File(oldConfigFilesDir, "receipt.properties"), newConfigFilesDir);
			
			//Copying admin.xml from the renamed to the new location.
			log.info("Copy admin template file.");
			updateProgressBar(7);
			copyFile(new File(oldConfigFilesDir, "admin.xml"), newConfigFilesDir);
		
			//Copying clientid.properties from the renamed to the new location.
			log.info("Copy ClientID Properties file");
			updateProgressBar(8);
			copyFile(new File(oldConfigFilesDir, "clientid.properties"), newConfigFilesDir);
		}

		setProgressBarValueToMax();
		log.debug("EXIT");
	}
	
	private void upgradeVersion1to2() throws IOException {
		log.info("performing upgrade script from version 1.xx.xx.xx to 2.xx.xx.xx");
		// Despite its name, this points at the props directory of the new installation, where
		// copyOldConfigFiles has just placed the restored file.
		File oldPropertiesDir = new File(_setupData.getInstallationDIR(),
				SetupConstants.DIR_PROPS_PATH);
		File oldDevicePropertiesFile = new File(oldPropertiesDir,
				"device.properties");
		log.info("reading file contents of device.properties into memory");
		StringBuilder sb = new StringBuilder();
		BufferedInputStream bis = new BufferedInputStream(
				new FileInputStream(oldDevicePropertiesFile));
		// Reads one byte at a time and casts each to a char, so bytes 0-255 map one-to-one onto
		// chars 0-255.
		int returned = bis.read();
		while(-1 != returned) {
			sb.append( (char) returned);
			returned = bis.read();
		}
		log.info("device.properties read");
		bis.close();
		log.info("closed input stream");
		
		String content = sb.toString();
		log.info("replacing MX***DEVICEIP with DEVICEIP");
		String newContent = content.replaceAll("MX\\d{3}DEVICEIP", "DEVICEIP");
		log.info("replacing MX***DEVICEPORT with DEVICEPORT");
		newContent = newContent.replaceAll("MX\\d{3}DEVICEPORT", "DEVICEPORT");
		
		log.info("writing file contents back into device.properties");
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(oldDevicePropertiesFile));
		// getBytes() encodes with the platform default charset, so only ASCII content is
		// guaranteed to round-trip byte for byte.
		bos.write(newContent.getBytes());
		log.info("device.properties written");
		bos.close();
		log.info("closed output stream");

	}
	
	/**
	 * Copies one regular file into destDirectory, first showing its target path in the label and
	 * the text area; any exception is logged and swallowed, so callers continue with the next
	 * file.
	 */
	private void copyFile(File sourceFile, File destDirectory) {
		log.debug("ENTER");

		if (sourceFile.isFile()) {
			try {
				final String message = "Creating: "
						+ IOUtils.getCanonicalPath(new File(destDirectory,
								sourceFile.getName()))
								+ SetupConstants.NEW_LINE;
				updateLabel(message);
				appendTextArea(message);

				IOUtils.copyFile(sourceFile, destDirectory);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		log.debug("EXIT");
	}

	protected void copyOtherScripts()throws InstallException {
		// Script sources are resolved against the process working directory, not the install
		// directory.
		File OtherScriptFileDIR = new File(".", "scripts");
		File OtherScriptFileCommonDIR = new File(OtherScriptFileDIR, "common");
		ArrayList<ScriptFile> arrScriptFiles = new ArrayList<ScriptFile>();
		
		File installationDIR = new File(_setupData.getInstallationDIR());
		
		//Add the 'common' files
		addFilesToArrayList(OtherScriptFileCommonDIR, installationDIR, arrScriptFiles);
		
		//Add the 'os' files
		File OtherScriptFileOSDIR = new File(OtherScriptFileDIR, 
				getOS_ScriptDirectoryName());
		
		//Add the common folder from under the OS dir
		File OtherScriptFileOSCommonDIR = new File(OtherScriptFileOSDIR, "common");

		// Files from scripts/common and scripts/<os>/common both go to the install root, while
		// scripts/<os>/utils goes to <install>/utils.
		addFilesToArrayList(OtherScriptFileOSCommonDIR, installationDIR, arrScriptFiles);
		
		//Now add the OS specific files under the "utils" folder.
		
		File utilsDIR = new File(installationDIR, "utils");
		
		//Add the files under the OS "utils" directory.
		File OtherScriptFileOSRootDIR = new File(OtherScriptFileOSDIR, "utils");
		addFilesToArrayList(OtherScriptFileOSRootDIR, utilsDIR, arrScriptFiles);
		
		// Created before copying because the utils entries collected above target this directory.
		utilsDIR.mkdirs();

		// Keeps the maximum at least 1 when no scripts were found. With 5 scripts the maximum is 5
		// and the bar reads 1 to 5 as each copy completes.
		if(0 != arrScriptFiles.size()) {
			setProgressBarMax(arrScriptFiles.size());
		} else {
			setProgressBarMax(1);
		}
		updateProgressBar(0);

		ScriptFile scriptFile;
		for (int iii = 0; iii < arrScriptFiles.size(); iii++) {
			scriptFile = arrScriptFiles.get(iii);

			// Entries that are no longer regular files still advance the bar, so the count stays
			// in step with the maximum.
			if(!scriptFile.getSourceFilePath().isFile()) {
				updateProgressBar(iii + 1);

				continue;
			} else {
				String message = "Creating: "
					+ IOUtils.getCanonicalPath(new File(
							scriptFile.getDestinationDirectory(),
							scriptFile.getSourceFilePath().getName())) + SetupConstants.NEW_LINE;

				updateLabel(message);
				appendTextArea(message);
			}

			try {
				IOUtils.copyFile(scriptFile.getSourceFilePath(),
						scriptFile.getDestinationDirectory());
			} catch (IOException e) {
				// Fills the bar before throwing so the UI does not look stalled; run() turns the
				// InstallException into the failure screen.
				setProgressBarValueToMax();
				String message = "Error while creating : "
					+ IOUtils.getCanonicalPath(scriptFile.getSourceFilePath());
				throw new InstallException(message);
			}
			
			updateProgressBar(iii + 1);
		}

		setProgressBarValueToMax();
	}

	/**
	 * Maps the selected OS to a script folder name; any OS other than Windows or iSeries falls
	 * back to "linux".
	 */
	private String getOS_ScriptDirectoryName() {
		if( _setupData.getSelectedOS() == SetupConstants.OSType.MICROSOFT_WINDOWS) {
			return "windows";
		} else if(_setupData.getSelectedOS() == SetupConstants.OSType.ISERIES400_INSTALLATION) {
			return "iseries";
		} else {
			return "linux";
		}		
	}

	/**
	 * A null listing, from a missing path or a non-directory, adds nothing. Only regular files are
	 * added, with no recursion, and they are appended in listFiles order.
	 */
	private void addFilesToArrayList(File source, File destination, ArrayList<ScriptFile> arrScriptFiles) {
		File[] tempFiles = source.listFiles();

		if(null == tempFiles) {
			return;
		}

		ScriptFile scriptFile;
		for (int i = 0; i < tempFiles.length; i++) {
			if (tempFiles[i].isFile()) {
				scriptFile = new ScriptFile();
				scriptFile.setDestinationDirectory(destination);
				scriptFile.setSourceFilePath(tempFiles[i]);

				arrScriptFiles.add(scriptFile);
			}
		}
	}

	/**
	 * Picks the bundled template by OS. iSeries passes a null path, so its <ETIM> placeholder is
	 * left as written.
	 */
	protected void createEnvironmentScript() throws InstallException {
		log.debug("ENTER");

		if(_setupData.getSelectedOS() == SetupConstants.OSType.ISERIES400_INSTALLATION) {
			readAndWriteEnvironmentScriptFile("/data/issetenv.sh", null, "issetenv.sh");
		}else if( _setupData.getSelectedOS() == SetupConstants.OSType.MICROSOFT_WINDOWS) {
			readAndWriteEnvironmentScriptFile("/data/wnsetenv.bat", 
					IOUtils.getCanonicalPath(new File(_setupData.getInstallationDIR())) ,"wnsetenv.bat");
		} else {
			readAndWriteEnvironmentScriptFile("/data/lxsetenv.sh",
					IOUtils.getCanonicalPath(new File(_setupData.getInstallationDIR())), "lxsetenv.sh");
		}

		log.debug("EXIT");
	}

	/**
	 * Loads a classpath resource as text, fills <JAVA_HOME> and optionally <ETIM>, and writes the
	 * result under newScriptFileName in the install directory; a failure to read or write becomes
	 * an InstallException.
	 */
	protected void readAndWriteEnvironmentScriptFile(String resourceScriptFileName,
			String canonicalPath, String newScriptFileName)
		throws InstallException {
		log.debug("ENTER");

		String content = null;
		
		try {
			content = IOUtils.getResourceAsString(getClass(),
					resourceScriptFileName);
		} catch (Exception e) {
			String message = "Error while getting the resource: "
					+ resourceScriptFileName;
			throw new InstallException(message);
		}

		// Backslashes are doubled first because replaceAll treats a backslash in the replacement
		// as an escape: C:\jre becomes C:\\jre, which the outer replaceAll writes back into the
		// script as C:\jre.
		content = content.replaceAll("\\<JAVA_HOME\\>",
				_setupData.getJRELocation().replaceAll("\\\\", "\\\\\\\\"));

		if(null != canonicalPath) {
			content = content.replaceAll("\\<ETIM\\>",
					canonicalPath.replaceAll("\\\\", "\\\\\\\\"));
		}

		File scriptFilePath = new File(_setupData.getInstallationDIR(),
				newScriptFileName);

		try {
			appendTextArea("Creating script file: "
					+ IOUtils.getCanonicalFile(scriptFilePath)
					+ SetupConstants.NEW_LINE);
			IOUtils.writeTextFile(scriptFilePath, content);
		} catch (IOException ioe) {
			String message = "Error while creating : "
					+ IOUtils.getCanonicalPath(scriptFilePath);
			throw new InstallException(message);
		}

		log.debug("EXIT");
	}

	/**
	 * Delegates to createETIMClasspaths; it must run after unzipETIM has populated the lib
	 * directory.
	 */
	private void createClasspaths() throws InstallException {
		log.debug("ENTER");
		log.info("Creating etim classpaths. . .");

		createETIMClasspaths();

		log.debug("EXIT");
	}

	/**
	 * Create the etim classpaths
	 * 
	 * @throws InstallException
	 */
	private void createETIMClasspaths() throws InstallException {
		log.debug("ENTER");

		StringBuffer classpaths = new StringBuffer();
		File libDirectory = new File(_setupData.getInstallationDIR(), "lib");
		// Every entry in lib is listed, directories included, in listFiles order.
		File[] libraries = libDirectory.listFiles();

		// Produces one entry per line: with a.jar and b.jar in lib the file holds ".",
		// "./lib/a.jar" and "./lib/b.jar".
		classpaths.append("." + SetupConstants.NEW_LINE);

		for (int iii = 0; iii < libraries.length; iii++) {
			classpaths.append("./lib/" + libraries[iii].getName() + SetupConstants.NEW_LINE);
		}

		File classpathsPath = new File(_setupData.getInstallationDIR(), "classpaths_etim");

		try {
			appendTextArea("Creating: " + IOUtils.getCanonicalPath(classpathsPath)
				+ SetupConstants.NEW_LINE);
			IOUtils.writeTextFile(classpathsPath, classpaths.toString());
		} catch (IOException ioe) {
			String message = "Error while copying: " + IOUtils.getCanonicalPath(classpathsPath);
			throw new InstallException(message);
		}

		log.debug("EXIT");
	}
	
	/**
	 * Here we zip up the installation directory into the backup directory, then remove
	 * the admin folder, the lib folder and etimsystem.properties.
	 * @throws IOException 
	 */
	private void handleUpgrade() throws IOException {
		File installDir = new File(_setupData.getInstallationDIR());
		// The backup directory is a sibling of the install directory: /opt/etim gives
		// /opt/etim_backup.
		File backupDir = new File(_setupData.getInstallationDIR() + "_backup");
		if (!backupDir.exists()) {
			appendTextArea("Creating backup directory\r\n");
			log.info("Creating backup directory");
			backupDir.mkdir();
		}
		appendTextArea("Archiving existing installation\r\n");
		log.info("Archiving existing version");
		// A second-resolution timestamp gives each upgrade its own zip and unpack folder inside
		// the shared backup directory.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
		File backupZip = new File(backupDir + "/" + timestamp + ".zip");
		// The whole installation is zipped before anything is deleted, so the archive holds the
		// pre-upgrade state.
		ZipUtil.createZipFile(installDir, backupZip);

		File adminFolder = new File(installDir, "admin");
		File libsFolder = new File(installDir, "lib");
		File etimSysProps = new File(installDir, "etimsystem.properties");

		// Removing these before unzipETIM means that files in them which the new archive no longer
		// ships do not survive the upgrade.
		deleteFiles(adminFolder, libsFolder, etimSysProps);

		//The old installation, unpacked beside its archive: the copyOld*() methods take its settings back.
		_dirRenamedUpgradeLocation = new File(backupDir, timestamp);
		new UnzipUtil(backupZip, _dirRenamedUpgradeLocation).unzip();
	}
	
	/**
	 * Deletes all the files under the specified list of paths
	 * @param paths
	 * @throws IOException
	 */
	private void deleteFiles(File ... paths) throws IOException {
		// Recurses into a directory's contents before deleting the directory itself, since
		// File.delete fails on a non-empty directory. Missing paths are skipped, and the first
		// delete that fails throws, leaving the remaining paths in place.
		for (File path : paths) {
			if (path.exists()) {
				if (path.isDirectory()) {
					deleteFiles(path.listFiles());
				}
				if (!path.delete()) {
					throw new IOException("File " + path.getPath() +
							" could not deleted");
				}
			}
		}
	}

	private void unzipETIM() throws InstallException {
		log.debug("ENTER");

		File installDIR = new File(_setupData.getInstallationDIR());
		// The installer archive is expected in the process working directory.
		File zipFile = new File(".", "etim_installer.zip");

		log.info("Unzipping: " + IOUtils.getCanonicalPath(zipFile));
		unzip(zipFile, installDIR);

		log.debug("EXIT");
	}
	
	/**
	 * The unzip runs on the calling worker thread while a 50 ms Swing Timer on the event thread
	 * polls UnzipUtil for status, log text and the entry count. The outer catches cover failures
	 * from the UnzipUtil constructor or getTotalEntries, which happen before the timer starts.
	 */
	private void unzip(File zipFile, File destinationDirectory)
		throws InstallException {
		log.debug("ENTER");

		try {
			final UnzipUtil unzipUtil = new UnzipUtil(zipFile,
					destinationDirectory);

			//Step 1 - Reset the progress bar
			updateProgressBar(0);

			//Step 2 - Set the maximum to 0
			setProgressBarMax(0);

			//Step 3 - Set the maximum to the number of entries to unzip
			setProgressBarMax(unzipUtil.getTotalEntries());

			//Step 4 - Create a timer to poll and update the UI
			Timer myTimer = new Timer(50, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (!unzipUtil.isUnzippingDone()) {
							updateLabel(unzipUtil.getCurrentStatus());
							appendTextArea(unzipUtil.getLog());
							updateProgressBar(unzipUtil.getEntriesUnzipped());
						} else {
							//Step 5 - Update progress bar to max
							updateProgressBar(unzipUtil.getTotalEntries());
						}
					}
				});

			//Step 6 - Start the Timer
			myTimer.start();

			try {
				//Step 7 - Unzip the file
				unzipUtil.unzip();

				//Step 8 - Set the current status to the end
				updateProgressBar(unzipUtil.getTotalEntries());

				myTimer.stop();
			} catch (IOException ioe) {
				// Marking the unzip done and stopping the timer keeps it from polling a failed
				// unzip; the bar is filled before the InstallException reports the error.
				unzipUtil.setUnzippingDone();
				updateProgressBar(unzipUtil.getTotalEntries());
				myTimer.stop();

				String message = "Error while unzipping <"
					+ IOUtils.getCanonicalPath(zipFile) + "> to: "
					+ IOUtils.getCanonicalPath(destinationDirectory)
					+ SetupConstants.NEW_LINE + ioe.getMessage();
				log.error(ioe.getMessage(), ioe);
				throw new InstallException(message);
			}
		} catch (ZipException ze) {
			String message = "Error while unzipping <"
				+ IOUtils.getCanonicalPath(zipFile) + "> to: "
				+ IOUtils.getCanonicalPath(destinationDirectory)
				+ SetupConstants.NEW_LINE + ze.getMessage();
			log.error(ze.getMessage(), ze);
			throw new InstallException(message);
		} catch (IOException ioe) {
			String message = "Error while unzipping <"
				+ IOUtils.getCanonicalPath(zipFile) + "> to: "
				+ IOUtils.getCanonicalPath(destinationDirectory)
				+ SetupConstants.NEW_LINE + ioe.getMessage();
			log.error(ioe.getMessage(), ioe);
			throw new InstallException(message);
		}

		log.debug("EXIT");
	}

	/**
	 * This and the three helpers below post their Swing call with invokeLater, so calls from the
	 * worker thread reach the event thread in the order they were made.
	 */
	protected void updateProgressBar(final int value) {
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_progressBar.setValue(value);
				}
			});
	}

	/**
	 * The message is also logged at info level when it is appended on the event thread.
	 */
	protected void appendTextArea(final String message) {
		log.debug("ENTER");

		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					log.info(message);
					_txtStatus.append(message);
				}
			});

		log.debug("EXIT");
	}

	protected void updateLabel(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_lblInfo.setText(message);
				}
			});
	}

	protected void setProgressBarMax(final int max) {
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_progressBar.setMaximum(max);
				}
			});
	}

	/**
	 * Reads the maximum on the event thread, so it applies after any setProgressBarMax queued
	 * earlier.
	 */
	protected void setProgressBarValueToMax() {
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_progressBar.setValue(_progressBar.getMaximum());
				}
			});
	}
}
