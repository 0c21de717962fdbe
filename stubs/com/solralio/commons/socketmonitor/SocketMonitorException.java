/*
 * Stand-in for the maker's com.solralio.commons library (socketmonitor), which no
 * registry serves.
 */
package com.solralio.commons.socketmonitor;

public class SocketMonitorException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocketMonitorException(String message, Throwable cause) {
		super(message, cause);
	}
}
