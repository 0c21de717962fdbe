/*
 * Modal dialog that lets the user choose a new device type for an existing device. The caller
 * shows it, checks isSuccessful, then reads getDeviceType. Convert sets the flag and hides the
 * dialog, while Cancel and closing only hide it.
 */
package com.solralio.etim.devices.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel to change the type of a device. Allows the user to select which
 * device type the device should be converted to.
 * 
 */
public final class ConvertDeviceDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;
	private boolean successful = false;
	private final JComboBox deviceTypeBox;
	
	private final ActionListener CancelButtonListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ConvertDeviceDialog.this.setVisible(false);
		}
	};
	private final ActionListener ConvertButtonListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ConvertDeviceDialog.this.successful = true;
			ConvertDeviceDialog.this.setVisible(false);
		}
	};
	
	public ConvertDeviceDialog(List<String> deviceTypes, String deviceCategory,
			String deviceId) {
		deviceTypeBox = new JComboBox();
		deviceTypeBox.setBounds(165, 79, 92, 20);
		for (String deviceType : deviceTypes) {
			deviceTypeBox.addItem(deviceType);
		}
		// Preselects the device's current type; in this non-editable box a value missing from the
		// list leaves the first added item selected.
		deviceTypeBox.setSelectedItem(deviceCategory);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(CancelButtonListener);
		
		JButton convertButton = new JButton("Convert");
		convertButton.addActionListener(ConvertButtonListener);
		
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		JPanel formPanel = new JPanel();
		// Absolute positioning, so each component gets explicit bounds sized for the fixed 290x185
		// non-resizable window.
		formPanel.setLayout(null);
		JLabel lblChooseTheDevice = new JLabel("Choose the device type:  ");
		lblChooseTheDevice.setBounds(25, 82, 124, 14);
		formPanel.add(lblChooseTheDevice);
		formPanel.add(deviceTypeBox);
		
		getContentPane().add(formPanel, BorderLayout.CENTER);
		
		// In HTML mode the \r\n sequences render as spaces, so line breaks come from wrapping
		// within the label's bounds.
		JLabel lblWarning =
				new JLabel(
						"<html>WARNING!"
								+ " Configure the target Device "
								+ "Type"
								+ "\r\nto avoid undesired"
								+ " behavior. "
								+ "Device"
								+ " will "
								+ "inherit"
								+ "\r\nsettings from the new Device Type.</html>");
		lblWarning.setForeground(Color.RED);
		lblWarning.setBounds(10, 11, 264, 42);
		formPanel.add(lblWarning);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		buttonPanel.add(cancelButton);
		buttonPanel.add(convertButton);
		
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setModal(true);
		setTitle("Convert " + deviceId);
		setSize(new Dimension(290, 185));
		setResizable(false);
	}
	
	/**
	 * Returns the current selection whether or not Convert was pressed, so check isSuccessful
	 * first.
	 */
	public String getDeviceType() {
		return deviceTypeBox.getModel().getSelectedItem().toString();
	}
	
	public boolean isSuccessful() {
		return successful;
	}
	
}
