/*
 * Stand-in for the maker's com.solralio.commons library (wizard
 * ChooseInstallLocationPanel), which no registry serves: the page that asks for the
 * installation folder.
 */
package com.solralio.commons.wizard.panels;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanel;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ChooseInstallLocationPanel extends WizardPanel {

	private static final long serialVersionUID = 1L;

	protected JTextField _txtPath = new BasicJTextField(30);
	private String _defaultInstallationDIRTrailer;

	public ChooseInstallLocationPanel(String panelID, WizardFrame wizardFrame) {
		super(panelID, wizardFrame);
		setHeader("Choose Install Location");
	}

	/** The folder name that Browse appends to the folder chosen. */
	public void setDefaultInstallationDIRTrailer(String trailer) {
		_defaultInstallationDIRTrailer = trailer;
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		addRows(new JLabel("Folder:"), browseRow(_txtPath));
	}

	@Override
	protected String browsed(File folder) {
		return null == _defaultInstallationDIRTrailer ? folder.getPath()
				: new File(folder, _defaultInstallationDIRTrailer).getPath();
	}

	/** A folder is given, is no file, and where it holds files already the user agrees to go on. */
	protected boolean checkLocation() {
		File location = new File(_txtPath.getText().trim());
		String[] files = location.list();
		if (0 == location.getPath().length() || location.isFile()) {
			JOptionPane.showMessageDialog(getWizardFrame(), "Please enter the path of a folder to install into.", null,
					JOptionPane.ERROR_MESSAGE);
		} else if (null == files || 0 == files.length || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
				getWizardFrame(), "The specified directory already exists.\n\nDo you want to continue?", "",
				JOptionPane.YES_NO_OPTION)) {
			return true;
		}
		_txtPath.requestFocusInWindow();
		return false;
	}
}
