/*
 * Collects the string constants the receipt code shares: settings keys, labels, type names,
 * language codes and defaults. The class is final and its constructor private, so it cannot be
 * instantiated from outside and its values are read through the class name.
 */
package com.solralio.etim.receipt;

public final class ReceiptConstants {

	private ReceiptConstants() {		
	}
	
	public static final String TEMPLATE_NAME 			= "TEMPLATE_NAME";
	public static final String TEMPLATE_SAMPLE_IMAGE 	= "TEMPLATE_SAMPLE_IMAGE";
	public static final String TEMPLATE_FILE_PATH 		= "TEMPLATE_FILE_PATH";
	public static final String USER 					= "USER";

	/**
	 * initialize compares the TEMPLATE_NAME setting to this value ignoring case and, on a match,
	 * leaves receipts unconfigured.
	 */
	public static final String NO_TEMPLATE 				= "No Template";
	public static final String MIN 						= "(MIN)";
	public static final String MAX 						= "(MAX)"; 
	public static final String DEFAULT 					= "(DEFAULT).";
	public static final String DISPLAY_STRING 			= "(DISPLAY STRING)";
	public static final String TYPE 					= "(TYPE)";
	public static final String LANGUAGE 				= "(LANGUAGE)";

	public static final String STRING_TYPE 				= "STRING";
	public static final String FILE_PATH_TYPE 			= "FILE_PATH";

	public static final String IMAGE 					= "IMAGE";
	/**
	 * Concatenation of compile-time constants, so it is itself a constant with the value
	 * IMAGE_BASE64.
	 */
	public static final String IMAGE_BASE_64 			= IMAGE+ "_BASE64";

	public static final String NULL 					= "null";
	
	public static final String LANGUAGE_CODE_ENGLISH 	= "en";
	public static final String LANGUAGE_CODE_FRENCH 	= "fr";
	
	public static final String LC_EN_CHECK_APPROVAL 			= "en-check-approval";
	public static final String LC_EN_CHECK_DECLINE 				= "en-check-decline";
	public static final String LC_EN_CHECK_DECLINE_MEMBER_BANK 	= "en-check-decline-member-bank";
	public static final String LC_EN_CHECK_REVERSAL 			= "en-check-reversal";

	public static final String DEFAULT_LANGUAGE 				= "English";
	/**
	 * Same value as LANGUAGE_CODE_ENGLISH, so the default lookup in getReceiptData finds the
	 * required English template.
	 */
	public static final String DEFAULT_LANGUAGE_CODE 			= LANGUAGE_CODE_ENGLISH;

}
