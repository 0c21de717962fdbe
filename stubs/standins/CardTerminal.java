/*
 * Stand-in for a card terminal on the store's network (the common part of
 * FormAgentTerminal and XPITerminal): listens on a TCP port of this machine,
 * serves one connection at a time, takes the terminal's facts and the cardholder's
 * part from a small properties file and key=value arguments, and prints what the
 * terminal is told to show.
 */
package standins;

import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public abstract class CardTerminal {

	/** The terminal's facts (model, version, os, serial...) and what the cardholder does. */
	protected final Properties cardholder = new Properties();

	/** Each argument is a properties file or a key=value that overrides it. */
	protected CardTerminal(String... args) throws IOException {
		for (String arg : args) {
			int at = arg.indexOf('=');
			if (at < 0) {
				try (Reader reader = new FileReader(arg)) {
					cardholder.load(reader);
				}
			} else {
				cardholder.setProperty(arg.substring(0, at), arg.substring(at + 1));
			}
		}
	}

	/** Serves the connections of the socket, one after the other, until it is closed. */
	public void listen(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket);
			} catch (EOFException e) {
				// the host hung up
			} catch (IOException e) {
				if (!server.isClosed()) {
					show("connection ended: " + e.getMessage());
				}
			}
		}
	}

	/** Answers the commands of one connection until it is closed. */
	protected abstract void serve(Socket socket) throws IOException;

	protected String get(String key) {
		return cardholder.getProperty(key, "");
	}

	protected void show(String text) {
		System.out.println(getClass().getSimpleName() + ": " + text);
	}

	/**
	 * The ISO 9564 format 0 PIN block of the PIN and the account number: the PIN
	 * field (0, length, PIN, F padding) XOR the 12 rightmost digits of the account
	 * number before its check digit, as 16 hex digits.
	 */
	protected static String pinBlock(String pin, String account) {
		String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF";
		String digits = "000000000000" + account.substring(0, Math.max(0, account.length() - 1));
		String accountField = "0000" + digits.substring(digits.length() - 12);
		StringBuilder block = new StringBuilder(16);
		for (int i = 0; i < 16; ++i) {
			int value = Character.digit(pinField.charAt(i), 16) ^ Character.digit(accountField.charAt(i), 16);
			block.append(Character.toUpperCase(Character.forDigit(value, 16)));
		}
		return block.toString();
	}

	/** Starts a terminal: the port, then the cardholder file and/or key=value arguments. */
	protected static void run(String[] args, Class<? extends CardTerminal> type) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: " + type.getName() + " <port> [cardholder file] [key=value ...]");
			System.exit(1);
		}
		String[] rest = new String[args.length - 1];
		System.arraycopy(args, 1, rest, 0, rest.length);
		CardTerminal terminal = type.getConstructor(String[].class).newInstance((Object) rest);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		terminal.show("listening on 127.0.0.1:" + server.getLocalPort());
		terminal.listen(server);
	}
}
