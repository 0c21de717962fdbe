/*
 * Names the payment processor property keys along with their default and bounding values, and
 * offers one shared instance that this class itself leaves empty.
 */
package com.solralio.etim.payment;

import com.solralio.etim.shared.PropertyMap;

public final class PaymentSettings extends PropertyMap {
    static private final PaymentSettings instance = new PaymentSettings();
    static public final String DEFAULT_FILE_NAME = "./props/paymentprocessor.properties";
    /**
     * PassthroughTransaction reads INTEGRATIONURL for the first attempt and INTEGRATIONURL2 for
     * the fallback.
     */
    static public final String INTEGRATIONURL = "INTEGRATIONURL";
    static public final String INTEGRATIONURL2 = "INTEGRATIONURL2";
    static public final String ADMINURL = "ADMINURL";
    static public final String DEFAULT_INTEGRATIONURL = "";
    static public final String DEFAULT_INTEGRATIONURL2 = "";
    static public final String DEFAULT_ADMINURL = "";
    static public final String PRIMARY_CONNECTION_TIMEOUT = "PRIMARY_CONNECTION_TIMEOUT";
    /**
     * Response timeouts reach PWCClient, which multiplies them by 1000, so they are in seconds;
     * the defaults of 45 fall inside the 10 to 180 range below.
     */
    static public final String PRIMARY_RESPONSE_TIMEOUT = "PRIMARY_RESPONSE_TIMEOUT";
    static public final String SECONDARY_CONNECTION_TIMEOUT = "SECONDARY_CONNECTION_TIMEOUT";
    static public final String SECONDARY_RESPONSE_TIMEOUT = "SECONDARY_RESPONSE_TIMEOUT";
    static public final String ADMIN_CONNECTION_TIMEOUT = "ADMIN_CONNECTION_TIMEOUT";
    static public final String ADMIN_RESPONSE_TIMEOUT = "ADMIN_RESPONSE_TIMEOUT";
    static public final int DEFAULT_PRIMARY_CONNECTION_TIMEOUT = 2;
    static public final int DEFAULT_PRIMARY_RESPONSE_TIMEOUT = 45;
    static public final int DEFAULT_SECONDARY_CONNECTION_TIMEOUT = 2;
    static public final int DEFAULT_SECONDARY_RESPONSE_TIMEOUT = 45;
    static public final int DEFAULT_ADMIN_CONNECTION_TIMEOUT = 2;
    static public final int DEFAULT_ADMIN_RESPONSE_TIMEOUT = 45;
    /**
     * Each connection timeout default of 2 equals this minimum.
     */
    static public final int MIN_CONNECTION_TIMEOUT = 2;
    static public final int MAX_CONNECTION_TIMEOUT = 60;
    static public final int MIN_RESPONSE_TIMEOUT = 10;
    static public final int MAX_RESPONSE_TIMEOUT = 180;

    static public final PaymentSettings sharedInstance() {
        return instance;
    }

    private PaymentSettings() {}
}
