/*
 * Holds string constants that name configuration keys for track 1 and track 2 card data fields and
 * for device details, each track key paired with a _DEFAULT constant holding a one-character
 * fallback value.
 */
package com.solralio.etim.xpi;

public final class SettingsConstants
{
    // Track 1 Settings
    public static final String TRACK1_FORMAT_CODE = "TRACK1_FORMAT_CODE";
    /**
     * Each track setting is a pair: a key constant whose string matches its own name, followed by
     * a _DEFAULT constant with the value it is paired with.
     */
    public static final String TRACK1_FORMAT_CODE_DEFAULT = "B";
    public static final String TRACK1_START_SENTINEL = "TRACK1_START_SENTINEL";
    public static final String TRACK1_START_SENTINEL_DEFAULT = "%";
    public static final String TRACK1_END_SENTINEL = "TRACK1_END_SENTINEL";
    public static final String TRACK1_END_SENTINEL_DEFAULT = "?";
    public static final String TRACK1_ACCOUNT_NUMBER_SEPARATOR = "TRACK1_ACCOUNT_NUMBER_SEPARATOR";
    public static final String TRACK1_ACCOUNT_NUMBER_SEPARATOR_DEFAULT = "^";
    public static final String TRACK1_CARD_HOLDER_NAME_SEPARATOR = "TRACK1_CARD_HOLDER_NAME_SEPARATOR";
    public static final String TRACK1_CARD_HOLDER_NAME_SEPARATOR_DEFAULT = "^";
    // Track 2 Settings
    public static final String TRACK2_START_SENTINEL = "TRACK2_START_SENTINEL";
    public static final String TRACK2_START_SENTINEL_DEFAULT = ";";
    public static final String TRACK2_END_SENTINEL = "TRACK2_END_SENTINEL";
    public static final String TRACK2_END_SENTINEL_DEFAULT = "?";
    public static final String TRACK2_ACCOUNT_NUMBER_SEPARATOR = "TRACK2_ACCOUNT_NUMBER_SEPARATOR";
    public static final String TRACK2_ACCOUNT_NUMBER_SEPARATOR_DEFAULT = "=";

    /**
     * These device keys have no paired default; look them up through the constants, since the
     * app-version key's string is not spelled like its constant name.
     */
    public static final String DEVICE_MODEL = "DEVICE_MODEL";
    public static final String DEVICE_APP_VERSION = "DEVAPP_VERSION";
    public static final String DEVICE_EMV_VERSION = "DEVICE_EMV_VERSION";
    public static final String DEVICE_OS_VERSION = "DEVICE_OS_VERSION";
    public static final String OPTIONS = "OPTIONS";
    public static final String OPTION_NAME = "OPTION_NAME";

    /**
     * The private constructor stops instantiation, so the class serves only as a holder of static
     * constants.
     */
    private SettingsConstants() {}
}
