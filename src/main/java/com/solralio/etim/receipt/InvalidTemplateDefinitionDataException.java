/*
 * Checked exception that carries a message and, optionally, the underlying cause up to callers
 * that must declare or catch it.
 */
package com.solralio.etim.receipt;

public class InvalidTemplateDefinitionDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidTemplateDefinitionDataException(String message) {
        super(message);
    }

	public InvalidTemplateDefinitionDataException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
