/*
 * Builds a read-only summary of the choices held in the shared SetupData (operating system,
 * installation directory, JRE location and the single listed feature) and shows it each time the
 * panel appears. While the panel is shown, the Next button reads Install; hiding the panel
 * restores the usual label. On validation it routes forward to the install panel and records
 * itself as that panel's back target.
 */
package com.solralio.etim.installer.panels;

import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanelNotFoundException;
import com.solralio.etim.installer.constants.SetupConstants;
import com.solralio.etim.installer.util.SetupData;
import com.solralio.etim.installer.util.SetupUtils;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmInstallPanel extends
		com.solralio.commons.wizard.panels.ConfirmInstallPanel {
	private static final long serialVersionUID = 1L;
	private Logger _logger = LoggerFactory
			.getLogger(ConfirmInstallPanel.class);

	public ConfirmInstallPanel(String panelID, WizardFrame frame) {
		super(panelID, frame);
		// Initialize the panel.
		this.initPanel();
	}

	public void initPanel() {
		setIconURL(SetupUtils
				.getResourceURL("/images/logo.jpg", this.getClass()));
		super.initPanel();
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
	}

	@Override
	protected void aboutToDisplay() {
		String installationFolder = null;
		String jreLocation = null;
		StringBuffer buffer = null;
		// Change the next button text as Install
		getWizardFrame().setNextButtonText("Install");
		// Make the confirm screen.
		SetupData ctx = SetupData.sharedInstance();
		String operationSystemName = null;
		// Any value other than the two known OS types, including null, is shown as Other.
		if (ctx.getSelectedOS() == SetupConstants.OSType.MICROSOFT_WINDOWS) {
			operationSystemName = "Windows";
		} else if (ctx.getSelectedOS() == SetupConstants.OSType.LINUX_INSTALLATION) {
			operationSystemName = "Linux";
		} else {
			operationSystemName = "Other";
		}
		// These values are the ones earlier panels stored; if one was never set, string
		// concatenation prints it as null.
		installationFolder = ctx.getInstallationDIR();
		jreLocation = ctx.getJRELocation();
		buffer = new StringBuffer();
		buffer.append("____________________________________________________________"
				+ SetupConstants.NEW_LINE);
		buffer.append("Operating System       - " + operationSystemName
				+ SetupConstants.NEW_LINE);
		buffer.append("Installation Directory - " + installationFolder
				+ SetupConstants.NEW_LINE);
		buffer.append("JRE Location           - " + jreLocation
				+ SetupConstants.NEW_LINE);
		buffer.append("------------------" + SetupConstants.NEW_LINE);
		buffer.append("Selected Features" + SetupConstants.NEW_LINE);
		buffer.append("------------------" + SetupConstants.NEW_LINE);
		buffer.append("  eTIM Server" + SetupConstants.NEW_LINE);
		buffer.append("____________________________________________________________"
				+ SetupConstants.NEW_LINE);
		_txtDetails.setText(buffer.toString());
		// Moves the caret back to the start so the view shows the top of the summary, not its end.
		_txtDetails.setCaretPosition(0);
		_logger.info("The Confirmation message:\n" + _txtDetails.getText());
	}

	@Override
	protected void aboutToHide() {
		// Undoes the Install label set in aboutToDisplay so later panels show the normal Next
		// text.
		getWizardFrame().setNextButtonText("Next >");
	}

	@Override
	protected void justDisplayed() {
		// Nothing to do
	}

	@Override
	protected void doOneTimeExecution() {
		// Nothing to do
	}

	@Override
	protected boolean validatePanel() {
		String strNextPanelID;
		// Get the install panel.
		InstallPanel nextPanel = WizardPanelsFactory.sharedInstance()
				.getInstallPanel();
		// Set the current panel ID as the back panel ID
		nextPanel.setBackPanelID(this.getPanelID());
		// The back ID must be set before moving on so that Back on the install panel returns here.
		strNextPanelID = nextPanel.getPanelID();
		try {
			// If no panel is registered under this ID, the error is logged, shown in a dialog and
			// validation returns false, refusing the move.
			setNextPanelID(strNextPanelID);
		} catch (WizardPanelNotFoundException e) {
			_logger.error(e.getMessage(), e);
			// Show error message in message box.
			JOptionPane.showMessageDialog(getWizardFrame(), e.getMessage(),
					null, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return (true);
	}
}
