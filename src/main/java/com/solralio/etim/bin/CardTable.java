package com.solralio.etim.bin;

import java.util.Collection;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This enables simple lookups of PAN using bin numbers.
 */
@XmlRootElement(name = "CardTable")
public final class CardTable {
    
    /** Collection used for evaluating the bin number and account number length */
    @XmlElement(name = "CardRow")
    private TreeSet<CardRow> CardRows = new TreeSet<CardRow>();
    
    /**
     * Adds the specified Card Row.
     * 
     * @param cardRow {@link CardRow}
     */
    public void add(final CardRow cardRow) {
        // Null rows are ignored, because the sorted set compares every row it holds.
        if (null == this.CardRows || null == cardRow) {
            return;
        }
        // A row equal in length and range to one already held is not added, and the existing row
        // stays.
        this.CardRows.add(cardRow);
    }
    
    /**
     * Adds all entries in <t>cardRows</t> to the CardRows of this table.
     * 
     * @param cardRows {@link Collection} of {@link CardRow}s
     */
    public void addAll(final Collection<? extends CardRow> cardRows) {
        this.CardRows.addAll(cardRows);
    }
    
    /**
     * Returns the TreeSet of CardRow elements.
     * 
     * @return {@link TreeSet} of {@link CardRow}s
     */
    public TreeSet<CardRow> getRows() {
        // Returns the live set. BinManager takes views of it, so changes made here show up in
        // later lookups.
        return this.CardRows;
    }
}
