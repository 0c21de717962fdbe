/*
 * Stand-in for the maker's com.solralio.commons library (wizard ISeriesJREPanel),
 * which no registry serves: the OS/400 page that asks for the Java version and the
 * mapped drive to install onto.
 */
package com.solralio.commons.wizard.panels;

import com.solralio.commons.wizard.WizardFrame;
import com.solralio.commons.wizard.WizardPanel;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public abstract class ISeriesJREPanel extends WizardPanel {

	private static final long serialVersionUID = 1L;

	protected JComboBox<String> _cboJavaVersions = new JComboBox<String>();
	protected JComboBox<String> _cboMappedDrive = new JComboBox<String>();

	public ISeriesJREPanel(String panelID, WizardFrame wizardFrame) {
		super(panelID, wizardFrame);
		setHeader("OS/400 Installation");
	}

	/** The Java versions offered. */
	protected abstract String[] getJavaVersions();

	/** Fills the versions and the drives (the file system roots) and lays them out. */
	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		for (String version : getJavaVersions()) {
			_cboJavaVersions.addItem(version);
		}
		for (File root : File.listRoots()) {
			_cboMappedDrive.addItem(root.getPath());
		}
		addRows(new JLabel("Java version:"), _cboJavaVersions, new JLabel("Mapped drive:"), _cboMappedDrive);
	}
}
