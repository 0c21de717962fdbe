/*
 * Settings keys for a form-driven card agent, each paired with its default value: form names,
 * signature box corners, track 1 and track 2 parse characters, and version values. Every key
 * except DEVICE_APP_VERSION has a matching constant whose name ends in _DEFAULT.
 */
package com.solralio.etim.formagent;

/**
 * Holds only static final fields and a private constructor, so it is never instantiated. The
 * String and int constants are compile-time constants that callers inline, so changing a value
 * means recompiling those callers.
 */
public final class SettingsConstants {
    // Form names
    public static final String INIT_FORM = "INIT_FORM";
    /**
     * Each form key string equals its constant's name. The paired _DEFAULT holds the form name
     * used by default, and all eighteen defaults are distinct, so no two form slots share a form
     * unless configured to.
     */
    public static final String INIT_FORM_DEFAULT = "ET_INIT";
    public static final String PAYMENT_FORM = "PAYMENT_FORM";
    public static final String PAYMENT_FORM_DEFAULT = "ET_PAY";
    public static final String RESULT_FORM = "RESULT_FORM";
    public static final String RESULT_FORM_DEFAULT = "ET_RESULT";
    public static final String SHUTDOWN_FORM = "SHUTDOWN_FORM";
    public static final String SHUTDOWN_FORM_DEFAULT = "ET_SHTDN";
    public static final String EBT_TYPE_FORM = "EBT_TYPE_FORM";
    public static final String EBT_TYPE_FORM_DEFAULT = "ET_ET";
    public static final String VERSION_FORM = "VERSION_FORM";
    public static final String VERSION_FORM_DEFAULT = "ET_VERSION";
    public static final String SWIPE_FORM = "SWIPE_FORM";
    public static final String SWIPE_FORM_DEFAULT = "ET_SWIPE";
    public static final String PROGRESS_FORM = "PROGRESS_FORM";
    public static final String PROGRESS_FORM_DEFAULT = "ET_PRO";
    public static final String AGREEMENT_FORM = "AGREEMENT_FORM";
    public static final String AGREEMENT_FORM_DEFAULT = "ET_AGREE";
    public static final String SIGNATURE_FORM = "SIGNATURE_FORM";
    public static final String SIGNATURE_FORM_DEFAULT = "ET_SIG";
    public static final String EXP_DATE_FORM = "EXP_DATE_FORM";
    public static final String EXP_DATE_FORM_DEFAULT = "ET_ED";
    public static final String AMOUNT_FORM = "AMOUNT_FORM";
    public static final String AMOUNT_FORM_DEFAULT = "ET_CN_AM";
    public static final String CASHBACK_FORM = "CASHBACK_FORM";
    public static final String CASHBACK_FORM_DEFAULT = "ET_CB_Q";
    public static final String CASHBACK_CARDHOLDER_FORM = "CASHBACK_CARDHOLDER_FORM";
    public static final String CASHBACK_CARDHOLDER_FORM_DEFAULT = "ET_CB";
    public static final String CASHBACK_SELECT_FORM = "CASHBACK_SELECT_FORM";
    public static final String CASHBACK_SELECT_FORM_DEFAULT = "ET_CB_SEL";
    public static final String ACCT_NUM_FORM = "ACCT_NUM_FORM";
    public static final String ACCT_NUM_FORM_DEFAULT = "ET_AN";
    public static final String ZC_FORM = "ZC_FORM";
    public static final String ZC_FORM_DEFAULT = "ET_ZC";
    public static final String SIG_UPLOAD_FORM = "SIG_UPLOAD_FORM";
    public static final String SIG_UPLOAD_FORM_DEFAULT = "ET_SI_UP";

    // Signature Coordinates
    public static final String SIGN_BOX_START_X_COORDINATES = "SIGN_BOX_START_X_COORDINATES";
    /**
     * Start and end points are opposite corners of the box. The defaults run from (20, 40) to
     * (310, 170), a box 290 wide and 130 high, with each end value above its start value.
     */
    public static final int SIGN_BOX_START_X_COORDINATES_DEFAULT = 20;

    public static final String SIGN_BOX_START_Y_COORDINATES = "SIGN_BOX_START_Y_COORDINATES";
    public static final int SIGN_BOX_START_Y_COORDINATES_DEFAULT = 40;

    public static final String SIGN_BOX_END_X_COORDINATES = "SIGN_BOX_END_X_COORDINATES";
    public static final int SIGN_BOX_END_X_COORDINATES_DEFAULT = 310;

    public static final String SIGN_BOX_END_Y_COORDINATES = "SIGN_BOX_END_Y_COORDINATES";
    public static final int SIGN_BOX_END_Y_COORDINATES_DEFAULT = 170;

    // Track-1 parse values
    public static final String TRACK1_START_SENTINEL = "TRACK1_START_SENTINEL";
    /**
     * These defaults follow the common magnetic-stripe track 1 layout: a '%' start sentinel, a 'B'
     * format code, '^' between fields and '?' at the end.
     */
    public static final String TRACK1_START_SENTINEL_DEFAULT = "%";

    public static final String TRACK1_FORMAT_CODE = "TRACK1_FORMAT_CODE";
    public static final String TRACK1_FORMAT_CODE_DEFAULT = "B";


    public static final String TRACK1_CARD_HOLDER_NAME_SEPARATOR =
        "TRACK1_CARD_HOLDER_NAME_SEPARATOR";
    /**
     * This default is the same '^' character as the account number separator default, so the two
     * separators only differ if one is configured.
     */
    public static final String TRACK1_CARD_HOLDER_NAME_SEPARATOR_DEFAULT = "^";


    public static final String TRACK1_ACCOUNT_NUMBER_SEPARATOR = "TRACK1_ACCOUNT_NUMBER_SEPARATOR";
    public static final String TRACK1_ACCOUNT_NUMBER_SEPARATOR_DEFAULT = "^";

    public static final String TRACK1_END_SENTINEL = "TRACK1_END_SENTINEL";
    public static final String TRACK1_END_SENTINEL_DEFAULT = "?";

    // Track-2 parse values
    public static final String TRACK2_START_SENTINEL = "TRACK2_START_SENTINEL";
    /**
     * The track 2 start sentinel defaults to ';', which differs from track 1's '%', while both end
     * sentinels default to '?'.
     */
    public static final String TRACK2_START_SENTINEL_DEFAULT = ";";

    public static final String TRACK2_ACCOUNT_NUMBER_SEPARATOR =
        "TRACK2_ACCOUNT_NUMBER_SEPARATOR";
    /**
     * Track 2 separates fields with '=' where track 1 uses '^'.
     */
    public static final String TRACK2_ACCOUNT_NUMBER_SEPARATOR_DEFAULT = "=";

    public static final String TRACK2_END_SENTINEL = "TRACK2_END_SENTINEL";
    public static final String TRACK2_END_SENTINEL_DEFAULT = "?";

    // Device Versions
    public static final String DEVICE_APP_VERSION = "DEVAPP_VERSION";
    /**
     * A fixed version string rather than a settings key, with no matching key constant.
     */
    public static final String FA_VERSION_VSP_MIN = "2.2.1R";

    /*
    * Suppress the default constructor for noninstantiability.
    */
    private SettingsConstants() {
    }

}
