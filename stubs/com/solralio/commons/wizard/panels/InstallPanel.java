/*
 * Stand-in for the maker's com.solralio.commons library (wizard InstallPanel), which
 * no registry serves: the page that shows the installation's progress.
 */
package com.solralio.commons.wizard.panels;

import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanel;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InstallPanel extends WizardPanel {

	private static final long serialVersionUID = 1L;

	protected JLabel _lblInfo = new JLabel(" ");
	protected JProgressBar _progressBar = new JProgressBar();
	protected JTextArea _txtStatus = new JTextArea();

	public InstallPanel(String panelID, WizardFrame wizardFrame) {
		super(panelID, wizardFrame);
		setHeader("Installing");
		setDescription("Please wait while the files are installed.");
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		_txtStatus.setEditable(false);
		JPanel progress = new JPanel(new BorderLayout(0, 5));
		progress.add(_lblInfo, BorderLayout.NORTH);
		progress.add(_progressBar, BorderLayout.CENTER);
		JPanel center = new JPanel(new BorderLayout(0, 10));
		center.add(progress, BorderLayout.NORTH);
		center.add(new JScrollPane(_txtStatus), BorderLayout.CENTER);
		_panelBody.add(center, BorderLayout.CENTER);
	}
}
