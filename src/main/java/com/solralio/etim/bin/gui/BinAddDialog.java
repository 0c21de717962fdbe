/*
 * A modal Swing dialog that collects one bin range (low prefix, high prefix, PAN length) plus a
 * card type label and card type, for adding or editing a CardRow. The constructor builds the
 * components, filling both drop-downs from BinManager's static card type arrays. A caller may then
 * prefill the fields with setCardRow, show the dialog, and after it closes check isSubmitted
 * before calling getCardRow. The add/update button sets submitted and closes the dialog only when
 * validateDialog passes every check. getCardRow copies the field values into the held row at the
 * moment it is called.
 */
package com.solralio.etim.bin.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.bin.BinManager;
import com.solralio.etim.bin.CardRow;
import com.solralio.etim.common.Data;
import com.solralio.etim.common.Strings;
import com.solralio.etim.shared.ETIMConstants;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This provides a graphical user interface allowing individual adjustments to the local bin ranges file.
 */
public class BinAddDialog extends JDialog {
    
    /** The (@link org.slf4j.Logger) object used for this class */
    private static final Logger log = LoggerFactory.getLogger(BinAddDialog.class);
    
    // Serialization Version ID
    private static final long serialVersionUID = 1L;
    
    /** The text fields used to define the PAN entry being validated */
    private JTextField lowPrefixField;
    private JTextField highPrefixField;
    private JTextField panLengthField;
    
    /** The drop down menus used to allow the proper 'card type label' and 'card type' selection */
    private JComboBox cardTypeLabelDropDown;
    private JComboBox cardTypeDropDown;
    
    /** The 'add/update', and 'cancel' buttons */
    private JButton addUpdateButton;
    private JButton cancelButton;
    
    /** Whether we're adding a new entry or updating an existing one */
    private final boolean updateMode;
    
    /** Whether the dialog is submitting data or not */
    private boolean submitted;

    /**
     * The {@link CardRow} instance returned by {@link BinAddDialog#getCardRow()}.
     */
    private CardRow cardRow;

    {
        // Gives getCardRow a row to fill in add mode, where setCardRow is never called.
        this.cardRow = new CardRow();
    }
    
    /** ActionListener added to the add/update button */
    private final ActionListener addUpdateActionListener = new ActionListener() {
        
        @Override
        public void actionPerformed(final ActionEvent event) {
            log.debug("Add/Update button clicked.");
            // The button is disabled while validation and any error message run, so it cannot be
            // clicked again meanwhile. It is re-enabled both on failure and after dispose, so it
            // is enabled if the dialog is shown again.
            BinAddDialog.this.addUpdateButton.setEnabled(false);
            if (!BinAddDialog.this.validateDialog()) {
                log.trace("Dialog is not valid");
                BinAddDialog.this.addUpdateButton.setEnabled(true);
                return;
            }
            // submitted is set before dispose so that code resuming after the modal dialog closes
            // reads true.
            BinAddDialog.this.submitted = true;
            log.trace("Disposing of object");
            BinAddDialog.this.dispose();
            BinAddDialog.this.addUpdateButton.setEnabled(true);
        }
    };
    
    /** ActionListener added to the cancel button */
    private final ActionListener cancelActionListener = new ActionListener() {
        
        @Override
        public void actionPerformed(final ActionEvent event) {
            log.debug("Cancel button clicked.");
            // Clearing the flag means a dialog reopened after an earlier submit still reports
            // false when cancelled.
            BinAddDialog.this.submitted = false;
            log.debug("Disposing the dialog...");
            BinAddDialog.this.dispose();
        }
    };
    
    /** ActionListener added to the card type label drop down */
    private final ActionListener cardTypeLabelActionListener = new ActionListener() {
        
        @Override
        public void actionPerformed(final ActionEvent event) {
            log.debug("CardTypeLabel combo clicked.");
            // Keeps the two drop-downs in step by position: picking the third label selects the
            // third card type, so the two BinManager arrays are treated as parallel. A typed label
            // that is not in the list has index -1, which clears the card type selection.
            BinAddDialog.this.cardTypeDropDown.setSelectedIndex(BinAddDialog.this.cardTypeLabelDropDown.getSelectedIndex());
        }
    };
    
