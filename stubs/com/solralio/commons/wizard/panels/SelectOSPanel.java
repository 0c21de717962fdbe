/*
 * Stand-in for the maker's com.solralio.commons library (wizard SelectOSPanel),
 * which no registry serves: the page that asks for the target operating system.
 */
package com.solralio.commons.wizard.panels;

import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanel;

import javax.swing.JRadioButton;

public class SelectOSPanel extends WizardPanel {

	private static final long serialVersionUID = 1L;

	protected JRadioButton _rbWindows = new JRadioButton("Windows");
	protected JRadioButton _rbLinux = new JRadioButton("Linux");
	protected JRadioButton _rbiSeries400 = new JRadioButton("iSeries 400");
	protected JRadioButton _rbOther = new JRadioButton("Other");

	public SelectOSPanel(String panelID, WizardFrame wizardFrame) {
		super(panelID, wizardFrame);
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		addChoices(_rbWindows, _rbLinux, _rbiSeries400, _rbOther);
	}
}
