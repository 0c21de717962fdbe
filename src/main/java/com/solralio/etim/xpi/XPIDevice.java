/*
 * Drives a card terminal over an XPIClient connection, turning each requested DeviceAction into
 * text commands and parsing the terminal's replies into the shared PropertyMap. connect builds the
 * client from settings, and performAction must come after it because every handler uses the client
 * field. Many handlers return early when the map already holds their key, so a repeated action
 * does not prompt twice. Card swipes and some manual entries end in parseAccountData, which fills
 * account, track and entry-mode keys. Menu prompts go through promptForSelection, and screen text
 * goes through displayLines or displayUSMessage.
 */
package com.solralio.etim.xpi;

import com.solralio.etim.common.Strings;
import com.solralio.etim.devices.BaseDevice;
import com.solralio.etim.devices.DeviceAction;
import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.payment.ResultSettings;
import com.solralio.etim.shared.DataMap;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.ETIMManifest;
import com.solralio.etim.shared.PresentFlag;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.ResultCode;
import com.solralio.etim.shared.TrackOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one XPIClient; connect replaces it, and isBusy reports true for as long as that
 * client stays connected.
 */
public class XPIDevice extends BaseDevice {
    private static final Logger log = LoggerFactory.getLogger(XPIDevice.class);

    /**
     * The ASCII file-separator control character, which delimits fields in the commands built here
     * and in the replies that are split with FS_STR.
     */
    private static final char FS = '\u001c';
    private static final String FS_STR = String.valueOf(FS);
    /**
     * Character that manual-entry replies carry inside their third field;
     * requestManualCardEntryVSP swaps it for FS so that field can be parsed like swipe data.
     */
    private static final String AC_STR = String.valueOf('\u00C2');

    /**
     * Map key under which confirmCashback stores the option text that was chosen.
     */
    private static final String CASHBACK_TRANSACTION = "CASHBACK_TRANSACTION";

    /**
     * Stays null until connect succeeds, so a handler called before connect fails on its first
     * client.process call.
     */
    private XPIClient client;

    @Override
    public void connect() throws ETIMException {
        // A connected client makes the device busy, so a second connect is refused rather than
        // replacing the live session; callers disconnect first.
        if (isBusy()) {
            throw new ETIMException(ResultCode.DEVICE_BUSY);
        }

        final boolean enableSSL = settings.hasEnabled("SSL", false);

        final String ip = settings.getString("DEVICEIP", null);
        // -1 is the sentinel for an absent setting, so a port configured as -1 is also reported as
        // missing.
        final int port = settings.getInteger("DEVICEPORT", -1);
        final int timeout = settings.getInteger("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT);

        if (null == ip) {
            throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, "DEVICEIP");
        }

        if (-1 == port) {
            throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, "DEVICEPORT");
        }

