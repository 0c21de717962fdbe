/*
 * Lays out a read-only two-column grid of captions and values for the five fields of one CardRow,
 * using plain JLabels with no input controls.
 */
package com.solralio.etim.bin.gui;

import com.solralio.etim.bin.CardRow;
import com.solralio.etim.swing.GridBags;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BinRowDialog extends JPanel {
    
    /**
     * Version property - used for serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * logger
     */
    private final static Logger log = LoggerFactory.getLogger(BinRowDialog.class);

    /**
     * The row must not be null, since each field is read from it directly; BinTestPanel passes
     * only a non-null lookup result.
     */
    public BinRowDialog(final CardRow row) {
        log.debug("creating dialog object for cardrow: {}", row);
        setLayout(new GridBagLayout());
        // Captions go in grid column 0 and values in column 1, with one field per grid row, 0 to
        // 4.
        add(new JLabel("Low Prefix:"), GridBags.getConstraints(0, 0, false));
        add(new JLabel(row.getLowPrefix()), GridBags.getConstraints(1, 0, true));
        add(new JLabel("High Prefix:"), GridBags.getConstraints(0, 1, false));
        add(new JLabel(row.getHighPrefix()), GridBags.getConstraints(1, 1, true));
        add(new JLabel("PAN Length:"), GridBags.getConstraints(0, 2, false));
        // String.valueOf turns the PAN length into text, because JLabel takes a String.
        add(new JLabel(String.valueOf(row.getPanLength())), GridBags.getConstraints(1, 2, true));
        add(new JLabel("CardType Label:"), GridBags.getConstraints(0, 3, false));
        add(new JLabel(row.getCardTypeLabel()), GridBags.getConstraints(1, 3, true));
        add(new JLabel("Card Type:"), GridBags.getConstraints(0, 4, false));
        add(new JLabel(row.getCardType()), GridBags.getConstraints(1, 4, true));
    }
}
