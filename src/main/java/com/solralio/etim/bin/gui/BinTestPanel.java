/*
 * Provides a test screen for card number look-ups. The text field and Look Up button call
 * BinManager.lookup and show the matching CardRow in a BinRowDialog inside a message box. A
 * BinJTable below lists the rows read once from ./props/CardTable.xml. The constructor must call
 * initComponents, layoutComponents and addListeners in that order, because layout places the
 * widgets that init creates, and the shown-listener reads the _fileCardTable that init sets
 * through updateTable.
 */
package com.solralio.etim.bin.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.bin.BinManager;
import com.solralio.etim.bin.CardRow;
import com.solralio.etim.bin.CardTable;
import com.solralio.etim.swing.GridBags;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

@SuppressWarnings("common-java:DuplicatedBlocks")
public class BinTestPanel extends JPanel implements ActionListener {
    
    /**
     * Version property - used for serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * Label for the account number text field
     */
    private javax.swing.JLabel _lblCardNumber;

    /**
     * Text field for account number input
     */
    private javax.swing.JTextField _txtCardNumber;

    /**
     * Button for submittal of account number input
     */
    private javax.swing.JButton _btnLookUp;

    /**
     * JTable for displaying card table rows
     */
    private javax.swing.JTable _tableCardTable;

    /**
     * Table data model for displaying card table rows
     */
    private BinJTableModel _tableModel;

    /**
     * The local card table used for look-ups
     */
    private CardTable _cardTable;

    /**
     * A relative path, so it resolves against the working directory; updateTable sets it, and
     * componentShown checks it again on each show.
     */
    private File _fileCardTable;

    public BinTestPanel() {

        initComponents();
        layoutComponents();
        addListeners();
    }

