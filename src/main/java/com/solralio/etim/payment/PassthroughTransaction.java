/*
 * Forwards a caller's XML request to the payment host and returns either the host's reply or an
 * error response, never an exception. Engine settings from PaymentManager are merged with the
 * account's settings from AccountManager. The account's decrypted serial number and device key are
 * added to the request before it goes through PWCClient to the primary URL. Any transmit failure
 * except PROCESSOR_RESPONSE_FAILURE sends the request on to the secondary URL. A RESYNC_KEY in the
 * reply is encrypted, saved to the account settings and stripped from the response.
 */
package com.solralio.etim.payment;

import com.solralio.etim.common.Function;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.Result;
import com.solralio.etim.shared.ResultCode;
import com.solralio.etim.shared.TerminationStatus;
import com.solralio.etim.shared.XmlElement;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes a request through to PAYware Connect and returns its response.
 */
public final class PassthroughTransaction implements Function<XmlElement> {
    static private final Logger log = LoggerFactory.getLogger(PassthroughTransaction.class);
    static private final PassthroughTransaction instance = new PassthroughTransaction();
    public static PassthroughTransaction get() { return instance; }
    private PassthroughTransaction() { }

    /**
     * Executes the Transaction without locking/unlocking/synchronizing the Transaction object.
     *
     * @param request contains transaction request parameters/tags
     * @return response element, or an error response on failure
     */
    @Override
    public XmlElement call(XmlElement request) {
        log.trace("execute() started");
        /**
         * Build input map and output xml element for passing to transmit()
         */
        log.trace("execute() creating transaction collections");
        // Created up front so the early return, transmit and the catch below all fill this same
        // element.
        XmlElement  aResponse = new XmlElement("RESPONSE");
        PropertyMap aTransaction = new PropertyMap();

        // A null or empty request returns at once with failure fields and never reaches the
        // network.
        if ((null == request) || request.isEmpty()) {
            aResponse.putString("TERMINATION_STATUS", TerminationStatus.FAILURE.toString());
            aResponse.putString("RESPONSE_TEXT", "no request");
            aResponse.putString("RESULT_CODE", "990099");
            aResponse.putString("RESULT", Result.INTERNAL.toString());
            return(aResponse);
        }

        try {
            log.debug("execute() adding engine settings to transaction");
            // Engine-wide settings go in first and the account's settings are added after them;
            // the merged map supplies the URLs, timeouts and DEVTYPE used below.
            aTransaction.putAll(PaymentManager.sharedInstance().getProperties());

            String aAccountID = request.getString("CLIENT_ID", null);
            PropertyMap aAccountSettings = AccountManager.getSettings(aAccountID);

            log.info("CLIENT_ID '{}' IS{} CONFIGURED", aAccountID, (aAccountSettings.isEmpty()) ? " NOT" : "");

            log.debug("execute() adding account settings to transaction");
            aTransaction.putAll(aAccountSettings);

            /**
             * Start the payment transaction
             */
            log.debug("execute() starting passthrough payment transaction");
            PropertyMap aSettings;
            aSettings = AccountManager.getSettings(aAccountID);

            // An empty map means the account is unknown, and the request is then sent without a
            // serial number or device key.
            if (!aSettings.isEmpty()) {
                log.debug("submitPayment() adding account information");
                // Both values are decrypted with the account ID as the second argument, the same
                // argument used when a new key is encrypted below.
                String aSerialNum = aSettings.getDecryptedString(PAYwareConnectSettings.SERIAL_NUM, aAccountID);
                String aDeviceKey = aSettings.getDecryptedString(PAYwareConnectSettings.DEVICEKEY, aAccountID);

                // These calls change the caller's own request element, so that object carries the
                // decrypted values afterwards.
                request.putString(PAYwareConnectSettings.SERIAL_NUM, aSerialNum);
                request.putString(PAYwareConnectSettings.DEVICEKEY, aDeviceKey);
                request.copyElement(aTransaction, PAYwareConnectSettings.DEVTYPE, PAYwareConnectSettings.DEFAULT_DEVTYPE);
            } else {
                log.warn("submitPayment() account information not found!");
            }


            try {
                // for first option
                String strUrl = aTransaction.getString(PaymentSettings.INTEGRATIONURL, "");
                // Falls back to 60 when the merged settings lack the key; PWCClient treats the
                // value as seconds.
                int responseTimeout = aTransaction.getInteger(PaymentSettings.PRIMARY_RESPONSE_TIMEOUT, 60);
                log.debug("URL: '{}'", strUrl);
                PWCClient.transmit(request, aResponse, strUrl, responseTimeout);
            }
            catch (ETIMException ex) {   // try second option
                if (ResultCode.PROCESSOR_RESPONSE_FAILURE == ex.resultCode) {
                    throw ex;   // the primary may have processed it: sent again, it could be charged twice
                }
                // Reached for any other ETIMException, such as no connection or a non-200 status;
                // a failure here goes to the outer catch, so there is no third attempt.
                String strUrl = aTransaction.getString(PaymentSettings.INTEGRATIONURL2, "");
                int responseTimeout = aTransaction.getInteger(PaymentSettings.SECONDARY_RESPONSE_TIMEOUT, 60);
                log.debug("URL: '{}'", strUrl);
                PWCClient.transmit(request, aResponse, strUrl, responseTimeout);
            }

            // key synchronization
            // check if the server sent a new key
            XmlElement aNewKey = aResponse.remove("RESYNC_KEY");
            if (null != aNewKey) {
                log.info("{} received, saving new {}", "RESYNC_KEY", PAYwareConnectSettings.DEVICEKEY);

                PropertyMap aCurrentSettings = AccountManager.getSettings(request.getString("CLIENT_ID", null));
                PropertyMap aNewSettings = new PropertyMap(aCurrentSettings);

                // Every other account setting carries over from the current ones; only DEVICEKEY
                // changes, encrypted with the account ID.
                aNewSettings.putEncryptedString(PAYwareConnectSettings.DEVICEKEY, aNewKey.getInnerXML(), aAccountID);

                try {
                    AccountManager.setSettings(aNewSettings);
                    AccountManager.sharedInstance().store();
                    log.info("key storage successful");
                }

                catch (IOException ex) {
                    // A storage failure is only logged, and the host's response is still returned
                    // as it came back.
                    log.error("{} key storage failed. ClientID may need to be resynchronized on next restart", "RESYNC_KEY");
                }
            }
        }

        catch (Throwable error) {
            // Any failure, unchecked errors included, replaces whatever partial reply the response
            // held; RESULT comes from the ETIMException's result code, or is ERROR for other
            // throwables.
            log.error("execute() building error message");
            aResponse.clear();
            aResponse.putString("TERMINATION_STATUS", TerminationStatus.FAILURE.toString());
            aResponse.putString("RESPONSE_TEXT", error.getMessage());
            aResponse.putString("RESULT_CODE", "990099");
            aResponse.putString("RESULT", ((error instanceof ETIMException) ? ((ETIMException) error).resultCode.result.description : "ERROR"));
        }

        finally {
            log.trace("execute() finished");
        }

        log.trace("execute() Transaction object unlocked");
        return(aResponse);
    }
}
