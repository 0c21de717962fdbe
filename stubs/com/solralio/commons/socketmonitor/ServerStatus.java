/*
 * Stand-in for the maker's com.solralio.commons library (socketmonitor), which no
 * registry serves: what a SocketMonitor asks the monitored server.
 */
package com.solralio.commons.socketmonitor;

public interface ServerStatus {

	/** The answer to one monitor request. */
	byte[] getStatus(byte[] request);

	/** Told when the monitor itself fails. */
	void updateSocketMonitorException(SocketMonitorException exception);
}
