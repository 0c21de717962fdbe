/*
 * Settings page that shows each configured device type as a button and opens that type's
 * DeviceSettingsPanel in a DeviceGlobalDialog when clicked. load reads the device type file and
 * the device file into their shared instances, then builds and loads one panel per type. save
 * writes back only the device file.
 */
package com.solralio.etim.devices.gui;

import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.devices.DeviceTypeSettings;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.swing.SettingsJPanel;
import com.solralio.etim.swing.SwingTools;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

/**
 * Panel showing one button per device type; each button opens the
 * configuration dialog of that device type.
 * 
 */
public class DeviceGlobalPanel extends SettingsJPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps each button to its panel; ButtonActionListener looks the panel up by event source.
	 */
	private final LinkedHashMap<JButton, DeviceSettingsPanel> buttonMap =
			new LinkedHashMap<JButton, DeviceSettingsPanel>();

	private final ActionListener ButtonActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			DeviceSettingsPanel deviceSettingsPanel =
					DeviceGlobalPanel.this.buttonMap.get(e.getSource());
			if (deviceSettingsPanel != null) {
				// setVisible blocks while the modal dialog is open, so dispose runs only after the
				// user closes it.
				DeviceGlobalDialog dialog = new DeviceGlobalDialog(getParent(), deviceSettingsPanel);
				dialog.setVisible(true);
				dialog.dispose();
			}
		}
	};

	public DeviceGlobalPanel() {
		// Zero rows means as many rows as needed, three buttons per row.
		setLayout(new GridLayout(0, 3, 10, 10));
		setBorder(new EmptyBorder(10, 0, 10, 0));
	}

	@Override
	public void help() {
		JOptionPane.showMessageDialog(this, "Click on the Device Type "
				+ "you want to modify or press Next", "Information",
				JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public boolean shouldDisplay() {
		return true;
	}

	@Override
	public void load() throws Exception {
		DeviceTypeSettings deviceTypeSettings = DeviceTypeSettings.sharedInstance();
		File file = new File(DeviceTypeSettings.DEFAULT_FILE_NAME);
		// A missing file is created empty so that load has something to read.
		if (!file.exists()) {
			file.createNewFile();
		}
		deviceTypeSettings.load(file);
		DeviceSettings deviceSettings = DeviceSettings.sharedInstance();
		file = new File("./props/device.properties");
		if (!file.exists()) {
			file.createNewFile();
		}
		deviceSettings.load(file);
		// Must follow the type file load because the list comes from the shared
		// DeviceTypeSettings; types arrive sorted, so the buttons appear in alphabetical order.
		List<String> types = DeviceTypeSettings.getAllDeviceTypes();
		for (String type : types) {
			PropertyMap typeSettings = DeviceTypeSettings.getDefaultValues(type);
			DeviceSettingsPanel deviceSettingsPanel = new DeviceSettingsPanel(type);
			deviceSettingsPanel.load();
			ImageIcon iconImage =
					SwingTools.getImageIcon(typeSettings.getString(
							"IMAGE_ICON", ""));
			JButton button = new JButton(type);
			button.setIcon(iconImage);
			button.addActionListener(ButtonActionListener);
			buttonMap.put(button, deviceSettingsPanel);
			add(button);
		}
	}

	@Override
	public void save() throws Exception {
		DeviceSettings.sharedInstance().store(new File("./props/device.properties"), false);
	}

	@Override
	public void next() throws Exception {

	}
}
