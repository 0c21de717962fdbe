/*
 * Collects the Java version and mapped drive for an OS/400 target, and on Next turns them into the
 * installation directory and JRE path held in the shared SetupData. validatePanel branches on the
 * installation type already stored in SetupData. A new install needs a writable drive, plus
 * confirmation if the install folder exists. An upgrade needs that folder to exist as a directory,
 * and then only warns about missing property files. The two paths are stored only after those
 * checks pass and the next panel is set to the confirmation panel, so a rejected step leaves
 * SetupData unchanged.
 */
package com.solralio.etim.installer.panels;

import com.solralio.commons.IOUtils;
import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanelNotFoundException;
import com.solralio.commons.wizard.panels.ISeriesJREPanel;
import com.solralio.etim.installer.constants.SetupConstants;
import com.solralio.etim.installer.util.SetupData;
import com.solralio.etim.installer.util.SetupUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappedDrivePanel extends ISeriesJREPanel
{
	private static final long serialVersionUID = 1L;
	private Logger _logger = LoggerFactory.getLogger(MappedDrivePanel.class);
	protected String _strInfo1 = "<html>Please select your Java version. Your Java installation path will be set according the selection<br>of your version. And select the Mapped Drive to which the files must be copied.<br><br><br><br><br><br><br><br><br></html>";
	
	public MappedDrivePanel(String id, WizardFrame wizardFrame)
	{
		super(id, wizardFrame);
		initPanel();
	}	

	@Override
	public void initPanel()
	{
		setInfo(_strInfo1);
		setDescription("Select the Java Version and the Mapped drive for your OS/400.");
		setIconURL(SetupUtils.getResourceURL("/images/logo.jpg", this.getClass()));
		super.initPanel();
	}

	/**
	 * validatePanel uses the chosen version's index directly in
	 * SetupConstants.ISERIES_JAVA_VERSION_SUFFIX, so that array must have an entry, in the same
	 * order, for every version returned here.
	 */
	protected String[] getJavaVersions()
	{
		return SetupConstants.ISERIES_JAVA_VERSIONS;
	}

	protected void aboutToDisplay()
	{
		_cboJavaVersions.requestFocusInWindow();
	}

	protected void aboutToHide()
	{
	}

	/**
	 * Reads the file into a new Properties object through a buffered stream; an IOException from
	 * opening or reading the file goes to the caller.
	 */
	public Properties loadProperties(File configFile) throws IOException
	{
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		Properties props = null;

		fis = new FileInputStream(configFile);
		bis = new BufferedInputStream(fis);
		props = new Properties();
		props.load(bis);
		bis.close();

		return props;
	}

	protected void justDisplayed() 
	{
	}

	protected void doOneTimeExecution() 
	{
	}

	protected boolean validatePanel()
	{
		SetupData setupData = SetupData.sharedInstance();
		// The type was stored by NewOrUpgradePanel; a type other than the two tested here skips
		// both location checks.
		if (setupData.getInstallationType() == SetupConstants.InstallType.NEW_INSTALLATION) 
		{
			if (false == checkLocation())
				return false;
		}
		else if (setupData.getInstallationType() == SetupConstants.InstallType.UPGRADE_INSTALLATION) 
		{
			if (false == checkUpgradeLocation())
				return false;
			
			// Missing property files only produce a warning here and do not stop the panel from
			// advancing.
			validateUpgradeLocation();
		}
		
		com.solralio.commons.wizard.panels.ConfirmInstallPanel confirmInstallPanel = null;
		// The confirmation panel's Back button is pointed at this panel, since on the OS/400 path
		// it is the step before confirmation.
		confirmInstallPanel = WizardPanelsFactory.sharedInstance().getConfirmInstallPanel();
		confirmInstallPanel.setBackPanelID(getPanelID());
		String nextPanelID = confirmInstallPanel.getPanelID();
		try
		{
			setNextPanelID(nextPanelID);
		}
		catch (WizardPanelNotFoundException e)
		{
			_logger.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(getWizardFrame(), e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
			return false;
		}	
		
		// The install directory is the drive root joined with the default folder name and made
		// canonical, e.g. drive Z:\ with folder etim gives Z:\etim. The JRE path below appends the
		// suffix at the chosen version index to the fixed java400 jdk prefix.
		setupData.setInstallationDIR(IOUtils.getCanonicalPath(new File((String)_cboMappedDrive.getSelectedItem(), SetupConstants.DEF_INSTALL_DIR_NAME)));
		/**
		 * Store the selected version of the Java in Setup Data to Find the Java Path
		 */
		setupData.setJRELocation("/qibm/proddata/java400/jdk" + SetupConstants.ISERIES_JAVA_VERSION_SUFFIX[_cboJavaVersions.getSelectedIndex()]);

		return true;
	}
	
	/**
	 * Requires write access on the selected drive itself. If the install folder already exists
	 * there, the user is asked whether to reuse it; No, or closing the dialog (CLOSED_OPTION),
	 * returns false and refocuses the drive list.
	 */
	private boolean checkLocation()
	{
		File installationLocation = new File((String)_cboMappedDrive.getSelectedItem());

		// Can we write into the selected mapped drive?
		if (false == installationLocation.canWrite())
		{
			JOptionPane.showMessageDialog(getWizardFrame(), "You don't have the write permission on the Mapped drive that you selected.", null, JOptionPane.ERROR_MESSAGE);
			_cboMappedDrive.requestFocusInWindow();
			return false;
		}

		// if the install directory is already there then ask user whether to continue with same directory or to change.
		File setupDir = new File(installationLocation, SetupConstants.DEF_INSTALL_DIR_NAME);
		if (true == setupDir.exists()) 
		{
			int choice = JOptionPane.showConfirmDialog(getWizardFrame(), "The specified directory already exists.\n\nDo you want to continue?", "", JOptionPane.YES_NO_OPTION);
			if (JOptionPane.YES_OPTION == choice)
				return true;
			else
			{
				_cboMappedDrive.requestFocusInWindow();
				return false;
			}			
		}

		return true;
	}	
	
	/**
	 * For an upgrade, the install folder under the chosen drive must exist and be a directory; a
	 * regular file with that name passes the first test and fails the second.
	 */
	private boolean checkUpgradeLocation()
	{
		File installedLocation = new File((String)_cboMappedDrive.getSelectedItem(), SetupConstants.DEF_INSTALL_DIR_NAME);
		if (false == installedLocation.exists())
		{
			JOptionPane.showMessageDialog(getWizardFrame(), "The installed location's path selected does not exist.\n\nPlease select a valid location.", null, JOptionPane.ERROR_MESSAGE);
			_cboMappedDrive.requestFocusInWindow();
			return false;
		}

		if (false == installedLocation.isDirectory())
		{
			JOptionPane.showMessageDialog(getWizardFrame(), "The installed location's path selected is not a directory.\n\nPlease select a valid location.", null, JOptionPane.ERROR_MESSAGE);
			_cboMappedDrive.requestFocusInWindow();
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Adds one "is missing" line for each absent property file. If either file is absent, the text
	 * gets the configuration-utility advice appended and is logged and shown as a warning.
	 * Example: with both files missing, the user sees two lines followed by the advice. Nothing is
	 * returned, so the caller cannot stop on it.
	 */
	private void validateUpgradeLocation()
	{
		String installationDIR = (String)_cboMappedDrive.getSelectedItem() + SetupConstants.DEF_INSTALL_DIR_NAME;
		String message = "";
		boolean configOK = true;

		// check for etim properties file and check whether it is accessible
		File nextFilePath = new File(installationDIR, SetupConstants.ETIM_PROPS_FILE_PATH);
		if (!nextFilePath.isFile()) 
		{
			message += IOUtils.getCanonicalPath(nextFilePath) + " is missing.\n";
			configOK = false;
		}

		// check for payment processor properties file and check whether it is accessible
		boolean paymentProcessorOK = true;
		nextFilePath = new File(installationDIR, SetupConstants.PAYMENTPROCESSOR_PROPS_FILE_PATH);
		if (!nextFilePath.isFile()) 
		{
			message += IOUtils.getCanonicalPath(nextFilePath) + " is missing.\n";
			paymentProcessorOK = false;
		}     

		if ((true == configOK) && (true == paymentProcessorOK)) 
			return;

		message += "\nThe location you selected is an invalid or corrupted installation.\n" + "You have to run configuration utility after the installation completes.";
		_logger.warn(message);		
		JOptionPane.showMessageDialog(getWizardFrame(), message, null, JOptionPane.WARNING_MESSAGE);		
	}	

}
