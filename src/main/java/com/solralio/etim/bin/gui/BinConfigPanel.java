package com.solralio.etim.bin.gui;

import com.solralio.etim.bin.BinManager;
import com.solralio.etim.bin.CardRow;
import com.solralio.etim.bin.CardTable;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.swing.SettingsJPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration panel for editing BIN Table data
 */
public class BinConfigPanel extends SettingsJPanel {

    /**
     * Version property - used for serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * logger
     */
    private static final Logger log = LoggerFactory.getLogger(BinConfigPanel.class);

    /**
     * relative location, properties file name
     */
    private static final String CARD_TYPE_PROPS_FILE_NAME = "etimcardtype.properties";

    /**
     * file path where card type properties are located
     */
    private static final String CARD_TYPE_PROPS_FILE_PATH = "./props/" + CARD_TYPE_PROPS_FILE_NAME;

    /**
     * Static method to load the card types and their labels from the
     * properties file.
     */
    private static void loadCardTypeProperties() {

        PropertyMap properties = new PropertyMap();
        File file = new File(CARD_TYPE_PROPS_FILE_PATH);

        try {

            // A missing file is created empty so loading can go ahead; an empty file gives no
            // keys, and BinManager then gets two empty arrays.
            if (!file.exists()) {
                file.createNewFile();
            }
            properties.load(file);
        }
        catch (IOException e) {
            // A failed create or load is only logged; the method still goes on and passes
            // BinManager whatever was read, possibly nothing.
            log.error("error occured: {}", e.getMessage());
        }

        // Labels come from the keys and card types from the values, both in this one sorted order,
        // so entry i of the label array and entry i of the type array always come from the same
        // property line.
        List<String> propsKeys = properties.sortedKeyList();

        List<String> cardTypes = new LinkedList<String>();

        for (String propsKey : propsKeys) {

            // A key with no value adds an empty string, so the two arrays always have the same
            // length.
            String propsValue = properties.getString(propsKey, "");
            cardTypes.add(propsValue);
        }

        BinManager.setCardTypes(cardTypes.toArray(new String[0]));
        BinManager.setCardTypeLabels(propsKeys.toArray(new String[0]));
    }

    /**
     * Constructor for BinConfiguration Panel
     */
    public BinConfigPanel() {
        super();
        // The listener fields are set before this body runs, but they use the table, model and
        // buttons built here, so the layout must be done before any of them can fire.
        performLayout();
    }

    /**
     * Table containing the card table information
     */
    @SuppressWarnings("common-java:DuplicatedBlocks")
    private JTable cardJTable;

    /**
     * The table's model used for editing the Card Table information
     */
    private BinJTableModel cardJTableModel;

    /**
     * button used for adding a row.
     */
    private JButton addButton;

    /**
     * button used for editing a selected row.
     */
    private JButton editButton;

    /**
     * button for deleting a selected row.
     */
    private JButton deleteButton;

    /**
     * index of the selected row
     */
    private int selectedIndex = -1;

    /**
     * <b>Functionality:</b>
     * <li>Adding a Card Table Row, and adding it to the Card Table</li>
     * <p>
     * <b>Description:</b> <br>
     * This action listener to be used for adding a row in the table
     */
    private final ActionListener addButtonActionListener = new ActionListener() {

        @Override
        public void actionPerformed (final ActionEvent e){
            log.debug("ENTER");
            // All three buttons are off while the dialog is open, so no second add, edit or delete
            // can start on top of this one.
            enableNavigationButtons(false);

            log.debug("Add button clicked.");

            //BinAddDialog(this.getParent(), false) 
            //        signifies that this dialog box to be
            //        used for adding the data row, not for editing it.
            final BinAddDialog cardDialog = new BinAddDialog(BinConfigPanel.this.getParent(), false);
            cardDialog.pack();
            cardDialog.setLocationRelativeTo(BinConfigPanel.this.getParent());
            cardDialog.setVisible(true);

            if (cardDialog.isSubmitted()){
                final CardRow cardRow = cardDialog.getCardRow(); //newly added cardrow by the dialog user.
                cardJTableModel.addRow(cardRow);
                // The new row is appended at the end, and clearing the selection leaves
                // selectedIndex at -1, so only Add comes back on below.
                cardJTable.clearSelection();
                selectedIndex = -1;
            }
            
            // With selectedIndex at -1 this turns on only Add; Edit and Delete wait for a new row
            // selection.
            enableNavigationButtons(true);
            cardJTable.requestFocusInWindow();
            
        }
    };

