/*
 * Hosts a per-device-type settings panel: the constructor reads the type's default values, loads
 * the class named by their SETTINGS_PANEL entry by reflection and initializes it. load fills that
 * inner panel from the type's global properties, stores its values back as the global section
 * tagged with SECTIONCATEGORY, then adds the panel here. next stores the values the same way after
 * validation.
 */
package com.solralio.etim.devices.gui;

import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.devices.DeviceTypeSettings;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.swing.SettingsJPanel;

/**
 * Panel that displays MX8xx model specific setting panel dynamically.
 */
public final class DeviceSettingsPanel extends SettingsJPanel {

	private static final long serialVersionUID = 1L;
	private final String deviceType;
	private DeviceInnerSettingsPanel dynamicSettingsPanel;
	
	public DeviceSettingsPanel(final String deviceType) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		this.deviceType = deviceType;
		final PropertyMap defaultKeyValues = DeviceTypeSettings.getDefaultValues(deviceType);
		
		// With no SETTINGS_PANEL entry the class name is empty, so loading fails and the exception
		// propagates to whoever builds this panel.
		this.dynamicSettingsPanel = (DeviceInnerSettingsPanel) Class.forName(defaultKeyValues.getString("SETTINGS_PANEL", "")).newInstance();
		this.dynamicSettingsPanel.initialize(true, deviceType);
	}
	
	public final String getDeviceType() {
		return deviceType;
	}

	public void help() {
		//Empty method.
	}

	public void load() throws Exception {
		//Fill the inner panel from the device type's global settings.
		this.dynamicSettingsPanel.setValues(DeviceSettings.sharedInstance().getTerminalGlobalProperties(deviceType), null);
		
		//Write the panel's values back to the global section.
		final DeviceSettings controllerSettings = DeviceSettings.sharedInstance();
		final PropertyMap propertyMap = new PropertyMap();
		propertyMap.put("SECTIONCATEGORY", deviceType);
		propertyMap.putAll(dynamicSettingsPanel.getValues());
		controllerSettings.setTerminalGlobalProperties(deviceType, propertyMap);
		
		add(this.dynamicSettingsPanel);
	}


	public void next() throws Exception {
		
		// Runs before any write, so a validation exception leaves the stored global section
		// untouched.
		dynamicSettingsPanel.validateValues();
		
		final DeviceSettings controllerSettings = DeviceSettings.sharedInstance();
		final PropertyMap propertyMap = new PropertyMap();
		propertyMap.put("SECTIONCATEGORY", deviceType);
		propertyMap.putAll(this.dynamicSettingsPanel.getValues());
		controllerSettings.setTerminalGlobalProperties(deviceType, propertyMap);
	}

	public void save() throws Exception {
		//Empty method.
	}

	public boolean shouldDisplay() {
		return true;
	}
}
