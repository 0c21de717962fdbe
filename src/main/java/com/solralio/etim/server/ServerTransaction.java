package com.solralio.etim.server;

import com.solralio.etim.common.Function;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.LogBuffer;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @implNote This class works on an instantiation of {@link XmlElement} to
 *           perform requested transaction. If there's an exception thrown, then
 *           it gets handled by the calling class.
 * 
 */
public class ServerTransaction implements Function<XmlElement> {
	private enum ServerCommands {
		LOG, STATISTICS
	};

	private static final Logger log = LoggerFactory
			.getLogger(ServerTransaction.class);
	/**
	 * A single stateless instance is shared by all callers.
	 */
	private static final ServerTransaction instance = new ServerTransaction();

	public static ServerTransaction get() {
		return instance;
	}

	/**
	 *
	 * Handles a server command ({@code LOG} or {@code STATISTICS}) and returns
	 * an {@link XmlElement} representing a response object.
	 *
	 * @param xmlRequest
	 *            the {@link XmlElement} representing the request to be processed
	 *            and handled by this method.
	 * @return A valid {@link XmlElement} representing the outcomes of this
	 *         method.
	 */
	@Override
	public XmlElement call(XmlElement xmlRequest) throws ETIMException {
		XmlElement response = new XmlElement("RESPONSE");

		// A missing COMMAND becomes "UNKNOWN". That is not a ServerCommands constant, so valueOf()
		// throws and the catch below turns it into an ETIMException.
		String command = xmlRequest.getString("COMMAND", "UNKNOWN");
		command = command.trim().toUpperCase();

		try {
			switch (ServerCommands.valueOf(command)) {
				case LOG:
					String expression = xmlRequest
							.getString("EXPRESSION", null);
					String logData = LogBuffer.getData(expression);
					// Carriage returns are stripped first so that existing CRLF pairs do not
					// become CR CR LF. For example, "a\r\nb" becomes "a\nb" and then "a\r\nb".
					logData = logData.replace("\r", "");
					logData = logData.replace("\n", "\r\n");
					// Removing the CDATA markers keeps the log text from ending the wrapping CDATA
					// section early.
					logData = logData.replace("]]>", "");
					logData = logData.replace("<![CDATA[", "");
					logData = "<![CDATA[\r\n" + logData + "]]>";
					response.putString("LOGDATA", logData);
					break;
				case STATISTICS:
					PropertyMap statistics = ServerState.sharedInstance()
							.getStatistics();
					response.putProperties(statistics);
					break;
				// This is reached only if a constant is added to ServerCommands without its own
				// case.
				default:
					String msg = command
							+ " is an illegal argument for "
							+ "COMMAND";
					log.error(msg);
					throw new ETIMException(msg);
			}
		} catch (IllegalArgumentException e) {
			String msg = command + " is an illegal argument for "
					+ "COMMAND";
			log.error(msg);
			throw new ETIMException(msg);
		}

		// The following fields are part of the simple response object to tell
		// the client that what they requested completed successfully.
		response.putString("RESULT_CODE", "-1");

		response.putString("RESULT", "SUCCESS");

		response.putString("TERMINATION_STATUS", "SUCCESS");

		return response;
	}

	/**
	 * Private constructor. Use {@link ServerTransaction#get()} to get a ref to
	 * the dispatcher.
	 */
	private ServerTransaction() {
	}

}