    /**
     * Handles only clicks from the Look Up button, which stays disabled while a click is
     * processed; every exit path turns it back on.
     */
    @Override
    public void actionPerformed (final java.awt.event.ActionEvent evt){

        String msg = "";

        if (evt.getSource().equals(_btnLookUp)){
            _btnLookUp.setEnabled(false);

            // Check if the input length won't work
            if (8 >= _txtCardNumber.getText().trim().length()){
                // The check counts characters after trimming: 12345678 with spaces around it trims
                // to 8, so 8 >= 8 shows this error, while a 9-character entry goes on to the
                // lookup.
                JOptionPane.showMessageDialog(this,
                                              "Account number must be at least 9 digits",
                                              null,
                                              JOptionPane.ERROR_MESSAGE);

                _txtCardNumber.requestFocusInWindow();
                _btnLookUp.setEnabled(true);
                return;
            }

            // Attempt to perform look up
            final CardRow cardRow = BinManager.lookup(_txtCardNumber.getText().trim());
            // A null result means BinManager found no matching row, so focus returns to the field
            // for the user to correct the number.
            if (null == cardRow){
                JOptionPane.showMessageDialog(this,
                                              "Matching Record Not Found",
                                              null,
                                              JOptionPane.ERROR_MESSAGE);

                _txtCardNumber.requestFocusInWindow();
                _btnLookUp.setEnabled(true);
                return;
            }

            // Display result
            final BinRowDialog cardRowDialog = new BinRowDialog(cardRow);

            _btnLookUp.setEnabled(true);

            // JOptionPane accepts a Component as the message, so the BinRowDialog panel appears
            // inside the box, and the call blocks until the user closes it.
            JOptionPane.showMessageDialog(this,
                                          cardRowDialog,
                                          null,
                                          JOptionPane.INFORMATION_MESSAGE);

            // Deferring the focus request lets events already queued, such as those from closing
            // the dialog, run first, so focus ends on the button.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run (){

                    _btnLookUp.requestFocusInWindow();
                }
            });

            _btnLookUp.setEnabled(true);
        }
    }

    private void addListeners (){

        // When the panel is shown, set the default button and warn if the card table file is missing
        this.addComponentListener(new ComponentAdapter() {

            private Component _binConfigurationPanel;

            @Override
            public void componentHidden (final ComponentEvent ce){

            }

            @Override
            public void componentShown (final ComponentEvent e){

                // Making Look Up the default button lets the Enter key press it while this panel
                // is shown.
                getRootPane().setDefaultButton(_btnLookUp);

                // Existence is checked on every show, so the warning repeats each time while the
                // file is missing; the table itself is not reloaded here.
                if (!_fileCardTable.exists()){
                    final String msg = _fileCardTable.getAbsolutePath().toString()
                                       + System.getProperty("line.separator") + "File not found";
                    JOptionPane.showMessageDialog(_binConfigurationPanel,
                                                  msg,
                                                  null,
                                                  JOptionPane.WARNING_MESSAGE,
                                                  null);

                }
                _txtCardNumber.requestFocusInWindow();
            }
        });
    }

    /**
     * Builds the model before the BinJTable that displays it, and calls updateTable last, because
     * updateTable may disable the text field, button and table created here.
     */
    private void initComponents (){

        _tableModel = new BinJTableModel();
        // BinJTable left-aligns every cell, including the Integer PAN length column that JTable
        // would otherwise right-align.
        _tableCardTable = new BinJTable();
        _tableCardTable.setModel(_tableModel);

        _lblCardNumber = new javax.swing.JLabel("Card Number:");
        _txtCardNumber = new BasicJTextField(16);
        _btnLookUp = new javax.swing.JButton("Look Up");
        
        _lblCardNumber.setLabelFor(_txtCardNumber);
        _lblCardNumber.setDisplayedMnemonic('n');

        _btnLookUp.setMnemonic('c');
        _btnLookUp.addActionListener(this);

        updateTable();
    }

    /**
     * Nests a vertical Box inside a root panel padded by 20 pixels: the filter row, a 3-pixel gap,
     * then the scrolling table.
     */
    private void layoutComponents (){

        setLayout(new BorderLayout());

        final JPanel rootPanel = new JPanel(new GridBagLayout());
        rootPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        final JPanel filterPanel = new JPanel(new GridBagLayout());

        filterPanel.add(_lblCardNumber,
                        GridBags.getConstraints(0, 0, false));

        filterPanel.add(_txtCardNumber,
                        GridBags.getConstraints(1, 0, false));

        filterPanel.add(_btnLookUp,
                        GridBags.getConstraintsInsets(2, 0, true));

        final Box configurationBox = Box.createVerticalBox();

        configurationBox.add(filterPanel);
        configurationBox.add(Box.createVerticalStrut(3));

        final GridBagConstraints constraints = GridBags.getConstraintsFillBoth(0, 0);
        constraints.gridwidth = GridBagConstraints.REMAINDER;

        final JPanel tablePanel = new JPanel(new GridBagLayout());
        final JScrollPane tableScroller = new JScrollPane(_tableCardTable);
        tableScroller.setBorder(new EtchedBorder(EtchedBorder.RAISED));
        tablePanel.add(tableScroller, constraints);
        configurationBox.add(tablePanel);

        rootPanel.add(configurationBox, GridBags.getConstraintsFillBoth(0, 0));

        add(rootPanel, BorderLayout.CENTER);
    }

    /**
     * Establishes the known Card Table for look ups
     */
    private void updateTable (){

        _fileCardTable = new File("./props/CardTable.xml");

        if (_fileCardTable.exists()){

            // BinManager.load returns the parsed table; a null result leaves the display table
            // empty.
            _cardTable = BinManager.load(_fileCardTable.getAbsolutePath());

            if (null != _cardTable){
                _tableModel.addRows(_cardTable);
            }
        }
        else{

            // If the file is missing at construction, the input, button and table are disabled,
            // and nothing in this class enables them again; componentShown then warns with the
            // file's absolute path.
            _txtCardNumber.requestFocusInWindow();
            _txtCardNumber.setEnabled(false);
            _btnLookUp.setEnabled(false);
            _tableCardTable.setEnabled(false);
        }
    }
}
