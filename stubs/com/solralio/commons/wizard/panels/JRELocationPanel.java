/*
 * Stand-in for the maker's com.solralio.commons library (wizard JRELocationPanel),
 * which no registry serves: the page that asks for the Java Runtime Environment
 * that runs the installed program.
 */
package com.solralio.commons.wizard.panels;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanel;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JRELocationPanel extends WizardPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(JRELocationPanel.class);

	protected JTextField _txtLocation = new BasicJTextField(30);

	public JRELocationPanel(String panelID, WizardFrame wizardFrame) {
		super(panelID, wizardFrame);
		setHeader("Java Runtime Environment");
		setDescription("Please select the location of the Java Runtime Environment.");
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		addRows(new JLabel("JRE location:"), browseRow(_txtLocation));
	}

	/** The Java that runs the wizard is the first choice. */
	@Override
	protected void doOneTimeExecution() {
		_txtLocation.setText(System.getProperty("java.home"));
	}

	/** The location holds bin/java (bin\java.exe on Windows). */
	protected boolean checkJRELocation() {
		File bin = new File(new File(_txtLocation.getText().trim()).getAbsoluteFile(), "bin");
		if (new File(bin, "java").isFile() || new File(bin, "java.exe").isFile()) {
			return true;
		}
		String message = "No Java was found in " + bin.getParent() + ".\n\nPlease select the folder that holds "
				+ new File("bin", "java") + ".";
		log.error(message);
		JOptionPane.showMessageDialog(getWizardFrame(), message, null, JOptionPane.ERROR_MESSAGE);
		_txtLocation.requestFocusInWindow();
		return false;
	}
}
