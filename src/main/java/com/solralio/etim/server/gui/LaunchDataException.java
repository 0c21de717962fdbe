package com.solralio.etim.server.gui;

/**
 * Exception that is fired when the launch data cannot be read.
 * 
 */

public class LaunchDataException extends Exception {

	/** Generated Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg
	 *            Error Message String.
	 */
	public LaunchDataException(String msg) {

		// Only the message is kept; no cause is chained.
		super(msg);
	}
}
