/*
 * Replaces the renderer for every cell with one that left-aligns its text, whatever the column's
 * class.
 */
package com.solralio.etim.bin.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class BinJTable extends JTable {
	
    /**
     * Version property - used for serialization
     */
    private static final long serialVersionUID = 1L;

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		// A new renderer is built on each call, and it replaces JTable's per-class default
		// renderers, such as the right-aligned one for numbers.
		return new DefaultTableCellRenderer() {
			
            /**
             * Version property - used for serialization
             */
            private static final long serialVersionUID = 1L;
            
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, 
					boolean isSelected, boolean hasFocus, int row, int column) {
			       // super fills in the text and selection colours before the alignment is forced.
			       super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			       this.setHorizontalAlignment(SwingConstants.LEADING);
			       return this;
			}
		};
	}
}
