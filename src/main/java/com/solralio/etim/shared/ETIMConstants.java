package com.solralio.etim.shared;

import java.awt.Dimension;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A class defining some of the constants used with ETIM and the
 * desired behavior such that it is reusable among different use
 * cases.
 */
public final class ETIMConstants
{
	/**
	 * Each key string equals its constant's name, except TIP_AMNT. Changing a value changes the
	 * key that is read and written, and whether RESTRICTED_FIELDS matches it.
	 */
	public static final String ACCT_NUM = "ACCT_NUM";

	public static final String ACTIVATE = "ACTIVATE";

	public static final String ADD_VALUE = "ADD_VALUE";

	public static final String AUTH_CODE = "AUTH_CODE";

	public static final String BALANCE = "BALANCE";

	public static final String BIN_MATCH = "BIN_MATCH";

	public static final String CARDHOLDER = "CARDHOLDER";

	public static final String CASH_BENEFITS = "CASH_BENEFITS";

	public static final String CASHBACK_AMNT = "CASHBACK_AMNT";

	public static final String CLIENT_ID = "CLIENT_ID";

	public static final String COMMAND = "COMMAND";

	public static final String COMMERCIAL = "COMMERCIAL";

	public static final String COMPLETION = "COMPLETION";

	public static final String CREDIT = "CREDIT";

	public static final String CREDIT_PLAN_NBR = "CREDIT_PLAN_NBR";

	public static final String CTROUTD = "CTROUTD";

	public static final String CUSTOMER_PHONE = "CUSTOMER_PHONE";

	public static final String CUSTOMER_ZIP = "CUSTOMER_ZIP";

	public static final String DEACTIVATE = "DEACTIVATE";

	public static final String DEBIT = "DEBIT";

	public static final String DEVICE = "DEVICE";

	public static final String DEVICEKEY = "DEVICEKEY";

	public static final String DEVTYPE = "DEVTYPE";

	public static final String EBT = "EBT";

	public static final String EBT_TYPE = "EBT_TYPE";

	public static final String ENTRY_MODE = "ENTRY_MODE";

	public static final String ETIM_MODIFIER = "ETIM_MODIFIER";

	public static final String EXP_DATE = "EXP_DATE";

	public static final String EXP_MONTH = "EXP_MONTH";

	public static final String EXP_YEAR = "EXP_YEAR";

	public static final String FOOD_STAMP = "FOOD_STAMP";

	public static final String FUNCTION_TYPE = "FUNCTION_TYPE";

	public static final String GIFT = "GIFT";

	public static final String GIFT_CLOSE = "GIFT_CLOSE";

	public static final String INQUIRY = "INQUIRY";

	public static final String INTRN_SEQ_NUM = "INTRN_SEQ_NUM";

	public static final String KEY_SERIAL_NUMBER = "KEY_SERIAL_NUMBER";

	public static final String LOG = "LOG";

	public static final String LOGDATA = "LOGDATA";

	public static final String MAC_BLOCK = "MAC_BLOCK";

	public static final String MAC_REVERSAL = "MAC_REVERSAL";

	public static final String MAC_UPDATE = "MAC_UPDATE";

	/**
	 * MANUAL_ENTER and MANUAL_ENTRY are distinct keys and are not interchangeable.
	 */
	public static final String MANUAL_ENTER = "MANUAL_ENTER";

	public static final String MANUAL_ENTRY = "MANUAL_ENTRY";

	public static final String MIMETYPE = "MIMETYPE";

	public static final String PAYMENT = "PAYMENT";

	public static final String PAYMENT_MEDIA = "PAYMENT_MEDIA";

	public static final String PAYMENT_TYPE = "PAYMENT_TYPE";

	public static final String CHECK = "CHECK";

	/**
	 * This is the same string as CREDIT. Like every constant here, it is a compile-time constant
	 * that Java inlines into callers, so a changed value takes effect only after those callers are
	 * recompiled.
	 */
	public static final String PAYMENT_TYPE_DEFAULT = CREDIT;

	public static final String PAYPAL = "PAYPAL";

	public static final String PIN_BLOCK = "PIN_BLOCK";

	public static final String POST_AUTH = "POST_AUTH";

	public static final String PRE_AUTH = "PRE_AUTH";

	public static final String PRESENT_FLAG = "PRESENT_FLAG";

	public static final String PRIV_LBL = "PRIV_LBL";

	public static final String REACTIVATE = "REACTIVATE";

	public static final String RECEIPT_DATA = "RECEIPT_DATA";

	public static final String RECEIPT_TEXT = "RECEIPT_TEXT";

	public static final String REF_TROUTD = "REF_TROUTD";

	public static final String REFERENCE = "REFERENCE";

	public static final String REGISTER = "REGISTER";

	public static final String REMOVE_VALUE = "REMOVE_VALUE";

	public static final String REPORT = "REPORT";

