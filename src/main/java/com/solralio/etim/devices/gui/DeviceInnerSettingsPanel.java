package com.solralio.etim.devices.gui;

import com.solralio.etim.shared.PropertyMap;

import javax.swing.JPanel;

/**
 * Base class for the device type specific settings panels.
 *
 */
public abstract class DeviceInnerSettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Prepares the panel.
	 * @param editable whether the values can be edited
	 * @param deviceType device type
	 */
	public abstract void initialize(boolean editable, String deviceType);

	/**
	 * Fills the panel with values.
	 * @param values properties
	 * @param fixedValues fixed values
	 */
	public abstract void setValues(PropertyMap values, PropertyMap fixedValues);

	/**
	 * @return the values entered in the panel
	 */
	public abstract PropertyMap getValues();

	/**
	 * Validates the entered values.
	 *
	 * @throws Exception
	 *             if a value is invalid
	 */
	public abstract void validateValues() throws Exception;
}
