/*
 * Holds the rows of a client ID table as a list of row lists, where column 1 is a key-load status
 * label and column 2 a button cell, the only editable one. Every add or edit appends those two
 * cells to the caller's list before storing it. The key status setters later replace the label in
 * place. Insert, edit and delete flags record what changed until the reset methods clear them, and
 * column types and sortability are kept keyed by the column index as text.
 */
package com.solralio.etim.payment.gui;

import com.solralio.etim.swing.ConfigTableModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TableModel implementation for the client ID configuration table.
 */
class ClientIDConfigTableModel extends ConfigTableModel {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientIDConfigTableModel.class);
    /**
     * setColumnType stores only the names listed here, compared ignoring case.
     */
    private static final String[] VALID_COLUMN_TYPES = { "INTEGER" };

    /**
     * Each flag stays true until its reset method runs; deleteAllRows sets none of them.
     */
    private boolean deleteRow = false;
    private boolean insertRow = false;
    private boolean editRow = false;

    private final List<List<Object>> rows;
    private final List<String> columns;
    /**
     * Keyed by the column index as a string, e.g. "0", in the same way as the entries of
     * columnSortable.
     */
    private final Map<String, String> columnTypes = new Hashtable<String, String>();
    private final Set<String> columnSortable = new HashSet<String>();

    private ImageIcon imageKeyLoadDoneIcon;
    private ImageIcon imageKeyLoadPendingIcon;

    /**
     * Constructor
     *
     * @param columnNames
     *            String[] containing all the column names
     */
    public ClientIDConfigTableModel(String[] columnNames) {
        // An image that cannot be read is only logged, so the model is still built and that icon
        // field stays null.
        LOGGER.debug("ENTER");

        try {
            try {
                imageKeyLoadDoneIcon = new ImageIcon(ImageIO.read(new File(".", "/images/keyload.png")));
                imageKeyLoadPendingIcon = new ImageIcon(ImageIO.read(new File(".", "/images/wrongkey.png")));
            } catch (IOException ex) {
                LOGGER.error(ex.getMessage());
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
        }

        rows = new ArrayList<List<Object>>();
        columns = new ArrayList<String>();
        // The column count is fixed here, and rows are not checked against it.
        for (String element : columnNames) {
            columns.add(element);
        }

        LOGGER.debug("EXIT");
    }

    /**
     * The passed list is changed: the Not Loaded label and a button are appended, so for a
     * one-cell row they land in columns 1 and 2. The same list object is stored, not a copy.
     */
    public void addRow(List<Object> newRow) {
        LOGGER.debug("Adding row: " + newRow + " to the table.");
        insertRow = true;

        newRow.add(new JLabel("Not Loaded", imageKeyLoadPendingIcon, SwingConstants.CENTER));
        newRow.add(new JButton());

        rows.add(newRow);

        fireTableDataChanged();
    }

    public void deleteAllRows() {
        LOGGER.debug("Deleting all the rows of the table. . .");

        rows.clear();

        fireTableDataChanged();
    }

    public void deleteRow(int rowIndex) {
        LOGGER.debug("Deleting row index: <" + rowIndex + ">.");

        deleteRow = true;
        rows.remove(rowIndex);

        fireTableDataChanged();
    }

    /**
     * Goes through deleteRow, so an edit sets the delete flag as well as the edit flag, then puts
     * the row back at the same index. Like addRow, it appends the status label and the button to
     * the caller's list.
     */
    public void editRow(List<Object> row, int rowIndex) {
        LOGGER.debug("Editing row: " + row + " to the table");
        editRow = true;

        row.add(new JLabel("Not Loaded", imageKeyLoadPendingIcon, SwingConstants.CENTER));
        row.add(new JButton());

        deleteRow(rowIndex);
        rows.add(rowIndex, row);

        fireTableDataChanged();
    }

    /**
     * Same as the two-argument form, except that when isKeyLoaded is true the appended label reads
     * Loaded and uses the done icon.
     */
    public void editRow(List<Object> row, int rowIndex, boolean isKeyLoaded) {
        LOGGER.debug("Editing row: " + row + " to the table");
        editRow = true;

        if (isKeyLoaded) {
            row.add(new JLabel("Loaded", imageKeyLoadDoneIcon, SwingConstants.CENTER));
        } else {
            row.add(new JLabel("Not Loaded", imageKeyLoadPendingIcon, SwingConstants.CENTER));
        }

        row.add(new JButton());

        deleteRow(rowIndex);
        rows.add(rowIndex, row);

        fireTableDataChanged();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Columns 1 and 2 have fixed classes. Other columns take the class of the value in row 0,
        // e.g. Integer.class when row 0 holds an Integer there, or Object.class when there are no
        // rows.
        if (columnIndex == 2) {
            return JButton.class;
        }

        if (columnIndex == 1) {
            return JLabel.class;
        }

        return rows.isEmpty() ? Object.class : getValueAt(0, columnIndex).getClass();
    }

    @Override
    public int getColumnCount() {
        LOGGER.debug("Returning column count: <" + columns.size() + ">.");

        return columns.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columns.get(columnIndex);
    }

    @Override
    public Class<?> getColumnType(int columnIndex) {
        // By default return the class of the first row object for
        // the column type

        String columnType = columnTypes.get(String.valueOf(columnIndex));

        // Only a stored INTEGER type yields Integer.class; every other index falls through to the
        // row 0 class.
        if (null != columnType && "INTEGER".equalsIgnoreCase(columnType)) {
            return Integer.class;
        }

        // default column type handling in case the coltype hasn't
        // been set
        return rows.isEmpty() ? Object.class : getValueAt(0, columnIndex).getClass();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Returns the table model row collection.
     *
     * @return List<List<Object>> representing the child collection
     */
    public List<List<Object>> getRows() {
        return rows;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return rows.get(rowIndex).get(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the button column accepts edits.
        if (columnIndex == 2) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isColumnSortingEnabled(int columnIndex) {
        // Out-of-range indexes return false without consulting the set; otherwise only indexes
        // marked through setEnableColumnSorting return true.
        if (columnIndex < 0) {
            return false;
        }

        if (columnIndex > columns.size()) {
            return false;
        }

        return columnSortable.contains(String.valueOf(columnIndex));
    }

    @Override
    public boolean isRowDeleted() {
        return deleteRow;
    }

    @Override
    public boolean isRowEdited() {
        return editRow;
    }

    @Override
    public boolean isRowInserted() {
        return insertRow;
    }

    @Override
    public void resetDeleteRowFlag() {
        deleteRow = false;
    }

    @Override
    public void resetEditRowFlag() {
        editRow = false;
    }

    @Override
    public void resetInsertRowFlag() {
        insertRow = false;
    }

    /**
     * Silently ignores a negative index, a blank type or a type not in VALID_COLUMN_TYPES. The
     * type is stored in its given case, e.g. "integer", which getColumnType still matches.
     */
    public void setColumnType(int columnIndex, String columnType) {
        if (columnIndex < 0) {
            return;
        }

        if (columnIndex > columns.size()) {
            return;
        }

        if (null == columnType || 0 == columnType.trim().length()) {
            return;
        }

        for (String element : VALID_COLUMN_TYPES) {
            if (element.equalsIgnoreCase(columnType)) {
                columnTypes.put(String.valueOf(columnIndex), columnType);
            }
        }

    }

    /**
     * Specifies whether the model allows column resorting on a specified column.
     *
     * @param colIndex
     *            index of the column
     */
    @Override
    public void setEnableColumnSorting(int colIndex) {
        if (colIndex < 0) {
            return;
        }

        if (colIndex > columns.size()) {
            return;
        }

        // Stored as text so that the String.valueOf lookup in isColumnSortingEnabled matches it.
        columnSortable.add(String.valueOf(colIndex));
    }

    /**
     * Replaces one row's status cell with a new Loaded label. An index outside the rows throws
     * IndexOutOfBoundsException from List.get.
     */
    public void setKeyStatusLoaded(int selectedIndex) {
        rows.get(selectedIndex).set(1, new JLabel("Loaded", imageKeyLoadDoneIcon, SwingConstants.CENTER));
        fireTableDataChanged();
    }

    /**
     * Counterpart that puts back the Not Loaded label with the pending icon.
     */
    public void setKeyStatusNotLoaded(int selectedIndex) {
        rows.get(selectedIndex).set(1, new JLabel("Not Loaded", imageKeyLoadPendingIcon, SwingConstants.CENTER));
        fireTableDataChanged();
    }
}
