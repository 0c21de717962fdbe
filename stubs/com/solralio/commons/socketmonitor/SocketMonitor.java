/*
 * Stand-in for the maker's com.solralio.commons library (socketmonitor), which no
 * registry serves: serves a ServerStatus on a TCP port. Each connection sends one
 * request (such as GET_ALL_STATUS) and is answered with getStatus(request).
 */
package com.solralio.commons.socketmonitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class SocketMonitor implements Runnable {

	private final ServerSocket serverSocket;
	private final ServerStatus status;

	public SocketMonitor(int port, ServerStatus status) throws SocketMonitorException {
		this.status = status;
		try {
			this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new SocketMonitorException("Cannot listen on monitor port " + port, e);
		}
	}

	/** Serves in a daemon thread of its own. */
	public void start() {
		Thread thread = new Thread(this, "SocketMonitor");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				socket.setSoTimeout(5000);
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[1024];
				int length = in.read(buffer);
				byte[] request = Arrays.copyOf(buffer, Math.max(length, 0));
				socket.getOutputStream().write(status.getStatus(new String(request).trim().getBytes()));
				socket.getOutputStream().flush();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					status.updateSocketMonitorException(new SocketMonitorException("Monitor request failed", e));
				}
			}
		}
	}
}
