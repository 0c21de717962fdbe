/*
 * Stand-in for the maker's com.solralio.commons library (wizard ConfirmInstallPanel),
 * which no registry serves: the page that shows the choices before installing.
 */
package com.solralio.commons.wizard.panels;

import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ConfirmInstallPanel extends WizardPanel {

	private static final long serialVersionUID = 1L;

	protected JTextArea _txtDetails = new JTextArea();

	public ConfirmInstallPanel(String panelID, WizardFrame wizardFrame) {
		super(panelID, wizardFrame);
		setHeader("Confirm Installation");
		setDescription("Please check the settings below and click Install.");
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		_txtDetails.setEditable(false);
		_txtDetails.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		_panelBody.add(new JScrollPane(_txtDetails), BorderLayout.CENTER);
	}
}
