/*
 * JTable that draws every cell aligned to the leading edge, whatever the column class.
 */
package com.solralio.etim.translator.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class XlateTable extends JTable {
	private static final long serialVersionUID = 1L;

	/**
	 * Builds a new renderer on each call, so this alignment replaces the class-based default
	 * renderers for all cells.
	 */
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		return new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setHorizontalAlignment(SwingConstants.LEADING);
				return this;
			}
		};
	}
}
