package com.solralio.etim.server;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code WebServer} is used to support incoming web connections. It serves
 * static pages from the {@code html} directory and handles requests sent to
 * {@code /process}.
 * <p>
 * This {@code WebServer} is based on the Jetty instrumentation and technology.
 * 
 */
public final class WebServer implements ETIMServer {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(WebServer.class);

	private ServerSettings serverProperties;
	private org.eclipse.jetty.server.Server server;
	private volatile boolean shouldShutdown = false;

	/**
	 * Configures this server with the given settings prior to running it.
	 * 
	 * @param serverProperties
	 *            the properties object of the server being configured.
	 */
	public void configure(ServerSettings serverProperties) {
		this.serverProperties = serverProperties;
	}

	/**
	 * Returns the current connection count of the web servlet.
	 */
	@Override
	public int getCurrentCount() {
		// Counts come from static WebServlet counters shared by all servlet instances.
		return WebServlet.getCurrentConnections();
	}
	
	/**
	 * This returns the name of the server being run.
	 * 
	 * @return the name of the server being run.
	 */
	@Override
	public String getName() {
		return "WebServer";
	}

	/**
	 * Returns the total connection count of the web servlet.
	 */
	@Override
	public long getTotalCount() {
		return WebServlet.getTotalConnections();
	}
		
	/**
	 * Returns {@code true} if the {@link WebServer} server instance is
	 * running and accepting incoming connections.
	 * 
	 * @return {@code true} if the {@link WebServer} is running.
	 */
	@Override
	public boolean isRunning() {
		boolean running = false;

		// The server is null until run() creates it.
		if (null != server) {
			running = server.isRunning();
		}

		return running;
	}
		
	/**
	 * This method is called to check if the {@link WebServer} is shutting
	 * down at this point in time.
	 * 
	 * @return {@code true} if the {@link WebServer} is shutting down,
	 *         {@code false} otherwise.
	 */
	@Override
	public boolean isShuttingDown() {
		return shouldShutdown;

	}

	/**
	 * Starts the Jetty server and keeps it running until a shutdown is
	 * requested.
	 */
	@Override
	public void run() {
		LOGGER.debug("run() ENTER");
		server = new Server();
		Connector connector = null;

		// configure() must be called before run().
		if (serverProperties.isCommunicationModeSSL()) {
			LOGGER.info("run() eTIM Server is listening for connections using SSL");
			SSLContext sslContext;
			String trustManagerFactoryAlgorithm;
			String keystoreFilePath;
			String keystoreFilePassword;
			String keyManagerPassword;

			try {
				trustManagerFactoryAlgorithm = serverProperties
						.getSSLCertAlgorithm();
				keystoreFilePath = serverProperties.getSSLCertFilePath();
				keyManagerPassword = serverProperties.getKeyPairEntryPassword();
				keystoreFilePassword = serverProperties.getKeyStorePassword();

				// As in SocketServer, one algorithm name and one keystore supply both key and
				// trust managers.
				KeyManagerFactory keyManagerFactory = KeyManagerFactory
						.getInstance(trustManagerFactoryAlgorithm);
				KeyStore keyStore = KeyStore.getInstance("JKS");
				FileInputStream fis = new FileInputStream(new File(
						keystoreFilePath));

				keyStore.load(fis, keystoreFilePassword.toCharArray());
				fis.close();
				keyManagerFactory.init(keyStore,
						keyManagerPassword.toCharArray());

				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(trustManagerFactoryAlgorithm);
				trustManagerFactory.init(keyStore);
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagerFactory.getKeyManagers(),
						trustManagerFactory.getTrustManagers(), null);

				SslSocketConnector sslSocketConnector = new SslSocketConnector();
				sslSocketConnector.setSslContext(sslContext);
				connector = sslSocketConnector;
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
				// On SSL setup failure the server is never started and shouldShutdown stays false.
				// ServerState then sees this server as neither running nor shutting down.
				return;
			}
		} else {
			LOGGER.warn("run() SSL is not configured. Please configure SSL or secure the network");
			connector = new SocketConnector();
		}

		connector.setPort(serverProperties.getPort());
		// Connections idle for 10 seconds are closed.
		connector.setMaxIdleTime(10000);
		server.addConnector(connector);

		// Graceful shutdown allows all current requests that have threads to
		// finish processing.
		server.setGracefulShutdown(1000);
		// Jetty registers a JVM shutdown hook that stops the server when the process exits.
		server.setStopAtShutdown(true);

		// setup servlets and attach to server
		DefaultServlet defaultServlet = new DefaultServlet();
		ServletHolder servletHolder = new ServletHolder(defaultServlet);
		// Static files are served without memory-mapping, and directory listings are refused.
		servletHolder.setInitParameter("useFileMappedBuffer", "false");
		servletHolder.setInitParameter("dirAllowed", "false");

		ServletContextHandler servletContextHandler = new ServletContextHandler();

		// The relative "html" path resolves against the process working directory.
		servletContextHandler.setResourceBase("html");
		// The exact "/process" mapping takes precedence over the "/" default servlet, which serves
		// everything else.
		servletContextHandler.addServlet(WebServlet.class, "/process");
		servletContextHandler.addServlet(servletHolder, "/");

		HandlerCollection handlerCollection = new HandlerCollection();
		handlerCollection.addHandler(servletContextHandler);

		server.setHandler(handlerCollection);

		try {
			server.start();
			// Polling every 5 seconds means shutdown() takes effect up to 5 seconds later.
			while (!shouldShutdown) {
				LOGGER.trace("run() waiting 5000 ms to check if server should shutdown");
				Thread.sleep(5000L);
			}
			// stop() begins the graceful shutdown, and join() waits until the server threads have
			// finished.
			server.stop();
			server.join();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		} finally {
			LOGGER.debug("run() EXIT");
		}
	}

	/**
	 * Stops any more incoming connections and shuts down all communication
	 * handling threads.
	 */
	@Override
	public void shutdown() {
		this.shouldShutdown = true;
	}
	
}
