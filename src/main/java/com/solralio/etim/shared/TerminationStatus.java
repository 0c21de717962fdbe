/*
 * Two-valued outcome, plus a key string under which such a status can be stored.
 */
package com.solralio.etim.shared;

public enum TerminationStatus {
	FAILURE,
	SUCCESS;
	
	public static final String TERMINATION_STATUS = "TERMINATION_STATUS";

}
