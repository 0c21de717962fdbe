/*
 * Stand-in for the maker's com.solralio.commons library (wizard
 * WizardPanelNotFoundException), which no registry serves: a panel ID that the
 * wizard frame does not hold.
 */
package com.solralio.commons.wizard;

public class WizardPanelNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public WizardPanelNotFoundException(String message) {
		super(message);
	}
}
