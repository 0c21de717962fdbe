package com.solralio.etim.server;

/**
 * A listener of the eTIM server (the socket server or the web server), run in a
 * thread of its own and watched through {@link ServerState}.
 */
public interface ETIMServer extends Runnable {

	/** The number of requests being served now. */
	int getCurrentCount();

	/** The number of requests served since the start. */
	long getTotalCount();

	String getName();

	boolean isRunning();

	boolean isShuttingDown();

	/** Stops accepting requests and closes the listener. */
	void shutdown();
}
