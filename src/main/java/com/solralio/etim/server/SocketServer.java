package com.solralio.etim.server;

import com.solralio.etim.common.StopWatch;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.XmlElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SocketServer class encapsulates the basic socket server implementation.
 * A thread pool is used to pool worker threads that actually carry out the
 * task at hand.
 * 
 */
public class SocketServer implements ETIMServer {
	
	// This logger should only be used for logging statistical info.
	private static final Logger monitor = LoggerFactory.getLogger("Monitor");

	private static final Logger log = LoggerFactory
			.getLogger(SocketServer.class);

	/*
	 * The ThreadLocal<> below was created since SimpleDateFormat objects are
	 * not safe to use across threads.
	 */
	private static ThreadLocal<SimpleDateFormat> dateTimeFormatter = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z'('Z')'");
		}
	};

	private ServerSettings serverProperties = null;

	private ServerSocket serverSocket;
	private volatile boolean shouldShutdown = false;

	/**
	 * Threads are created on demand, one per connection in progress, with no upper bound.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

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
	 * This method is called to get the current connection count for the server.
	 * 
	 * @return the current connection count for the server, could be zero, but
	 *         not less than.
	 */
	@Override
	public int getCurrentCount() {
		// The Worker counters are static, so this count covers every SocketServer in the process.
		return Worker.getCurrentConnections();
	}

	/**
	 * This returns the name of the server being run.
	 * 
	 * @return the name of the server being run.
	 */
	@Override
	public String getName() {
		return "SocketServer";
	}

	/**
	 * This method is called to get the total connection count for the server.
	 * 
	 * @return the total connection count for the server, could be zero, but not
	 *         less than.
	 */
	@Override
	public long getTotalCount() {
		return Worker.getTotalConnections();
	}

	/**
	 * Returns {@code true} if the {@link SocketServer} server instance is
	 * running and accepting incoming connections.
	 * 
	 * @return {@code true} if the {@link SocketServer} is running and accepting
	 *         incoming connections.
	 */
	@Override
	public boolean isRunning() {
		boolean running = false;

		// The socket is null until run() creates it, and stays null if creation fails.
		if (null != serverSocket) {
			running = !serverSocket.isClosed();
		}

		return running;
	}

	/**
	 * This method is called to check if the {@link SocketServer} is shutting
	 * down at this point in time.
	 * 
	 * @return {@code true} if the {@link SocketServer} is shutting down,
	 *         {@code false} otherwise.
	 */
	@Override
	public boolean isShuttingDown() {
		return shouldShutdown;
	}

	/**
	 * This runnable method is performed as a separate thread in order to accept
	 * client connections. Each client connection then gets its own worker
	 * thread from a <i>thread pool</i>.
	 */
	@Override
	public void run() {
		log.trace("run() starting socket server");

		try {
			// configure() must be called before run(). Otherwise the error handlers below also
			// fail when they read the port.
			if (serverProperties.isCommunicationModeSSL()) {
				log.info("THE eTIM SERVER IS CONFIGURED TO RUN IN SSL MODE");
				/*
				 * In order for the SocketServer to start in SSL communication
				 * mode, several different types of objects/items, including a
				 * SSLContext, SSLServerSocketFactory, individual passwords,
				 * etc. are required.
				 */
				String certAlgorithm = serverProperties.getSSLCertAlgorithm();
				String certFilePath = serverProperties.getSSLCertFilePath();
				String keyPairEntryPassword = serverProperties
						.getKeyPairEntryPassword();
				String keyStorePassword = serverProperties
						.getKeyStorePassword();

				// The same algorithm name and keystore serve both the key managers and the trust
				// managers.
				KeyManagerFactory keyManagerFactory = KeyManagerFactory
						.getInstance(certAlgorithm);
				KeyStore keyStore = KeyStore.getInstance("JKS");
				FileInputStream fis = new FileInputStream(new File(certFilePath));

				keyStore.load(fis, keyStorePassword.toCharArray());
				fis.close();
				keyManagerFactory.init(keyStore,
						keyPairEntryPassword.toCharArray());

				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(certAlgorithm);
				trustManagerFactory.init(keyStore);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagerFactory.getKeyManagers(),
						trustManagerFactory.getTrustManagers(), null);
				serverSocket = sslContext.getServerSocketFactory()
						.createServerSocket(serverProperties.getPort());
				log.info("SSL server started sucessfully");
			} else {
				log.info("THE eTIM SERVER IS CONFIGURED TO RUN IN NON SSL MODE");
				ServerSocketFactory serverSocketFactory = ServerSocketFactory
						.getDefault();
				serverSocket = serverSocketFactory.createServerSocket(
						serverProperties.getPort());
			}
			// accept() wakes every 30 seconds, so a shutdown request is noticed within about 30
			// seconds even with no clients.
			serverSocket.setSoTimeout(30000);
		} catch (IOException ioe) {
			log.error("ERROR CREATING SERVER SOCKET ON PORT <"
							+ serverProperties.getPort() + ">",
					ioe);
			log.error("INITIATE SOCKETSERVER SHUTDOWN. . .");
			// Marking the server as shutting down lets ServerState report the failure, and
			// isRunning() stays false.
			shouldShutdown = true;

			return;
		} catch (Exception e) {
			log.error("ERROR CREATING SERVER SOCKET ON PORT <"
							+ serverProperties.getPort() + ">",
					e);
			log.error("INITIATE SOCKETSERVER SHUTDOWN. . .");
			shouldShutdown = true;

			return;
		}

		while (!shouldShutdown && serverSocket.isBound()) {
			try {
				monitor.debug("Waiting for connection. . .");

				Socket clientSocket = serverSocket.accept();

				Worker connection = new Worker(clientSocket);
				threadPool.execute(connection);
			} catch (SocketTimeoutException e) {
				monitor.trace("Socket timeout ({})... refreshing", e.getMessage());
			} catch (IOException e) {
				log.error("Error Getting Client Socket Connection: ", e);
			}
		}

		log.info("ETIMServer has been shutdown.");
		log.info("Ending ETIMSocketServer.");

		try {
			serverSocket.close();
		} catch (IOException e) {
			log.error("error while closing socket: ", e);
		}
	}

	/**
	 * Stops any more incoming connections and shuts down all communication
	 * handling threads.
	 */
	@Override
	public void shutdown() {
		shouldShutdown = true;
	}

	private static class Worker implements Runnable {
		private static final Logger log = LoggerFactory.getLogger(Worker.class);

		/*
		 * The following atomic variables are being used for the purposes of
		 * Monitoring.
		 */
		private static AtomicLong requestCounter = new AtomicLong(0);
		private static AtomicInteger activeRequestCounter = new AtomicInteger(0);

		/* The name of a request's root element, after any declaration or comment. */
		private static final Pattern ROOT_ELEMENT = Pattern.compile("(?:<[?!][^>]*>\\s*)*<([^\\s/>]*)");

		/* Returns how many current connections the server has.
		 * 
		 * @return The current number of connections to the server.
		 */
		static int getCurrentConnections() {
			return activeRequestCounter.intValue();
		}

		/* Returns the running total of connections to the server. The return
		 * value gets incremented every time the server receives a connection
		 * from a client.
		 * 
		 * @return The running total of connections to the server.
		 */
		static long getTotalConnections() {
			return requestCounter.longValue();
		}

		private Socket socket = null;

		public Worker(Socket socket) {
			this.socket = socket;
			log.info("Got Connection from <"
					+ socket.getRemoteSocketAddress() + ">");
		}

		@Override
		public void run() {
			StopWatch sw = StopWatch.startNew();
			try {
				log.info("execution started @ {}",
						dateTimeFormatter.get().format(new Date()));
				// Incremented before any work and decremented in the finally below, so the count
				// stays balanced even when reading fails.
				activeRequestCounter.addAndGet(1);
				// Pool threads are reused, so each connection renames its thread. The total
				// counter advances here, once per started worker.
				Thread.currentThread().setName(
						"SOCKET-" + requestCounter.addAndGet(1l) + "@"
								+ socket.getInetAddress().getHostAddress());
				log.debug("run(): " + "ENTER");

				log.debug("read request.. start");
				ByteArrayOutputStream strb = new ByteArrayOutputStream(4000);
				InputStream is = new BufferedInputStream(
						socket.getInputStream());
				for (int i = is.read(); -1 != i; i = is.read()) {
					strb.write(i);

					// chances are pretty good that if's there's more than one
					// byte available, it's part of the request that started
					// arriving, so keep going if we can...
					for (int count = is.available(); count > 0; count--) {
						strb.write(is.read());
					}

					/*
					 * small amount of time passes here and if there is any
					 * remaining data in the input buffer, it will be available
					 * to read immediately.
					 */
					try {
						// The short pause gives the rest of the request time to arrive, so the
						// available() check below reflects it.
						Thread.sleep(2);
					} catch (InterruptedException ie) {
						log.warn("error during Thread.Sleep(): ", ie);
					}

					// read more if we can, or while the rest of the request is
					// still on its way...if not, build and submit the request
					String fullRequest = new String(strb.toByteArray(),
							StandardCharsets.UTF_8);
					// The request is processed only when nothing more is pending and the root
					// element is closed. "<REQUEST><A/>" keeps reading, while
					// "<REQUEST><A/></REQUEST>" is processed.
					if (0 == is.available() && isWhole(fullRequest.trim())) {
						XmlElement response = null;

						try {
							log.info("received {} bytes of data",
									strb.size());
							XmlElement xmlRequest = XmlElement
									.load(fullRequest.trim());
							// A root element with no content is treated as a malformed request.
							if (null == xmlRequest || 0 == xmlRequest.size()) {
								throw new ETIMException(
										"Invalid Transaction Format");
							}
							log.info(String.format(
									"executing transaction: %n%s",
									xmlRequest.toXmlString()));

							response = RequestHandler.process(xmlRequest);
						} catch (ETIMException e) {
							log.warn("response contains an error");
							response = new XmlElement("RESPONSE");
							response.putString(
									"TERMINATION_STATUS",
									e.resultCode.result.terminationStatus
											.toString());
							response.putString("RESULT",
									e.resultCode.result.toString());
							response.putString("RESULT_TEXT",
									e.getMessage());
						} catch (Throwable e) {
							log.error("response contains an error");
							response = new XmlElement("RESPONSE");
							response.putString(
									"TERMINATION_STATUS",
									"FAILURE");
							response.putString("RESULT",
									"UNKNOWN");
							response.putString("RESULT_TEXT",
									e.getMessage());
						} finally {
							// The response is null only if building an error reply threw. The
							// client still gets this reply before that exception propagates.
							if (null == response) {
								response = new XmlElement("RESPONSE");
								response.putString(
										"TERMINATION_STATUS",
										"INDETERMINATE");
								response.putString(
										"RESULT",
										"UNKNOWN");
								response.putString(
										"RESULT_TEXT",
										"Internal application error; please check logs");
							}

							log.info("returning response: \r\n{}", response);
							String respStr = response.toXmlString(true, false);
							byte[] bytes = respStr.getBytes(StandardCharsets.UTF_8);
							log.info("returning {} bytes of data", bytes.length);
							OutputStream os = new BufferedOutputStream(
									socket.getOutputStream());
							os.write(bytes);
							os.flush();
							log.debug("wrote response");
						}

						// no more data to read, done...
						if (0 == is.available()) {
							log.debug("read request.. finish");
							break;
						}
					}
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			} finally {
				activeRequestCounter.addAndGet(-1);
				if (null != socket) {
					try {
						socket.close();
					} catch (IOException ioe) {
						log.error(ioe.getMessage());
					}
				}
				sw.stop();
				log.info("execution ended @ {}",
						dateTimeFormatter.get().format(new Date()));
				log.debug("total execution time: {}", sw.toString());
			}
		}

		/*
		 * Whether the whole request has come in: its root element is closed,
		 * or it does not start like an XML element at all (the parser then
		 * tells what is wrong with it).
		 */
		private static boolean isWhole(String request) {
			Matcher root = ROOT_ELEMENT.matcher(request);
			// An empty request or one not starting with '<' counts as whole, so the parser reports
			// the error instead of the worker waiting for more data.
			if (!root.lookingAt()) {
				return true;
			}
			// This handles a self-closing root. In "<R a='1'/>" the first '>' is at index 9, the
			// last character, and index 8 is '/'. A plain "<R>" is not whole.
			int end = request.indexOf('>', root.end());
			return request.endsWith("</" + root.group(1) + ">")
					|| (request.length() - 1 == end && '/' == request.charAt(end - 1));
		}
	}
}
