package com.solralio.etim.bin;

import com.solralio.etim.common.XmlSerializer;

import java.io.File;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This enables card bin lookups by reading in bin data from an xml file.
 */
public final class BinManager {
    
    /** The (@link org.slf4j.Logger) object used for this class */
    private static final Logger log = LoggerFactory.getLogger(BinManager.class);
    
    /** Message logged when a card is found in the file */
    private static final String FOUND_STATEMENT =
        "Card Data:%n" +
        "--------------------------%n" +
        "LowerPrefix   = %s%n" +
        "UpperPrefix   = %s%n" +
        "PANLength     = %d%n" +
        "CardTypeLabel = %s%n" +
        "CardType      = %s%n";
    
    /**
     * The table that lookups search. It stays null until a load succeeds. It is replaced only
     * while holding the class lock, but lookup reads it without that lock.
     */
    private static CardTable binTable;
    
    /** XML File containing bin range information */
    private static File file;
    
    /** Text/names of card types */
    private static String[] cardTypes;
    
    /**   Labels for the card types */
    private static String[] cardTypeLabels;
    
    /** The default path of the card table file */
    public static final String DEFAULT_FILE_NAME = "./props/CardTable.xml";
    
    /**
     * Returns the labels used for the card types.
     * 
     * @return {@link String}[]
     */
    public static String[] getCardTypeLabels() {
        // Returns the stored array itself, not a copy, so a change made by one caller is seen by
        // every later caller.
        return cardTypeLabels;
    }
    
    /**
     * Returns the list of acceptable card types.
     * 
     * @return {@link String}[]
     */
    public static String[] getCardTypes() {
        return cardTypes;
    }
    
    /**
     * Loads and unmarshals the specified xml file to determine PAN contents.
     * 
     * @param fileName {@link String} Path to xml file containing the PAN bin and length values.
     * @return {@link CardTable} Element containing the PAN bin and length values.
     */
    public static CardTable load(final String fileName) {
        log.debug("loading Card Bin Ranges file: " + fileName);
        // This must run before reload or store, because both read and write this file.
        BinManager.file = new File(fileName);
        if (!BinManager.file.exists()) {
            // File doesn't exist, so store default values
            log.warn("{} does not exist... creating file with default settings", fileName);
            // Writes an empty table first so the reload below has a file to read.
            BinManager.store(new CardTable());
        }
        return BinManager.reload();
    }
    
    /**
     * Looks up the specified PAN based on the bin number and length specified.
     * 
     * @param accountNumber {@link String} The PAN to be looked up.
     * @return {@link CardRow} The matching row, or null if none is found.
     */
    public static final CardRow lookup(final String accountNumber) {
        final long startTime = System.nanoTime();
        try {
            log.debug("looking up account number...");
            // The bin is the first nine digits, so a shorter number cannot be matched.
            if (null == accountNumber || 9 > accountNumber.length()) {
                log.debug("not a valid account number");
                return null;
            }
            if (null == BinManager.binTable || null == BinManager.binTable.getRows()) {
                log.debug("CardTable has not been loaded");
                return null;
            }
            final String binAsString = accountNumber.substring(0, 9);
            int binValue = 0;
            try {
                // Nine digits reach at most 999999999, which fits in an int. Any non-digit in them
                // makes this throw.
                binValue = Integer.parseInt(binAsString);
            }
            catch (final NumberFormatException e) {
                log.error("Unable to parse bin from account number: {}", e.getMessage());
                return null;
            }
            // Wrap input data in an object used for comparisons
            final CardRow row = new CardRow();
            row.setPanLength(accountNumber.length());
            row.setLowPrefix(binAsString);
            // A high prefix of zero makes this probe sort after every row with the same length and
            // low prefix, so headSet below includes all of them. Example: PAN length 16 with bin
            // 412345678 takes in every length-16 row whose low prefix is at most 412345678.
            row.setHighPrefix("000000000");
            log.debug("Evaluating CardRows...");
            // rows starting at or below the bin, nearest first: a range inside another comes before it
            final Set<CardRow> lowerLengthCardRows =
                BinManager.binTable.getRows().headSet(row, true).descendingSet();
            for (final CardRow possible : lowerLengthCardRows) {
                // Shorter lengths sort below this one, so the first row of another length ends the
                // search.
                if (possible.getPanLength() != row.getPanLength()) {
                    break;
                }
                log.debug("double-checking result...");
                // A row that starts below the bin can still end before it.
                if (possible.inRange(binValue)) {
                    log.info(
                        String.format(
                            FOUND_STATEMENT,
                            possible.getLowPrefix(),
                            possible.getHighPrefix(),
                            possible.getPanLength(),
                            possible.getCardTypeLabel(),
                            possible.getCardType()));
                    // The first hit is the row with the highest low prefix at or below the bin.
                    // For equal low prefixes, the narrower range comes first.
                    return possible;
                }
            }
            log.trace("No record found");
            return null;
        }
        finally {
            log.trace("total lookup time: {}", (System.nanoTime() - startTime));
        }
    }
    
    /**
     * Reload the file information.
     * 
     * @return {@link CardTable}
     */
    public static CardTable reload() {
        log.debug("loading Card Bin Ranges...");
        // If parsing fails, the earlier table stays in place and is returned.
        synchronized (BinManager.class) {
            try {
                log.trace("deserializing xml file " + BinManager.file.getAbsolutePath());
                BinManager.binTable = XmlSerializer.deserialize(CardTable.class, BinManager.file);
            }
            catch (final JAXBException e) {
                log.error("reloading Card Bin Ranges failed: " + e);
            }
        }
        log.debug("loading Card Bin Ranges succeeded");
        return BinManager.binTable;
    }
    
    /**
     * Sets the card type labels.
     * 
     * @param cardTypeLabels {@link String}[]
     */
    public static void setCardTypeLabels(final String[] cardTypeLabels) {
        BinManager.cardTypeLabels = cardTypeLabels;
    }
    
    /**
     * Sets the card types.
     * 
     * @param cardTypes {@link String}[]
     */
    public static void setCardTypes(final String[] cardTypes) {
        BinManager.cardTypes = cardTypes;
    }
    
    /**
     * Stores contained file information to disk.
     */
    public static void store() {
        BinManager.store(BinManager.binTable);
    }
    
    /**
     * Writes the given table to the file named at load. It becomes the current table when it is
     * not the same object, since CardTable does not override equals. The argument must not be
     * null.
     */
    public static void store(final CardTable binTable) {
        if (!binTable.equals(BinManager.binTable)) {
            log.trace("storing and setting Card Table object");
            synchronized (BinManager.class) {
                BinManager.binTable = binTable;
            }
            log.trace("new Cart Table object set");
        }
        log.debug("storing Card Bin Ranges...");
        try {
            log.trace("serializing xml file {}", BinManager.file.getAbsolutePath());
            XmlSerializer.serialize(CardTable.class, binTable, BinManager.file, true);
        }
        catch (final JAXBException e) {
            log.error("storing Card Bin Ranges failed: " + e);
            // A failed write ends the whole process with status 1.
            System.exit(1);
        }
        log.debug("storing Card Bin Ranges succeeded");
    }
}
