package com.solralio.etim.formagent;

import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PresentFlag;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.ResultCode;

/**
 * The FormAgent commands FormAgentDevice sends, one constant a command.
 * <p>
 * A command is its code and its fields, each after an FS; several go in one
 * XBATCH (see FormAgentDevice.submit). A command that answers gets back its own
 * code and the reply fields, each after an FS; in a batch the answers are
 * joined by RS, one part a command (empty for the commands that do not answer).
 * A status field reads 0 done, 1 not available on the terminal, 3 canceled
 * by the cardholder; anything else is a failure.
 */
enum FormAgentProcedures implements Procedure {

    /** 72: back to the idle state, the form is cleared. */
    ResetState("72", 0),

    /** XIFM FORM_NAME: loads the form. */
    InitializeForm("XIFM", 0) {
        @Override
        Object[] fields(PropertyMap properties, PropertyMap settings) throws ETIMException {
            // An absent FORM_NAME fails with MISSING_REQUIRED_PARAMETER before anything is sent;
            // an empty one is sent as it is.
            return new Object[]{ require(properties, FormElement.FORM_NAME) };
        }
    },

    /** XSFM [PRESENTATION_MODE]: shows the loaded form; answers its status. */
    ShowForm("XSFM", 2) {
        @Override
        Object[] fields(PropertyMap properties, PropertyMap settings) {
            FormElement.PresentationMode mode = FormElement.PresentationMode.get(properties);
            // NONE sends no field, so the command is the bare code "XSFM" and the terminal picks
            // its own mode.
            return FormElement.PresentationMode.NONE == mode ? new Object[0] : new Object[]{ mode };
        }

        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) throws ETIMException {
            // replyFields 2 makes sure reply[1], the status, is there.
            checkStatus(reply[1], "showing form");
        }
    },

    /**
     * XSPV control property type value: sets a property of the form's next control.
     * CONTROL_ID, PROP_NAME and PROP_VALUE list one entry a control, comma separated;
     * each use takes the first entry off (the last control takes the rest of PROP_VALUE).
     */
    SetFormProperty("XSPV", 0) {
        @Override
        Object[] fields(PropertyMap properties, PropertyMap settings) throws ETIMException {
            // This is read before takeFirst shortens CONTROL_ID. Take CONTROL_ID "1,2", PROP_NAME
            // "a,b" and PROP_VALUE "x,y,z": the first use sends 1 a x and leaves "2", "b", "y,z".
            // The second use is the last and sends 2 b "y,z".
            boolean last = !require(properties, FormElement.CONTROL_ID).contains(",");
            String control = takeFirst(properties, FormElement.CONTROL_ID);
            String name = takeFirst(properties, FormElement.PROP_NAME);
            // The last control gets PROP_VALUE whole, so commas inside its value survive; an
            // absent PROP_VALUE sends an empty value.
            String value = last ? properties.getString(FormElement.PROP_VALUE, "")
                    : takeFirst(properties, FormElement.PROP_VALUE);
            // PROP_TYPE is not consumed, so a given type applies to every control of the list.
            Object type = properties.get(FormElement.PROP_TYPE);
            // With no PROP_TYPE the type is the one FormElement.Property lists for the property
            // name.
            if(null == type)
                type = FormElement.Property.get(name).propertyType;
            return new Object[]{ control, name, type, value };
        }
    },

    /** XRTB control TEXT: replaces the text of a text box. */
    ReplaceTextBoxText("XRTB", 0) {
        @Override
        Object[] fields(PropertyMap properties, PropertyMap settings) throws ETIMException {
            // Only the first CONTROL_ID entry is used, and the list is left as it is for later
            // commands.
            return new Object[]{ require(properties, FormElement.CONTROL_ID).split(",")[0],
                    properties.getString(FormElement.TEXT, "") };
        }
    },

    /** XEVT: waits for the cardholder; answers event type, control id and its data. */
    ListenForEvent("XEVT", 4) {
        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) {
            // replyFields 4 makes sure reply[1] to reply[3] exist; empty fields are stored as
            // empty strings.
            properties.putString(FormElement.EVENT_TYPE, reply[1]);
            properties.putString(FormElement.CONTROL_ID, reply[2]);
            properties.putString(FormElement.CONTROL_DATA, reply[3]);
        }
    },

    /** XSMB title text icon buttons blocked: shows a message box over the form. */
    ShowMessageBox("XSMB", 0) {
        @Override
        Object[] fields(PropertyMap properties, PropertyMap settings) {
            return new Object[]{ properties.getString(FormElement.TITLE, ""),
                    properties.getString(FormElement.TEXT, ""),
                    FormElement.IconType.get(properties),
                    FormElement.ButtonType.get(properties),
                    FormElement.MessageBlockStatus.get(properties) };
        }
    },

    /** XHMB: hides the message box. */
    HideMessageBox("XHMB", 0),

    /** XGVR: answers model, FormAgent version and OS version. */
    GetVersion("XGVR", 4) {
        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) {
            // The same keys as GetDeviceInformation, so whichever of the two runs last wins.
            properties.putString("DEVICE_MODEL", reply[1]);
            properties.putString(SettingsConstants.DEVICE_APP_VERSION, reply[2]);
            properties.putString("DEVICE_OS_VERSION", reply[3]);
        }
    },

    /** XGKS: answers the keys loaded in the terminal's key store. */
    GetKeyStore("XGKS", 2) {
        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) {
            properties.putString("DEVICE_KEYSTORE", reply[1]);
        }
    },

    /** XDVR: shows the terminal's versions on its screen. */
    DisplayVersion("XDVR", 0),

    /** XGCV name...: answers name=value for each of the comma-separated VARIABLES. */
    GetVariable("XGCV", 1) {
        @Override
        Object[] fields(PropertyMap properties, PropertyMap settings) throws ETIMException {
            // Trailing commas are dropped and runs of commas count as one, so "A,,B," sends the
            // two fields A and B.
            return require(properties, FormElement.VARIABLES).replaceAll(",+$", "").split(",+");
        }

        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) {
            // replyFields 1 asks only for the echoed code; each further field is one name=value
            // pair.
            for(int i = 1; i < reply.length; ++i) {
                // Limit 2 keeps any further '=' in the value: "X=a=b" stores X as "a=b". A field
                // with no '=' stores an empty value.
                String[] variable = reply[i].split("=", 2);
                properties.putString(variable[0], variable.length > 1 ? variable[1] : "");
            }
        }
    },

    /** XGDI: answers model, FormAgent version and serial number. */
    GetDeviceInformation("XGDI", 4) {
        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) {
            properties.putString("DEVICE_MODEL", reply[1]);
            properties.putString(SettingsConstants.DEVICE_APP_VERSION, reply[2]);
            properties.putString("VSP_SERIALNUM", reply[3]);
        }
    },

    /** XMCE: the cardholder keys the card in; answers status, account number and MMYY. */
    ManualCardEntryVSP("XMCE", 4) {
        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) throws ETIMException {
            // The status is checked first, so a canceled or failed entry leaves the properties
            // untouched.
            checkStatus(reply[1], "manual card entry");
            // The length is checked first, so the substrings below cannot throw.
            if(reply[3].length() != 4)
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing manual card entry");
            properties.putString("ACCT_NUM", reply[2]);
            try {
                // parseInt drops leading zeros, so "0526" stores EXP_MONTH "5" and EXP_YEAR "26".
                // Non-digits end up as UNEXPECTED_DATA.
                properties.putString("EXP_MONTH", String.valueOf(Integer.parseInt(reply[3].substring(0, 2))));
                properties.putString("EXP_YEAR", String.valueOf(Integer.parseInt(reply[3].substring(2))));
            } catch(NumberFormatException e) {
                throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing manual card entry");
            }
        }
    },

    /** XPPE: the cardholder enters phone number and PayPal PIN; answers status, phone, PIN block. */
    PayPalEntry("XPPE", 4) {
        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) throws ETIMException {
            checkStatus(reply[1], "PayPal entry");
            properties.putString("CUSTOMER_PHONE", reply[2]);
            properties.putString("PIN_BLOCK", reply[3]);
        }
    },

    /** XPIN ACCT_NUM: the cardholder enters the PIN; answers status, PIN block and key serial number. */
    PINEntry("XPIN", 4) {
        @Override
        Object[] fields(PropertyMap properties, PropertyMap settings) throws ETIMException {
            return new Object[]{ require(properties, "ACCT_NUM") };
        }

        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) throws ETIMException {
            checkStatus(reply[1], "PIN entry");
            properties.putString("PIN_BLOCK", reply[2]);
            properties.putString("KEY_SERIAL_NUMBER", reply[3]);
        }
    },

    /** XSSP seconds: how long the terminal waits for the signature (BLOCK_TIMEOUT). */
    SetSignatureParameters("XSSP", 0) {
        @Override
        Object[] fields(PropertyMap properties, PropertyMap settings) {
            // The value comes from the device settings, not from the request properties.
            return new Object[]{ settings.getInteger("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT) };
        }
    },

    /** XSSC x1 y1 x2 y2: the signature box of the form, from the SIGN_BOX_* settings. */
    SetSignatureCooridinates("XSSC", 0) {
        @Override
        Object[] fields(PropertyMap properties, PropertyMap settings) {
            return new Object[]{
                    settings.getInteger(SettingsConstants.SIGN_BOX_START_X_COORDINATES,
                            SettingsConstants.SIGN_BOX_START_X_COORDINATES_DEFAULT),
                    settings.getInteger(SettingsConstants.SIGN_BOX_START_Y_COORDINATES,
                            SettingsConstants.SIGN_BOX_START_Y_COORDINATES_DEFAULT),
                    settings.getInteger(SettingsConstants.SIGN_BOX_END_X_COORDINATES,
                            SettingsConstants.SIGN_BOX_END_X_COORDINATES_DEFAULT),
                    settings.getInteger(SettingsConstants.SIGN_BOX_END_Y_COORDINATES,
                            SettingsConstants.SIGN_BOX_END_Y_COORDINATES_DEFAULT) };
        }
    },

    /** XSCP: the cardholder signs; answers status and the signature captured. */
    SignatureCapture("XSCP", 3) {
        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) throws ETIMException {
            // Only three fields are required here: code, status and signature.
            checkStatus(reply[1], "capturing signature");
            properties.putString("SIGNATUREDATA", reply[2]);
        }
    },

    /** XCSW: the cardholder swipes; answers status, track 1 and track 2 as read (with sentinels). */
    CardSwipe("XCSW", 4) {
        @Override
        void read(PropertyMap properties, PropertyMap settings, String[] reply) throws ETIMException {
            checkStatus(reply[1], "reading CardSwipe");
            // The format code is part of the start that is stripped, so TRACK_I holds neither it
            // nor the sentinels.
            String track1 = strip(reply[2],
                    settings.getString(SettingsConstants.TRACK1_START_SENTINEL, SettingsConstants.TRACK1_START_SENTINEL_DEFAULT)
                    + settings.getString(SettingsConstants.TRACK1_FORMAT_CODE, SettingsConstants.TRACK1_FORMAT_CODE_DEFAULT),
                    settings.getString(SettingsConstants.TRACK1_END_SENTINEL, SettingsConstants.TRACK1_END_SENTINEL_DEFAULT));
            String track2 = strip(reply[3],
                    settings.getString(SettingsConstants.TRACK2_START_SENTINEL, SettingsConstants.TRACK2_START_SENTINEL_DEFAULT),
                    settings.getString(SettingsConstants.TRACK2_END_SENTINEL, SettingsConstants.TRACK2_END_SENTINEL_DEFAULT));
            // An empty track comes back from strip as null and is skipped; a missing separator
            // throws UNEXPECTED_DATA.
            if(null != track1) {
                // account number ^ cardholder name ^ expiry and discretionary data
                String[] parts = split(track1, settings.getString(SettingsConstants.TRACK1_ACCOUNT_NUMBER_SEPARATOR,
                        SettingsConstants.TRACK1_ACCOUNT_NUMBER_SEPARATOR_DEFAULT), "Track I");
                // The name is the text before the second separator, trimmed of padding.
                String name = split(parts[1], settings.getString(SettingsConstants.TRACK1_CARD_HOLDER_NAME_SEPARATOR,
                        SettingsConstants.TRACK1_CARD_HOLDER_NAME_SEPARATOR_DEFAULT), "Track I")[0];
                properties.putString("ACCT_NUM", parts[0]);
                properties.putString("CARDHOLDER", name.trim());
                properties.putString("TRACK_I", track1);
            }
            // This runs after track 1, so when both tracks are read, ACCT_NUM holds the track 2
            // account number.
            if(null != track2) {
                // account number = expiry and discretionary data
                properties.putString("ACCT_NUM", split(track2, settings.getString(
                        SettingsConstants.TRACK2_ACCOUNT_NUMBER_SEPARATOR,
                        SettingsConstants.TRACK2_ACCOUNT_NUMBER_SEPARATOR_DEFAULT), "Track II")[0]);
                properties.putString("TRACK_II", track2);
            }
            // This is set even when both tracks came back empty with status 0.
            properties.putString("PRESENT_FLAG", PresentFlag.MAGSTRIPE.toString());
            properties.putString("ENTRY_MODE", PresentFlag.MAGSTRIPE.entryMode);
        }
    };

    /**
     * ASCII 28, the field separator.
     */
    private static final char FS = (char) 28;

    private final String code;
    private final int replyFields;

    FormAgentProcedures(String code, int replyFields) {
        this.code = code;
        this.replyFields = replyFields;
    }

    @Override
    public boolean hasResponse() {
        // A command with replyFields 0 gets no reply, and parse ignores its reply string.
        return 0 < replyFields;
    }

    @Override
    public String build(PropertyMap properties, PropertyMap settings) throws ETIMException {
        StringBuilder command = new StringBuilder(code);
        for(Object field : fields(properties, settings)) {
            // Each field is appended as its string form, so enums and Integers go out as their
            // toString text.
            command.append(FS).append(field);
        }
        return command.toString();
    }

    @Override
    public void parse(PropertyMap properties, PropertyMap settings, FormAgentClient client, String reply)
            throws ETIMException {
        if(!hasResponse())
            return;
        // Limit -1 keeps trailing empty fields, such as an empty track 2, so the count below still
        // sees them.
        String[] fields = reply.split(String.valueOf(FS), -1);
        // The reply must echo the command's own code, which guards against reading another
        // command's answer.
        if(!code.equals(fields[0]))
            throw new ETIMException(ResultCode.UNEXPECTED_DATA, "reading " + name() + " response");
        // Fewer fields than replyFields fail. More are accepted, because GetVariable relies on
        // that.
        if(fields.length < replyFields)
            throw new ETIMException(ResultCode.INSUFFICENT_DATA, "reading " + name() + " response");
        read(properties, settings, fields);
    }

    /** The fields of the command, after its code. */
    Object[] fields(PropertyMap properties, PropertyMap settings) throws ETIMException {
        // By default a command has no fields and is sent as its code alone.
        return new Object[0];
    }

    /** Takes the reply fields (the code first) into the properties. */
    void read(PropertyMap properties, PropertyMap settings, String[] reply) throws ETIMException {
    }

    private static String require(PropertyMap properties, String key) throws ETIMException {
        // Only an absent key fails; an empty value passes.
        String value = properties.getString(key, null);
        if(null == value)
            throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, key);
        return value;
    }

    /** The first entry of a comma-separated list; the rest stays for the next command. */
    private static String takeFirst(PropertyMap properties, String key) {
        // An absent key yields "" as the only entry. The key is rewritten only when more entries
        // follow, so the last entry stays in the map.
        String[] entries = properties.getString(key, "").split(",", 2);
        if(entries.length > 1)
            properties.putString(key, entries[1]);
        return entries[0];
    }

    /** The text before and after the first separator. */
    private static String[] split(String text, String separator, String what) throws ETIMException {
        // Only the first occurrence splits, so the second part may still hold the separator.
        int at = text.indexOf(separator);
        if(at < 0)
            throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing " + what);
        return new String[]{ text.substring(0, at), text.substring(at + separator.length()) };
    }

    /** The track without its start (and format code) and end sentinel; null when not read. */
    private static String strip(String track, String start, String end) throws ETIMException {
        // Empty means the track was not read. Any other content must carry both sentinels.
        if(track.isEmpty())
            return null;
        if(!track.startsWith(start) || !track.endsWith(end))
            throw new ETIMException(ResultCode.UNEXPECTED_DATA, "parsing track data");
        return track.substring(start.length(), track.length() - end.length());
    }

    private static void checkStatus(String status, String operation) throws ETIMException {
        switch(status) {
            case "0":   return;
            case "1":   throw new ETIMException(ResultCode.DEVICE_CONFIGURATION, operation);
            // A cancel reports the cardholder as the reason rather than the operation.
            case "3":   throw new ETIMException(ResultCode.CANCELATION, "CUSTOMER");
            default:    throw new ETIMException(ResultCode.DEVICE_FAILURE, operation);
        }
    }
}
