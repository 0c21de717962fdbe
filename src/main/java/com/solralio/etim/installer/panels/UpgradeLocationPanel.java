/*
 * Asks for the folder of an existing installation to upgrade, and on Next checks it before
 * recording it as the installation directory in SetupData. checkLocation blocks on an empty,
 * missing or non-directory path. validateLocation then only warns when the main or payment
 * processor property files are absent, and the wizard still moves on to the JRE location panel.
 * The trimmed path is stored last, only after the next panel has been set.
 */
package com.solralio.etim.installer.panels;

import com.solralio.commons.IOUtils;
import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanelNotFoundException;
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

public class UpgradeLocationPanel extends com.solralio.commons.wizard.panels.ChooseInstallLocationPanel
{
	private static final long serialVersionUID = 1L;
	private Logger _logger = LoggerFactory.getLogger(UpgradeLocationPanel.class);

	private String _strInfo1 = "<html>Please select the location where eTIM was installed previously. Use<br>the <b>Browse</b> button to locate it or enter the path manually.<br><br>The upgrade will copy the entire etim folder to etim_backup and zip it<br>with the current date as the file name Your configuration information<br>will be retrieved for the new installation.<br><br>Click <b>Next</b> to continue with the installation.<br><br><br><br><br></html>";

	public UpgradeLocationPanel(String id, WizardFrame wizardFrame)
	{
		super(id, wizardFrame);
		initPanel();
	}

	@Override
	public void initPanel()
	{
		setHeader("Upgrade Location");
		setDescription("Please select the previously installed location.");
		setInfo(_strInfo1);
		setIconURL(SetupUtils.getResourceURL("/images/logo.jpg", this.getClass()));
		super.initPanel();
	}

	protected void aboutToDisplay()
	{
	}

	protected void aboutToHide()
	{
	}

	/**
	 * Loads the file through a buffered stream. The finally block closes the stream whether or not
	 * load throws, and an IOException from opening or reading reaches the caller.
	 */
	public Properties loadProperties(File configFile) throws IOException
	{
		BufferedInputStream bis = null;

		FileInputStream fis = new FileInputStream(configFile);
		bis = new BufferedInputStream(fis);

		Properties props = new Properties();
		try {
			props.load(bis);
		} finally {
			bis.close();
		}

		return props;
	}

	protected void justDisplayed()
	{
		// Focus goes to the path field so a location can be typed at once.
		_txtPath.requestFocusInWindow();
	}

	protected void doOneTimeExecution()
	{
	}

	protected boolean validatePanel()
	{
		// validateLocation runs only on a path already shown to be an existing directory, and its
		// warning does not stop the step.
		if (false == checkLocation()) return false;
		validateLocation();
		JRELocationPanel javaLocationPanel = null;
		
		javaLocationPanel = WizardPanelsFactory.sharedInstance().getJRELocationPanel();
		javaLocationPanel.setBackPanelID(getPanelID());

		String nextPanelID = javaLocationPanel.getPanelID();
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

		SetupData setupData = SetupData.sharedInstance();
		// Trimmed the same way as in the checks, so a path typed as "  C:\etim  " is stored as
		// "C:\etim".
		setupData.setInstallationDIR(_txtPath.getText().trim());

		return true;
	}

	/**
	 * Builds both property file paths under the trimmed folder and adds one "is missing" line for
	 * each absent file. If either is absent, the text, ending with the advice to run the
	 * configuration utility, is logged and shown as a warning. Nothing is returned, so the caller
	 * cannot stop on it.
	 */
	protected void validateLocation()
	{
		String installationDIR = _txtPath.getText().trim();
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
		nextFilePath = new File(installationDIR, SetupConstants.PAYMENTPROCESSOR_PROPS_FILE_PATH);
		boolean paymentProcessorOK = true;
		if (!nextFilePath.isFile()) 
		{
			message += IOUtils.getCanonicalPath(nextFilePath) + " is missing.\n";
			paymentProcessorOK = false;
		}

		if ((true == configOK) && (true == paymentProcessorOK)) return;

		message += "\nThe location you selected is an invalid or corrupted installation.\n" + "You have to run configuration utility after the installation completes.";
		_logger.warn(message);
		
		JOptionPane.showMessageDialog(getWizardFrame(), message, null, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Overrides the parent check. Each failure logs the same text it shows, refocuses the path
	 * field and returns false. The tests run in order: empty after trimming, then not existing,
	 * then not a directory, so a path to a regular file fails only the last test.
	 */
	@Override
	protected boolean checkLocation()
	{
		String installedLocation = _txtPath.getText().trim();
		File installedLocationFile;

		if (0 == installedLocation.length())
		{
			String logMsg = "Please enter the installed location's path.";
			_logger.error(logMsg);
			JOptionPane.showMessageDialog(getWizardFrame(), logMsg, null, JOptionPane.ERROR_MESSAGE);
			_txtPath.requestFocusInWindow();
			return false;
		}
		else
		{
			installedLocationFile = new File(installedLocation);
		}

		if (false == installedLocationFile.exists())
		{
			String logMsg = "The installed location's path selected does not exist.\n\nPlease select a valid location.";
			_logger.error(logMsg);
			JOptionPane.showMessageDialog(getWizardFrame(), logMsg, null, JOptionPane.ERROR_MESSAGE);
			_txtPath.requestFocusInWindow();
			return false;
		}

		if (false == installedLocationFile.isDirectory())
		{
			String logMsg = "The installed location's path selected is not a directory.\n\nPlease select a valid location.";
			_logger.error(logMsg);
			JOptionPane.showMessageDialog(getWizardFrame(), logMsg, null, JOptionPane.ERROR_MESSAGE);
			_txtPath.requestFocusInWindow();
			return false;
		}

		return true;
	}	
}