    /**
     * <b>Functionality:</b>
     * <li>Editing a Card Table row information</li>
     * <p>
     * <b>Description:</b> <br>
     * This action listener to be used for editing the data of a row.
     */
    private final ActionListener editButtonActionListener = new ActionListener() {

        @Override
        public void actionPerformed (final ActionEvent e){
            
            enableNavigationButtons(false);
            log.debug("Edit button clicked.");

            //check if the row selection is correct
            if (-1 == selectedIndex){
                final String msg = "Select a row and then click on 'Edit'.";
                log.warn(msg);
                JOptionPane.showMessageDialog(BinConfigPanel.this.getParent(),
                                              msg,
                                              null,
                                              JOptionPane.WARNING_MESSAGE);
                return;
            }

            if (-1 == selectedIndex){
                return;
            }

            //get the row data for given selected row
            final CardRow cardRow = cardJTableModel.getRowAt(selectedIndex);

            //BinAddDialog(this.getParent(), true) 
            //       signifies that this dialog box to be
            //        used for editing the data row, not for adding it.
            final BinAddDialog cardDialog = new BinAddDialog(BinConfigPanel.this.getParent(), true);
            //if this dialog box to be used for editing a row data
            //       set itself with the data of given card row
            cardDialog.setCardRow(cardRow);
            cardDialog.pack();
            cardDialog.setLocationRelativeTo(BinConfigPanel.this.getParent());
            cardDialog.setVisible(true);

            if (cardDialog.isSubmitted()){
                final CardRow newRow = cardDialog.getCardRow();
                // Clearing the selection fires the selection listener, which sets selectedIndex to
                // -1 and turns off Edit and Delete.
                cardJTable.clearSelection();
            }
            
            enableNavigationButtons(true);
            cardJTable.requestFocusInWindow();
            
        }
    };

    /**
     * <b>Functionality:</b>
     * <li>Delete a selected row from a Card Table</li>
     * <p>
     * <b>Description:</b>
     * <br>
     * This needs to be done after prompting and getting confirmation
     * from the end user.
     */
    private final ActionListener deleteButtonActionListener = new ActionListener() {

        @Override
        public void actionPerformed (final ActionEvent e){

            enableNavigationButtons(false);
            
            log.debug("Delete button clicked.");
            final String msg;
            // The confirmation prompt only appears when a row is selected; with no selection the
            // warning below is shown instead.
            if (-1 != selectedIndex){

                final int optionTaken = JOptionPane.showConfirmDialog(BinConfigPanel.this.getParent(),
                                                                      "Delete the selected row?",
                                                                      null,
                                                                      JOptionPane.YES_NO_OPTION);

                //user said yes to delete that row
                if (JOptionPane.YES_OPTION == optionTaken){
                    
                    cardJTableModel.deleteRow(selectedIndex);
                    // Reset here so that enableNavigationButtons(true) leaves Edit and Delete off,
                    // since the deleted index may now be past the end or point at another row.
                    selectedIndex = -1; //after deleting the row.
                    
                    enableNavigationButtons(true);
                    cardJTable.requestFocusInWindow();
                    return;
                }
                //user said no to delete that row.
                else{
                    enableNavigationButtons(true);
                    cardJTable.requestFocusInWindow();
                    return;
                }
            }
            else{
                msg = "Select a row and then click on 'Delete'.";
            }

            log.warn(msg);
            JOptionPane.showMessageDialog(BinConfigPanel.this.getParent(),
                                          msg,
                                          null,
                                          JOptionPane.WARNING_MESSAGE);
        }
    };

    /**
     * <b>Functionality:</b>
     * <li>Take action when a row is selected</li>
     * <p>
     * <b>Description:</b>
     * <br>
     * On row selection, the edit, and delete buttons are enabled.
     */
    private final ListSelectionListener listSelectionListener = new ListSelectionListener() {

        @Override
        public void valueChanged (final ListSelectionEvent e){
            // Events sent while the user is still dragging are skipped; only the final selection
            // is handled.
            if (e.getValueIsAdjusting()){
                return;
            }

            // The source is the table's selection model registered in performLayout; with
            // SINGLE_SELECTION the minimum index is the one selected row.
            final ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            if (lsm.isSelectionEmpty()){
                log.debug("Selection is empty.");
                selectedIndex = -1;
                editButton.setEnabled(false);
                deleteButton.setEnabled(false);
            }
            else{
                //obtain the selected index
                selectedIndex = lsm.getMinSelectionIndex();
                log.debug("Table Index: <" + selectedIndex + "> is selected.");
                editButton.setEnabled(true);
                deleteButton.setEnabled(true);
            }
        }
    };

