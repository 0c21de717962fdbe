package com.solralio.etim.installer.util;

/**
 * Checked exception, so every caller must catch or declare install failures.
 */
public class InstallException extends Exception {
	/**
	 * Serial id
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Constructor.
     * @param s The error message.
     */
    public InstallException(String s) {
        super(s);
    }
}
