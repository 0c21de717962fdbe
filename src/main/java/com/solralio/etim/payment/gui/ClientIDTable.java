/*
 * Builds a JTable of client IDs whose rows sit in a ClientIDConfigTableModel behind a
 * ConfigTableSorter, sorted ascending by the integer client ID in column 0. Methods that take a
 * row index take a view row and translate it through the sorter to the model row before changing
 * the model, because sorting makes view and model order differ. Columns of type Component use a
 * shared editor and renderer. The device-key listener passed in is handed to that editor, which
 * calls it when a row's Device Key button is pressed.
 */
package com.solralio.etim.payment.gui;

import com.solralio.etim.swing.ConfigTableSorter;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;

public class ClientIDTable extends JTable {

  private static final long serialVersionUID = 1L;
  private static final int CLIENT_ID_COL_NO = 0;
  private final ClientIDConfigTableModel clientIDConfigTableModel;
  private final ClientIDTableEditor clientIDSettingsTableButtonEditor;
  private final ClientIDTableRenderer clientIDSettingsTableButtonRenderer;
  private final ConfigTableSorter configTableSorter;

  public ClientIDTable(String[] columnNames) {
    super();
    this.clientIDConfigTableModel = new ClientIDConfigTableModel(columnNames);
    // Typing column 0 as INTEGER makes the sorter order IDs numerically, so 9 comes before 10.
    this.clientIDConfigTableModel.setColumnType(CLIENT_ID_COL_NO, "INTEGER");
    this.clientIDConfigTableModel.setEnableColumnSorting(CLIENT_ID_COL_NO);
    this.clientIDSettingsTableButtonEditor = new ClientIDTableEditor();
    this.clientIDSettingsTableButtonRenderer = new ClientIDTableRenderer();
    this.configTableSorter = new ConfigTableSorter(clientIDConfigTableModel);
    setModel(configTableSorter);
    // Lets clicks on the header change the sort, and the initial status below sets ascending order
    // on column 0.
    configTableSorter.setTableHeader(getTableHeader());
    configTableSorter.setSortingStatus(CLIENT_ID_COL_NO, ConfigTableSorter.ASCENDING);
    // Cells whose column class is Component are drawn by the button renderer and edited by the
    // button editor, so a click reaches the editor's button.
    setDefaultEditor(Component.class, clientIDSettingsTableButtonEditor);
    setDefaultRenderer(Component.class, clientIDSettingsTableButtonRenderer);
    getTableHeader().setReorderingAllowed(false);
    setRowHeight(getRowHeight() + 3);
    // Ends an active cell edit when focus leaves the table.
    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
  }

  /**
   * New rows go straight to the model; the sorter decides where they appear.
   */
  public void addRow(List<Object> row) {
    clientIDConfigTableModel.addRow(row);
  }

  public void deleteAllRows() {
    clientIDConfigTableModel.deleteAllRows();
  }

  public void deleteRow(final int viewRow) {
    final int modelRow = configTableSorter.modelIndex(viewRow);
    clientIDConfigTableModel.deleteRow(modelRow);
  }

  public void editRow(final List<Object> row, final int viewRow) {
    final int modelRow = configTableSorter.modelIndex(viewRow);
    clientIDConfigTableModel.editRow(row, modelRow);
  }

  public void editRow(final List<Object> row, final int viewRow, final boolean includeDK) {
    final int modelRow = configTableSorter.modelIndex(viewRow);
    clientIDConfigTableModel.editRow(row, modelRow, includeDK);
  }

  public String getClientID() {
    // Reads through the sorter model, which matches the view index from getSelectedRow; the value
    // is cast to String, although column 0 is typed INTEGER for sorting.
    return (String) getValueAt(getSelectedRow(), CLIENT_ID_COL_NO);
  }

  public ConfigTableSorter getConfigTableSorter() {
    return configTableSorter;
  }

  public void setDeviceKeyLoadListener(final DeviceKeyLoadListener dkLoadListener) {
    // Only one listener is kept; a second call replaces the first.
    clientIDSettingsTableButtonEditor.addDeviceKeyLoadListener(dkLoadListener);
  }

  public void setKeyStatusLoaded(final int viewRow) {
    final int modelRow = configTableSorter.modelIndex(viewRow);
    clientIDConfigTableModel.setKeyStatusLoaded(modelRow);
  }

  public void setKeyStatusNotLoaded(final int viewRow) {
    final int modelRow = configTableSorter.modelIndex(viewRow);
    clientIDConfigTableModel.setKeyStatusNotLoaded(modelRow);
  }

}
