package com.solralio.etim.swing;

import javax.swing.JPanel;

/**
 * A panel of the configuration utility. The configuration frame loads each
 * panel's settings, shows the panels that should display, checks each one as
 * the user leaves it with Next, and saves them all in order.
 */
public abstract class SettingsJPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public SettingsJPanel()
	{
		super();
	}

	/** Shows the panel's help. */
	public abstract void help();

	/** Reads the panel's settings from their file. */
	public abstract void load() throws Exception;

	/** Checks the values entered; an exception's message tells the user what is wrong. */
	public abstract void next() throws Exception;

	/** Writes the panel's settings to their file. */
	public abstract void save() throws Exception;

	/** Whether the panel is shown, given the settings of the panels before it. */
	public abstract boolean shouldDisplay();
}
