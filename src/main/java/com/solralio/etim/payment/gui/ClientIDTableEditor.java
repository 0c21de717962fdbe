/*
 * Acts as the cell editor for the client ID table. It hands out a shared Device Key button for
 * most columns and a plain label for the key-status column. Pressing the button calls the single
 * registered DeviceKeyLoadListener and then ends the edit. The editor carries no value back to the
 * table.
 */
package com.solralio.etim.payment.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ClientIDTableEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private static final long serialVersionUID = 1L;

	private DeviceKeyLoadListener deviceKeyLoadListener;

  private final JButton btnDeviceKeyLoad = new JButton("Device Key");
  private final JLabel lblIcon;

	public ClientIDTableEditor() {
		super();
		btnDeviceKeyLoad.setPreferredSize(new Dimension(100, 100));
		btnDeviceKeyLoad.addActionListener(this);
    lblIcon = new JLabel();
	}

  @Override
	public void actionPerformed(final ActionEvent evt) {

		// With no listener registered a click does nothing, and the cell stays in editing mode.
		if (evt.getSource() == btnDeviceKeyLoad && null != deviceKeyLoadListener) {
			deviceKeyLoadListener.devicekeyloadActionPerformed();
			// Ends editing after the listener returns, so the table switches the cell back to the
			// renderer.
			this.fireEditingStopped();
		}
	}

	public void addDeviceKeyLoadListener(DeviceKeyLoadListener aListener) {

		this.deviceKeyLoadListener = aListener;
	}

  @Override
	public Object getCellEditorValue() {
		// Returns no value because the button only triggers the listener and edits no data.
		return null;
	}

  @Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {

    // Column 1 holds the key status
    if (col == 1) {
      // The status column gets an empty label, so editing that cell changes nothing visible.
      return (lblIcon);
    } else {
      return (btnDeviceKeyLoad);
    }
	}
}
