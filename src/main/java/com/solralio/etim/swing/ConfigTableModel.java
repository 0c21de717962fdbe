package com.solralio.etim.swing;

import javax.swing.table.AbstractTableModel;

 /** 
  * Config Table Model base class. This table maintains the status of each row in terms of edit, insert and delete operation  
  */ 
 
public abstract class ConfigTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Each change flag has a matching reset method that clears it.
	 */
	public abstract boolean isRowEdited();
    public abstract void resetEditRowFlag();
    
    public abstract boolean isRowDeleted();
    public abstract void    resetDeleteRowFlag();
	   
	public abstract void    resetInsertRowFlag();
	public abstract boolean isRowInserted();

    public abstract boolean isColumnSortingEnabled(int columnIndex);
    public abstract void setEnableColumnSorting(int columnIndex);
    /**
     * A separate method from AbstractTableModel.getColumnClass, which this class does not
     * override.
     */
    public abstract Class<?> getColumnType(int columnIndex);
}
