/*
 * Handles client POST requests by their Content-Type. A text/xml body is read line by line, parsed
 * into an XmlElement and passed to RequestHandler.process, and the result or an error RESPONSE is
 * written back as XML. A form-urlencoded body is accepted only for FUNCTION_TYPE SERVER, and its
 * result is written as name=value pairs or as a single value picked by DATA_ONLY_KEY. Any other
 * type gets status 400 and a fixed XML body. Static atomic counters are shared across request
 * threads, and only the XML branch changes the POST counters.
 */
package com.solralio.etim.server;

import com.solralio.etim.common.StopWatch;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.XmlElement;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class provides HTTP/S implementation to process requests from client
 * application
 * 
 */
public class WebServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory
			.getLogger(WebServlet.class);

	/**
	 * Sent with status 400 when the Content-Type matches neither branch.
	 */
	private static final String FORMAT_FAILURE = "<RESPONSE><TERMINATION_STATUS>FAILURE</TERMINATION_STATUS><RESULT>ERROR</RESULT><RESPONSE_TEXT>Content-Type is not supported</RESPONSE_TEXT></RESPONSE>";

	/**
	 * SimpleDateFormat is not thread-safe, so each request thread gets its own instance for the
	 * start and end log timestamps.
	 */
	private static ThreadLocal<SimpleDateFormat> dateTimeFormatter = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z'('Z')'");
		};
	};

	private static AtomicLong totalGET = new AtomicLong(0L);

	private static AtomicLong totalPOST = new AtomicLong(0L);

	private static AtomicInteger currentGET = new AtomicInteger(0);

	private static AtomicInteger currentPOST = new AtomicInteger(0);

	/**
	 * The two counters are read one after the other, so under concurrent requests the sum is only
	 * an approximate snapshot.
	 */
	public static int getCurrentConnections() {
		return currentGET.intValue() + currentPOST.intValue();
	}

	public static long getTotalConnections() {
		return totalGET.longValue() + totalPOST.longValue();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {

		final Writer out = response.getWriter();

		// String.valueOf turns a missing content type into "null" so toLowerCase cannot throw. The
		// substring match also accepts values such as "text/xml; charset=UTF-8".
		if (String.valueOf(request.getContentType()).toLowerCase()
				.contains("text/xml")) {

			StopWatch swRequest = StopWatch.startNew();

			try {

				// Incremented inside the try so the finally block always balances it with the
				// decrement below.
				currentPOST.addAndGet(1);

				// Names the thread after the running POST count and the client address, so the
				// third POST shows as "HTTPPOST3@" followed by that address in log lines.
				Thread.currentThread().setName(
						"HTTPPOST" + totalPOST.incrementAndGet() + "@"
								+ request.getRemoteAddr());

				log.info("execution started @ {}",
						dateTimeFormatter.get().format(new Date()));

				log.debug("detected Content-Type of 'text/xml'");

				// dummy buffer initial size of 4000 characters
				final StringBuilder transaction = new StringBuilder(4000);

				Scanner scanner = new Scanner(new BufferedInputStream(
						request.getInputStream()));

				// Lines are appended without separators, so "<A>" and "</A>" on two lines become
				// "<A></A>".
				while (scanner.hasNextLine()) {
					transaction.append(scanner.nextLine());
				}

				scanner.close();

				XmlElement xmlResponse = null;

				try {

					log.debug("Starting to parse request into XMLElement object");

					XmlElement xmlRequest = XmlElement.load(transaction
							.toString().trim());

					// A null or empty parse result is turned into an ETIMException, which the
					// catch just below turns into an error RESPONSE.
					if (null == xmlRequest || 0 == xmlRequest.size()) {

						log.error("Error parsing request into XMLElement object, throwing exception");
						throw new ETIMException("Invalid Transaction Format");
					}

					log.info(String.format("executing transaction: %n%s",
							xmlRequest.toXmlString()));

					xmlResponse = RequestHandler.process(xmlRequest);

				} catch (ETIMException etime) {

					log.warn("response contains an error");
					xmlResponse = new XmlElement("RESPONSE");
					xmlResponse.putString("TERMINATION_STATUS", etime.resultCode.result.terminationStatus
									.toString());
					xmlResponse.putString("RESULT", etime.resultCode.result
							.toString());
					xmlResponse.putString("RESULT_TEXT", etime.getMessage());

				} catch (Throwable t) {

					log.error("response contains an error");
					xmlResponse = new XmlElement("RESPONSE");
					xmlResponse.putString("TERMINATION_STATUS", "FAILURE");
					xmlResponse.putString("RESULT", "UNKNOWN");
					xmlResponse.putString("RESULT_TEXT", t.getMessage());

				} finally {

					// Reached when RequestHandler.process returned null, since every throwable is
					// caught above.
					if (null == xmlResponse) {

						xmlResponse = new XmlElement("RESPONSE");
						xmlResponse.putString("TERMINATION_STATUS",
								"INDETERMINATE");
						xmlResponse.putString("RESULT", "UNKNOWN");
						xmlResponse.putString("RESULT_TEXT",
								"Internal application error; please check logs");
					}

					log.info(String.format("returning response: %n%s",
							xmlResponse.toXmlString(true, true)));

					final String xml = xmlResponse.toXmlString(true, false);

					response.setContentType("text/xml");
					response.setStatus(200);
					response.setContentLength(xml.length());

					out.append(xml);
					out.flush();
					out.close();

				}

			} finally {

				// Runs after the response is written, so the measured time includes sending it.
				swRequest.stop();

				log.info("execution ended @ {}",
						dateTimeFormatter.get().format(new Date()));

				log.debug("total execution time: {}", swRequest.toString());

				currentPOST.addAndGet(-1);
			}

		} else if (String.valueOf(request.getContentType()).toLowerCase()
				.contains("application/x-www-form-urlencoded")) {

			log.trace("detected Content-Type of 'application/x-www-form-urlencoded'");

			// Each form parameter becomes one child value; for a repeated parameter getParameter
			// yields only its first value.
			final XmlElement transaction = new XmlElement("TRANSACTION");

			XmlElement xmlResponse = null;

			try {

				final Enumeration<?> parameters = request.getParameterNames();

				while (parameters.hasMoreElements()) {

					final String parameterName = (String) parameters
							.nextElement();
					transaction.putString(parameterName, request
							.getParameter(parameterName));
				}

				if (0 == transaction.size()) {

					throw new ETIMException("Invalid Transaction Format");
				}

				final String functionType = transaction.getString(
						"FUNCTION_TYPE", null);

				// The comparison ignores case, so "server" is accepted too.
				if (null == functionType
						|| !"SERVER".equalsIgnoreCase(functionType)) {

					throw new ETIMException(
							"Content-Type: 'application/x-www-form-urlencoded' is reserved for SERVER functions");

				}

				xmlResponse = RequestHandler.process(transaction);

			} catch (ETIMException etime) {

				// Only ETIMException is caught here; other exceptions still get the INDETERMINATE
				// body from the finally block and then propagate out of doPost.
				xmlResponse = new XmlElement();
				xmlResponse.putString("TERMINATION_STATUS", etime.resultCode.result.terminationStatus
								.toString());
				xmlResponse.putString("RESULT", etime.resultCode.result
						.toString());
				xmlResponse.putString("RESULT_TEXT", etime.getMessage());

			} finally {

				if (null == xmlResponse) {

					xmlResponse = new XmlElement();
					xmlResponse.putString("TERMINATION_STATUS", "INDETERMINATE");
					xmlResponse.putString("RESULT", "UNKNOWN");
					xmlResponse.putString("RESULT_TEXT",
							"Internal application error; please check logs");
				}

				// When present and found in the response, this key makes that single value the
				// whole body.
				final String outputKey = transaction
						.getString("DATA_ONLY_KEY", null);

				StringBuilder body = new StringBuilder();

				if (null != outputKey && null != xmlResponse.get(outputKey)) {

					body.append(xmlResponse.getString(outputKey, "No Data"));

				} else {

					boolean first = true;

					// Otherwise every response entry is written as name=value joined by '&' in
					// keySet order, e.g. RESULT=X&RESULT_TEXT=Y.
					for (final String name : xmlResponse.keySet()) {

						if (first) {

							first = false;

						} else {

							body.append('&');
						}

						body.append(name);
						body.append('=');
						body.append(xmlResponse.getString(name, null));
					}
				}

				response.setContentLength(body.length());
				response.setStatus(200);
				out.append(body.toString());
				out.flush();
				out.close();

			}

		} else {

			response.setStatus(400);
			response.setContentType("text/xml");
			response.setContentLength(FORMAT_FAILURE.length());
			out.append(FORMAT_FAILURE);
			out.flush();
			out.close();
		}
	}
}
