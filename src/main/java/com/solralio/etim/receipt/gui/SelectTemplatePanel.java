/*
 * Settings page where the user picks a receipt template. load reads the properties file and
 * template directory into the shared ReceiptSettings, builds a DynamicTemplatePanel from its
 * definitions and subscribes to it, so later selections go straight into the settings. next
 * refuses to go on until a template is set, and save writes the properties file back.
 */
package com.solralio.etim.receipt.gui;

import com.solralio.etim.receipt.ReceiptSettings;
import com.solralio.etim.receipt.TemplateDefinitionData;
import com.solralio.etim.swing.SettingsJPanel;

import java.awt.BorderLayout;
import java.io.File;

public class SelectTemplatePanel extends SettingsJPanel implements TemplateSelectionListener {
    private static final long serialVersionUID = 1L;
    
    private ReceiptSettings settings;
    
	public SelectTemplatePanel() {
		settings = ReceiptSettings.sharedInstance();
		this.setLayout(new BorderLayout());
	}

	@Override
	public void help() {
	}

	@Override
	public void intimateTemplateSelected(TemplateDefinitionData templateDefinitionData) {
		settings.setReceiptTemplate(templateDefinitionData);
	}

	@Override
	public void load() throws Exception {
		// Initialize settings.
		settings.load(new File("./props/receipt.properties"), 
				new File("./templates"));
		// Get the receipt definitions.
		final TemplateDefinitionData[] definitions = settings.getDefinitions();
		// Construct receipt template panels with components based on receipt definitions and add to this panel.
		DynamicTemplatePanel panelForComponents = new DynamicTemplatePanel(definitions);
		panelForComponents.addTemplateSelectionListener(this);
		// The panel preselects its configured template before this listener is attached, so that
		// choice is copied into the settings here; it is null when none is configured.
		settings.setReceiptTemplate(panelForComponents.getInitialTemplateDefinitionData());
		add(panelForComponents, BorderLayout.CENTER);
	}

	@Override
	public void next() throws Exception {
		if(null != settings.getDefinitions() && null != settings.getReceiptTemplate()) {
			return;
		}
		throw new Exception("Please select a template.");
	}

	@Override
	public void save() throws Exception {
		settings.store(new File("./props/receipt.properties"));
	}

	@Override
	public boolean shouldDisplay() {
		return true;
	}
}