    /**
     * Creates a dialog for adding or updating a (@link CardRow}.
     */
    public BinAddDialog(final Container parent, final boolean updateMode) {
        // The owner is the window that holds parent, so the modal dialog blocks that window.
        super(SwingUtilities.getWindowAncestor(parent));
        this.updateMode = updateMode;
        this.performLayout();
        log.trace("finished constructing BinAddDialog");
    }
    
    /**
     * Returns a {@link CardRow}
     */
    public CardRow getCardRow() {
        // Null here means no row is held, and no field is read.
        if (null == this.cardRow) {
            log.trace("Returning null CardRow");
            return null;
        }
        // Values are written into the same object given to setCardRow, not a copy. The CardRow
        // setters pad short prefixes: low "4" becomes "400000000" and high "4" becomes
        // "499999999". Prefixes longer than nine digits are cut to nine.
        this.cardRow.setLowPrefix(this.lowPrefixField.getText());
        this.cardRow.setHighPrefix(this.highPrefixField.getText());
        // parseInt throws on non-numeric text. validateDialog checks this field before submitting,
        // so this call expects isSubmitted to be true.
        this.cardRow.setPanLength(Integer.parseInt(this.panLengthField.getText()));
        // String.valueOf turns a null selection into the text "null".
        this.cardRow.setCardTypeLabel(String.valueOf(this.cardTypeLabelDropDown.getSelectedItem()));
        this.cardRow.setCardType(String.valueOf(this.cardTypeDropDown.getSelectedItem()));
        log.trace("Returning CardRow");
        return this.cardRow;
    }
    
    /**
     * Returns the current value of the {@link #submitted} property.
     * 
     * @return the {@link #submitted} property
     */
    public boolean isSubmitted() {
        return this.submitted;
    }
    
