package com.solralio.etim.server;

import com.solralio.commons.socketmonitor.SocketMonitor;
import com.solralio.commons.socketmonitor.SocketMonitorException;
import com.solralio.etim.bin.BinManager;
import com.solralio.etim.devices.DeviceManager;
import com.solralio.etim.payment.AccountManager;
import com.solralio.etim.payment.PaymentManager;
import com.solralio.etim.payment.ResultSettings;
import com.solralio.etim.receipt.ReceiptManager;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.Subsystem;
import com.solralio.etim.translator.XlateManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the eTIM server: starts the configured listener (the socket server, or
 * the web server when it is enabled) in its own thread, serves the server's
 * status on the monitor port, and acts on the signal files that the admin
 * command, the server monitor and the configuration utility drop in ./signal.
 */
public final class ServerManager implements Subsystem {

	private static final Logger log = LoggerFactory.getLogger(ServerManager.class);

	private static final ServerManager instance = new ServerManager();

	private static final File SIGNAL_DIR = new File("./signal");
	private static final long SIGNAL_POLL_MILLIS = 1000L;

	public static ServerManager sharedInstance() {
		return instance;
	}

	private String fileName;
	private ETIMServer server;
	private SocketMonitor socketMonitor;

	private ServerManager() {
	}

	@Override
	public void initialize(String fileName) throws ETIMException {
		this.fileName = fileName;
		// fileName must be set first, because reload reads it. The settings must be loaded before
		// they are read below.
		reload();

		ServerSettings settings = ServerSettings.sharedInstance();
		if (settings.isWebServerEnabled()) {
			WebServer webServer = new WebServer();
			webServer.configure(settings);
			server = webServer;
		} else {
			SocketServer socketServer = new SocketServer();
			socketServer.configure(settings);
			server = socketServer;
		}
		// The server is registered before its thread starts, so shutdown's wait for all servers
		// covers it.
		ServerState.sharedInstance().addServer(server);
		new Thread(server, server.getName()).start();
		log.info("initialize(): {} listening on port {}", server.getName(), settings.getPort());

		try {
			// A monitor that cannot start is recorded and logged, and the server keeps running
			// without it.
			socketMonitor = new SocketMonitor(settings.getMonitorPort(), ServerState.sharedInstance());
			socketMonitor.start();
			log.info("initialize(): monitor listening on port {}", settings.getMonitorPort());
		} catch (SocketMonitorException e) {
			ServerState.sharedInstance().updateSocketMonitorException(e);
			log.error("initialize(): {}", e.getMessage());
		}

		// A missing directory is only logged; listFiles then returns null and the watcher keeps
		// polling an empty result.
		if (!SIGNAL_DIR.isDirectory() && !SIGNAL_DIR.mkdirs()) {
			log.error("initialize(): cannot create signal directory {}", SIGNAL_DIR.getAbsolutePath());
		}
		Thread signalWatcher = new Thread(new Runnable() {
			@Override
			public void run() {
				watchSignals();
			}
		}, "SignalWatcher");
		// As a daemon thread, the watcher never keeps the process alive by itself.
		signalWatcher.setDaemon(true);
		signalWatcher.start();
	}

	/**
	 * Reads the server settings again; the listener takes a new port at its
	 * next start.
	 */
	@Override
	public void reload() throws ETIMException {
		try {
			ServerSettings.sharedInstance().load(new File(fileName));
		} catch (IOException e) {
			throw new ETIMException("loading server settings: " + fileName, e);
		}
	}

	private void watchSignals() {
		while (true) {
			File[] signals = SIGNAL_DIR.listFiles();
			if (null != signals) {
				for (File signal : signals) {
					// Names are upper-cased, so the signals match in any case; "logdebug" sets
					// DEBUG.
					String name = signal.getName().toUpperCase();
					log.info("watchSignals(): received signal {}", name);
					// The file is deleted before the signal is acted on, so each signal runs once.
					// A file that cannot be deleted runs again on every poll.
					if (!signal.delete()) {
						log.warn("watchSignals(): cannot delete signal file {}", signal);
					}
					if ("SHUTDOWN".equals(name)) {
						shutdown();
					} else if ("RELOADCONFIG".equals(name)) {
						reloadConfiguration();
					} else if (name.startsWith("LOG")) {
						// An unknown level name gives null and is ignored, leaving the level as it
						// was.
						Level level = Level.toLevel(name.substring(3), null);
						if (null != level) {
							org.apache.log4j.Logger.getRootLogger().setLevel(level);
							log.info("watchSignals(): log level set to {}", level);
						}
					}
				}
			}
			try {
				Thread.sleep(SIGNAL_POLL_MILLIS);
			} catch (InterruptedException e) {
				// An interrupt ends the watcher for good; no signal is handled after it.
				return;
			}
		}
	}

	/**
	 * Stops the listener, the monitor and the devices, then ends the process
	 * once every server is down.
	 */
	private void shutdown() {
		log.info("shutdown(): shutting down {}", server.getName());
		server.shutdown();
		// This comes after server.shutdown(), so the flag is already set when the listener wakes.
		wakeListener();
		if (null != socketMonitor) {
			socketMonitor.stop();
		}
		DeviceManager.shutdown();
		// This waits for every registered server to be down. An interrupt stops the wait, and the
		// process exits anyway.
		while (!ServerState.sharedInstance().areAllSystemsDown()) {
			try {
				Thread.sleep(SIGNAL_POLL_MILLIS);
			} catch (InterruptedException e) {
				break;
			}
		}
		ServerState.sharedInstance().removeServer(server);
		log.info("shutdown(): all servers are down. Exiting.");
		System.exit(0);
	}

	/**
	 * The socket server looks at its shutdown flag between connections: one
	 * empty connection lets it see the flag at once.
	 */
	private void wakeListener() {
		try {
			new Socket(InetAddress.getLoopbackAddress(), ServerSettings.sharedInstance().getPort()).close();
		} catch (IOException e) {
			log.debug("wakeListener(): {}", e.getMessage());
		}
	}

	/**
	 * Reads the settings of every subsystem again, as the configuration
	 * utility asks after a save.
	 */
	private void reloadConfiguration() {
		// The server settings are reloaded last. A failing subsystem is logged and does not stop
		// the others.
		Subsystem[] subsystems = { ReceiptManager.sharedInstance(), PaymentManager.sharedInstance(),
				AccountManager.sharedInstance(), DeviceManager.sharedInstance(), this };
		boolean reloaded = true;
		for (Subsystem subsystem : subsystems) {
			try {
				subsystem.reload();
			} catch (Exception e) {
				reloaded = false;
				log.error("reloadConfiguration(): {} not reloaded: {}", subsystem.getClass().getSimpleName(),
						e.getMessage());
			}
		}
		// This is outside the try, so an exception here ends the reload before the result texts
		// are read.
		BinManager.reload();
		try {
			ResultSettings.sharedInstance().load(new File("./props/resultxlate.properties"));
			XlateManager.load();
		} catch (IOException e) {
			reloaded = false;
			log.warn("reloadConfiguration(): {}", e.getMessage());
		}
		// Success is logged only when every step succeeded.
		if (reloaded) {
			log.info("reloadConfiguration(): configuration reloaded");
		}
	}
}
