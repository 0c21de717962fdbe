/*
 * Stand-in for the maker's com.solralio.encryption_1_0_0 library, which no
 * registry serves.
 */
package com.solralio.encryption_1_0_0;

public class EncryptionManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptionManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