    /**
     * Lays out the dialog with the fields initialized.
     */
    private void performLayout() {
        log.trace("performLayout() - Initializing UI Components");
        
        // Instantiate components
        this.lowPrefixField = new BasicJTextField(15);
        this.lowPrefixField.setBackground(SwingTools.getDefaultColor());
        this.highPrefixField = new BasicJTextField(15);
        this.highPrefixField.setBackground(SwingTools.getDefaultColor());
        this.panLengthField = new BasicJTextField(15);
        this.panLengthField.setBackground(SwingTools.getDefaultColor());
        // The arrays are null until BinManager's setters are called; in that case the drop-downs
        // start empty but stay editable.
        final String[] cardTypeLabels = BinManager.getCardTypeLabels();
        this.cardTypeLabelDropDown =
            ((null == cardTypeLabels) ? new JComboBox() : new JComboBox(cardTypeLabels));
        // Editable so a label not in the list can be typed. Starting on "" means no entry is
        // preselected, so the user has to choose one.
        this.cardTypeLabelDropDown.setEditable(true);
        this.cardTypeLabelDropDown.setSelectedItem("");
        this.cardTypeLabelDropDown.getEditor().getEditorComponent()
            .setBackground(SwingTools.getDefaultColor());
        // The listener must be added after the blank selection above. The type drop-down it
        // updates is only created below, so an earlier event would find it null.
        this.cardTypeLabelDropDown.addActionListener(this.cardTypeLabelActionListener);
        final String[] cardTypes = BinManager.getCardTypes();
        this.cardTypeDropDown =
            ((null == cardTypes) ? new JComboBox() : new JComboBox(cardTypes));
        this.cardTypeDropDown.setEditable(true);
        this.cardTypeDropDown.setSelectedItem("");
        this.cardTypeDropDown.getEditor().getEditorComponent()
            .setBackground(SwingTools.getDefaultColor());
        this.addUpdateButton = new JButton();
        this.addUpdateButton.setPreferredSize(ETIMConstants.PREFERRED_JBUTTON_SIZE);
        // Only the button text depends on updateMode; both modes share the same listener and
        // validation.
        this.addUpdateButton.setText((this.updateMode ? "Update" : "Add"));
        this.addUpdateButton.addActionListener(this.addUpdateActionListener);
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.setPreferredSize(ETIMConstants.PREFERRED_JBUTTON_SIZE);
        this.cancelButton.addActionListener(this.cancelActionListener);
        
        // Layout components
        log.trace("performLayout() - Laying out UI Components");
        // Three titled groups (prefix, length, card type), a separator and the button row are
        // stacked in the dialog panel in that order.
        final JPanel prefixPanel = new JPanel(new GridBagLayout());
        prefixPanel.setBorder(new TitledBorder("Prefix"));
        prefixPanel.add(new JLabel("** Low Prefix:"),
            GridBags.getConstraints(0, 0, false));
        prefixPanel.add(this.lowPrefixField,
            GridBags.getConstraints(1, 0, true));
        prefixPanel.add(new JLabel("** High Prefix:"),
            GridBags.getConstraints(0, 1, false));
        prefixPanel.add(this.highPrefixField,
            GridBags.getConstraints(1, 1, true));
        final JPanel panLengthPanel = new JPanel(new GridBagLayout());
        panLengthPanel.setBorder(new TitledBorder("Length"));
        panLengthPanel.add(new JLabel("** PAN Length:"),
            GridBags.getConstraints(0, 0, false));
        panLengthPanel.add(this.panLengthField,
            GridBags.getConstraints(1, 0, true));
        final JPanel cardTypePanel = new JPanel(new GridBagLayout());
        cardTypePanel.setBorder(new TitledBorder("Card Type"));
        cardTypePanel.add(new JLabel("** CardType Label:"),
            GridBags.getConstraints(0, 0, false));
        cardTypePanel.add(this.cardTypeLabelDropDown,
            GridBags.getConstraints(1, 0, true));
        cardTypePanel.add(new JLabel("** Card Type:"),
            GridBags.getConstraints(0, 1, false));
        cardTypePanel.add(this.cardTypeDropDown,
            GridBags.getConstraints(1, 1, true));
        final JPanel buttonPanel = new JPanel();
        buttonPanel.add(this.addUpdateButton);
        buttonPanel.add(this.cancelButton);
        final JPanel dialogPanel = new JPanel(new GridBagLayout());
        dialogPanel.setBorder(new EmptyBorder(1, 1, 1, 1));
        dialogPanel.add(prefixPanel,
            GridBags.getConstraints(0, 0, true, true));
        dialogPanel.add(panLengthPanel,
            GridBags.getConstraints(0, 1, true, true));
        dialogPanel.add(cardTypePanel,
            GridBags.getConstraints(0, 2, true, true));
        dialogPanel.add(new JSeparator(),
            GridBags.getConstraints(0, 3, true, true));
        dialogPanel.add(buttonPanel,
            GridBags.getConstraints(0, 4, true, true));
        this.getContentPane().add(dialogPanel, BorderLayout.CENTER);
        
        // Add 'enter' key support
        this.getRootPane().setDefaultButton(this.addUpdateButton);
        
        // Misc Settings
        this.setTitle("BIN Range Configuration");
        // Being modal, the dialog blocks the caller of setVisible until dispose, which is why
        // submitted and getCardRow are read afterwards.
        this.setModal(true);
        log.trace("performLayout() - Finished layout");
    }
    
    /**
     * Sets the card row that will initialize the fields in the dialog.
     * 
     * @param cardRow the {@link CardRow} to set
     */
    public void setCardRow(final CardRow cardRow) {
        log.trace("setCardRow({})", cardRow);
        this.cardRow = cardRow;
        // CardRow's getters return nine-digit prefixes, so a stored "4" shows as "400000000". With
        // such prefixes, the length check in validateDialog passes only for a PAN length of 9 or
        // more.
        this.lowPrefixField.setText(cardRow.getLowPrefix());
        this.highPrefixField.setText(cardRow.getHighPrefix());
        this.panLengthField.setText(String.valueOf(cardRow.getPanLength()));
        // Selecting the label fires the label listener, which sets the card type by index. The
        // stored card type is set afterwards so that it wins over the index-based choice.
        this.cardTypeLabelDropDown.setSelectedItem(cardRow.getCardTypeLabel());
        this.cardTypeDropDown.setSelectedItem(cardRow.getCardType());
    }
    
