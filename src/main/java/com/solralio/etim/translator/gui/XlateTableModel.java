/*
 * Table model that backs the translation tables with a list of XlateKeyPair rows, with column 0
 * showing the key as Input and column 1 the value as Output. The add, delete, edit and clear
 * methods change the list, then fire a full data-changed event so the table redraws all rows.
 * Out-of-range row or column indexes throw from the list or arrays.
 */
package com.solralio.etim.translator.gui;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlateTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(XlateTableModel.class);
	
	/**
	 * Indexed get, remove and add walk this linked list, so their cost grows with the index.
	 */
	private final LinkedList<XlateKeyPair> keyPairs;
	private final String[] columns = {"Input", "Output"};
	private final Class<?>[] classes = new Class[]{String.class, String.class};
	
	/**
	 * Model the data to be shown in a {@link XlateTable}.
	 */
	public XlateTableModel() {
		keyPairs = new LinkedList<XlateKeyPair>();
	}
	
	public void addRow(final XlateKeyPair keyPair) {
		LOGGER.debug("Adding row: " + keyPair + " to the table.");
		keyPairs.add(keyPair);
		fireTableDataChanged();
	}
	
	public void deleteAllRows() {
		LOGGER.debug("Deleting all the rows of the table. . .");
		keyPairs.clear();
		fireTableDataChanged();
	}
	
	public void deleteRow(final int index) {
		LOGGER.debug("Deleting row index: <" + index + ">.");
		keyPairs.remove(index);
		fireTableDataChanged();
	}
	
	public void editRow(final XlateKeyPair keyPair, final int index) {
		LOGGER.debug("Editing row: " + keyPair + " to the table");
		// Removing and then inserting at the same index keeps the row in place; two data-changed
		// events fire, one from deleteRow and one below.
		deleteRow(index);
		keyPairs.add(index, keyPair);
		fireTableDataChanged();
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return classes[column];
	}
	
	@Override
	public int getColumnCount() {
		return columns.length;
	}
	
	@Override
	public String getColumnName(int column) {
		return columns[column];
	}
	
	public XlateKeyPair getRowAt(final int index) {		
		return keyPairs.get(index);
	}
	
	@Override
	public int getRowCount() {
		return keyPairs.size();
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made through it fire no table events.
	 */
	public LinkedList<XlateKeyPair> getRows() {
		return keyPairs;
	}
	
	@Override
	public Object getValueAt(final int row, final int column) {
		final XlateKeyPair keyPair = keyPairs.get(row);

		// A null row, or a column other than 0 or 1, yields null.
		String s = null;
		if (!(null == keyPair)) {
			switch (column) {
				case 0 :
					s = keyPair.key;
					break;

				case 1 :
					s = keyPair.value;
					break;
			}
		}

		return s;
	}
	
	@Override
	public boolean isCellEditable(final int row, final int column) {
		// No cell is edited in place; rows change only through addRow, editRow and deleteRow.
		return false;
	}
	
	@Override
	public void setValueAt(final Object value, final int row, final int column) {
		final XlateKeyPair keyPair = keyPairs.get(row);

		if (!(null == keyPair)) {
			switch (column) {
				case 0:
					// value must be non-null, since toString() is called on it.
					keyPair.key = value.toString();
					break;
				case 1:
					keyPair.value = value.toString();
					break;
			}
		}
		fireTableCellUpdated(row, column);
	}
}
