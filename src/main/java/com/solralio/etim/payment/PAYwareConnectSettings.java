/*
 * Holds the property key names for the account serial number, device key and device type, plus a
 * device-type default.
 */
package com.solralio.etim.payment;

public final class PAYwareConnectSettings {
    private PAYwareConnectSettings() { }

    static public final String SERIAL_NUM = "SERIAL_NUM";
    static public final String DEVICEKEY = "DEVICEKEY";
    static public final String DEVTYPE = "DEVTYPE";
    static public final String DEFAULT_DEVTYPE = "ETIM";
}