    /**
     * Shows an error message indicating the failed validation of {@link #validateDialog()}.
     * 
     * @param errorText the {@link String} error text
     * @param controller the field that generated the error
     * @return {@link boolean} false
     */
    private boolean showErrorMessage(final String errorText, final Component controller) {
        // Always returns false, so each failed check can write "return showErrorMessage(...)".
        log.error(errorText);
        log.debug("validating dialog fields failed");
        JOptionPane.showMessageDialog(this, errorText, "Error",
            JOptionPane.ERROR_MESSAGE);
        if (null != controller) {
            // Focus moves to the field in error so the user can correct it at once.
            controller.requestFocus();
        }
        return false;
    }
    
    /**
     * Validates the contents of this dialog.
     * 
     * @return true if the dialog field values can be set in the data object.
     */
    private boolean validateDialog() {
        log.debug("validating dialog fields...");
        int panLength = 0;
        try {
            panLength = Integer.parseInt(this.panLengthField.getText());
            // The range 1 to 24 matches the clamp in CardRow's setPanLength, so a value that
            // passes is stored unchanged.
            if (1 > panLength || 24 < panLength) {
                return this.showErrorMessage("The PANLength must be in the range 1 to 24.",
                    this.panLengthField);
            }
            log.debug("validated PANLength");
        }
        catch (final NumberFormatException e) {
            return this.showErrorMessage("The PANLength must be numeric.", this.panLengthField);
        }
        final String lowerPrefix = this.lowPrefixField.getText();
        if (null == lowerPrefix || 0 == lowerPrefix.trim().length()) {
            return this.showErrorMessage("The LowPrefix cannot be null or empty.",
                this.lowPrefixField);
        }
        // The untrimmed text length is compared, so leading or trailing spaces count toward the
        // limit. For example, a PAN length of 6 rejects a 7-character prefix.
        if (panLength < lowerPrefix.length()) {
            return this.showErrorMessage(
                "The LowPrefix length must be less than or equal to PANLength value.",
                this.lowPrefixField);
        }
        if (!Data.isNumeric(lowerPrefix)) {
            return this.showErrorMessage("The LowPrefix must be numeric.", this.lowPrefixField);
        }
        log.debug("validated LowPrefix");
        final String upperPrefix = this.highPrefixField.getText();
        if (null == upperPrefix || 0 == upperPrefix.trim().length()) {
            return this.showErrorMessage("The HighPrefix cannot be null or empty.",
                this.highPrefixField);
        }
        if (!Data.isNumeric(upperPrefix)) {
            return this.showErrorMessage("The HighPrefix must be numeric.",
                this.highPrefixField);
        }
        if (panLength < upperPrefix.length()) {
            return this.showErrorMessage(
                "The HighPrefix length must be less than or equal to PANLength value.",
                this.highPrefixField);
        }
        // Equal lengths make the string comparison below agree with numeric order. Without them,
        // "19" would sort before "2". Equal lengths also pad both prefixes to the same width: "40"
        // to "42" becomes 400000000 to 429999999.
        if (upperPrefix.length() != lowerPrefix.length()) {
            return this.showErrorMessage("The LowPrefix and HighPrefix PANlengths must be equal.",
                this.highPrefixField);
        }
        // For digit strings of equal length, comparing characters is the same as comparing
        // numbers. "4000" against "4999" passes; "5000" against "4999" is rejected.
        if (0 < lowerPrefix.compareTo(upperPrefix)) {
            return this.showErrorMessage(
                "The HighPrefix must be greater than or equal to LowPrefix.",
                this.highPrefixField);
        }
        log.debug("validated HighPrefix");
        // Both drop-downs must hold a value before submitting, because getCardRow stores whatever
        // is selected as text.
        if (Strings.isNullOrWhiteSpace((String) this.cardTypeLabelDropDown.getModel()
            .getSelectedItem())) {
            return this.showErrorMessage("The CardTypeLabel cannot be null or empty.",
                this.cardTypeLabelDropDown);
        }
        if (Strings.isNullOrWhiteSpace((String) this.cardTypeDropDown.getModel().getSelectedItem())) {
            return this.showErrorMessage("The CardType cannot be null or empty.",
                this.cardTypeDropDown);
        }
        log.trace("validated CardTypeLabel and CardType are present");
        log.debug("validating dialog fields succeeded");
        return true;
    }
}