        // The client is built only after both required settings are validated, and a failure in
        // client.connect propagates to the caller.
        client = new XPIClient(ip, port, enableSSL, timeout);
        client.connect();
    }

    @Override
    public void disconnect() throws ETIMException {
        // Is a no-op when connect was never called or the connection has already dropped.
        if (null != client && client.isConnected()) {
            client.disconnect();
        }
    }

    @Override
    public boolean isBusy() {
        // Busy means connected, so this doubles as the connection state that connect and
        // disconnect test.
        return null != client && client.isConnected();
    }

    @Override
    public void performAction(final PropertyMap map, final DeviceAction... actions) throws ETIMException {
        // A null array returns at once, and an empty one loops zero times.
        if (actions == null) {
            return;
        }

        // Actions run in the order given, and the first exception stops the rest while keeping
        // earlier map updates; for example, PaymentType must run before CashbackPreConfig so that
        // PAYMENT_TYPE can pick the cashback settings.
        for (DeviceAction action : actions) {
            switch (action) {
                case DeviceInfo:
                    requestDeviceInfo(map);
                    break;

                case PaymentType:
                    requestPaymentType(map);
                    break;

                case CashbackCardholder:
                    requestCashbackCardholder(map);
                    break;

                case CashbackPreConfig:
                    requestCashbackPreConfig(map);
                    break;

                case EBTType:
                    requestEBTType(map);
                    break;

                case PIN:
                    requestPIN(map);
                    break;

                case PostalCode:
                    requestPostalCode(map);
                    break;

                case ConfirmCashback:
                    confirmCashback(map);
                    break;

                case TrackData:
                    requestTrackData(map);
                    break;

                case ManualCardEntry:
                case ManualCardEntryVsp:
                    requestManualCardEntryVSP(map);
                    break;

                case ConfirmAmount:
                    confirmAmount(map);
                    break;

                case ShowProgress:
                    displayLines("", "Processing... ");
                    break;

                case ShowSignatureUpload:
                    displayLines("", "Uploading...");
                    break;

                case Reset:
                case ShowInitial:
                    log.trace("resetting state");
                    // Sent with false, as are the other display-only commands, because no reply is
                    // read.
                    client.process("72", false);
                    break;

                case ShowETIMVersion:
                    displayLines("eTIM Version", ETIMManifest.VERSION);
                    break;

                case ShowResult:
                    showResult(map);
                    break;

                case ShowShutdown:
                    displayLines("eTIM Server", "has Shutdown");
                    break;

                // Any action without a case above is rejected here, after the earlier actions in
                // the array have already run.
                default:
                    throw new ETIMException("Unsupported Device Action");
            }
        }
    }

    // S21 <Amount> <FS> 000 <FS> requires response (00 confirmed, 01-04 cancelled)
    private void confirmAmount(final PropertyMap map) throws ETIMException {
        // The amount string is sent exactly as stored, with no reformatting.
        final String amount = map.getString("TRANS_AMOUNT", null);

        if (null == amount) {
            throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, "TRANS_AMOUNT");
        }

        log.trace("confirming amount");
        // For example, TRANS_AMOUNT "12.50" builds S21012.50, FS, 000, FS.
        final String command = "S210" + amount + FS + "000" + FS;
        final String response = client.process(command, true);

        // Only a reply starting "00" returns normally; "01" to "04" count as a customer
        // cancellation, and anything else is a generic error.
        if (response.isEmpty()) {
            throw new ETIMException("Empty response... cannot determine that amount was confirmed");

        } else if (!response.startsWith("00")) {
            if (response.startsWith("01")
                    || response.startsWith("02")
                    || response.startsWith("03")
                    || response.startsWith("04")) {
                throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");
            }

            throw new ETIMException("Unhandled response... cannot determine that amount was confirmed");
        }
    }

    private void confirmCashback(final PropertyMap map) throws ETIMException {
        try {
            log.trace("requestCashback(): ENTER");

            // The first two options are blank, so choosing them stores an empty string; otherwise
            // "YES" or "NO" is stored. This action has no skip-if-present check and prompts every
            // time.
            map.put(CASHBACK_TRANSACTION, promptForSelection("", "Cashback?", "", "", "YES", "NO"));
        } finally {
            log.trace("requestEBTType(): EXIT");
        }
    }

    private void requestCashbackCardholder(final PropertyMap map) throws ETIMException {
        // Cashback already captured, by this handler or by the preconfigured menu, skips the
        // prompt entirely.
        if (map.containsKey("CASHBACK_AMNT")) {
            return;
        }

        final String pt = map.getString("PAYMENT_TYPE", null);
        final String key = pt + "MAXCASHBACKAMOUNT";
        // The cap comes from a setting named after the payment type, for example
        // CREDITMAXCASHBACKAMOUNT, and defaults to 100.00.
        final double MaxCashbackAmnt = settings.getDouble(key, Double.parseDouble("100.00"));
        try {
            displayUSMessage("ENTERCASHBACK");

            // The reply must begin with "Z51"; whatever follows those three characters is parsed
            // as the amount.
            final String response = client.process("Z5010603", true);

            if (response.length() < 1) {
                throw new ETIMException(ResultCode.NO_DATA, "reading Cardholder entered Cashback Amnt");
            } else if (!response.startsWith("Z51")) {
                throw new ETIMException("Error processing Cardholder entered Cashback Amnt");
            }

            final double CashBackAmnt = Double.parseDouble(response.substring(3));
            // The comparison is strict, so an entry equal to the cap is accepted. With a cap of
            // 100 and an entry of 150, the limit is shown for 1.5 seconds and the method recurses
            // to ask again, adding a stack frame each time.
            if ( MaxCashbackAmnt < CashBackAmnt ) {
                displayLines("Enter amt less",
                             String.format("than %.2f", MaxCashbackAmnt));
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ie) {
                    // Ignore... just return and check Cashback Amount
                }
                requestCashbackCardholder(map);
                return;
            }

            // A zero entry leaves the map unchanged, so CASHBACK_AMNT stays absent and a later
            // call prompts again. A positive entry is added to the total: TRANS_AMOUNT 25.00 plus
            // 20 gives "45.00", and a missing total counts as 0.0.
            if (CashBackAmnt>0.0) {
                map.putString("CASHBACK_AMNT", String.format("%.2f", CashBackAmnt));
                map.putString("TRANS_AMOUNT",
                              String.format("%.2f", map.getDouble("TRANS_AMOUNT", 0.0) + CashBackAmnt));
            }
        } catch (NumberFormatException e) {
            // A non-numeric entry becomes UNEXPECTED_DATA instead of a raw NumberFormatException.
            throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing cashback amount");
        }
    }
    private void requestCashbackPreConfig(final PropertyMap map) throws ETIMException {
        if (map.containsKey("CASHBACK_AMNT")) {
            return;
        }

        try {
            log.trace("requestCashback(): ENTER");

            String PaymentType = map.getString("PAYMENT_TYPE", null);

            // Four menu entries are read from settings keyed by the payment type plus
            // PRECONFIGCASHBACK1 to 4, and each defaults to "100.00".
            String MenuItem1 = settings.getString(PaymentType + "PRECONFIGCASHBACK1",
                                                  "100.00");
            String MenuItem2 = settings.getString(PaymentType + "PRECONFIGCASHBACK2",
                                                  "100.00");
            String MenuItem3 = settings.getString(PaymentType + "PRECONFIGCASHBACK3",
                                                  "100.00");
            String MenuItem4 = settings.getString(PaymentType + "PRECONFIGCASHBACK4",
                                                  "100.00");

            // The selected entry text is parsed as the amount. For example, choosing "40.00" with
            // TRANS_AMOUNT "10.00" stores CASHBACK_AMNT "40.00" and TRANS_AMOUNT "50.00".
            double CashBackAmnt = Double.parseDouble(promptForSelection("Select","Amount",
                                                                        MenuItem1, MenuItem2,
                                                                        MenuItem3, MenuItem4));
            map.putString("CASHBACK_AMNT", String.format("%.2f", CashBackAmnt));
            map.putString("TRANS_AMOUNT",
                          String.format("%.2f", map.getDouble("TRANS_AMOUNT", 0.0) + CashBackAmnt));
        } finally {
            log.trace("requestEBTType(): EXIT");
        }
    }
    
    private void requestDeviceInfo(final PropertyMap map) throws ETIMException {
        log.trace("retrieving device information");

        // Reply layout as checked below: a status code, then fields separated by FS. A blank reply
        // is NO_DATA, and a leading '1' is a device failure.
        final String response = client.process("S95", true);

        if (response.trim().isEmpty()) {
            throw new ETIMException(ResultCode.NO_DATA, "parsing DeviceInfo response");
        }

        if ('1' == response.charAt(0)) {
            throw new ETIMException(ResultCode.DEVICE_FAILURE, "parsing DeviceInfo response");
        }

        // The first two characters are skipped. The split limit of 4 keeps any later separators
        // inside the fourth field instead of producing more parts.
        final String[] parts = response.substring(2, response.length()).split(FS_STR, 4);

        // The fixed offsets used below need the third field to have at least 27 characters and the
        // fourth at least 9.
        if ((parts.length < 4) || (parts[2].length() < 27) || (parts[3].length() < 9)) {
            throw new ETIMException(ResultCode.INSUFFICENT_DATA, "parsing DeviceInfo response");
        }

        map.putString("DEVICE_MODEL", parts[0].trim());

        map.putString("DEVAPP_VERSION", parts[1]);

        // parse serial number from id-card
        map.putString("VSP_SERIALNUM", parts[2].substring(18, 27).trim());

        // The OS version is the first nine characters of the fourth field.
        map.putString("DEVICE_OS_VERSION", parts[3].substring(0, 9));

        // tell the user the good news
        displayLines("S/N: " + map.getString("VSP_SERIALNUM", "..."),
                     "XPI: " + map.getString("DEVAPP_VERSION", "..."));
    }

    private void requestEBTType(final PropertyMap map) throws ETIMException {
        if (map.containsKey("EBT_TYPE")) {
            return;
        }

        log.trace("requestEBTType(): ENTER");
        try {
            // Only the third and fourth options are filled. The screen shows "FOOD STAMP" and
            // "CASH BENEFITS", but the stored value keeps the underscores because
            // promptForSelection returns the original item text.
            map.put("EBT_TYPE", promptForSelection("", "", "",
                                                                       "", "FOOD_STAMP",
                                                                       "CASH_BENEFITS"));
        } finally {
            log.trace("requestEBTType(): EXIT");
        }
    }
    
    // S16 requires response (00 <PAN> <FS> <ExpiryDate> ...)
    private void requestManualCardEntryVSP(final PropertyMap map) throws ETIMException {
        final String response = client.process("S160", true);

        // An empty reply is a generic error, and any code other than "00" is treated as a customer
        // cancellation.
        if (response.isEmpty()) {
            throw new ETIMException("Empty response... card info cannot be determined");

        } else if (!response.startsWith("00")) {
            throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");
        }

        if (response.length() < 3) {
            throw new ETIMException("No data after response code... card info cannot be determined");
        }

        // String.split drops trailing empty fields, so the count checked next excludes empty
        // fields at the end.
        final String[] parts = response.substring(2, response.length()).split(FS_STR);

        if ((parts.length < 1) || (parts.length > 3)) {
            throw new ETIMException("Invalid data... card info cannot be determined");
        }

        if (parts[0].length() < 1) {
            // An empty first field means the card data sits in the third field. Its first
            // character is dropped, AC_STR becomes FS, and FS, FS, "0" is appended so that
            // parseAccountData gets four fields with RFID flag "0"; for example, T2 FS T1 becomes
            // T2, T1, empty, "0", which is read as a magstripe read.
            parseAccountData(map, parts[2].substring(1).replace(AC_STR, FS_STR) + FS + FS + "0");
        } else {
            map.putString("ACCT_NUM", parts[0]);
            // The second field is expiry as MMYY, so "1225" stores EXP_MONTH "12" and EXP_YEAR
            // "25".
            map.putString("EXP_MONTH", parts[1].substring(0, 2));
            map.putString("EXP_YEAR",  parts[1].substring(2, 4));
            map.putString("ENTRY_MODE", PresentFlag.PRESENT.entryMode);
            map.putString("PRESENT_FLAG", PresentFlag.PRESENT.toString());
        }
    }

    private void requestPaymentType(final PropertyMap map) throws ETIMException {
        if (map.containsKey("PAYMENT_TYPE")) {
            return;
        }

        log.trace("requestPaymentType(): ENTER");
        try {
            // Options come from the map's PAYMENT_TYPES, then the setting, then "CREDIT,,,". Since
            // split drops trailing empties, that default yields the single option "CREDIT". A list
            // with more than four entries fails in promptForSelection.
            map.put("PAYMENT_TYPE", promptForSelection("Select", "Payment",
                    map.getString("PAYMENT_TYPES", settings.getString("PAYMENT_TYPES", "CREDIT,,,"))
                                                                       .split(",")));
        } finally {
            log.trace("requestPaymentType(): EXIT");
        }
    }

    private void requestPIN(final PropertyMap map) throws ETIMException {
        // Both the PIN block and the key serial number must already be present to skip the prompt.
        if (map.containsKey("PIN_BLOCK") && map.containsKey("KEY_SERIAL_NUMBER")) {
            return;
        }

        log.trace("retrieving postal code / zipcode");

        final String PAN = map.getString("ACCT_NUM", null);
        if (null == PAN) {
            throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, "ACCT_NUM");
        }

        // The account number is embedded in the command, so ACCT_NUM must already be set, for
        // example by a swipe or manual entry.
        final String command = "Z62." + PAN + FS + "0412NPLEASE ENTER" + FS + "PIN:"  + FS;
        final String response = client.process(command, true);

        // An empty reply is NO_DATA, and a reply not starting with "710" is reported as a PIN
        // processing error.
        if (response.length() < 1) {
            throw new ETIMException(ResultCode.NO_DATA, "reading PIN information");

        } else if (!response.startsWith("710")) {
            throw new ETIMException("Error processing PIN");
        }

        throw new ETIMException(ResultCode.UNSUPPORTED_COMMAND);
    }

    private void requestPostalCode(final PropertyMap map) throws ETIMException {
        log.trace("requestPostalCode(): ENTER");
        try {
            // The prompt text goes out through displayLines as the first screen line, not through
            // displayUSMessage.
            displayLines("ENTERZIPCODE", "");

            log.trace("retrieving postal code / zipcode");

            // This method has no skip-if-present check, so every call prompts again.
            final String response = client.process("Z501060", true);

            if (response.length() < 1) {
                throw new ETIMException(ResultCode.NO_DATA, "reading Postal Code information");

            } else if (!response.startsWith("Z51")) {
                throw new ETIMException("Error processing Postal Code");
            }

            final String zipcode;
            // After the three-character "Z51" prefix, a total length of 8 leaves 5 digits and 12
            // leaves 9; for example, "Z5112345" gives "12345".
            if (response.length() == 8) {
                zipcode = response.substring(3);

            } else if (response.length() == 12) {
                zipcode = response.substring(3);

            } else {
                // Any other length asks again recursively, with no limit on retries.
                requestPostalCode(map);
                return;
            }

            if (null == zipcode) {
                displayLines("Postal Code has", "5 or 9 digits");
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ie) {
                    // Ignore... just return and check Postal Code
                }
                requestPostalCode(map);
                return;
            }

            map.put("CUSTOMER_ZIP", zipcode);
        } finally {
            log.trace("requestPostalCode(): EXIT");
        }
    }

    // (<Track-II><FS><Track-I><FS><FS><RFIDFlag>)
    private void requestTrackData(final PropertyMap map) throws ETIMException {
        log.trace("requestTrackData(): ENTER");
        try {
            // Each attempt sends S20060. A cancellation is rethrown at once, while every other
            // ETIMException, including parse errors from parseAccountData, is swallowed until the
            // last attempt. With 3 attempts, failures at attempts 0 and 1 retry and a failure at
            // attempt 2 becomes DEVICE_FAILURE. With 0 or fewer attempts, nothing is read or
            // stored.
            final int attempts = settings.getInteger("MAXBADSWIPECOUNT", DeviceSettings.MAXBADSWIPECOUNT_DEFAULT);

            for (int idx = 0; idx < attempts; ++idx) {
                try {
                    final String response = client.process("S20060", true);

                    if (response.isEmpty()) {
                        throw new ETIMException("Empty response... cannot determine the status");

                    } else if (response.startsWith("02") || response.startsWith("03")) {
                        throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");

                    } else if (!response.startsWith("00")) {
                        throw new ETIMException("Unhandled response... cannot determine the status");
                    }

                    // Success returns from inside the loop, which stops further swipe requests.
                    parseAccountData(map, response.substring(2));

                    return;

                } catch (ETIMException ce) {
                    if (ResultCode.CANCELATION == ce.resultCode) {
                        throw ce;
                    } else if ((attempts - 1) == idx) {
                        throw new ETIMException(ResultCode.DEVICE_FAILURE, "reading CardSwipe");
                    }
                }
            }
        } finally {
            log.trace("requestTrackData(): EXIT");
        }
    }

    private void showResult(final PropertyMap map) throws ETIMException {
        // A missing RESULT shows "See Cashier". The trimmed text is looked up in ResultSettings
        // and falls back to itself, and displayLines then cuts it to 16 characters.
        final String result = map.getString("RESULT", "See Cashier").trim();

        // Look up the display text for the result code
        displayLines("", ResultSettings.sharedInstance().getString(result, result));

        // The setting is in seconds, so 3 becomes 3000 ms of blocking the calling thread; an
        // interrupt only logs and ends the wait early.
        final int showTimeMillis = settings.getInteger("RESULT_SHOW_TIMEOUT", DeviceSettings.RESULT_SHOW_TIMEOUT_DEFAULT) * 1000;
        try {
            Thread.sleep(showTimeMillis);
        } catch (InterruptedException ie) {
            log.warn("error during Thread.Sleep(): ", ie);
        }
    }

    // S14 <Line1><FS><Line2>
    private void displayLines(String line1, String line2) throws ETIMException {
        log.trace("displaying line1: {}; line2: {}", line1, line2);
        // Each line is cut to its first 16 characters before sending, and no reply is read.
        if (line1.length() > 16) {
            line1 = line1.substring(0, 16);
        }
        if (line2.length() > 16) {
            line2 = line2.substring(0, 16);
        }
        final String command = "S14" + line1 + FS + line2;
        client.process(command, false);
    }

    // Z2 <message>
    private void displayUSMessage(String msg) throws ETIMException {
        // The message is cut to 16 characters and sent without waiting for a reply.
        if (msg.length() > 16) {
            msg = msg.substring(0, 16);
        }
        log.trace("displaying usmessage1: {}", msg);
        final String command = "Z2" + msg;
        client.process(command, false);
    }

    private String promptForSelection(final String line1, final String line2, final String... items) throws ETIMException {
        // The terminal menu takes one to four options. Null entries are turned into empty strings
        // in the caller's array, and underscores are shown as spaces while the returned value
        // keeps the original text.
        if ((items.length < 1) || (items.length > 4)) {
            throw new ETIMException("Error reading options");
        }

        final StringBuilder command = new StringBuilder("S13");
        command.append(line1).append(FS);
        command.append(line2).append(FS);
        for (int idx = 0; idx < items.length; ++idx) {
            items[idx] = Strings.nullToEmpty(items[idx]);
            if (idx != 0) {
                command.append(FS);
            }
            command.append(items[idx].replace('_', ' '));
        }

        final String response = client.process(command.toString(), true);

        // A valid reply needs two characters. A leading '0' means the customer cancelled, and '1'
        // followed by a digit from 0 to 3 selects that option index, so "12" returns items[2].
        if (null == response || response.length() < 2) {
            throw new ETIMException("Empty response... cannot determine what choice was selected ");

        } else {
            switch (response.charAt(0)) {
                case '0':
                    throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");

                case '1':
                    switch (response.charAt(1)) {
                        case '0':
                            return items[0];

                        case '1':
                            return items[1];

                        case '2':
                            return items[2];

                        case '3':
                            return items[3];
                    }
            }
        }

        // unrecognised response: prompt again
        return promptForSelection(line1, line2, items);
    }

    private void parseAccountData(final DataMap<?> map, final String track) throws ETIMException {
        // Fields are Track II, Track I, Track III and the RFID flag, in that order. Because split
        // drops trailing empties, the flag field must be non-empty or the count falls below four.
        final String[] parts = track.split(FS_STR);

        if (parts.length != 4) {
            throw new ETIMException(ResultCode.INSUFFICENT_DATA, "parsing Track Data");
        }

        String TrackData2 = parts[0];
        String TrackData1 = parts[1];
        String TrackData3 = parts[2];

        final String rfid = parts[3];

        // At least one track must carry data; the RFID flag alone is not enough.
        if (TrackData1.isEmpty() && TrackData2.isEmpty() && TrackData3.isEmpty()) {
            throw new ETIMException(ResultCode.NO_DATA, "parsing Track Data");
        }

        //****************
        // STEP 0 Parse Track I if available
        if ( 0 < TrackData1.length()) {

            // Markers come from settings. With the defaults, "%B1234^DOE/J^2512?" gives ACCT_NUM
            // "1234", CARDHOLDER "DOE/J" and TRACK_I "1234^DOE/J^2512", because the end sentinel
            // and everything up to the format code are cut. A missing marker only logs a warning
            // and stores nothing from Track I.
            final String formatCode = settings.getString("TRACK1_FORMAT_CODE","B");
            final String accountSeparator = settings.getString("TRACK1_ACCOUNT_NUMBER_SEPARATOR","^");
            final String nameSeparator = settings.getString("TRACK1_CARD_HOLDER_NAME_SEPARATOR","^");
            final String endSentinel= settings.getString("TRACK1_END_SENTINEL","?");

            final int formatCodeAt = TrackData1.indexOf(formatCode);
            final int accountSeparatorAt = TrackData1.indexOf(accountSeparator);
            // The name separator is searched only after the account separator, so the same
            // character can serve as both markers.
            final int nameSeparatorAt = TrackData1.indexOf(nameSeparator, accountSeparatorAt +1); // Locate 2nd '^'
            final int endSentinelAt = TrackData1.indexOf(endSentinel);
            if ( -1 == formatCodeAt) {
                log.warn("Track I parsing error: no format code");
            } else if ( -1 == accountSeparatorAt) {
                log.warn("Track I parsing error: no account number sentinel");
            } else if ( -1 == nameSeparatorAt) {
                log.warn("Track I parsing error: no cardholder sentinell");
            } else {
                map.putString("ACCT_NUM", TrackData1.substring((formatCodeAt + formatCode.length()), accountSeparatorAt));
                map.putString("CARDHOLDER", TrackData1.substring((accountSeparatorAt+1), nameSeparatorAt));
                TrackData1 = TrackData1.substring((formatCodeAt + formatCode.length()), -1 == endSentinelAt ? TrackData1.length() : endSentinelAt);
                map.putString("TRACK_I", TrackData1);
            }
        }

        //****************
        // STEP 1 Parse TrackII data if available
        if ( 0 < TrackData2.length()) {

            final String startSentinel = settings.getString("TRACK2_START_SENTINEL",";");
            final String accountSeparator = settings.getString("TRACK2_ACCOUNT_NUMBER_SEPARATOR","=");
            final String endSentinel = settings.getString("TRACK2_END_SENTINEL","?");
            // A missing start sentinel gives indexOf -1, so the account starts at index 0. With
            // the defaults, ";1234=2512101?" gives ACCT_NUM "1234" and TRACK_II "1234=2512101".
            final int accountAt = TrackData2.indexOf(startSentinel) + 1; // skip the start sentinel
            final int accountSeparatorAt = TrackData2.indexOf(accountSeparator);
            final int endSentinelAt = TrackData2.indexOf(endSentinel);
            if ( -1 == accountSeparatorAt) {
                log.warn("Track II parsing error: no account number sentinel");
            } else {
                // This runs after Track I, so when both tracks parse, Track II's account number
                // overwrites Track I's.
                map.putString("ACCT_NUM", TrackData2.substring(accountAt, accountSeparatorAt));
                TrackData2 = TrackData2.substring(accountAt, -1 == endSentinelAt ? TrackData2.length() : endSentinelAt);
                map.putString("TRACK_II", TrackData2);
            }
        }

        //****************
        // STEP 2 Stash any available TrackIII data
        if ( 0 < TrackData3.length()) {
            map.putString("TRACK_III", TrackData3);
        }
        
        // Only the exact flag "1" means RFID; any other value, including "0", is treated as a
        // magstripe read.
        final PresentFlag flag = rfid.equals("1") ? PresentFlag.RFID : PresentFlag.MAGSTRIPE;

        map.putString("PRESENT_FLAG", flag.toString());
        map.putString("ENTRY_MODE", flag.entryMode);

        final String paymentType = map.getString("PAYMENT_TYPE", "CREDIT");

        TrackOrder trackOrder = TrackOrder.TWO_ONE;

        // The preference is read from a setting named after the payment type, for example
        // TRACK_DATA_ORDER_PREF_CREDIT. It is matched to a TrackOrder name case-insensitively, and
        // an empty or unmatched value keeps TWO_ONE.
        final String order = settings.getString(String.format("TRACK_DATA_ORDER_PREF_%s", paymentType.toString()), "");

        if (paymentType.isEmpty()) {
            // NoOp
            
        } else if (1 > order.length()) {
            // NoOp
            
        } else {
            for (TrackOrder order2 : TrackOrder.values()) {
                if (order.equalsIgnoreCase(order2.toString())) {
                    trackOrder = order2;
                }
            }
        }

        // TWO_ONE prefers Track II and falls back to Track I, while any other order prefers Track
        // I. The chosen track is the trimmed text when parsing succeeded and the raw field when it
        // did not.
        final String trackData = (TrackOrder.TWO_ONE == trackOrder)
                               ? ((!TrackData2.isEmpty()) ? TrackData2 : TrackData1)
                               : ((!TrackData1.isEmpty()) ? TrackData1 : TrackData2);

        if (!trackData.isEmpty()) {
            log.debug("setting TRACK " + ((TrackData1.isEmpty() || (TrackData1.hashCode() != trackData.hashCode())) ? "II" : "I")
                      + " to " + "TRACK_DATA"  + " field");
            map.putString("TRACK_DATA", trackData);

            map.putString("ENTRY_MODE", flag.entryMode);
            map.putString("PRESENT_FLAG", flag.toString());
        }
    }
}