	public static final String RESET = "RESET";

	public static final String RESPONSE = "RESPONSE";

	public static final String RESPONSE_TEXT = "RESPONSE_TEXT";

	public static final String RESULT = "RESULT";

	public static final String RESULT_CODE = "RESULT_CODE";

	public static final String RESYNC_KEY = "RESYNC_KEY";

	public static final String RETURN = "RETURN";

	public static final String REVERSAL = "REVERSAL";

	public static final String SALE = "SALE";

	public static final String SERIAL_NUM = "SERIAL_NUM";

	public static final String SETTLE = "SETTLE";

	public static final String SHUTDOWN = "SHUTDOWN";

	public static final String SIGNATURE = "SIGNATURE";

	public static final String SIGNATURE_FILE = "SIGNATURE_FILE";

	public static final String SIGNATURE_RESULT_CODE = "SIGNATURE_RESULT_CODE";

	public static final String SIGNATURE_RESPONSE_TEXT = "SIGNATURE_RESPONSE_TEXT";

	/**
	 * This is a MIME type value, not a map key.
	 */
	public static final String MIME_TYPE_TIFF = "image/tiff";

	public static final String SIGNATUREDATA = "SIGNATUREDATA";

	public static final String STATUS = "STATUS";

	public static final String TERMINATION_STATUS = "TERMINATION_STATUS";

	public static final String TID_INFO = "TID_INFO";

	public static final String TIME = "TIME";

	/**
	 * The constant name says AMNT, but the key string is TIP_AMOUNT. Callers must use the constant
	 * rather than retype the name.
	 */
	public static final String TIP_AMNT = "TIP_AMOUNT";

	public static final String TRACK_DATA = "TRACK_DATA";

	public static final String TRACK_I = "TRACK_I";

	public static final String TRACK_II = "TRACK_II";

	public static final String TRACK_III = "TRACK_III";

	public static final String TRANS_AMOUNT = "TRANS_AMOUNT";

	public static final String TRANSACTION = "TRANSACTION";

	public static final String TROUTD = "TROUTD";

	public static final String VOICE_AUTH = "VOICE_AUTH";

	public static final String VOID = "VOID";

	public static final String VSP_SERIALNUM = "VSP_SERIALNUM";

	/**
	 * Width 85 and height 25 pixels, shared by every caller.
	 */
	public static final Dimension PREFERRED_JBUTTON_SIZE = new Dimension(85, 25);
	/**
	 * The value inserted between versioned files in the vfitibase file
	 */
	public static final String VFITIBASE_REGEX_DELIM = "\\<VFITIBASE\\>";

	/**
	 * The name of the vfitibase directory
	 */
	public static final String VFITIBASE_DIR_NAME = "vfitibase";

	/**
	 * The name of the VFITI directory
	 */
	public static final String VFITI_DIR_NAME = "vfiti";

	/**
	 * The name of the VFIV directory
	 */
	public static final String VFIV_DIR_NAME = "vfiv";

	/**
	 * The name of the props directory
	 */
	public static final String PROPS_DIR_NAME = "props";

	/**
	 * The name of the certs directory
	 */
	public static final String CERTS_DIR_NAME = "certs";

	/**
	 * The name of the archive directory
	 */
	public static final String ARCHIVE_DIR_NAME = "archive";

	/**
	 * The name of the etim configuration files directory
	 */
	public static final String CONFIG_PROPS_DIR_NAME = "configprops";
	
	/**
	 * The path for the config props directory.
	 */
	public static final String CONFIG_PROPS = "." + File.separator + ARCHIVE_DIR_NAME + File.separator + CONFIG_PROPS_DIR_NAME;

	/**
	 * The name of the props zip file
	 */
	public static final String PROPS_ZIP = "props.zip";

	/**
	 * The name of the ETIM system props file
	 */
	public static final String ETIMSYSTEM_PROPS_FILE_NAME = "etimsystem.properties";

	/**
	 * The name of the ETIM props file
	 */
	public static final String ETIM_PROPS_FILE_NAME = "etim.properties";

	/**
	 * The name of the props used for selecting the payment processor
	 */
	public static final String PAYMENT_PROCESSOR_PROPS_FILE_NAME = "paymentprocessor.properties";

	/**
	 * The name of the props used for selecting the client ID
	 */
	public static final String CLIENTID_PROPS_FILE_NAME = "clientid.properties";

	/**
	 * The name of the props used for selecting the Device Factory
	 */

	public static final String DEVICE_FACTORY_PROPS_FILE_NAME = "devicetype.properties";

	/**
	 * The name of the props used for selecting the Device
	 */

	public static final String DEVICE_PROPS_FILE_NAME = "device.properties";

	/**
	 * The name of the XML that holds the card table
	 */
	public static final String CARD_TABLE_XML_FILE_NAME = "CardTable.xml";

