/*
 * Lets the user pick the target operating system and writes each click to SetupData at once. On
 * Next, it routes the wizard by that stored OS together with the installation type from the
 * earlier panel. OS/400 leads to the mapped-drive panel. Any other OS leads to the
 * install-location panel for a new install, or to the upgrade-location panel for an upgrade. On
 * its one-time execution it preselects a button from the os.name property by simulating a click,
 * which runs the same listener as a real click.
 */
package com.solralio.etim.installer.panels;

import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanelNotFoundException;
import com.solralio.etim.installer.constants.SetupConstants;
import com.solralio.etim.installer.util.SetupData;
import com.solralio.etim.installer.util.SetupUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Panel in which the user selects the target operating system.
 */
public class SelectOSPanel extends com.solralio.commons.wizard.panels.SelectOSPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private String _strInfo1 = "<html>Select the Operating System to which you want to install and then click the <b>Next</b> button to <br>continue.<br><br>For OS/400 installation, make sure you have mapped a drive and please select<br><b>OS/400</b> as the Operating System to install.<br><br><br><br><br><br><br></html>";

	public SelectOSPanel(String id, WizardFrame wizardFrame)
	{
		super(id, wizardFrame);
		initPanel();
	}

	@Override
	public void initPanel()
	{
		setHeader("Select the Operating System");
		setDescription("Please select the Operating System for which you want to Install.");
		setInfo(_strInfo1);
		setIconURL(SetupUtils.getResourceURL("/images/logo.jpg", this.getClass()));
		super.initPanel();
		_rbiSeries400.setText("OS/400");
		_rbWindows.addActionListener(this);
		_rbLinux.addActionListener(this);
		_rbiSeries400.addActionListener(this);
		_rbOther.addActionListener(this);
	}

	protected void aboutToDisplay()
	{
	}

	protected void aboutToHide()
	{
	}

	protected void justDisplayed()
	{
	}

	protected void doOneTimeExecution()
	{
		// The empty default keeps toLowerCase working when the property is absent. Example:
		// "Windows 10" becomes "windows 10", which starts with "win" and selects Windows. "Linux"
		// matches exactly. "Mac OS X" falls to Other. doClick fires actionPerformed, so the OS is
		// stored and Next is enabled without user input.
		String osName = System.getProperty("os.name", "").toLowerCase();

		if (osName.startsWith("win"))
			_rbWindows.doClick();
		else if (osName.equals("linux"))
			_rbLinux.doClick();
		else
			_rbOther.doClick();
	}

	protected boolean validatePanel()
	{
		String nextPanelID = null;

		if (true == validateInputs())
		{
			SetupData setupData = SetupData.sharedInstance();
			WizardPanelsFactory wizardPanelsFactory = WizardPanelsFactory.sharedInstance();
			// Routing reads the OS stored in SetupData rather than the radio buttons, relying on
			// actionPerformed having written it on each click.
			if (setupData.getSelectedOS() != SetupConstants.OSType.ISERIES400_INSTALLATION)
			{
				if (setupData.getInstallationType() == SetupConstants.InstallType.NEW_INSTALLATION)
				{
					ChooseInstallLocationPanel chooseInstallLocationPanel = wizardPanelsFactory.getChooseInstallLocationPanel();
					chooseInstallLocationPanel.setBackPanelID(getPanelID());
					nextPanelID = chooseInstallLocationPanel.getPanelID();
				}
				else if (setupData.getInstallationType() == SetupConstants.InstallType.UPGRADE_INSTALLATION)
				{
					UpgradeLocationPanel upgradeLocationPanel = wizardPanelsFactory.getUpgradeLocationPanel();
					upgradeLocationPanel.setBackPanelID(getPanelID());
					nextPanelID = upgradeLocationPanel.getPanelID();

				}
			}
			else if (setupData.getSelectedOS() == SetupConstants.OSType.ISERIES400_INSTALLATION)
			{
				MappedDrivePanel mappedDrivePanel = wizardPanelsFactory.getMappedDrivePanel();
				mappedDrivePanel.setBackPanelID(getPanelID());
				nextPanelID = mappedDrivePanel.getPanelID();
			}

			try
			{
				setNextPanelID(nextPanelID);
			}
			catch (WizardPanelNotFoundException e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(getWizardFrame(), e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;
		}

		return false;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) 
	{
		// Each button both enables Next and writes its OS type to SetupData right away, so the
		// stored OS follows the last clicked button even before Next is pressed.
		SetupData setupData = SetupData.sharedInstance();
		if (actionEvent.getSource() == _rbWindows) 
		{
			getWizardFrame().setNextButtonEnabled(true);
			setupData.setSelectedOS(SetupConstants.OSType.MICROSOFT_WINDOWS);				
		}
		else if (actionEvent.getSource() == _rbLinux) 
		{
			getWizardFrame().setNextButtonEnabled(true);
			setupData.setSelectedOS(SetupConstants.OSType.LINUX_INSTALLATION);
		}
		else if (actionEvent.getSource() == _rbiSeries400) 
		{
			getWizardFrame().setNextButtonEnabled(true);
			setupData.setSelectedOS(SetupConstants.OSType.ISERIES400_INSTALLATION);
		}
		else if (actionEvent.getSource() == _rbOther) 
		{
			getWizardFrame().setNextButtonEnabled(true);
			setupData.setSelectedOS(SetupConstants.OSType.OTHER_INSTALLATION);
		}
	}

	/**
	 * True when any one of the four OS buttons is selected.
	 */
	private boolean validateInputs()
	{
		if ((false == _rbWindows.isSelected()) && (false == _rbLinux.isSelected()) && (false == _rbiSeries400.isSelected()) && (false == _rbOther.isSelected()))
			return false;

		return true;
	}

}
