/*
 * Drives a form-based customer terminal over a network client for a payment flow. performAction
 * maps each requested DeviceAction to a handler that shows a form, prompts the customer, or
 * captures card, PIN, signature and similar input. Handlers talk to each other and to callers only
 * through the shared PropertyMap: they stage keys such as FORM_NAME, CONTROL_ID and PROP_VALUE,
 * send Procedure commands through submit or submitOne, and read back what those procedures' parse
 * step leaves in the map. Staged and event keys are removed in finally blocks, so the map is left
 * mainly with result keys such as PAYMENT_TYPE or TRACK_DATA. connect must run first, because it
 * creates the client that every other call writes to.
 */
package com.solralio.etim.formagent;

import com.solralio.etim.common.Data;
import com.solralio.etim.devices.BaseDevice;
import com.solralio.etim.devices.DeviceAction;
import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.payment.ResultSettings;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.ETIMManifest;
import com.solralio.etim.shared.PresentFlag;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.ResultCode;
import com.solralio.etim.shared.TrackOrder;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance owns at most one client at a time. isBusy and connect both treat a connected client
 * as busy.
 */
public final class FormAgentDevice extends BaseDevice {
    private static final Logger log = LoggerFactory.getLogger(FormAgentDevice.class);

    /**
     * Record separator placed between commands in a batch and used to split the batch reply.
     */
    private static final char RS = (char)30;
    /**
     * File separator that ends the XBATCH header before the first command.
     */
    private static final char FS = (char)28;

    /**
     * Null until connect runs; disconnect and isBusy check for that.
     */
    private FormAgentClient client;

    @Override
    public void connect() throws ETIMException {
        // A connected client counts as busy, so calling connect again without disconnect throws
        // DEVICE_BUSY.
        if(this.isBusy())
            throw new ETIMException(ResultCode.DEVICE_BUSY);

        // SSL defaults to off and BLOCK_TIMEOUT falls back to the shared default. DEVICEIP and
        // DEVICEPORT have no usable default, and null and -1 mark them as unset.
        boolean ssl = super.settings.hasEnabled("SSL", false);
        String address = super.settings.getString("DEVICEIP", null);
        int port = super.settings.getInteger("DEVICEPORT", -1);
        int defaultTimeout = super.settings.getInteger("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT);

        // The address is checked before the port, so when both are missing the error names
        // DEVICEIP.
        if(null == address)
            throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, "DEVICEIP");
        else if(-1 == port)
            throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, "DEVICEPORT");