	/**
	 * The RITA classpath extension
	 */
	public static final String CLASSPATHS_RITA = "classpaths";

	/**
	 * The string value for boolean false
	 */
	public static final String FALSE_STRING = "FALSE";

	/**
	 * The string value for boolean true
	 */
	public static final String TRUE_STRING = "TRUE";

	/**
	 * The name of the receipt.properties file
	 */
	public static final String RECEIPT_PROPS_FILE_NAME = "receipt.properties";

	/**
	 * The name of the template directory
	 */
	public static final String TEMPLATE_DIR_NAME = "templates";

	/**
	 * The certificate directory
	 */
	public static final String CERT_DIR = "./" + CERTS_DIR_NAME;

	/**
	 * The authorization file name.
	 */
	public static final String AUTH_FILE_NAME = PROPS_DIR_NAME + File.separator + "admin.xml";

	/**
	 * Matching is by exact, case-sensitive string, so a field is restricted only if its key
	 * appears here exactly as written. The list is unmodifiable, so add or remove throws
	 * UnsupportedOperationException. Entries that appear twice do not change lookups. Because it
	 * is protected in a final class, only code in this package can read it.
	 */
	protected static final List<String> RESTRICTED_FIELDS = Collections.unmodifiableList(Arrays.asList(new String[]
	{
			"ABA_NUM", ACCT_NUM, "ADDITIONAL_DATA", "ADD_REQ_INFO",
			"ACCOUNTNUMBER", "CARD_ACCOUNT_NBR",
			"CES_ACCT_NUM", "CLIENT_KEY",
			"CURRENT_ACCT_NUM", "CUST_DATA_FIELD",
			"CID", "CVV2", "CVD",
			"CVV2_DATA", "C_ABA_NUM", "CARDVERIFICATIONVALUE",
			"DB_KSN", "DECRYPTED_ACCT_NUM", DEVICEKEY,
			"DL_NUMBER", "ACCT_NUM_CVV2", "DT_PIN",
			"CUSTOMER_SSN", "DUKPT", "EXP_DATE", "EXP_MONTH",
			EXP_YEAR, "EXPIRATIONMONTH", "EXPIRATIONYEAR",
			"FIELD002", "FIELD004", "FIELD005",
			"FIELD006", "FIELD035", "FIELD045",
			"FIELD052", "FIELD053", "FIELD061",
			"FIELD120", "FIRST_NINE", "FTP_PASSWORD",
			"FTP_USER", "FTP_USERNAME", "FTPPWD",
			"GETI_USER_ID", "GETI_USER_PWD",
			"GIFT_SECURITY_CODE", "GLOB_PRIVATE_DATA", KEY_SERIAL_NUMBER,
			"KEYSERIALNUMBER", "MAG_DATA", "MERCH_PW",
			"MERCH_SITE_PW", "MERCH_TERM_PW", "MERCHANTKEY",
			"MICR", "NETCONNECT_PWD", "NETCONNECT_USR",
			"NEW_SECURE_ID", "OLD_SECURE_ID",
			"PARAM_CARD_ACCOUNT_NBR", "PARAM_CARD_EXP_DATE",
			"PASSWORD", "PAYEE_DL_NUMBER", "PAYEE_SSN",
			"PIN", "PINDATA", PIN_BLOCK, "PIN_NUMBER",
			"PID_PASSWORD", "PW", "PYTS_ACCOUNT_NUMBER",
			"PINBLOCK", "RESELLERKEY", RESYNC_KEY,
			"SECURITY_CONTROL_INFO", "SECURITY_DATA", SERIAL_NUM,
			"SETTLEMENT_FILE_PASSWORD", "SID_PASSWORD",
			"MPS_CARDHOLDER_ACCT", "SYS_ADMIN_PW",
			"TARGET_ACCT_NUM", "TARGET_EMB_NUM",
			"TMP_ACCT_NUM", "TMP_EXP_MONTH",
			"TMP_EXP_YEAR", TRACK_DATA, TRACK_I, TRACK_II, "TRACK_III",
			"TRACK_I_ANSI", "TRACK1", "TRACK2",
			"TRACK2", "TRACK3", "TRACKI",
			"TRACKII", "TRACKIII", "USER_PW",
			"CC_EXPMONTH", "CC_EXPYEAR", "CC_NUMBER",
			"CNP_SECURITY", "EC_ACCOUNT", "EC_ID_EXP_DD",
			"EC_ID_EXP_MM", "EC_ID_EXP_YY", "EXPIRY",
			"ISP_ECHO_ID", "ISP_PIN", "MERCHANT_ECHO_ID",
			"MERCHANT_PIN", "PAN", "PACKETS",
			"TRACK1", "TRACK2"
	}));

	/**
	 * The class holds only constants.
	 */
	private ETIMConstants()
	{
		// Prevent instantiation
	}
}
