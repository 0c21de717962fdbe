/*
 * Modal window that shows one DeviceSettingsPanel in a pane that scrolls only vertically, owned by
 * the window containing the given component. Its Close button calls the panel's next() and hides
 * the window only if that succeeds.
 */
package com.solralio.etim.devices.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * global dialog settings for device.
 */
class DeviceGlobalDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final DeviceSettingsPanel deviceSettingsPanel;

	private final ActionListener OKButtonListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// next() runs before hiding, so if it throws the dialog stays open and shows the
				// exception message.
				DeviceGlobalDialog.this.deviceSettingsPanel.next();
				DeviceGlobalDialog.this.setVisible(false);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(getParent()),
						ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	};
	
	DeviceGlobalDialog(Container panel, DeviceSettingsPanel deviceSettingsPanel) {
		super(SwingUtilities.getWindowAncestor(panel));
		this.deviceSettingsPanel = deviceSettingsPanel;
		setTitle(deviceSettingsPanel.getDeviceType() + " Configuration");
		setModal(true);
		final JButton okButton = new JButton("Close");
		okButton.addActionListener(OKButtonListener);
		setLayout(new BorderLayout());
		final JScrollPane scrollPane = new JScrollPane(deviceSettingsPanel);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane, BorderLayout.CENTER);
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		buttons.add(okButton);
		add(buttons, BorderLayout.SOUTH);
		// pack lays out the children, then setSize fixes the window at 425x450 whatever the packed
		// size was.
		pack();
		setSize(new Dimension(425, 450));
		setResizable(false);
		setLocationRelativeTo(getParent());
	}
}
