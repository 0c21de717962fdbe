package com.solralio.etim.translator.gui;

/**
 * Mutable pair. getResult() in XlateKeyPairDialog rewrites its fields in place.
 */
public class XlateKeyPair {
	/**
	 * Incoming string to be translated.
	 */
	protected String key;
	/**
	 * Translated string.
	 */
	protected String value;

	XlateKeyPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
