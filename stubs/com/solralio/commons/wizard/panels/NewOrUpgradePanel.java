/*
 * Stand-in for the maker's com.solralio.commons library (wizard NewOrUpgradePanel),
 * which no registry serves: the page that asks for a new installation or an upgrade.
 */
package com.solralio.commons.wizard.panels;

import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanel;

import javax.swing.JRadioButton;

public class NewOrUpgradePanel extends WizardPanel {

	private static final long serialVersionUID = 1L;

	protected JRadioButton _rbNew = new JRadioButton("New Installation");
	protected JRadioButton _rbUpgrade = new JRadioButton("Upgrade");

	public NewOrUpgradePanel(String panelID, WizardFrame wizardFrame) {
		super(panelID, wizardFrame);
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		addChoices(_rbNew, _rbUpgrade);
	}
}
