package com.solralio.etim.server;

import com.solralio.commons.socketmonitor.ServerStatus;
import com.solralio.commons.socketmonitor.SocketMonitorException;
import com.solralio.etim.shared.PropertyMap;

import java.util.Set;

import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link ServerState} class represents the current state of the server.
 * This state information is essentially shared among all configured socket, by
 * implementing the thread-safe singleton pattern.
 * 
 */
public final class ServerState implements ServerStatus {

	private static final Logger log = LoggerFactory.getLogger(ServerState.class);

	private static final String GET_ALL_STATUS = "GET_ALL_STATUS";
	private static final byte[] REQUEST_INVALID = "REQUEST_INVALID".getBytes();

	private static final String STATUS_FORMAT_STRING = "SERVER_RUNNING:     %B%n"
			+ "CURRENT_COUNT:      %d%n"
			+ "SHUTDOWN_INITIATED: %B%n";

	/**
	 * Created when the class loads, so every caller gets the same instance without any locking.
	 */
	private static ServerState singleInstance = new ServerState();

	/**
	 * This method returns a reference to the one and only single instance of
	 * this class. This is effectively the thread-safe singleton pattern.
	 * 
	 * @return a reference to the only single instance of this class.
	 */
	public static ServerState sharedInstance() {
		return singleInstance;
	}

	/**
	 * A concurrent set, so servers can be added or removed while the status loops below iterate
	 * it.
	 */
	private final Set<ETIMServer> serverSet = new ConcurrentHashSet<ETIMServer>();

	/**
	 * This adds a new {@link ETIMServer} object to the set of objects
	 * contained in this status.
	 * 
	 * @param server
	 *            new server being added to this Server Status state.
	 */
	public void addServer(ETIMServer server) {
		serverSet.add(server);
	}

	/**
	 * This method is called to check if all of the servers in this status are
	 * in the shutdown state. The answer is only {@code true} when all of the
	 * configured servers are shutdown.
	 * 
	 * @return {@code true} if all of the servers in this state are not running,
	 *         {@code false} otherwise.
	 */
	public boolean areAllSystemsDown() {
		// An empty set reports all systems down.
		boolean allDown = true;

		for (ETIMServer server : serverSet) {
			// The loop does not break, but once one running server is seen the result stays false.
			if (allDown && server.isRunning()) {
				allDown = false;
			}
		}

		return allDown;
	}

	/**
	 * Clears the internal set of servers.
	 */
	public void clear() {
		serverSet.clear();
	}

	/**
	 * Gets the current statistics of all servers in this state.
	 * 
	 * @return a property map holding the running flag, the shutdown flag and
	 *         the current and total connection counts.
	 */
	public PropertyMap getStatistics() {
		// Both flags are ANDed over all servers, so with one running and one stopped server
		// SERVER_RUNNING is false. An empty set reports both flags true with zero counts.
		boolean running = true;
		boolean shuttingDown = true;
		int currentClientsCount = 0;
		int totalClientCount = 0;

		for (ETIMServer server : serverSet) {
			if (running) {
				running = server.isRunning();
			}

			currentClientsCount += server.getCurrentCount();
			totalClientCount += server.getTotalCount();

			if (shuttingDown) {
				/*
				 * If all of the servers are shutting down, only then is this
				 * flag set.
				 */
				shuttingDown = server.isShuttingDown();
			}
		}

		PropertyMap results = new PropertyMap();
		results.put("SERVER_RUNNING", running);
		results.put("SHUTDOWN_INITIATED", shuttingDown);
		results.put("CURRENT_COUNT", currentClientsCount);
		results.put("TOTAL_COUNT", totalClientCount);
		return results;
	}

	/**
	 * Gets the most current status of this server state. The status information
	 * will be be returned in the form of {@code byte} array.
	 * 
	 * @param request
	 *            the request being made by the client.
	 * 
	 * @return the most current status of this server state formatted as a byte
	 *         array.
	 */
	public byte[] getStatus(byte[] request) {
		// The same shared array is returned for every invalid request, so callers must not modify
		// it.
		byte[] results = REQUEST_INVALID;

		// This decodes with the platform default charset. The match ignores case but not
		// whitespace, so "get_all_status" passes and "GET_ALL_STATUS\n" is invalid.
		String stringRequest = new String(request);
		if (stringRequest.equalsIgnoreCase(GET_ALL_STATUS)) {
			boolean running = true;
			boolean shuttingDown = true;
			int currentClientCount = 0;

			for (ETIMServer server : serverSet) {
				if (running) {
					running = server.isRunning();
				}

				currentClientCount += server.getCurrentCount();

				if (shuttingDown) {
					/*
					 * If all of the servers are shutting down, only then is
					 * this flag set.
					 */
					shuttingDown = server.isShuttingDown();
				}
			}

			// %B prints TRUE or FALSE, and %n is the platform line separator. Unlike
			// getStatistics(), this reply has no total count.
			results = String.format(STATUS_FORMAT_STRING, running,
					currentClientCount, shuttingDown).getBytes();
		}

		return results;
	}

	/**
	 * This method is called for removing an {@link ETIMServer} from this status
	 * internal list of servers.
	 * 
	 * @param server
	 *            The server being removed.
	 */
	public void removeServer(ETIMServer server) {
		serverSet.remove(server);
	}

	/**
	 * This method is called to notify interested parties that a monitoring
	 * exception has occurred.
	 * 
	 * @param exception
	 *            the exception that occurred.
	 */
	public void updateSocketMonitorException(SocketMonitorException exception) {
		log.debug("SocketMonitorException occured...", exception);
	}
}
