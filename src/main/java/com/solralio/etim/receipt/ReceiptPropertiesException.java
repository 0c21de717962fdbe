/*
 * Checked exception with a message and optional cause; initialize catches it from
 * ReceiptSettings.load and rethrows it wrapped in ETIMException.
 */
package com.solralio.etim.receipt;

public class ReceiptPropertiesException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReceiptPropertiesException(final String message) {
        super(message);
    }

	public ReceiptPropertiesException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
}
