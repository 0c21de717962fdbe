/*
 * Keeps per-account settings as local sections in the CLIENTID category and engine-wide settings
 * as that category's global section. The storage comes from IniMap and is reached through one
 * shared instance. After the inherited load, load stores each section it gets back again, named by
 * the value of that section's own CLIENTID key. validateSettings rejects any local section that
 * lacks that key. The getters return new PropertyMap objects built from the stored sections, not
 * the section objects themselves. DEFAULT_PROPERTIES holds a fallback value for each account
 * setting and is filled once, when the class initializes.
 */
package com.solralio.etim.payment;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.IniMap;
import com.solralio.etim.shared.PropertyMap;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AccountSettings extends IniMap {
    static private final Logger log = LoggerFactory.getLogger(AccountSettings.class);
    /**
     * Must stay below log: static fields initialize in textual order and the constructor passes
     * log to IniMap, so placing this line above log would pass null.
     */
    static private final AccountSettings instance = new AccountSettings();
    /**
     * Zero-length array handed to toArray in validateSettings so the collection allocates a
     * PropertyMap array of the right size; being empty, one instance can be shared by every call.
     */
    static private final PropertyMap[] EMPTY_CLIENT_PROPS = new PropertyMap[0];
    /**
     * Default path of the account properties file, relative to the process's working directory.
     */
    static public final String DEFAULT_FILE_NAME = "./props/clientid.properties";

    static public final boolean ALLOWCASHBACK_DEFAULT = true;
    static public final boolean DEFAULT_ALLOWSWIPEAHEAD = false;
    static public final boolean ALLOWSIGNATURECAPTURE_DEFAULT = true;
    static public final boolean VOIDTXNONSIGNATURECANCEL_DEFAULT = false;

    static public final String DEBIT_LOOKUP_FLOOR_AMT = "DEBIT_LOOKUP_FLOOR_AMT";
    static public final double DEBIT_LOOKUP_FLOOR_AMT_DEFAULT = 0.0;

    /**
     * Resolves to the enum constant's name, CARDHOLDER, and is the default entry mode for both
     * debit and EBT cashback.
     */
    static public final String DEFAULT_CASHBACK_ENTRY_MODE = Cashback.CARDHOLDER.toString();
    /**
     * Amounts are kept as two-decimal strings, and all five preconfigured choices default to the
     * same value as the maximum.
     */
    static public final String MAX_CASHBACK_AMOUNT_DEFAULT = "100.00";
    static public final String PRECONFIGCASHBACK1_DEFAULT = "100.00";
    static public final String PRECONFIGCASHBACK2_DEFAULT = "100.00";
    static public final String PRECONFIGCASHBACK3_DEFAULT = "100.00";
    static public final String PRECONFIGCASHBACK4_DEFAULT = "100.00";
    static public final String PRECONFIGCASHBACK5_DEFAULT = "100.00";
    static final public double MAX_CASHBACK = 999.99;
    static final public double MIN_CASHBACK = 0.0;

    // DEBIT 
    static public final String ALLOWDEBITCASHBACK = "ALLOWDEBITCASHBACK";
    static public final boolean ALLOWDEBITCASHBACK_DEFAULT = true;
    static public final String DEBIT_CASHBACK_ENTRY_MODE = "DEBITCASHBACKENTRYMODE";
    static public final String DEBITMAXCASHBACKAMOUNT = "DEBITMAXCASHBACKAMOUNT";
    static public final String DEBITPRECONFIGCASHBACK1 = "DEBITPRECONFIGCASHBACK1";
    static public final String DEBITPRECONFIGCASHBACK2 = "DEBITPRECONFIGCASHBACK2";
    static public final String DEBITPRECONFIGCASHBACK3 = "DEBITPRECONFIGCASHBACK3";
    static public final String DEBITPRECONFIGCASHBACK4 = "DEBITPRECONFIGCASHBACK4";
    static public final String DEBITPRECONFIGCASHBACK5 = "DEBITPRECONFIGCASHBACK5";

    // EBT 
    static public final String ALLOWEBTCASHBACK = "ALLOWEBTCASHBACK";
    static public final boolean ALLOWEBTCASHBACK_DEFAULT = true;
    static public final String EBT_CASHBACK_ENTRY_MODE = "EBTCASHBACKENTRYMODE";
    static public final String EBTMAXCASHBACKAMOUNT = "EBTMAXCASHBACKAMOUNT";
    static public final String EBTPRECONFIGCASHBACK1 = "EBTPRECONFIGCASHBACK1";
    static public final String EBTPRECONFIGCASHBACK2 = "EBTPRECONFIGCASHBACK2";
    static public final String EBTPRECONFIGCASHBACK3 = "EBTPRECONFIGCASHBACK3";
    static public final String EBTPRECONFIGCASHBACK4 = "EBTPRECONFIGCASHBACK4";
    static public final String EBTPRECONFIGCASHBACK5 = "EBTPRECONFIGCASHBACK5";

    // the order in which to copy the Track1 and Track2
    static public final String TRACK_DATA_ORDER_PREF_CREDIT = "TRACK_DATA_ORDER_PREF_CREDIT";
    static public final String TRACK_DATA_ORDER_PREF_GIFT = "TRACK_DATA_ORDER_PREF_GIFT";
    /**
     * The defaults give credit and gift cards opposite orders of the two tracks.
     */
    static public final String TRACK_DATA_ORDER_PREF_CREDIT_DEFAULT = "1-2";
    static public final String TRACK_DATA_ORDER_PREF_GIFT_DEFAULT = "2-1";

    static public final String ALLOWZIPCODEPROMPT = "ALLOWZIPCODEPROMPT";
    static public final boolean ALLOWZIPCODEPROMPT_DEFAULT = true;

    static public final String ALLOW_MANUAL_DATA_ENTRY = "ALLOW_MANUAL_DATA_ENTRY";
    static public final boolean ALLOW_MANUAL_DATA_ENTRY_DEFAULT = false;
    static public final String STORE_SIGNATURES = "STORE_SIGNATURES";
    static public final boolean STORE_SIGNATURES_DEFAULT = true;
    static public final String ACCEPT_POS_CREDIT_PAYMENTTYPE = "ACCEPT_POS_CREDIT_PAYMENTTYPE";
    static public final boolean ACCEPT_POS_CREDIT_PAYMENTTYPE_DEFAULT = false;
    static public final String SHOWNEGATIVEAMTFORREFUNDTXN = "SHOWNEGATIVEAMTFORREFUNDTXN";
    static public final boolean SHOWNEGATIVEAMTFORREFUNDTXN_DEFAULT = false;
    static public final String ALLOWSIGNATURECAPTURE = "ALLOWSIGNATURECAPTURE";
    static public final boolean SIGNATURE_STATUS_IN_RESPONSE_DEFAULT = false;
    static public final String SIGNATURE_STATUS_IN_RESPONSE = "SIGNATURE_STATUS_IN_RESPONSE";
    
    static public final String VOIDTXNONSIGNATURECANCEL = "VOIDTXNONSIGNATURECANCEL";

    static public final String PAYMENT_FLOW = "PAYMENT_FLOW";
    /**
     * One string holding seven step names in order, separated by commas with no spaces.
     */
    static public final String PAYMENT_FLOW_DEFAULT = "PAYMENT_MEDIA," +
                                                      "PAYMENT_TYPE," +
                                                      "PAYMENT_DETAILS," +
                                                      "CONFIRM_AMOUNT," +
                                                      "SUBMIT_PAYMENT," +
                                                      "CAPTURE_SIGNATURE," +
                                                      "UPLOAD_SIGNATURE";


    static public final String USE_GLOBAL = "(use global)";
    /**
     * Serves both as the category name under which account and engine sections are stored and as
     * the key inside each account section that holds its account ID.
     */
    static public final String CLIENTID = "CLIENTID";

    static public final PropertyMap DEFAULT_PROPERTIES = new PropertyMap();

    // default values for the account settings
    static {
        // Formatted to two decimals with the JVM's default locale, so 0.0 becomes 0.00 where the
        // decimal mark is a dot; the other entries store the boolean or string constants as given.
        DEFAULT_PROPERTIES.put(DEBIT_LOOKUP_FLOOR_AMT, String.format("%.2f", DEBIT_LOOKUP_FLOOR_AMT_DEFAULT));
        // debit
        DEFAULT_PROPERTIES.put(ALLOWDEBITCASHBACK, ALLOWDEBITCASHBACK_DEFAULT);
        DEFAULT_PROPERTIES.put(DEBIT_CASHBACK_ENTRY_MODE, DEFAULT_CASHBACK_ENTRY_MODE);
        DEFAULT_PROPERTIES.put(DEBITMAXCASHBACKAMOUNT, MAX_CASHBACK_AMOUNT_DEFAULT);
        DEFAULT_PROPERTIES.put(DEBITPRECONFIGCASHBACK1, PRECONFIGCASHBACK1_DEFAULT);
        DEFAULT_PROPERTIES.put(DEBITPRECONFIGCASHBACK2, PRECONFIGCASHBACK2_DEFAULT);
        DEFAULT_PROPERTIES.put(DEBITPRECONFIGCASHBACK3, PRECONFIGCASHBACK3_DEFAULT);
        DEFAULT_PROPERTIES.put(DEBITPRECONFIGCASHBACK4, PRECONFIGCASHBACK4_DEFAULT);
        DEFAULT_PROPERTIES.put(DEBITPRECONFIGCASHBACK5, PRECONFIGCASHBACK5_DEFAULT);
        // EBT
        DEFAULT_PROPERTIES.put(ALLOWEBTCASHBACK, ALLOWEBTCASHBACK_DEFAULT);
        DEFAULT_PROPERTIES.put(EBT_CASHBACK_ENTRY_MODE, DEFAULT_CASHBACK_ENTRY_MODE);
        DEFAULT_PROPERTIES.put(EBTMAXCASHBACKAMOUNT, MAX_CASHBACK_AMOUNT_DEFAULT);
        DEFAULT_PROPERTIES.put(EBTPRECONFIGCASHBACK1, PRECONFIGCASHBACK1_DEFAULT);
        DEFAULT_PROPERTIES.put(EBTPRECONFIGCASHBACK2, PRECONFIGCASHBACK2_DEFAULT);
        DEFAULT_PROPERTIES.put(EBTPRECONFIGCASHBACK3, PRECONFIGCASHBACK3_DEFAULT);
        DEFAULT_PROPERTIES.put(EBTPRECONFIGCASHBACK4, PRECONFIGCASHBACK4_DEFAULT);
        DEFAULT_PROPERTIES.put(EBTPRECONFIGCASHBACK5, PRECONFIGCASHBACK5_DEFAULT);

        DEFAULT_PROPERTIES.put(ACCEPT_POS_CREDIT_PAYMENTTYPE, ACCEPT_POS_CREDIT_PAYMENTTYPE_DEFAULT);
        DEFAULT_PROPERTIES.put(ALLOW_MANUAL_DATA_ENTRY, ALLOW_MANUAL_DATA_ENTRY_DEFAULT);
        DEFAULT_PROPERTIES.put(ALLOWSIGNATURECAPTURE, ALLOWSIGNATURECAPTURE_DEFAULT);
        DEFAULT_PROPERTIES.put(SIGNATURE_STATUS_IN_RESPONSE, SIGNATURE_STATUS_IN_RESPONSE_DEFAULT);
        DEFAULT_PROPERTIES.put(ALLOWZIPCODEPROMPT, ALLOWZIPCODEPROMPT_DEFAULT);
        DEFAULT_PROPERTIES.put(SHOWNEGATIVEAMTFORREFUNDTXN, SHOWNEGATIVEAMTFORREFUNDTXN_DEFAULT);        
        DEFAULT_PROPERTIES.put(STORE_SIGNATURES, STORE_SIGNATURES_DEFAULT);        
        DEFAULT_PROPERTIES.put(VOIDTXNONSIGNATURECANCEL, VOIDTXNONSIGNATURECANCEL_DEFAULT);
        // track data order
        DEFAULT_PROPERTIES.put(TRACK_DATA_ORDER_PREF_CREDIT, TRACK_DATA_ORDER_PREF_CREDIT_DEFAULT);
        DEFAULT_PROPERTIES.put(TRACK_DATA_ORDER_PREF_GIFT, TRACK_DATA_ORDER_PREF_GIFT_DEFAULT);
        DEFAULT_PROPERTIES.put(PAYMENT_FLOW, PAYMENT_FLOW_DEFAULT);
    }

    static public final AccountSettings sharedInstance() { return instance; }

    /**
     * Cashback entry modes, stored in settings by their constant names.
     */
    static public enum Cashback {
        UNKNOWN, CARDHOLDER, PRE_CONFIGURED
    }

    /**
     * Private so sharedInstance is the way to obtain one; the class logger is handed to IniMap.
     */
    private AccountSettings() {
        super(log);
    }

    /**
     * Looks up the local section named by the account name and returns null when there is none,
     * otherwise a new PropertyMap built from the stored section.
     */
    public PropertyMap getAccountSettings(String strAccountName) {
        PropertyMap aAccountSettings = null;

        aAccountSettings = getLocalSection(strAccountName, false);
        if (null == aAccountSettings) {
            return null;
        }

        return new PropertyMap(aAccountSettings);
    }

    /**
     * Fetches the CLIENTID category's local sections, passing includeEmpty straight through, and
     * returns an array of equal length with each one wrapped in a new PropertyMap.
     */
    public PropertyMap[] getAllAccountSettings(boolean includeEmpty) {
        PropertyMap[] aAll = EMPTY_CLIENT_PROPS;
        PropertyMap[] aLocals = getLocalSectionsForCategory(CLIENTID, includeEmpty);

        aAll = new PropertyMap[aLocals.length];

        for (int i = 0; i < aAll.length; i++) {
            aAll[i] = new PropertyMap(aLocals[i]);
        }

        return aAll;
    }

    /**
     * Returns the CLIENTID category's global section wrapped in a new map, or a new empty map when
     * there is none, so callers never receive null.
     */
    public PropertyMap getEngineSettings() {
        PropertyMap aGlobal = getGlobalSection(CLIENTID, false);

        if (null == aGlobal) {
            aGlobal = new PropertyMap();
        }

        return new PropertyMap(aGlobal);
    }

    /**
     * Same lookup as getAccountSettings, without building a new map.
     */
    public boolean hasAccountSettingsFor(String accountName) {
        return null != getLocalSection(accountName, false);
    }

    /**
     * This will force the creation of a new file if one cannot already be found
     *
     * @param file source file to load from
     * @throws ETIMException
     */
    @Override
    public void load(File file) throws ETIMException {
        log.debug("load(): ENTER");

        // If creating the file fails, the error is only logged and super.load still runs on the
        // same path.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                log.error("", ex);
            }
        }

        // Must run before the loop, which reads the sections this call has just filled.
        super.load(file);

        // loops thru all loaded account settings and stores each one as a local section
        PropertyMap[] aAll = getAllAccountSettings(false);

        // Each pass hands setLocalSection the map's own CLIENTID value as the section name, which
        // is the name getAccountSettings and hasAccountSettingsFor look up.
        for (PropertyMap prop : aAll) {
           setAccountSettings(prop);
        }

        log.debug("load(): EXIT");
    }


    /**
     * Null input is ignored; a map with no CLIENTID key passes a null section name.
     */
    public void setAccountSettings(PropertyMap aAccountSettings) {
        if (null == aAccountSettings) {
            return;
        }

        setLocalSection(CLIENTID, aAccountSettings.getString(CLIENTID, null), aAccountSettings);
    }

    /**
     * Stores the map as the CLIENTID global section that getEngineSettings reads; null input is
     * ignored.
     */
    public void setEngineSettings(PropertyMap aEngineSettings) {
        if (null == aEngineSettings) {
            return;
        }

        setGlobalSection(CLIENTID, aEngineSettings);
    }

    /**
     * Will trap invalid settings, but will not fix them.
     *
     * @throws ETIMException
     */
    @Override
    protected void validateSettings() throws ETIMException {
        // Checks every local section returned by getLocalSections, not only those fetched by
        // category.
        PropertyMap[] aLocals = getLocalSections().values().toArray(EMPTY_CLIENT_PROPS);

        for (PropertyMap aProps : aLocals) {
            // Throws at the first section with no CLIENTID value, so later sections are not
            // checked.
            if (null == aProps.getString(CLIENTID, null)) {
                throw new ETIMException(CLIENTID + " Missing");
            }
        }
    }

}
