/*
 * Lets the user pick a new installation or an upgrade, and keeps Next disabled until one of the
 * two radio buttons is chosen. On Next, it points the wizard at the OS selection panel and records
 * the choice in the shared SetupData. Later panels read that stored type to choose their route, so
 * this step has to be validated before them.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel in which the user chooses the installation type (new installation or upgrade).
 */
public class NewOrUpgradePanel extends com.solralio.commons.wizard.panels.NewOrUpgradePanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private Logger _logger = LoggerFactory.getLogger(NewOrUpgradePanel.class);
	private String _strInfo1 = "<html>The eTIM Setup Wizard will guide you to install eTIM Server on your<br>computer.<br><br>To get more help on the installation process, click the <b>Help</b> button.<br><br>To install eTIM, please select an installation type and then click on the <b>Next</b> button<br> to continue.<br><br><br><br><br></html>";

	public NewOrUpgradePanel(String id, WizardFrame wizardFrame)
	{
		super(id, wizardFrame);
		initPanel();
	}

	@Override
	public void initPanel()
	{
		setHeader("Welcome to eTIM Setup");
		setDescription("Please select the installation type and proceed.");
		setInfo(_strInfo1);
		setIconURL(SetupUtils.getResourceURL("/images/logo.jpg", this.getClass()));
		super.initPanel();
		// The listeners are attached after super.initPanel, so clicking either button enables Next
		// through actionPerformed.
		_rbNew.addActionListener(this);
		_rbUpgrade.addActionListener(this);
	}

	protected void aboutToDisplay() 
	{
		// This is checked again on every display, so coming Back to this panel keeps Next enabled
		// when a choice was made earlier.
		if ((false == _rbNew.isSelected()) && (false == _rbUpgrade.isSelected()))
			getWizardFrame().setNextButtonEnabled(false);
		else
			getWizardFrame().setNextButtonEnabled(true);
	}

	protected void aboutToHide() 
	{
	}

	protected void justDisplayed() 
	{
	}

	protected void doOneTimeExecution()
	{
	}

	protected boolean validatePanel()
	{
		SelectOSPanel selectOSPanel = null;

		if (true == validateInputs()) 
		{
			selectOSPanel = WizardPanelsFactory.sharedInstance().getSelectOSPanel();
			String nextPanelID = selectOSPanel.getPanelID();

			selectOSPanel.setBackPanelID(getPanelID());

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
			// The type is stored only after setNextPanelID succeeds. Since validateInputs has
			// already ensured one button is selected, anything other than Upgrade means
			// NEW_INSTALLATION.
			setupData.setInstallationType(_rbUpgrade.isSelected() ? SetupConstants.InstallType.UPGRADE_INSTALLATION : SetupConstants.InstallType.NEW_INSTALLATION);
			return true;
		}

		return false;
	}

	private boolean validateInputs() 
	{
		if ((false == _rbNew.isSelected()) && (false == _rbUpgrade.isSelected()))
			return false;

		return true;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) 
	{
		// Either button only enables Next; the installation type is not written until
		// validatePanel runs.
		if (actionEvent.getSource() == _rbNew) 
		{
			getWizardFrame().setNextButtonEnabled(true);
		}
		else if (actionEvent.getSource() == _rbUpgrade) 
		{
			getWizardFrame().setNextButtonEnabled(true);
		}		
	}

}
