/*
 * Modal dialog that collects a new device's type, IP address, TCP port and SSL flag. The caller
 * shows it and, once setVisible returns, checks isSuccessful before reading getValues. Create sets
 * the success flag only when the port field passes validation; Cancel and the window close button
 * just hide the dialog, leaving the flag false.
 */
package com.solralio.etim.devices.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Data;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel to create a new remote device. Allows the user to configure properties
 * of the device being added.
 * 
 */
public class AddDeviceDialog extends JDialog {
		private static final long serialVersionUID = 1L;

		/**
		 * Set only by CreateButtonListener after validation passes.
		 */
		private boolean successful = false;
		private final JComboBox deviceTypeBox;

		private final IPAddressJTextField ipAddressField;
		private final BasicJTextField portField;
		private final JCheckBox sslBox;

		private final ActionListener CancelButtonListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				AddDeviceDialog.this.setVisible(false);
			}
		};

		private final ActionListener CreateButtonListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// A validation failure throws before the flag is set; its message is shown
					// while the dialog stays open for correction.
					SwingTools.validateTCPPortField(portField);
					AddDeviceDialog.this.successful = true;
					AddDeviceDialog.this.setVisible(false);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(getParent(), ex.getMessage(),
							"Validation Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		public AddDeviceDialog(List<String> deviceTypes) {
			deviceTypeBox = new JComboBox();
			for (String deviceType : deviceTypes) {
				deviceTypeBox.addItem(deviceType);
			}
			// Preselects the last listed type; an empty list leaves nothing selected.
			if (deviceTypeBox.getItemCount() > 0) {
				deviceTypeBox.setSelectedIndex(deviceTypeBox.getItemCount() - 1);
			}
			ipAddressField = new IPAddressJTextField();
			portField = new BasicJTextField(6);
			portField.setBackground(SwingTools.getDefaultColor());
			sslBox = new JCheckBox("use SSL?");

			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(CancelButtonListener);

			JButton createButton = new JButton("Create");
			createButton.addActionListener(CreateButtonListener);

			getContentPane().setLayout(new BorderLayout(0, 0));

			JPanel formPanel = new JPanel(new GridBagLayout());
			// Column 0 holds the labels and column 1 the inputs, one row per field; the SSL box
			// sits alone in column 1 of row 3.
			formPanel.add(new JLabel("Choose the device type:  "), GridBags
					.getConstraints(0, 0, false));
			formPanel.add(deviceTypeBox, GridBags.getConstraints(1, 0, true));
			formPanel.add(new JLabel("Enter the IP Address:"), GridBags
					.getConstraints(0, 1, false));
			formPanel.add(ipAddressField, GridBags.getConstraints(1, 1, true));
			formPanel.add(new JLabel("Enter the TCP Port: "), GridBags
					.getConstraints(0, 2, false));
			formPanel.add(portField, GridBags.getConstraints(1, 2, true));
			formPanel.add(sslBox, GridBags.getConstraints(1, 3, true));
			getContentPane().add(formPanel, BorderLayout.CENTER);
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5,
					5));

			buttonPanel.add(cancelButton);
			buttonPanel.add(createButton);

			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			// Hiding instead of disposing keeps the fields readable after close, and modality
			// makes setVisible(true) block until the dialog hides.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			setModal(true);
			setTitle("Add New Device");
			setSize(new Dimension(409, 218));
			setResizable(false);
		}

		public PropertyMap getValues() {
			PropertyMap propertyMap = new PropertyMap();
			String ipAddress = Data.toIPAddress(ipAddressField.getIPAddress());
			propertyMap.put("DEVICEIP", ipAddress);
			propertyMap.put("DEVICEPORT", portField.getText()
					.trim());
			// SSL is stored as the string TRUE or FALSE.
			propertyMap.put("SSL",
					((sslBox.isSelected()) ? "TRUE" : "FALSE"));
			propertyMap.put("SECTIONCATEGORY", deviceTypeBox
					.getModel()
					.getSelectedItem()
					.toString());
			propertyMap.put("DEVICEID", ipAddress
					+ ":"
					+ portField.getText()
							.trim());
			return propertyMap;
		}

		public boolean isSuccessful() {
			return successful;
		}

	}
