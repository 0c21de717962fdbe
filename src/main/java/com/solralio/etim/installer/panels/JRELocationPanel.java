/*
 * Wizard page that asks for the Java Runtime Environment directory. On validation it checks the
 * location, routes Next to the confirm-install panel (setting that panel's Back to this page), and
 * stores the trimmed path in SetupData, where InstallPanel later substitutes it for the
 * <JAVA_HOME> placeholder.
 */
package com.solralio.etim.installer.panels;

import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanelNotFoundException;
import com.solralio.etim.installer.util.SetupData;
import com.solralio.etim.installer.util.SetupUtils;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JRELocationPanel extends com.solralio.commons.wizard.panels.JRELocationPanel {

	private static final long serialVersionUID = 1L;

	private Logger _logger = LoggerFactory.getLogger(JRELocationPanel.class);
	/**
	 * The trailing line breaks pad the info text vertically.
	 */
	private String _strInfo1 = "<html>Please select the path of the Java Runtime Environment on your system. This is the location where<br>" +
			"you can find the 'bin' and 'lib' directory of your Java installation.<br><br>" +
			"<br><br><br><br><br><br><br><br></html>";

	public JRELocationPanel(String panelID, WizardFrame wizardFrame) {
		super(panelID, wizardFrame);

		initPanel();
	}

	public void initPanel() {
		setInfo(_strInfo1);
		setIconURL(SetupUtils.getResourceURL("/images/logo.jpg", getClass()));

		super.initPanel();
	}

	protected void aboutToDisplay() {
		//Nothing to do
	}

	protected void aboutToHide() {
		//Nothing to do
	}

	protected void justDisplayed() {
		_txtLocation.requestFocusInWindow();
	}

	/**
	 * The path is stored only after the location check and the navigation setup both succeed; if
	 * the target panel cannot be found, an error dialog is shown and the wizard stays on this
	 * page.
	 */
	protected boolean validatePanel() {
		if (!checkJRELocation())
		{
			return false;
		}
		com.solralio.commons.wizard.panels.ConfirmInstallPanel confirmInstallPanel = null;
		confirmInstallPanel = WizardPanelsFactory.sharedInstance().getConfirmInstallPanel();
		confirmInstallPanel.setBackPanelID(this.getPanelID());
		String strConfirmInstallPanelID = confirmInstallPanel.getPanelID();
		try
		{
			this.setNextPanelID(strConfirmInstallPanelID);
		}
		catch(WizardPanelNotFoundException wpnfe)
		{
			_logger.error(wpnfe.getMessage(), wpnfe);
			JOptionPane.showMessageDialog(getWizardFrame(), wpnfe.getMessage(), null, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		SetupData.sharedInstance().setJRELocation(_txtLocation.getText().trim());

		return true;
	}
}
