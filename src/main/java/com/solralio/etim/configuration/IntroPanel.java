/*
 * Welcome step of the configuration wizard: it shows a fixed HTML greeting, and its help shows an
 * about dialog. Its load, next and save hooks do nothing, and it always reports that it should be
 * displayed.
 */
package com.solralio.etim.configuration;

import com.solralio.etim.shared.ETIMManifest;
import com.solralio.etim.swing.SettingsJPanel;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Default introduction panel
 * <p>
 */
public class IntroPanel extends SettingsJPanel {

    private static final long serialVersionUID = 1L;

    /**
     * The message displayed when help is invoked
     */
    private static final String HELP_MESSAGE = "Vendor: Example Systems%nVersion: %s%nUpdated on: %s%n";

    /**
     * Default constructor
     */
    public IntroPanel() {
        // The html wrapper lets the JLabel treat the br tags as line breaks.
        add(new JLabel("<html><br>Welcome to eTIM's configuration utility.<br>" +
                     "<br>To advance through each section, press the Next button." +
                     "<br>When you reach the last section, your changes will be saved." +
                     "<br><br>If you have further questions, please contact the support team.<html>"));
        // Setting the layout after the add still works, because FlowLayout places components when
        // the panel is laid out and needs no per-component constraints.
        setLayout(new FlowLayout(FlowLayout.LEADING, 10, 10));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void help() {
        // The two %s slots take the version, then the last-updated value; each %n becomes the
        // platform line separator.
        JOptionPane.showMessageDialog(getParent(), String.format(HELP_MESSAGE, ETIMManifest.VERSION, ETIMManifest.LAST_UPDATED), "About eTIM", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void load() throws Exception {

	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void next() throws Exception {

	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void save() throws Exception {

	}

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean shouldDisplay() {
		// Returning true lets the frame's navigation loop stop on this panel whichever direction
		// it moves.
		return true;
	}
}
