/*
 * Settings page that shows a single PaymentSettingsPanel and ties it to the AccountSettings
 * singleton: load reads clientid.properties and fills the panel, next validates amount fields and
 * copies the panel's values into the singleton, and save writes the singleton back to the same
 * file. Edits reach the file only if next runs before save.
 */
package com.solralio.etim.payment.gui;

import com.solralio.etim.payment.AccountSettings;
import com.solralio.etim.swing.SettingsJPanel;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JOptionPane;

public class PaymentGlobalPanel extends SettingsJPanel {
	private static final long serialVersionUID = 1L;
	private final PaymentSettingsPanel dynamicSettingsPanel1;

	public PaymentGlobalPanel() {
		setLayout(new GridLayout(1,1));
		dynamicSettingsPanel1 = new PaymentSettingsPanel(true);
		
		add(dynamicSettingsPanel1);
	}
	
	@Override
	public boolean shouldDisplay() {
		return true;
	}
	
	@Override
	public void help() {
		JOptionPane.showMessageDialog(getParent(), "Please consult the documentation for more information the individual settings");
	}
	
	@Override
	public void load() throws Exception {
		AccountSettings sharedInstance = AccountSettings.sharedInstance();
		// The relative path resolves against the process working directory, the same file that
		// save writes.
		sharedInstance.load(new File("./props/clientid.properties"));
		dynamicSettingsPanel1.setValues(sharedInstance.getEngineSettings(), null);
	}
	
	@Override
	public void next() throws Exception {
		dynamicSettingsPanel1.validateAmountFields();
		AccountSettings sharedInstance = AccountSettings.sharedInstance();
		sharedInstance.setEngineSettings(dynamicSettingsPanel1.getValues());
	}
	
	@Override
	public void save() throws Exception {
		AccountSettings sharedInstance = AccountSettings.sharedInstance();
		sharedInstance.store(new File("./props/clientid.properties"), true);
	}
}