        // A fresh client replaces any earlier one that was already disconnected. Errors from its
        // connect propagate as thrown.
        client = new FormAgentClient(address, port, ssl, defaultTimeout);
        client.connect();
    }

    @Override
    public void disconnect() throws ETIMException {
        // Does nothing when connect never ran or the client has already disconnected.
        if(null != client && client.isConnected())
            client.disconnect();
    }

    @Override
    public boolean isBusy() {
        return null != client && client.isConnected();
    }

    @Override
    public void performAction(PropertyMap properties, DeviceAction... actions) throws ETIMException {
        // A null varargs array is a no-op. Otherwise the actions run in the given order, and the
        // first exception stops the rest.
        if(null == actions)
            return;

        for(DeviceAction action : actions) {
            switch(action) {
                case DeviceInfo:                requestDeviceInfo(properties);          break;
                case DeviceVariables:           requestDeviceVariables(properties);     break;

                case ShowETIMVersion:           showETIMVersion(properties);            break;
                case ShowInitial:               showInitial(properties);                break;
                case ShowProgress:              showProgress(properties);               break;
                case ShowResult:                showResult(properties);                 break;
                case ShowShutdown:              showShutdown(properties);               break;
                case ShowSignatureUpload:       showSignatureUpload(properties);        break;

                case Agreement:                 requestAgreement(properties);           break;
                case ConfirmCashback:           confirmCashback(properties);            break;
                case ConfirmAmount:             confirmAmount(properties);              break;
                case CashbackCardholder:        requestCashbackCardholder(properties);  break;
                case CashbackPreConfig:         requestCashbackPreConfig(properties);   break;
                case EBTType:                   requestEBTType(properties);             break;
                case ManualCardEntry:           requestManualCardEntry(properties);     break;
                case ManualCardEntryVsp:        requestManualCardEntryVSP(properties);  break;
                case PayPal:                    requestPayPal(properties);              break;
                case PaymentType:               requestPaymentType(properties);         break;
                case PIN:                       requestPIN(properties);                 break;
                case PostalCode:                requestPostalCode(properties);          break;
                case Signature:                 requestSignature(properties);           break;
                case TrackData:                 requestTrackData(properties);           break;
                case Reset:                     reset(properties);                      break;
                case DeviceRequest:             performDeviceRequest(properties);       break;

                // Any DeviceAction without a case here is rejected, which also aborts the
                // remaining actions.
                default:    throw new ETIMException("Unsupported Device Action");
            }
        }
    }

    private void reset(PropertyMap properties) throws ETIMException {
        // Sent alone to put the device back into its reset state. No keys are staged, so there is
        // nothing to clear.
        this.submit(properties,
                FormAgentProcedures.ResetState);
    }

    private void confirmAmount(PropertyMap properties) throws ETIMException {
        try {
            // The amount is shown as text and not parsed here. With SHOWNEGATIVEAMTFORREFUNDTXN
            // enabled, 12.00 is displayed as '- 12.00'.
            String amount = properties.getString("TRANS_AMOUNT", "");
            if(properties.hasEnabled("SHOWNEGATIVEAMTFORREFUNDTXN", false)) {
                amount = "- " + amount;
            }

            // Options map in order onto controls 2, 3 and 4, with 5 as cancel. For example,
            // '12.00,YES, NO' puts the amount on 2, YES on 3 and ' NO' on 4, and pressing 3 stores
            // YES in AMOUNT_CONFIRMED.
            String options = amount + ",YES, NO";
            this.displayPrompt(properties, super.settings.getString("AMOUNT_FORM", "ET_CN_AM"),
                    "AMOUNT_CONFIRMED", options, 5, 2, 3, 4);

            // An answer the map does not count as enabled ends the transaction as a customer
            // cancel.
            if(!properties.hasEnabled("AMOUNT_CONFIRMED", false))
                throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");
        } catch(NumberFormatException e) {
            throw new ETIMException(ResultCode.INVALID_PARAM_VALUE, "TRANS_AMOUNT");
        } finally {
            // The answer is consumed here, so a later confirmation never sees a value left over
            // from this one.
            properties.remove("AMOUNT_CONFIRMED");
        }
    }

    private void confirmCashback(PropertyMap properties) throws ETIMException {
        // YES and NO go to controls 2 and 3, and control 4 is cancel. The chosen text is stored in
        // CASHBACK_TRANSACTION, and pressing 4 throws a customer cancel.
        this.displayPrompt(properties, super.settings.getString("CASHBACK_FORM", "ET_CB_Q"),
                "CASHBACK_TRANSACTION", "YES,NO", 4, 2, 3);
    }

    private void requestAgreement(PropertyMap properties) throws ETIMException {
        log.trace("requestAgreement(): ENTER");

        try {
            String formName = super.settings.getString("AGREEMENT_FORM", "ET_AGREE");

            // CONTROL_ID, the PROP_* keys and TEXT are staged in the map for the SetFormProperty
            // and ReplaceTextBoxText procedures below to read.
            properties.put("CONTROL_ID", "5,2");

            properties.put("PROP_NAME", FormElement.Property.CAPTION);
            properties.put("PROP_TYPE", FormElement.PropertyType.STRING);
            properties.put("PROP_VALUE", super.settings.getString("AGREEMENT_TITLE", "Agreement"));
            // Literal backslash-n sequences in the configured clause become real line breaks, so a
            // setting can hold multi-line text.
            properties.put("TEXT", super.settings.getString("AGREEMENT_CLAUSE",
                    "I hereby agree to pay the amount in full.").replace("\\n", "\n"));

            properties.putString("FORM_NAME", formName);

            // One batch resets the device, loads the form, sets the title, fills the clause and
            // shows the form. The wait for the customer is sent separately afterwards.
            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.SetFormProperty,
                    FormAgentProcedures.ReplaceTextBoxText,
                    FormAgentProcedures.ShowForm);

            // Blocks until the customer acts. The event is left in the map and read back through
            // EventType.get and CONTROL_ID.
            this.submitOne(properties, FormAgentProcedures.ListenForEvent);

            FormElement.EventType type = FormElement.EventType.get(properties);
            if(FormElement.EventType.BUTTON == type) {
                // Only button 3 accepts. Button 4 is a customer cancel, and any other button id is
                // an error.
                switch (properties.getInteger("CONTROL_ID", -1)) {
                    case 3:     // YES -> agree
                        break;

                    case 4:     // NO -> cancel
                        throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");

                    default:
                        throw new ETIMException("Unknown event occurred during AGREEMENT");
                }
            } else {
                // A keypad event or any other non-button event is treated as malformed input.
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing Prompt Option response");
            }

        } finally {
            // Clears both the staged inputs and the event keys, whether the method succeeds or
            // fails.
            properties.removeElements("CONTROL_DATA",
                    "EVENT_TYPE", "CONTROL_ID", "PROP_NAME", "PROP_VALUE", "PROP_TYPE",
                    "TEXT", "FORM_NAME");
            log.trace("requestAgreement(): EXIT");
        }
    }

    /**
     * Shows a form whose option controls take their captions from a comma list and stores the
     * pressed option's text under resultField. controlPositions lists the option control ids in
     * order, and cancelCtrlId is the id that means cancel. When at most one option is non-empty,
     * that option is stored without contacting the device.
     */
    private void displayPrompt(PropertyMap properties, String formName, String resultField,
                               String options, int cancelCtrlId, int ... controlPositions) throws ETIMException {
        try {
            // An empty result key is rejected up front, and the error names that key.
            if(1 > resultField.length())
                throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, resultField);
            else if(null == options)
                throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, options);

            // The batch layout is ResetState, InitializeForm, one SetFormProperty per control,
            // then ShowForm. For example, three controls give six procedures.
            Procedure[] procedures = new Procedure[controlPositions.length + 3];
            procedures[0] = FormAgentProcedures.ResetState;
            procedures[1] = FormAgentProcedures.InitializeForm;
            for(int i = 2; i < controlPositions.length + 2; ++i) {
                procedures[i] = FormAgentProcedures.SetFormProperty;
            }
            procedures[procedures.length - 1] = FormAgentProcedures.ShowForm;

            // Options are padded or truncated to the number of controls: 'YES,NO' over controls 2,
            // 3 and 4 gives YES, NO and an empty third token. split drops trailing empty strings,
            // so 'A,,' yields a single token.
            String[] tokens = new String[controlPositions.length];
            String[] opts = options.split(",");
            for(int i = 0; i < tokens.length; ++i) {
                if(i < opts.length)
                    tokens[i] = opts[i];
                else tokens[i] = "";
            }

            StringBuilder ctrlIds = new StringBuilder(25);
            StringBuilder propNames = new StringBuilder(150);
            StringBuilder propValues = new StringBuilder(150);

            // count tracks the non-empty options, and result holds the last one seen. result is
            // what gets stored when count is 0 or 1; with 0 it is the empty string.
            int count = 0;
            String result = "";
            for(int i = 0; i < controlPositions.length; ++i) {
                // The three lists stay index-aligned: entry n of CONTROL_ID, PROP_NAME and
                // PROP_VALUE all describe the same control.
                if(ctrlIds.length() > 0) {
                    ctrlIds.append(',');
                    propNames.append(',');
                    propValues.append(',');
                }

                //  should write form elements
                if(tokens[i].length() > 0) {
                    // Underscores are shown as spaces, so FOOD_STAMP is captioned 'FOOD STAMP',
                    // while the token stored on selection keeps the underscore.
                    result = tokens[i];
                    propNames.append(FormElement.Property.CAPTION);
                    propValues.append(tokens[i].replace("_", " "));
                    count++;
                } else {
                    // otherwise set Visible to False
                    propNames.append(FormElement.Property.VISIBLE);
                    // An empty slot gets VISIBLE set to 0, which hides its control instead of
                    // showing a blank caption.
                    propValues.append(0);
                }

                ctrlIds.append(controlPositions[i]);
            }

            // The builders themselves are stored in the map; only FORM_NAME is stored with
            // putString.
            properties.put("CONTROL_ID", ctrlIds);
            properties.put("PROP_NAME", propNames);
            properties.put("PROP_VALUE", propValues);
            properties.putString("FORM_NAME", formName);

            // With two or more options the customer must choose. With one option the form is
            // skipped and its text returned; for example, PAYMENT_TYPES 'CREDIT' gives
            // PAYMENT_TYPE=CREDIT with no device traffic.
            if(count > 1) {
                this.submit(properties, procedures);

                this.submitOne(properties, FormAgentProcedures.ListenForEvent);

                FormElement.EventType type = FormElement.EventType.get(properties);

                int eventCtrlId = properties.getInteger("CONTROL_ID", -1);
                // The cancel id is checked before the event type, so a cancel counts whatever kind
                // of event carried it.
                if(eventCtrlId == cancelCtrlId) {
                    throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");
                } else if(type == FormElement.EventType.BUTTON) {
                    // The pressed id is matched back to its position to find the token. A button
                    // id not in the list leaves resultField unset and returns normally.
                    for(int i = 0; i < controlPositions.length && i < tokens.length; ++i) {
                        if(controlPositions[i] == eventCtrlId) {
                            properties.putString(resultField, tokens[i]);
                            break;
                        }
                    }
                } else
                    throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing Prompt Option response");
            } else
                properties.putString(resultField, result);
        } finally {
            // Staged keys and event keys are removed even on cancel, so a caller that catches the
            // cancel can prompt again on a clean map.
            properties.removeElements("CONTROL_ID", "PROP_NAME", "PROP_VALUE",
                    "FORM_NAME", "CONTROL_DATA", "EVENT_TYPE");
        }
    }

    /**
     * Lets the cardholder type a cashback amount, capped per payment type, and adds it to
     * TRANS_AMOUNT.
     */
    private void requestCashbackCardholder(PropertyMap properties) throws ETIMException {
        String type = properties.getString("PAYMENT_TYPE", null);
        // The cap key is the payment type followed by MAXCASHBACKAMOUNT; for example, DEBIT gives
        // DEBITMAXCASHBACKAMOUNT. Without that setting the cap is 100.00.
        String setting = type + "MAXCASHBACKAMOUNT";
        double maxAmount = super.settings.getDouble(setting,
                Double.parseDouble("100.00"));

        properties.putString("FORM_NAME",
                super.settings.getString("CASHBACK_CARDHOLDER_FORM",
                        "ET_CB"));
        try {
            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.ShowForm);

            this.submitOne(properties, FormAgentProcedures.ListenForEvent);

            // Only a keypad event from control 2 is accepted. Anything else is reported as
            // unexpected data.
            if(FormElement.EventType.get(properties) != FormElement.EventType.KEYPAD)
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing cashback keypress event");

            if(2 != properties.getInteger("CONTROL_ID", -1))
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing cashback keypress event");

            // CONTROL_DATA starts with a status character: '3' marks the customer's cancel, and
            // otherwise the second comma field holds the typed amount.
            String data = properties.getString("CONTROL_DATA", "");
            if('3' == data.charAt(0))
                throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");

            // A limit of 3 keeps any further commas inside the third field, so '1,25.00,x,y' still
            // gives 25.00 as the amount.
            String[] values = data.split(",", 3);
            if(values.length < 2)
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing cashback keypress event");

            double amount = Double.parseDouble(values[1]);
            // Above the cap, a non-blocking info box names the limit for 2.5 seconds, then the
            // form is shown again. For example, with a cap of 100.00, entering 150.00 repeats the
            // prompt until the amount fits or the customer cancels.
            if(maxAmount < amount) {
                properties.putString("TITLE", "");
                properties.putString("TEXT", "Maxiumum amount is " + String.format("%.2f", maxAmount) + ". Please enter a smaller amount");
                properties.put("BUTTON_TYPE", FormElement.ButtonType.NONE);
                properties.put("BLOCKED_STATUS", FormElement.MessageBlockStatus.FALSE);
                properties.put("ICON_TYPE", FormElement.IconType.INFO);

                submitOne(properties, FormAgentProcedures.ShowMessageBox);

                try {
                    Thread.sleep(2500);     // keep the message visible for 2.5 seconds
                } catch(InterruptedException e) { }     // INTENTIONALLY ignored

                submitOne(properties, FormAgentProcedures.HideMessageBox);

                // The nested call does all the storing and clean-up, and returning here keeps this
                // call from adding the rejected amount. This call's finally still runs afterwards
                // and removes the same keys again.
                requestCashbackCardholder(properties);
                return;
            }

            // The amount is rounded to two places before the sum. For example, TRANS_AMOUNT 40.00
            // plus an entry of 25.004 gives CASHBACK_AMNT 25.00 and TRANS_AMOUNT 65.00.
            properties.putString("CASHBACK_AMNT", String.format("%.2f", amount));

            properties.putString("TRANS_AMOUNT", String.format("%.2f",
                    properties.getDouble("TRANS_AMOUNT", 0.0)
                            + properties.getDouble("CASHBACK_AMNT", 0.0)));
                            
        } catch(NumberFormatException e) {
            // Thrown when the typed amount field is not a number.
            throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing cashback amount");
        } finally {
            // CASHBACK_AMNT and TRANS_AMOUNT are results and are not removed.
            properties.removeElements("CONTROL_DATA", "CONTROL_ID", "EVENT_TYPE",
                    "FORM_NAME", "TITLE", "TEXT", "BUTTON_TYPE", "BLOCKED_STATUS",
                    "ICON_TYPE");
        }
    }

    /**
     * Offers five configured cashback amounts as buttons and adds the chosen one to TRANS_AMOUNT.
     * If the customer cancels, it falls back to a yes/no cashback question.
     */
    private void requestCashbackPreConfig(PropertyMap properties) throws ETIMException {
        String type = properties.getString("PAYMENT_TYPE", null);
        try {
            StringBuilder buffer = new StringBuilder(150);

            // Keys are the payment type followed by PRECONFIGCASHBACK1 to PRECONFIGCASHBACK5, and
            // each missing key shows 100.00.
            String config1 = super.settings.getString(type + "PRECONFIGCASHBACK1", "100.00");
            String config2 = super.settings.getString(type + "PRECONFIGCASHBACK2", "100.00");
            String config3 = super.settings.getString(type + "PRECONFIGCASHBACK3", "100.00");
            String config4 = super.settings.getString(type + "PRECONFIGCASHBACK4", "100.00");
            String config5 = super.settings.getString(type + "PRECONFIGCASHBACK5", "100.00");

            // The trailing comma adds an empty sixth option, so control 7 is hidden and 8 serves
            // as the cancel id.
            buffer.append(config1).append(',')
                    .append(config2).append(',')
                    .append(config3).append(',')
                    .append(config4).append(',')
                    .append(config5).append(',');

            this.displayPrompt(properties, super.settings.getString("CASHBACK_SELECT_FORM", "ET_CB_SEL"),
                    "CASHBACK_AMNT", buffer.toString(), 8, 2, 3, 4, 5, 6, 7);

            // CASHBACK_AMNT holds the chosen button text and is read back as a number. For
            // example, choosing 20.00 with TRANS_AMOUNT 40.00 gives 60.00.
            properties.putString("TRANS_AMOUNT", String.format("%.2f",
                    properties.getDouble("TRANS_AMOUNT", 0.0)
                            + properties.getDouble("CASHBACK_AMNT", 0.0)));
        } catch(ETIMException e) {
            // A cancel is not final here: the yes/no cashback question is asked instead, and a
            // cancel from that question still propagates. Other errors are rethrown unchanged.
            if(ResultCode.CANCELATION == e.resultCode) {
                this.confirmCashback(properties);
            } else {
                throw e;
            }
        } finally {
            properties.remove("FORM_NAME");
        }
    }

    private void requestDeviceInfo(PropertyMap properties) throws ETIMException {
        log.trace("requestDeviceInfo(): ENTER");

        try {
            // All three procedures go in one batch, and their responses are split and parsed in
            // the same order.
            this.submit(properties,
                    FormAgentProcedures.GetVersion,
                    FormAgentProcedures.GetKeyStore,
                    FormAgentProcedures.DisplayVersion);
        } finally {

            // Only FORM_NAME is cleared; whatever the three parsers store remains for the caller.
            properties.remove("FORM_NAME");

            log.trace("requestDeviceInfo(): EXIT");
        }
    }

    private void requestDeviceVariables(PropertyMap properties) throws ETIMException {
        log.trace("requestDeviceVariables(): ENTER");

        try {
            this.submitOne(properties, FormAgentProcedures.GetVariable);
        } finally {
            // FORM_NAME and VARIABLES are removed on every exit, so neither carries over into
            // later requests.
            properties.remove("FORM_NAME");
            properties.remove("VARIABLES");

            log.trace("requestDeviceVariables(): EXIT");
        }
    }

    private void requestEBTType(PropertyMap properties) throws ETIMException {
        log.trace("requestEBTType(): ENTER");

        try {
            // Two options sit on controls 2 and 3, with cancel on 4. The stored result is
            // FOOD_STAMP or CASH_BENEFITS with the underscore kept, while the captions show
            // spaces.
            this.displayPrompt(properties, super.settings.getString("EBT_TYPE_FORM", "ET_ET"),
                    "EBT_TYPE", "FOOD_STAMP,CASH_BENEFITS", 4, 2, 3);
        } finally {
            log.trace("requestEBTType(): EXIT");
        }
    }

    /**
     * Uses the device's own manual entry when the application version is at least the configured
     * minimum. Otherwise, or on a configuration error, it falls back to form-based entry.
     */
    private void requestManualCardEntryVSP(PropertyMap map) throws ETIMException {
        try {
            log.trace("requestManualCardEntryVSP(): ENTER");
            // The version is fetched only if no earlier call has already left it in the map.
            if(null == map.get("DEVAPP_VERSION"))
                this.submitOne(map, FormAgentProcedures.GetDeviceInformation);

            // Both versions are padded so that a text comparison orders them numerically. A result
            // of 0 or less means the minimum does not exceed the device version.
            if(0 >= padNumbers(SettingsConstants.FA_VERSION_VSP_MIN).compareToIgnoreCase(
                    padNumbers(map.getString("DEVAPP_VERSION", "")))) {
                log.info("requestManualCardEntryVSP() using VSP manual entry");

                try {
                    this.submitOne(map, FormAgentProcedures.ResetState);
                    this.submitOne(map, FormAgentProcedures.ManualCardEntryVSP);
                } catch(ETIMException e) {
                    // Only DEVICE_CONFIGURATION falls back to form entry; cancel, connection and
                    // other errors propagate.
                    if (ResultCode.DEVICE_CONFIGURATION == e.resultCode) {
                        log.error("requestManualCardEntryVSP() VSP manual entry failed: {}",
                                e.getMessage());
                        this.requestManualCardEntry(map);
                    } else throw e;
                }
            } else {
                log.info("requestManualCardEntryVSP() device application version ({}) is too low for VSP manual entry",
                        map.getString("DEVAPP_VERSION", ""));
                this.requestManualCardEntry(map);
            }

        } finally {
            log.trace("requestManualCardEntryVSP(): EXIT");
        }

        // Reached only when one of the entry paths returned without throwing. The form path has
        // already set these two keys, so they are simply written again.
        map.putString("PRESENT_FLAG", PresentFlag.PRESENT.toString());
        map.putString("ENTRY_MODE", PresentFlag.PRESENT.entryMode);
    }

    /** The version with each number padded to five digits, so that versions compare as text. */
    private static String padNumbers(String version) {
        // For example, '2.10' becomes '00002.00010' and '2.9' becomes '00002.00009', so 2.10 sorts
        // after 2.9. The first step prefixes four zeros to each digit run, and the second trims
        // each run back to five digits where its leading zeros allow, so runs longer than five
        // digits keep their full length.
        return version.replaceAll("\\d+", "0000$0").replaceAll("0*(\\d{5})", "$1");
    }

    /**
     * Collects the account number and the expiry through two keypad forms, storing ACCT_NUM,
     * EXP_MONTH and EXP_YEAR.
     */
    private void requestManualCardEntry(PropertyMap properties) throws ETIMException {
        try {
            log.trace("requestManualCardEntry(): ENTER");

            log.info("requestManualCardEntry() using eTIM manual entry");

            // Device information is fetched only when it is not already in the map, as in the VSP
            // path.
            if(null == properties.get("DEVAPP_VERSION"))
                this.submitOne(properties, FormAgentProcedures.GetDeviceInformation);

            //  Enter Account Number
            properties.putString("FORM_NAME", super.settings.getString("ACCT_NUM_FORM", "ET_AN"));

            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.ShowForm);

            this.submitOne(properties, FormAgentProcedures.ListenForEvent);

            // Each form must answer with a keypad event from control 2; anything else is
            // unexpected data.
            if(FormElement.EventType.get(properties) != FormElement.EventType.KEYPAD)
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing event from expiration entry");

            if(2 != properties.getInteger("CONTROL_ID", -1))
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing event from expiration entry");

            String data = properties.getString("CONTROL_DATA", "");
            // A '3' as the first character of CONTROL_DATA means the customer cancelled the form.
            if('3' == data.charAt(0)) throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");

            // The second field is the account number. Surrounding spaces and dashes are stripped
            // before storing, so ' 4111-1111 ' becomes 41111111.
            String[] values = data.split(",", 3);
            if(values.length < 2)
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing event from expiration entry");

            //  add account number after cleaning up the value
            properties.putString("ACCT_NUM", values[1].trim().replace("-", ""));


            //  Enter Expiration Date
            properties.putString("FORM_NAME", super.settings.getString("EXP_DATE_FORM", "ET_ED"));

            // The expiry form reuses the same reset, load and show sequence, with FORM_NAME
            // switched to the expiry form.
            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.ShowForm);

            this.submitOne(properties, FormAgentProcedures.ListenForEvent);

            if(FormElement.EventType.get(properties) != FormElement.EventType.KEYPAD)
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing event from expiration entry");

            if(2 != properties.getInteger("CONTROL_ID", -1))
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing event from expiration entry");

            data = properties.getString("CONTROL_DATA", "");
            if('3' == data.charAt(0))
                throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");

            values = data.split(",", 3);
            // The expiry must contain a slash, or it is reported as unexpected data.
            if(values.length < 2 || !values[1].contains("/"))
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing event from expiration entry");

            // The value is split at the first slash only: '12/25' gives month 12 and year 25.
            // Parsing drops leading zeros, so '03/07' is stored as 3 and 7.
            String[] dates = values[1].split("/", 2);

            try {
                properties.putString("EXP_MONTH", String.valueOf(Integer.parseInt(dates[0])));
                properties.putString("EXP_YEAR", String.valueOf(Integer.parseInt(dates[1])));
            } catch(NumberFormatException e) {
                // A non-numeric month or year is wrapped in a generic ETIMException.
                throw new ETIMException(e);
            }

            // The entry flags are set only after both forms have succeeded.
            properties.putString("PRESENT_FLAG", PresentFlag.PRESENT.toString());
            properties.putString("ENTRY_MODE", PresentFlag.PRESENT.entryMode);
        } finally {
            // ACCT_NUM and the EXP_* keys are results and are not removed.
            properties.removeElements("CONTROL_DATA", "CONTROL_ID", "EVENT_TYPE", "FORM_NAME");

            log.trace("requestManualCardEntry(): EXIT");
        }
    }

    private void requestPaymentType(PropertyMap properties) throws ETIMException {
        log.trace("requestPaymentType(): ENTER");

        try {
            // A PAYMENT_TYPES value in the request overrides the setting. Each pair of commas
            // collapses once, so the default 'CREDIT,,,' becomes 'CREDIT,,' and yields the single
            // option CREDIT, which displayPrompt returns without showing the form.
            String options = properties.getString("PAYMENT_TYPES",
                    super.settings.getString("PAYMENT_TYPES", "CREDIT,,,"))
                    .replace(",,", ",");

            // Four option controls, 2 to 5, with cancel on 6; any options beyond four are ignored.
            this.displayPrompt(properties, super.settings.getString("PAYMENT_FORM", "ET_PAY"),
                    "PAYMENT_TYPE", options, 6, 2, 3, 4, 5);
        } finally {
            log.trace("requestPaymentType(): EXIT");
        }
    }

    private void requestPayPal(PropertyMap properties) throws ETIMException {
        log.trace("requestPayPal(): ENTER");

        try {
            // A single procedure carries the whole exchange; the keys it reads and sets are
            // determined by its own build and parse.
            this.submitOne(properties, FormAgentProcedures.PayPalEntry);
        } finally {
            log.trace("requestPayPal(): EXIT");
        }
    }

    private void requestPIN(PropertyMap properties) throws ETIMException {
        log.trace("requestPIN(): ENTER");

        try {
            // As with PayPal, one procedure performs the whole PIN exchange, and only logging
            // wraps it.
            this.submitOne(properties, FormAgentProcedures.PINEntry);
        } finally {
            log.trace("requestPIN(): EXIT");
        }
    }

    private void requestPostalCode(PropertyMap properties) throws ETIMException {
        try {
            // Allows at most ten entries. Each rejected entry shows an error box and redraws the
            // form.
            for(int i = 0; i < 10; ++i) {

                properties.putString("FORM_NAME", super.settings.getString("ZC_FORM",
                        "ET_ZC"));

                this.submit(properties,
                        FormAgentProcedures.ResetState,
                        FormAgentProcedures.InitializeForm,
                        FormAgentProcedures.ShowForm);

                this.submitOne(properties, FormAgentProcedures.ListenForEvent);

                if(FormElement.EventType.get(properties) != FormElement.EventType.KEYPAD)
                    throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing event from postal code entry");

                if(2 != properties.getInteger("CONTROL_ID", -1))
                    throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing event from postal code entry");

                String data = properties.getString("CONTROL_DATA", "");
                if('3' == data.charAt(0))
                    throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");

                String[] values = data.split(",", 3);
                if(values.length < 2)
                    throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing event from postal code entry");

                // The length is checked on the trimmed text, but the stored value is the untrimmed
                // field. For example, '12345' and '123456789' pass, while '1234' does not.
                String zip = values[1].trim();

                if (zip.length() == 5 || zip.length() == 9) {
                    properties.putString("CUSTOMER_ZIP", values[1]);
                    break;
                } else {
                    properties.putString("TITLE", "Error");
                    properties.putString("TEXT", "Zip code must be 5 or 9 digits long");
                    properties.put("BUTTON_TYPE", FormElement.ButtonType.NONE);
                    properties.put("BLOCKED_STATUS", FormElement.MessageBlockStatus.FALSE);
                    properties.put("ICON_TYPE", FormElement.IconType.INFO);

                    // The box is non-blocking and is hidden after 2.5 seconds, so the loop
                    // continues without waiting for the customer.
                    submitOne(properties, FormAgentProcedures.ShowMessageBox);

                    try {
                        Thread.sleep(2500);     // keep the message visible for 2.5 seconds
                    } catch(InterruptedException e) {
                        // An interrupt only shortens the wait; it is logged and the retry
                        // continues.
                        log.error("error occured: {}", e.getMessage());
                    }

                    submitOne(properties, FormAgentProcedures.HideMessageBox);
                }
            }

            // After ten rejected entries no CUSTOMER_ZIP is set, and the result is treated as a
            // customer cancel.
            if(!properties.containsKey("CUSTOMER_ZIP"))
                throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");
        } finally {
            // CUSTOMER_ZIP is the only value this method adds that is left in the map.
            properties.removeElements("CONTROL_DATA", "CONTROL_ID", "EVENT_TYPE",
                    "FORM_NAME","BUTTON_TYPE", "BUTTON_PRESS", "BLOCKED_STATUS",
                    "ICON_TYPE", "TEXT", "TITLE");
        }
    }

    private void requestSignature(PropertyMap properties) throws ETIMException {
        log.trace("requestSignature(): ENTER");

        try {
            properties.putString("FORM_NAME", super.settings.getString("SIGNATURE_FORM",
                    "ET_SIG"));

            properties.put("PRESENTATION_MODE", FormElement.PresentationMode.NORMAL);

            // Signature parameters and coordinates are set between loading and showing the form.
            // The capture then runs as a separate exchange.
            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.SetSignatureParameters,
                    FormAgentProcedures.SetSignatureCooridinates,
                    FormAgentProcedures.ShowForm);

            this.submitOne(properties, FormAgentProcedures.SignatureCapture);

            // The raw SIGNATUREDATA text from the capture is replaced by its Base64 form using the
            // platform charset; for example, 'AB' becomes 'QUI='. With no capture data, the result
            // is empty.
            properties.putString("SIGNATUREDATA",
                    DatatypeConverter.printBase64Binary(properties.getString(
                            "SIGNATUREDATA", "").getBytes()));
        } finally {
            properties.removeElements("FORM_NAME", "PRESENTATION_MODE");

            log.trace("requestSignature(): EXIT");
        }
    }

    private void requestTrackData(PropertyMap properties) throws ETIMException {
        log.trace("requestTrackData(): ENTER");

        try {
            // A swipe is tried up to MAXBADSWIPECOUNT times. A value of 0 or less skips the loop,
            // and the method returns without TRACK_DATA.
            final int maxAttempt = super.settings.getInteger("MAXBADSWIPECOUNT",
                    DeviceSettings.MAXBADSWIPECOUNT_DEFAULT);

            for(int attempt = 0; attempt < maxAttempt; ++attempt) {
                try {
                    properties.putString("FORM_NAME", super.settings.getString("SWIPE_FORM",
                            "ET_SWIPE"));

                    // Device information is refreshed on every attempt, in the same batch that
                    // shows the swipe form.
                    this.submit(properties,
                            FormAgentProcedures.ResetState,
                            FormAgentProcedures.GetDeviceInformation,
                            FormAgentProcedures.InitializeForm,
                            FormAgentProcedures.ShowForm);

                    this.submitOne(properties, FormAgentProcedures.CardSwipe);

                    final String type = properties.getString("PAYMENT_TYPE", "CREDIT");
                    final String trk1 = properties.getString("TRACK_I", null);
                    final String trk2 = properties.getString("TRACK_II", null);

                    // A swipe with neither track counts as a failed attempt and is retried like
                    // any other error.
                    if (null == trk1 && null == trk2) {
                        log.error("TRACK I and TRACK II are not present");
                        throw new ETIMException(ResultCode.NO_DATA, "reading CardSwipe");
                    } else {
                        TrackOrder order = TrackOrder.TWO_ONE;  // default

                        // GIFT uses its own order preference and every other payment type uses the
                        // credit one. PAYMENT_TYPE defaults to CREDIT.
                        final String giftPref = super.settings.getString("TRACK_DATA_ORDER_PREF_GIFT", "2-1");
                        final String creditPref = super.settings.getString("TRACK_DATA_ORDER_PREF_CREDIT", "1-2");

                        String pref = "GIFT".equals(type) ? giftPref : creditPref;

                        // The preference text is matched case-insensitively against each
                        // TrackOrder's string form; if nothing matches, TWO_ONE is kept.
                        for(TrackOrder o : TrackOrder.values()) {
                            if(pref.equalsIgnoreCase(o.toString())) {
                                order = o;
                                break;
                            }
                        }

                        String data;

                        if (TrackOrder.TWO_ONE == order) {
                            data = null != trk2 ? trk2 : trk1;
                        } else data = null != trk1 ? trk1 : trk2;

                        if (null != data) {
                            log.debug("setting TRACK {} to TRACK_DATA field",
                                    null != trk1 && trk1.hashCode() == data.hashCode() ? "I" : "II");
                            properties.putString("TRACK_DATA", data);
                        }

                        // Any swipe with at least one track ends the retries.
                        break;
                    }

                } catch (ETIMException e) {
                    // throw immediately if cancelled or devices are disconnected
                    if (ResultCode.CANCELATION == e.resultCode || ResultCode.DEVICE_CONNECTION == e.resultCode) {
                        // A cancel or a lost connection aborts at once. Other errors are swallowed
                        // so another swipe can be tried.
                        throw e;
                    } else if ((maxAttempt - 1) == attempt) {   // last allowed swipe failed
                        // Only the last attempt's error becomes DEVICE_FAILURE, and the underlying
                        // exception is not attached.
                        throw new ETIMException(ResultCode.DEVICE_FAILURE, "reading CardSwipe");
                    }
                } finally {
                    // Cleared after each attempt, so the next attempt starts without the previous
                    // attempt's variables.
                    properties.removeElements("VARIABLES", "FORM_NAME");
                }
            }
        } finally {
            log.trace("requestTrackData(): EXIT");
        }
    }

    private void showETIMVersion(PropertyMap properties) throws ETIMException {
        try {
            // Controls 3 and 4 each get one caption. The comma in PROP_VALUE separates the version
            // text from the last-update text, matching the two SetFormProperty entries.
            properties.putString("CONTROL_ID", "3,4");
            properties.putString("PROP_NAME", FormElement.Property.CAPTION
                    + "," + FormElement.Property.CAPTION);
            properties.putString("PROP_VALUE", "ETIM Version: " + ETIMManifest.VERSION + ", "
                    + "Last Update: " + ETIMManifest.LAST_UPDATED);
            properties.putString("FORM_NAME", super.settings.getString("VERSION_FORM", "ET_VERSION"));

            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.SetFormProperty,
                    FormAgentProcedures.SetFormProperty,
                    FormAgentProcedures.ShowForm);
        } finally {
            properties.removeElements("FORM_NAME", "CONTROL_ID", "PROP_NAME", "PROP_VALUE");
        }
    }

    private void showInitial(PropertyMap properties) throws ETIMException {
        try {
            properties.putString("FORM_NAME", super.settings.getString("INIT_FORM",
                    "ET_INIT"));

            // Shows the configured initial form with no customer input; FORM_NAME is the only key
            // staged.
            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.ShowForm);

        } finally {
            properties.remove("FORM_NAME");
        }
    }

    private void showProgress(PropertyMap properties) throws ETIMException {
        log.trace("showProgress(): ENTER");

        try {
            properties.putString("FORM_NAME", super.settings.getString("PROGRESS_FORM",
                    "ET_PRO"));

            // Same display-only sequence as showInitial, with the progress form.
            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.ShowForm);

        } finally {
            properties.remove("FORM_NAME");

            log.trace("showProgress(): EXIT");
        }
    }

    private void showResult(PropertyMap properties) {
        try {
            // RESULT is looked up in the shared ResultSettings, falling back to the trimmed code
            // itself. An absent RESULT shows 'See Cashier'.
            String result = properties.getString("RESULT", "See Cashier").trim();

            String prettyResult = ResultSettings.sharedInstance().getString(result,
                    result);

            properties.putString("CONTROL_ID", "2");
            properties.put("PROP_NAME", FormElement.Property.CAPTION);
            properties.putString("PROP_VALUE", prettyResult);
            properties.putString("FORM_NAME", super.settings.getString("RESULT_FORM",
                    "ET_RESULT"));

            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.SetFormProperty,
                    FormAgentProcedures.ShowForm);

            // RESULT_SHOW_TIMEOUT is in seconds; for example, 5 keeps the result on screen for
            // 5000 ms, and this call blocks for that whole time.
            final int timeout = super.settings.getInteger("RESULT_SHOW_TIMEOUT", DeviceSettings.RESULT_SHOW_TIMEOUT_DEFAULT) * 1000;

            try {
                Thread.sleep(timeout);
            } catch(InterruptedException e) {
                log.warn("error during Thread.Sleep(): ", e);
            }
        } catch(ETIMException e) {
            // Device errors are logged rather than thrown, so a failed result display neither
            // waits nor stops the action list.
            log.error(e.getMessage());
        } finally {
            properties.removeElements("FORM_NAME",
                    "CONTROL_ID", "PROP_NAME", "PROP_VALUE");
        }
    }

    private void showShutdown(PropertyMap properties) {
        try {
            // Two captions on controls 1 and 2, split at the comma: 'eTIM Server' and 'has
            // shutdown'.
            properties.putString("CONTROL_ID", "1,2");
            properties.putString("PROP_NAME", FormElement.Property.CAPTION
                    + "," + FormElement.Property.CAPTION);
            properties.putString("PROP_VALUE", "eTIM Server,has shutdown");
            properties.putString("FORM_NAME", super.settings.getString("SHUTDOWN_FORM",
                    "ET_SHTDN"));


            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.SetFormProperty,
                    FormAgentProcedures.SetFormProperty,
                    FormAgentProcedures.ShowForm);

        } catch(ETIMException e) {
            // As in showResult, errors are only logged, so the display never fails the action
            // list.
            log.error(e.getMessage());
        } finally {
            properties.removeElements("CONTROL_ID", "PROP_NAME",
                    "PROP_VALUE", "FORM_NAME");
        }
    }

    private void showSignatureUpload(PropertyMap properties) throws ETIMException {
        log.trace("showSignatureUpload(): ENTER");

        try {
            properties.putString("FORM_NAME", super.settings.getString("SIG_UPLOAD_FORM",
                    "ET_SI_UP"));

            // Display-only form shown during signature upload; FORM_NAME is removed on every exit.
            this.submit(properties,
                    FormAgentProcedures.ResetState,
                    FormAgentProcedures.InitializeForm,
                    FormAgentProcedures.ShowForm);

        } finally {
            properties.remove("FORM_NAME");
            log.trace("showSignatureUpload(): EXIT");
        }
    }

    //========================================================
    // PRIVATE METHODS
    //========================================================

    private final void submit(PropertyMap properties, Procedure... procedures) throws ETIMException {
        // Sends all procedures as one XBATCH message: the header, then FS, then each built command
        // separated by RS, as in XBATCH FS cmdA RS cmdB. The reply is read only if at least one
        // procedure expects a response.
        log.debug("creating new batch command");

        //  build batch command
        StringBuilder buffer = new StringBuilder(procedures.length * 45)
                .append("XBATCH").append(FormAgentDevice.FS);

        // Holds only the procedure names, used for logging.
        StringBuilder command = new StringBuilder(procedures.length * 45);

        boolean first = true;
        boolean hasResponse = false;

        for(Procedure cmd : procedures) {
            if(first) first = false;
            else {
                buffer.append(FormAgentDevice.RS);
                command.append(", ");
            }

            log.trace("adding {} command to batch", cmd.name());

            buffer.append(cmd.build(properties, super.settings));
            command.append(cmd.name());

            // One procedure that expects a reply is enough to make the whole batch wait for one
            // read.
            if(!hasResponse && cmd.hasResponse())
                hasResponse = true;
        }


        //  transmit command to the device
        log.debug("transmitting batch to device: {}", command);
        // The flag tells the client whether a reply will follow this write.
        this.client.writeAll(buffer.toString().getBytes(), hasResponse);


        //  fetch response from the device
        String data = "";
        if(hasResponse) {
            log.trace("some commands have response.. waiting");
            data = new String(this.client.readAvailable(true));
            log.debug("received response");
        } else {
            log.trace("non-response commands... skipping wait");
        }


        //  parse response
        log.trace("unwrapping batch response: {}", command);

        // The reply is split on RS and handed to the procedures by position, the i-th response to
        // the i-th procedure. With fewer responses than procedures, the later ones are not parsed.
        // When no read happened, the empty string splits into one element, so only the first
        // procedure's parse runs, with an empty response.
        String[] responses = data.split(String.valueOf(FormAgentDevice.RS));

        for(int i = 0; i < responses.length && i < procedures.length; ++i) {
            log.trace("parsing {} command", procedures[i].name());
            procedures[i].parse(properties, super.settings, this.client,
                    responses[i]);
        }

        log.debug("finished processing {} commands", procedures.length);
    }

    /**
     * Single-command form of submit, without the batch header. parse always runs, with an empty
     * response when no reply is awaited.
     */
    private final void submitOne(PropertyMap properties, Procedure procedure) throws ETIMException {
        log.trace("creating device request for {}", procedure.name());

        String command = procedure.build(properties, super.settings);

        //  transmit command to the device
        log.debug("transmitting command: {}", procedure.name());
        this.client.writeAll(command.getBytes(), procedure.hasResponse());


        //  fetch response from device
        String response = "";
        if(procedure.hasResponse()) {
            log.trace("command has response.. waiting");
            response = new String(this.client.readAvailable(true));
            log.debug("received response");
        } else {
            log.trace("non-response command... skipping wait");
        }


        //  parse response
        log.trace("parsing {} command", procedure.name());
        procedure.parse(properties, super.settings, this.client, response);
        log.debug("finished processing {}", procedure.name());
    }

    private void performDeviceRequest(PropertyMap properties) throws ETIMException {
        // Both flags default to enabled, so by default the call waits for a reply and returns it.
        boolean hasResponse = properties.hasEnabled("HAS_RESPONSE", true);
        boolean block = properties.hasEnabled("BLOCK", true);
        String data = properties.getString("DEVICE_REQUEST_HEX", "");

        String request;
        // FETCH_RESPONSE sends an empty write, so only the read happens and it collects a reply
        // still pending from an earlier request.
        if("FETCH_RESPONSE".equals(data)) request = "";
        else {
            // Input of two characters or fewer is rejected. Otherwise the hex is decoded, and the
            // first character and last two characters of the decoded text are dropped before
            // sending.
            if(data.length() > 2) {
                data = new String(Data.parseHexString(data));
                request = data.substring(1, data.length() - 2); // drops the first and the last two characters
            } else {
                throw new ETIMException("DEVICE_REQUEST_HEX must have at least 3 bytes");
            }
        }

        log.debug("processing command: LegacyPassthru");
        // The bytes go to the client unchanged, without a batch header or procedure framing.
        this.client.writeAll(request.getBytes(), hasResponse);

        // The reply is stored as hex. Without a reply or blocking, a fixed confirmation text is
        // stored instead.
        if(hasResponse || block)
            properties.put("DEVICE_RESPONSE_HEX",
                    Data.printHexString(this.client.readAvailable(false)));
        else
            properties.put("DEVICE_RESPONSE_HEX", "COMMAND executed successfully");
    }
}