    @Override
    public boolean shouldDisplay (){
        // This panel is always shown.
        return true;
    }

    @Override
    public void load() throws Exception {
    
        loadCardTypeProperties();
        // The path is relative to the working directory; BinTestPanel reads the same file.
        final CardTable cardTable = BinManager.load("./props/CardTable.xml");
        // addRows appends to what the model already holds and does nothing for a null table or a
        // null row list.
        cardJTableModel.addRows(cardTable);
    }

    @Override
    public void save() throws Exception {
    
        final CardTable cardTable = new CardTable();
        // The model's rows are copied into a fresh CardTable, which is then handed to BinManager
        // to store.
        cardTable.addAll(cardJTableModel.getRows());
        BinManager.store(cardTable);
    }

    /**
     * <b>Functionality:</b>
     * <li>Layout the BIN table gui</li>
     * <p>
     * <b>Description:</b>
     * <br>
     * This involves: <br>
     * <ul>
     * <li>1.) Creating BIN gui table</li>
     * <li>2.) Adding a button panel containing button: add row, edit row,
     * delete row.</li>
     * <li>3.) Lay out the table and button panel. </li>
     * </ul>
     */
    private void performLayout (){
        log.trace("performLayout() - Initializing UI Components");
        // Initialize UI Components
        cardJTableModel = new BinJTableModel();
        cardJTable = new JTable(cardJTableModel);

        addButton = new JButton("Add");
        addButton.addActionListener(addButtonActionListener);
        
        editButton = new JButton("Edit");
        editButton.addActionListener(editButtonActionListener);
        // Edit and Delete start off because no row is selected yet (selectedIndex is -1).
        editButton.setEnabled(false);
        
        deleteButton = new JButton("Delete");
        deleteButton.addActionListener(deleteButtonActionListener);
        deleteButton.setEnabled(false);

        //our requirement is select only one row of a table. 
        cardJTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        //Now, we will listen and deal with a row selection
        cardJTable.getSelectionModel().addListSelectionListener(listSelectionListener);

        log.trace("performLayout() - Laying out UI Components");
        // Layout Components
        setLayout(new BorderLayout());

        // Add buttons to Panel
        final JPanel buttonPanel = new JPanel();

        buttonPanel.add(addButton);
        buttonPanel.add(editButton);
        buttonPanel.add(deleteButton);


        // Add to Panel
        add(buttonPanel, BorderLayout.SOUTH);

        final JPanel tablePanel = new JPanel(new BorderLayout());
        final JScrollPane jScrollPane = new JScrollPane(cardJTable);
        // Preferred size of 300 by 200 pixels for the scrolled table, with a 10-pixel empty margin
        // on every side.
        jScrollPane.setPreferredSize(new Dimension(300, 200));
        tablePanel.add(jScrollPane, BorderLayout.CENTER);
        tablePanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Add to Panel
        add(tablePanel, BorderLayout.CENTER);
    }
    
    /**
     * <b>Functionality:</b>
     * <li>Enables/disables the three buttons: add, edit, delete</li>
     * <p>
     * <b>Description:</b>
     * <br>
     * Buttons are enabled/disabled 
     * 
     * @param isEnabled if true, enables the buttons groups, false otherwise
     */
    private void enableNavigationButtons (final boolean isEnabled){
        // Add follows the flag directly. Edit and Delete are always turned off with false, but
        // turned on with true only when a row is selected.
        addButton.setEnabled(isEnabled);
        if(isEnabled){
            if(-1 != selectedIndex){
                editButton.setEnabled(isEnabled);
                deleteButton.setEnabled(isEnabled);
            }    
        }
        else{
            editButton.setEnabled(isEnabled);
            deleteButton.setEnabled(isEnabled);
        }
    }

    @Override
    public void help (){

    }
    
    @Override
    public void next() throws Exception {
        
        
    }

}
