/*
 * Shows the configured client IDs in a single-selection table and lets the user add, edit or
 * delete them through dialogs, and load a device serial number and key for each one. Row selection
 * updates _iSelectedIndex and the Edit and Delete buttons through valueChanged. Each button
 * listener disables the buttons, runs doAdd, doEdit or doDelete, then re-enables them. All storage
 * goes through the shared AccountSettings instance: the client ID is kept under "CLIENTID", and
 * the credentials under "SERIAL_NUM" and "DEVICEKEY" as encrypted strings with the client ID
 * passed alongside. load fills the table from stored settings, next blocks progress while any row
 * is incomplete, and save is empty because changes are written as each dialog finishes.
 */
package com.solralio.etim.payment.gui;

import com.solralio.etim.common.Strings;
import com.solralio.etim.payment.AccountSettings;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.swing.SettingsJPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to its own table's selection, and is registered with the table in the constructor as its
 * DeviceKeyLoadListener so that key-load requests come back to devicekeyloadActionPerformed.
 */
public class ClientIDConfigurationPanel extends SettingsJPanel
    implements
        ListSelectionListener,
        DeviceKeyLoadListener
{
    private static final long serialVersionUID =1L;
    private static final Logger log = LoggerFactory.getLogger(ClientIDConfigurationPanel.class);
    
    private JButton addButton;
    private JButton editButton;
    private JButton deleteButton;
    
    private ClientIDTable dataTable;
    
    /**
     * Row index taken from the selection model's minimum selection index, or -1 when nothing is
     * selected. doEdit and doDelete read it, and each add, edit or delete resets it to -1, so the
     * following enableButtons(true) leaves Edit and Delete off.
     */
    private int _iSelectedIndex = -1;
    
    /**
     * Column 0 holds the client ID, and the row lists built in this class carry only that value.
     */
    protected static final int CLIENTID_COL        = 0;
    
    /**
     * Three headers, although rows added here supply a value only for the client ID column.
     */
    private static final String CLIENTID_COL_HEADS[] =
    {
            "Client ID", "Device Key Load Status", "Device Key Load"
    };
    
    /**
     * Buttons stay disabled while doAdd runs. On re-enable, Edit and Delete come back only if a
     * row is still selected, and focus returns to the table; the Edit and Delete listeners below
     * follow the same pattern.
     */
    private final ActionListener AddButtonActionListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            enableButtons(false);
            
            log.debug("Add button clicked.");
            
            doAdd();
            
            enableButtons(true);

            dataTable.requestFocusInWindow();
        }
    };
    
    private final ActionListener EditButtonActionListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            enableButtons(false);
            
            log.debug("Add button clicked.");
            
            doEdit();
            
            enableButtons(true);

            dataTable.requestFocusInWindow();
        }
    };
    
    private final ActionListener DeleteButtonActionListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            enableButtons(false);
            
            log.debug("Add button clicked.");
            
            doDelete();
            
            enableButtons(true);

            dataTable.requestFocusInWindow();
        }
    };

    public ClientIDConfigurationPanel()
    {
        // The panel registers itself so the table's device key load action calls
        // devicekeyloadActionPerformed.
        dataTable = new ClientIDTable(CLIENTID_COL_HEADS);
        dataTable.setShowVerticalLines(false);
        dataTable.setDeviceKeyLoadListener(this);
        
        JScrollPane s = new JScrollPane(dataTable);
        s.setPreferredSize(new Dimension(300,200));
        
        addButton = new JButton("Add");
        addButton.addActionListener(AddButtonActionListener);
        editButton = new JButton("Edit");
        // Edit and Delete start disabled because no row is selected yet; valueChanged enables them
        // once one is.
        editButton.setEnabled(false);
        editButton.addActionListener(EditButtonActionListener);
        deleteButton = new JButton("Delete");
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(DeleteButtonActionListener);
        
        // With single selection, the minimum selection index read in valueChanged is the one
        // selected row.
        dataTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        dataTable.getSelectionModel().addListSelectionListener(this);
        
        setLayout(new BorderLayout());
        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        tablePanel.add(s, BorderLayout.CENTER);
        add(tablePanel, BorderLayout.CENTER);
        
        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(editButton);
        buttons.add(deleteButton);
        add(buttons, BorderLayout.SOUTH);
        
    }
    
    /**
     * Opens the load dialog for the selected client ID and settles four cases. If no load ran and
     * none failed, while both stored values are non-blank, the row is marked loaded and nothing
     * changes. If no load ran in any other case, both keys are removed and the row is marked not
     * loaded. If a load ran but the serial number or key is empty, the row is marked not loaded
     * and storage is untouched. Otherwise the row is marked loaded and both values are stored
     * encrypted.
     */
    @Override
    public void devicekeyloadActionPerformed()
    {
        // The row is read before the dialog opens and captured as final, so the later status
        // updates target the row that was selected at that moment.
        final int iRow = dataTable.getSelectedRow();
        
        AccountSettings oAccountSettings = AccountSettings.sharedInstance();
        ClientIDLoadDeviceKeyDialog oLoadDialog = new ClientIDLoadDeviceKeyDialog(getParent(), dataTable.getClientID());
        oLoadDialog.setVisible(true);

        if (!oLoadDialog.isKeyLoadPerfomed())
        {
            //If no load was performed and none failed, keep an already stored key; otherwise remove the keys from the section.
            if (!oLoadDialog.isKeyLoadFailed())
            {
                String sClientID = dataTable.getClientID();
                PropertyMap oPayButtonOldAccountSettings = new PropertyMap(oAccountSettings.getLocalSection(sClientID, false));
                String sDeviceKeyName = "DEVICEKEY";
                String sDeviceSerialNumberName = "SERIAL_NUM";
                // Values are decrypted with the client ID as the extra argument, matching how
                // putEncryptedString stores them further down.
                String sOldSerialNum = oPayButtonOldAccountSettings.getDecryptedString(sDeviceSerialNumberName, sClientID);
                String sOldDeviceKey = oPayButtonOldAccountSettings.getDecryptedString(sDeviceKeyName, sClientID);
                if (!Strings.isNullOrWhiteSpace(sOldSerialNum) && !Strings.isNullOrWhiteSpace(sOldDeviceKey))
                {
                    // Status changes are posted with invokeLater, so they run after this method
                    // has returned and after clearSelection below.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dataTable.setKeyStatusLoaded(iRow);
                            dataTable.invalidate();
                            dataTable.repaint();
                        }
                    });
                    
                    dataTable.clearSelection();
                    return;
                }
            }
            
            // Reached when the dialog reported a failure, or when no load ran and either stored
            // value is blank.
            oAccountSettings.getAccountSettings(dataTable.getClientID()).removeElements("SERIAL_NUM", "DEVICEKEY");
            
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    dataTable.setKeyStatusNotLoaded(iRow);
                    dataTable.invalidate();
                    dataTable.repaint();
                }
            });
            
            dataTable.clearSelection();
            return;
        }
        
        String sSerialNumber = oLoadDialog.getSerialNumber();
        String sDeviceKey = oLoadDialog.getDeviceKey();
        
        // An empty serial number or key marks the row not loaded but, unlike the no-load path,
        // leaves any credentials already stored in place.
        if (null == sSerialNumber || 0 == sSerialNumber.length())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    dataTable.setKeyStatusNotLoaded(iRow);
                    dataTable.invalidate();
                    dataTable.repaint();
                }
            });
            
            dataTable.clearSelection();
            return;
        }
        
        if (null == sDeviceKey || 0 == sDeviceKey.length())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    dataTable.setKeyStatusNotLoaded(iRow);
                    dataTable.invalidate();
                    dataTable.repaint();
                }
            });
            
            dataTable.clearSelection();
            return;
        }
        
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                dataTable.setKeyStatusLoaded(iRow);
                dataTable.invalidate();   
                dataTable.repaint();
            }
        });
        
        String sClientID = dataTable.getClientID(); 
        // The current settings are copied and the encrypted values added to the copy. The local
        // section is then removed and rewritten from that copy.
        PropertyMap oPayButtonNewAccountSettings = new PropertyMap(oAccountSettings.getAccountSettings(sClientID));
        oPayButtonNewAccountSettings.putEncryptedString("SERIAL_NUM", sSerialNumber, sClientID);
        oPayButtonNewAccountSettings.putEncryptedString("DEVICEKEY", sDeviceKey, sClientID);
        
        oAccountSettings.removeLocalSection(dataTable.getClientID());
        oAccountSettings.setAccountSettings(oPayButtonNewAccountSettings);
        dataTable.clearSelection();
    }

    /**
     * Opens the dialog with a fresh PaymentSettingsPanel. Only on submit does it store a map
     * holding CLIENTID plus the panel's values and append a row. The new row gets no key status
     * update, so a device key has to be loaded for it before next succeeds.
     */
    protected void doAdd()
    {
        PaymentSettingsPanel xPaymentSettingsPanel = new PaymentSettingsPanel(false);
        ClientIDAddConfigDialog addDialog = new ClientIDAddConfigDialog(getParent(), xPaymentSettingsPanel, false);
        addDialog.pack();
        addDialog.setLocationRelativeTo(getParent());
        addDialog.setVisible(true);
        
        if (addDialog.isSubmitted())
        {
            String sClientID = addDialog.getClientID();
            // A one-element row: just the client ID column.
            List<Object> oArrList = new ArrayList<Object>();
            oArrList.add(sClientID);
            
            PropertyMap oGlobalAccountSettings = new PropertyMap();
            oGlobalAccountSettings.putString("CLIENTID", sClientID);
            PropertyMap oPayButtonGlobalAccountSettings = xPaymentSettingsPanel.getValues();
            oGlobalAccountSettings.putAll(oPayButtonGlobalAccountSettings);
            
            PropertyMap oPayButtonNewAccountSettings = new PropertyMap(oGlobalAccountSettings);
            AccountSettings.sharedInstance().setAccountSettings(oPayButtonNewAccountSettings);
            dataTable.addRow(oArrList);
            _iSelectedIndex = -1;
            dataTable.clearSelection();
        }        
    }   

    /**
     * Needs a selected row; otherwise it warns and returns. After a Yes confirmation, it reads the
     * client ID through the table's sorter at the stored index, removes that client's local
     * section, then deletes the row at the same index.
     */
    protected void doDelete()
    {
        if (-1 == _iSelectedIndex)
        {
            String sLogMessage = "Select a row and then click on 'Delete'.";
            log.warn(sLogMessage);
            JOptionPane.showMessageDialog(getParent(), sLogMessage, null, JOptionPane.WARNING_MESSAGE);
            return;
        } 
        
        String sLogMessage = "Delete the selected ClientID <" + dataTable.getConfigTableSorter().getValueAt(_iSelectedIndex, CLIENTID_COL) + ">'s row?";
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(getParent(), sLogMessage, null, JOptionPane.YES_NO_OPTION))
        {
            return;
        }
        
        String sClientID = (String) dataTable.getConfigTableSorter().getValueAt(_iSelectedIndex, CLIENTID_COL);
        
        AccountSettings.sharedInstance().removeLocalSection(sClientID);
        dataTable.deleteRow(_iSelectedIndex);
        
        _iSelectedIndex = -1;
        dataTable.clearSelection();
    }   

    /**
     * The client's local section is copied and removed from storage before the dialog opens. On
     * cancel the copy is written back unchanged; on submit a new map built from the dialog
     * replaces it. Stored credentials carry over only when the client ID is unchanged and both
     * decrypted values are non-blank.
     */
    protected void doEdit()
    {
        if (-1 == _iSelectedIndex)
        {
            String sLogMessage = "Select a row and then click on 'Edit'.";
            log.warn(sLogMessage);
            JOptionPane.showMessageDialog(getParent(), sLogMessage, null, JOptionPane.WARNING_MESSAGE);
            return;
        } 
        
        if (-1 != _iSelectedIndex)
        {
            String sClientID = (String) dataTable.getConfigTableSorter().getValueAt(_iSelectedIndex, CLIENTID_COL);
            AccountSettings oAccountSettings = AccountSettings.sharedInstance();
            PropertyMap oPayButtonOldAccountSettings = new PropertyMap(oAccountSettings.getLocalSection(sClientID, false));
            oAccountSettings.removeLocalSection(sClientID);
            
            // The panel is seeded with both the old local values and the global section fetched
            // for "CLIENTID".
            PropertyMap oPayButtonGlobalAccountSettings = AccountSettings.sharedInstance().getGlobalSection("CLIENTID", true);
            
            PaymentSettingsPanel xPaymentSettingsPanel = new PaymentSettingsPanel(false);
            xPaymentSettingsPanel.setValues(oPayButtonOldAccountSettings, oPayButtonGlobalAccountSettings);
            
            ClientIDAddConfigDialog editDialog = new ClientIDAddConfigDialog(getParent(), xPaymentSettingsPanel, true);
            editDialog.setClientID(sClientID);
            editDialog.pack();
            editDialog.setLocationRelativeTo(getParent());
            editDialog.setVisible(true);

            if (editDialog.isSubmitted())
            {
                sClientID = editDialog.getClientID();
                PropertyMap oGlobalAccountSettings = new PropertyMap();
                oGlobalAccountSettings.putString("CLIENTID", sClientID);
                PropertyMap oPayButtonGlobalAccountSettings1 = xPaymentSettingsPanel.getValues();
                oGlobalAccountSettings.putAll(oPayButtonGlobalAccountSettings1);
                
                PropertyMap oPayButtonNewAccountSettings = new PropertyMap(oGlobalAccountSettings);
                // The new map is stored here, and stored again at the end after any carried-over
                // credentials have been added to it.
                oAccountSettings.setAccountSettings(oPayButtonNewAccountSettings);
                
                List<Object> oArrList = new ArrayList<Object>();
                oArrList.add(sClientID);
                
                boolean bIsKeyLoaded = false;
                String sSerialNumberName = "SERIAL_NUM";
                String sDeviceKeyName = "DEVICEKEY";
                // Example: editing "A100" and keeping "A100" keeps both credentials and marks the
                // row loaded. Renaming it to "A200" skips this block, so the row is marked not
                // loaded and the new section has no credentials.
                if (oPayButtonOldAccountSettings.getString("CLIENTID", null).equals(sClientID))
                {
                    String sOldSerialNum = oPayButtonOldAccountSettings.getDecryptedString(sSerialNumberName, sClientID);
                    String sOldDeviceKey = oPayButtonOldAccountSettings.getDecryptedString(sDeviceKeyName, sClientID);
                    if (!Strings.isNullOrWhiteSpace(sOldSerialNum) && !Strings.isNullOrWhiteSpace(sOldDeviceKey))
                    {
                        bIsKeyLoaded = true;
                        oPayButtonNewAccountSettings.putEncryptedString(sSerialNumberName, sOldSerialNum, sClientID);
                        oPayButtonNewAccountSettings.putEncryptedString(sDeviceKeyName, sOldDeviceKey, sClientID);
                        // The third argument to editRow is the loaded status shown for the row.
                        dataTable.editRow(oArrList, _iSelectedIndex, true);
                        _iSelectedIndex = -1;
                        dataTable.clearSelection();
                    }
                }
                if (!bIsKeyLoaded)
                {
                    dataTable.editRow(oArrList, _iSelectedIndex, false);
                    _iSelectedIndex = -1;
                    dataTable.clearSelection();
                }
                oAccountSettings.setAccountSettings(oPayButtonNewAccountSettings);
            }
            else
            {
                oAccountSettings.setAccountSettings(oPayButtonOldAccountSettings);
            }
        }        
    }   

    /**
     * Add simply follows the flag. Edit and Delete are always turned off with it but turned back
     * on only when a row is selected.
     */
    private void enableButtons(boolean enable)
    {
        addButton.setEnabled(enable);

        if (enable)
        {
            if (-1 != _iSelectedIndex)
            {
                editButton.setEnabled(enable);
                deleteButton.setEnabled(enable);
            }
        }
        else
        {
            editButton.setEnabled(enable);
            deleteButton.setEnabled(enable);
        }
    }//enableButtons()
    
    @Override
    public void help()
    {
          JOptionPane.showMessageDialog(getParent(), 
                  "Register the Client ID to your PAYware account.  This is also called a Merchant Code");
    }

    /**
     * Works in two passes: it adds one row per stored settings map in array order, then marks row
     * i loaded when map i has both SERIAL_NUM and DEVICEKEY. This relies on row i matching array
     * element i, so the table is expected to be empty beforehand.
     */
    @Override
    public void load() throws Exception
    {
        AccountSettings oAccountSettings = AccountSettings.sharedInstance();
        PropertyMap[] oPayButtonAccountSettings = oAccountSettings.getAllAccountSettings(false);
        for (PropertyMap property : oPayButtonAccountSettings)
        {
            List<Object> oArrList = new ArrayList<Object>();
            oArrList.add(property.getString("CLIENTID", null));
            dataTable.addRow(oArrList);
            validate();
        }
        
        for (int i = 0; i < oPayButtonAccountSettings.length; i++)
        {
            final int iRowNumber = i;
            String sSerialNumberName = "SERIAL_NUM";
            String sSerialNum = oPayButtonAccountSettings[i].getString(sSerialNumberName, null);
            String sDeviceKeyName = "DEVICEKEY";
            String sDeviceKey = oPayButtonAccountSettings[i].getString(sDeviceKeyName, null);
            
            // The check here is only for presence, without decrypting. A map missing either key
            // keeps the table's default status for that row.
            if (null == sSerialNum || null == sDeviceKey)
            {
                continue;
            }
            
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    dataTable.setKeyStatusLoaded(iRowNumber);
                    dataTable.invalidate();
                    dataTable.repaint();
                }
            });
        }
    }

    /**
     * Checks rows in table order. The first row with a blank client ID, or whose settings lack
     * SERIAL_NUM or DEVICEKEY, is selected and turned into an exception carrying a message.
     * Example: with "A100" fully loaded and "B200" lacking DEVICEKEY, row 1 is selected and the
     * message names B200.
     */
    @Override
    public void next() throws Exception
    {
        AccountSettings oAccountSettings = AccountSettings.sharedInstance();
        
        for (int i = 0; i < dataTable.getRowCount(); i++)
        {
            String sClientID = (String) dataTable.getValueAt(i, CLIENTID_COL);
            
            if (!Strings.isNullOrWhiteSpace(sClientID))
            {
                // The map is copied only to test for the keys; nothing is written back.
                PropertyMap oPayButtonAccountSettings = new PropertyMap(oAccountSettings.getAccountSettings(sClientID));
                
                if (!oPayButtonAccountSettings.containsKey("SERIAL_NUM") || !oPayButtonAccountSettings.containsKey("DEVICEKEY"))
                {
                    dataTable.changeSelection(i, CLIENTID_COL, false, false);
                    throw new Exception (String.format("Device Key not loaded for Client ID < %s >.%nPlease Load the Device Key.", sClientID));
                }
                
                continue;
            }
            
            dataTable.changeSelection(i, CLIENTID_COL, false, false);
            throw new Exception("Client ID is missing.");
        }
    }

    @Override
    public void save() throws Exception
    {
    }

    @Override
    public boolean shouldDisplay()
    {
        return true;
    }

    /**
     * Ignores events while the selection is still adjusting. An empty selection resets the index
     * and disables Edit and Delete. A non-empty selection enables both and stores the selected
     * row.
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        if (e.getValueIsAdjusting())
            return;
        
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        if (lsm.isSelectionEmpty()) {
            _iSelectedIndex = -1;
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } 
        else 
        {
            TableModel oTM = dataTable.getModel();
            // With an empty model the method returns early, leaving the previous index and button
            // states as they were.
            if (oTM.getRowCount() == 0)
            {
                return;
            }
            
            deleteButton.setEnabled(true);
            editButton.setEnabled(true);
            _iSelectedIndex = lsm.getMinSelectionIndex();
            log.debug("Row index: <" + _iSelectedIndex + ">");
        }        
        
    }//valueChanged()
}
