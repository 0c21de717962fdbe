/*
 * Stand-in for the PAYware Connect payment host that eTIM's payment/PWCClient
 * posts its <TRANSACTION> XML to (INTEGRATIONURL, INTEGRATIONURL2 and ADMINURL
 * of props/paymentprocessor.properties). A plain HTTP server on 127.0.0.1 that
 * answers every request from its own values:
 * - ADMIN AUTH of a known CLIENT_ID with USER_ID and USER_PW registers a
 *   device: HEADER/SERIAL_NUM (fresh) and HEADER/DEVICEKEY (derived from the
 *   CLIENT_ID and SERIAL_NUM, so every key it issued checks out later);
 * - every other request needs a known CLIENT_ID and a SERIAL_NUM/DEVICEKEY
 *   pair it issued, or a USER_ID and USER_PW (the merchant's own login, as the
 *   diagnostic utility's host tab sends), else RESULT ERROR;
 * - PAYMENT SALE, PRE_AUTH, CREDIT (account from ACCT_NUM/EXP_MONTH/EXP_YEAR,
 *   TRACK_DATA or, for CREDIT, the TROUTD of an earlier one): a TRANS_AMOUNT of
 *   1000.00 or more is DECLINED (6); else CREDIT is CAPTURED (4), the others
 *   APPROVED (5); each gets a fresh TROUTD and INTRN_SEQ_NUM;
 * - PAYMENT VOID of a known approved TROUTD: VOIDED, RESULT_CODE 7;
 * - PAYMENT SIGNATURE: SIGNATUREDATA for a transaction named in TROUTD by its
 *   TROUTD or INTRN_SEQ_NUM is accepted;
 * - BATCH SETTLE: counts and nets the client's open approved transactions.
 * RESULT_CODE 0 is a success without a payment result, -1 an error (RESULT ERROR).
 * Usage: java standins.PaywareConnectHost <port> <CLIENT_ID>...
 * With -Djavax.net.ssl.keyStore=<JKS> -Djavax.net.ssl.keyStorePassword=<pw> it
 * serves HTTPS with that key, as the diagnostic utility's host tab asks.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PaywareConnectHost {

	private static final BigDecimal DECLINE_FROM = new BigDecimal("1000.00");

	private final HttpServer server;
	private final Set<String> clientIds;
	private final Map<String, Payment> payments = new HashMap<String, Payment>();
	private final Map<String, Payment> bySequence = new HashMap<String, Payment>();
	private final SecureRandom random = new SecureRandom();
	private long troutd;
	private long sequence = System.currentTimeMillis() / 1000;

	/** One payment the host has answered. */
	private static final class Payment {
		String clientId, troutd, sequence, pan, result;
		BigDecimal amount;
		boolean credit, voided, settled;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java standins.PaywareConnectHost <port> <CLIENT_ID>...");
			System.exit(1);
		}
		boolean https = null != System.getProperty("javax.net.ssl.keyStore");
		new PaywareConnectHost(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length),
				https ? SSLContext.getDefault() : null);
		System.out.println("PAYware Connect stand-in on http" + (https ? "s" : "") + "://127.0.0.1:" + args[0]
				+ "/ for CLIENT_ID "
				+ Arrays.asList(args).subList(1, args.length));
	}

	public PaywareConnectHost(int port, Collection<String> clientIds) throws IOException {
		this(port, clientIds, null);
	}

	/** Serves HTTPS with the key of the given context, plain HTTP without one. */
	public PaywareConnectHost(int port, Collection<String> clientIds, SSLContext ssl) throws IOException {
		this.clientIds = new HashSet<String>(clientIds);
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (null == ssl) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = httpsServer;
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String response;
		try {
			response = answer(parse(exchange.getRequestBody()));
		} catch (Exception e) {
			response = error("Invalid request: " + e.getMessage());
		}
		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.toByteArray()))
				.getDocumentElement();
		Map<String, String> request = new HashMap<String, String>();
		for (Node node = root.getFirstChild(); null != node; node = node.getNextSibling()) {
			if (node instanceof Element) {
				request.put(node.getNodeName().toUpperCase(), node.getTextContent().trim());
			}
		}
		return request;
	}

	private synchronized String answer(Map<String, String> request) throws GeneralSecurityException {
		String function = value(request, "FUNCTION_TYPE").toUpperCase();
		String command = value(request, "COMMAND").toUpperCase();
		String clientId = value(request, "CLIENT_ID");
		if (!clientIds.contains(clientId)) {
			return error("Invalid CLIENT_ID " + clientId);
		}
		if ("ADMIN".equals(function) && "AUTH".equals(command)) {
			if (value(request, "USER_ID").isEmpty() || value(request, "USER_PW").isEmpty()) {
				return error("USER_ID and USER_PW are required");
			}
			String serial = String.valueOf(100000000 + random.nextInt(900000000));
			return "<RESPONSE>" + field("TERMINATION_STATUS", "SUCCESS") + field("RESULT", "SUCCESS")
					+ field("RESPONSE_TEXT", "DEVICE REGISTERED") + "<HEADER>" + field("SERIAL_NUM", serial)
					+ field("DEVICEKEY", deviceKey(clientId, serial)) + "</HEADER></RESPONSE>";
		}
		String serial = value(request, "SERIAL_NUM");
		boolean login = !value(request, "USER_ID").isEmpty() && !value(request, "USER_PW").isEmpty();
		if (!login && (serial.isEmpty() || !deviceKey(clientId, serial).equals(value(request, "DEVICEKEY")))) {
			return error("Invalid SERIAL_NUM or DEVICEKEY for CLIENT_ID " + clientId);
		}
		if ("BATCH".equals(function) && "SETTLE".equals(command)) {
			return settle(clientId);
		}
		if (!"PAYMENT".equals(function)) {
			return error("Unsupported FUNCTION_TYPE " + function);
		}
		if ("VOID".equals(command)) {
			Payment payment = payments.get(value(request, "TROUTD"));
			if (null == payment || !clientId.equals(payment.clientId) || payment.voided
					|| "DECLINED".equals(payment.result)) {
				return error("No approved transaction with TROUTD " + value(request, "TROUTD"));
			}
			payment.voided = true;
			return "<RESPONSE>" + field("TERMINATION_STATUS", "SUCCESS") + field("RESULT", "VOIDED")
					+ field("RESULT_CODE", "7") + field("RESPONSE_TEXT", "VOIDED") + field("TROUTD", payment.troutd)
					+ field("INTRN_SEQ_NUM", String.valueOf(++sequence)) + field("TRANS_AMOUNT", payment.amount.toString())
					+ field("ACCT_NUM", mask(payment.pan)) + "</RESPONSE>";
		}
		if ("SIGNATURE".equals(command)) {
			Payment payment = payments.get(value(request, "TROUTD"));
			payment = null == payment ? bySequence.get(value(request, "TROUTD")) : payment;
			if (null == payment || !clientId.equals(payment.clientId) || value(request, "SIGNATUREDATA").isEmpty()) {
				return error("SIGNATUREDATA and the TROUTD of a transaction are required");
			}
			return "<RESPONSE>" + field("TERMINATION_STATUS", "SUCCESS") + field("RESULT", "SUCCESS")
					+ field("RESULT_CODE", "0") + field("RESPONSE_TEXT", "SIGNATURE ACCEPTED")
					+ field("TROUTD", payment.troutd) + "</RESPONSE>";
		}
		if ("SALE".equals(command) || "PRE_AUTH".equals(command) || "CREDIT".equals(command)) {
			return pay(request, clientId, command);
		}
		return error("Unsupported COMMAND " + command);
	}

	private String pay(Map<String, String> request, String clientId, String command) {
		Payment payment = new Payment();
		payment.clientId = clientId;
		payment.credit = "CREDIT".equals(command);
		String track = value(request, "TRACK_DATA");
		Payment original = payments.get(value(request, "TROUTD"));
		if (!track.isEmpty()) {
			payment.pan = track.replaceFirst("^[;%]?B?([0-9]+)[=^].*$", "$1");
		} else if (!value(request, "ACCT_NUM").isEmpty() && !value(request, "EXP_MONTH").isEmpty()
				&& !value(request, "EXP_YEAR").isEmpty()) {
			payment.pan = value(request, "ACCT_NUM");
		} else if (payment.credit && null != original && clientId.equals(original.clientId)) {
			payment.pan = original.pan;
		}
		if (null == payment.pan || !payment.pan.matches("[0-9]{12,19}")) {
			return error("ACCT_NUM, EXP_MONTH and EXP_YEAR or TRACK_DATA are required");
		}
		try {
			payment.amount = new BigDecimal(value(request, "TRANS_AMOUNT")).setScale(2, BigDecimal.ROUND_HALF_UP);
		} catch (NumberFormatException e) {
			return error("TRANS_AMOUNT is required");
		}
		boolean declined = payment.amount.compareTo(DECLINE_FROM) >= 0;
		payment.result = declined ? "DECLINED" : payment.credit ? "CAPTURED" : "APPROVED";
		payment.troutd = String.valueOf(++troutd);
		payment.sequence = String.valueOf(++sequence);
		payments.put(payment.troutd, payment);
		bySequence.put(payment.sequence, payment);
		return "<RESPONSE>" + field("TERMINATION_STATUS", "SUCCESS") + field("RESULT", payment.result)
				+ field("RESULT_CODE", declined ? "6" : payment.credit ? "4" : "5")
				+ field("RESPONSE_TEXT", declined ? "DECLINED" : "APPROVAL") + field("TROUTD", payment.troutd)
				+ field("INTRN_SEQ_NUM", payment.sequence)
				+ (declined ? "" : field("AUTH_CODE", String.format("%06d", random.nextInt(1000000))))
				+ field("COMMAND", command) + field("PAYMENT_MEDIA", media(payment.pan))
				+ field("ACCT_NUM", mask(payment.pan)) + field("TRANS_AMOUNT", payment.amount.toString())
				+ "</RESPONSE>";
	}

	private String settle(String clientId) {
		int count = 0;
		BigDecimal net = BigDecimal.ZERO.setScale(2);
		for (Payment payment : payments.values()) {
			if (clientId.equals(payment.clientId) && !payment.settled && !payment.voided
					&& !"DECLINED".equals(payment.result)) {
				payment.settled = true;
				count++;
				net = payment.credit ? net.subtract(payment.amount) : net.add(payment.amount);
			}
		}
		return "<RESPONSE>" + field("TERMINATION_STATUS", "SUCCESS") + field("RESULT", "SETTLED") + field("RESULT_CODE", "0")
				+ field("RESPONSE_TEXT", "BATCH SETTLED") + field("TRANS_COUNT", String.valueOf(count))
				+ field("NET_AMOUNT", net.toString()) + "</RESPONSE>";
	}

	private static String deviceKey(String clientId, String serial) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("PAYware Connect stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder key = new StringBuilder();
		for (byte b : mac.doFinal((clientId + ':' + serial).getBytes(StandardCharsets.UTF_8))) {
			key.append(String.format("%02X", b));
		}
		return key.substring(0, 32);
	}

	private static String media(String pan) {
		switch (pan.charAt(0)) {
		case '3':
			return "AMEX";
		case '4':
			return "VISA";
		case '5':
			return "MC";
		case '6':
			return "DISC";
		default:
			return "OTHER";
		}
	}

	/** The host never returns a whole account number: the last four digits only. */
	private static String mask(String pan) {
		return pan.substring(0, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
	}

	private static String value(Map<String, String> request, String name) {
		String value = request.get(name);
		return null == value ? "" : value;
	}

	private static String error(String text) {
		return "<RESPONSE>" + field("TERMINATION_STATUS", "FAILURE") + field("RESULT", "ERROR")
				+ field("RESULT_CODE", "-1") + field("RESPONSE_TEXT", text) + "</RESPONSE>";
	}

	private static String field(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name
				+ ">";
	}
}
