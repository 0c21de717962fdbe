package com.solralio.etim.bin.gui;

import com.solralio.etim.bin.CardRow;
import com.solralio.etim.bin.CardTable;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model to handle BIN Table Data in GUI
 */
public class BinJTableModel extends AbstractTableModel {

    /**
     * Version property - used for serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * logger
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(BinJTableModel.class);

    /**
     * Cardtable rows - reference to the CardRow object of BIN Configuration
     * data
     */
    private final LinkedList<CardRow> cardRows;

    public BinJTableModel() {
        cardRows = new LinkedList<CardRow>();
    }

    /**
     * Add a line to displayable table
     * 
     * @param row object representing a row information
     */
    public void addRow (final CardRow row){
        LOGGER.debug("Adding row: " + row + " to the table.");
        cardRows.add(row);
        // A whole-table change event; the JTable drops its selection when it receives one.
        fireTableDataChanged();
    }

    /**
     * Add all existing rows given in a CardTable
     * 
     * @param cardTable Card Table containing list of rows
     */
    public void addRows (final CardTable cardTable){

        // A null table or a null row list is ignored. Rows are appended and never replace what is
        // already held.
        if (null != cardTable){
            
            if (null != cardTable.getRows()){
                
                cardRows.addAll(cardTable.getRows());
                fireTableDataChanged();
            }
        }
    }

    /**
     * Deletes all existing table rows
     */
    public void deleteAllRows (){
        LOGGER.debug("Deleting all the rows of the table. . .");
        cardRows.clear();
        fireTableDataChanged();
    }

    /**
     * Delete the row at the given index (0-based)
     * 
     * @param index 0-based few table rows available
     */
    public void deleteRow (final int index){
        LOGGER.debug("Deleting row index: <" + index + ">.");
        // LinkedList.remove(int) throws IndexOutOfBoundsException for an index below 0 or at or
        // past the size.
        cardRows.remove(index);
        fireTableDataChanged();
    }

    /**
     * Editing a displayed row in the table.
     * 
     * @param row object representing a row information
     * @param index 0-based few table rows available,
     *               must be >= 0 and < size().
     */
    public void editRow (final CardRow row, final int index){
        LOGGER.debug("Editing row: " + row + " to the table");
        // Deleting and then inserting at the same index keeps the row in its place. deleteRow
        // fires its own change event, so each edit sends two events.
        deleteRow(index);
        cardRows.add(index, row);
        fireTableDataChanged();
    }

    /**
     * The order here must match the case numbers in getValueAt and setValueAt and the classes
     * array: 0 PAN length, 1 low prefix, 2 high prefix, 3 label, 4 card type.
     */
    private final String[] columns = { "PANLength", "LowPrefix", "HighPrefix", "CardTypeLabel", "CardType" };
    
    /**
     * Integer for column 0 matches the Integer cast in setValueAt.
     */
    private final Class<?>[] classes = {  Integer.class, String.class, String.class, String.class, String.class };

    @Override
    public Class<?> getColumnClass (final int columnIndex){
        // A column index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return classes[columnIndex];
    }

    @Override
    public int getColumnCount (){
        return columns.length;
    }

    @Override
    public String getColumnName (final int columnIndex){
        return columns[columnIndex];
    }

    public CardRow getRowAt (final int selectedIndex){
        return cardRows.get(selectedIndex);
    }

    @Override
    public int getRowCount (){
        return cardRows.size();
    }

    /**
     * Returns all the rows existing in a cardtable.
     * 
     * @return valid rows in the card table
     */
    public LinkedList<CardRow> getRows (){
        // This returns the model's own list, not a copy. Changes made through it send no table
        // events.
        return cardRows;
    }

    @Override
    public Object getValueAt (final int rowIndex, final int columnIndex){
        Object o = null;
        final CardRow row = cardRows.get(rowIndex);
        // A null entry shows as a row of empty cells, and an unknown column gives null.
        if (null != row){
            switch (columnIndex){
                case 0:
                    o = row.getPanLength();
                    break;
                case 1:
                    o = row.getLowPrefix();
                    break;
                case 2:
                    o = row.getHighPrefix();
                    break;
                case 3:
                    o = row.getCardTypeLabel();
                    break;
                case 4:
                    o = row.getCardType();
                    break;
                default:
                    break;
            }
        }
        return o;
    }

    @Override
    public boolean isCellEditable (final int rowIndex, final int columnIndex){
        // Cells can never be edited in the table itself; changes go through addRow, editRow and
        // deleteRow.
        return false;
    }

    @Override
    public void setValueAt (final Object value,
                            final int rowIndex,
                            final int columnIndex){
        // The cell update event fires even when the row is null or the column is unknown.
        final CardRow row = cardRows.get(rowIndex);

        if (null != row){

            switch (columnIndex){
                case 0:
                    // A value that is not an Integer (or String in the cases below) throws
                    // ClassCastException.
                    row.setPanLength((Integer) value);
                    break;

                case 1:
                    row.setLowPrefix((String) value);
                    break;

                case 2:
                    row.setHighPrefix((String) value);
                    break;

                case 3:
                    row.setCardTypeLabel((String) value);
                    break;

                case 4:
                    row.setCardType((String) value);
                    break;

                default:
                    break;
            }
        }

        // Cell Updated
        fireTableCellUpdated(rowIndex, columnIndex);
    }
}
