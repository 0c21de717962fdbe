/*
 * Stand-in for an XPI PIN pad (an SC5000), which eTIM drives through xpi.XPIClient and
 * XPIDevice: raw ASCII commands with FS (0x1C) between fields and no framing; a command
 * is what arrives before the line goes quiet, its reply goes back in one write.
 * 72, S14<line1><FS><line2> and Z2<message> only show something and get no reply.
 *
 * The cardholder file (see sc5000.properties) gives the terminal's facts (model,
 * version, os, serial) and what the cardholder does: track1/track2 (none: the swipe is
 * canceled), choices (the menu items the cardholder picks, in order of preference; none
 * on the menu: canceled), confirm=yes|no (the amount), cashback, zip, keyed=PAN MMYY,
 * pin, ksn.
 */
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class XPITerminal extends CardTerminal {

	private static final String FS = "\u001c";

	public XPITerminal(String... args) throws IOException {
		super(args);
	}

	public static void main(String[] args) throws Exception {
		run(args, XPITerminal.class);
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		for (int first = in.read(); first >= 0; first = in.read()) {
			StringBuilder command = new StringBuilder().append((char) first);
			socket.setSoTimeout(30);
			try {
				for (int c = in.read(); c >= 0; c = in.read()) {
					command.append((char) c);
				}
			} catch (SocketTimeoutException e) {
				// the command is complete
			} finally {
				socket.setSoTimeout(0);
			}
			String reply = answer(command.toString());
			if (null != reply) {
				out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		}
	}

	/** The reply to a command, null for the commands that only show something. */
	String answer(String command) {
		String[] fields = command.split(FS, -1);
		if (command.equals("72")) {
			show("idle");
		} else if (command.startsWith("S14")) {
			show("display: " + fields[0].substring(3) + " | " + (fields.length > 1 ? fields[1] : ""));
		} else if (command.startsWith("Z2")) {
			show("display: " + command.substring(2));
		} else if (command.equals("S95")) {
			// model, application version, id card (serial at 18-27), os version
			return "00" + get("model") + FS + get("version") + FS
					+ String.format("%-18s%-9s", get("model") + " ID", get("serial")) + FS + String.format("%-9s", get("os"));
		} else if (command.startsWith("S20")) {
			boolean swiped = !get("track1").isEmpty() || !get("track2").isEmpty();
			show(swiped ? "card swiped" : "swipe canceled");
			return swiped ? "00" + get("track2") + FS + get("track1") + FS + FS + "0" : "02";
		} else if (command.startsWith("S13")) {
			return choose(fields);
		} else if (command.startsWith("S210")) {
			show("amount " + fields[0].substring(4) + ": " + ("yes".equalsIgnoreCase(get("confirm")) ? "confirmed" : "canceled"));
			return "yes".equalsIgnoreCase(get("confirm")) ? "00" : "01";
		} else if (command.equals("Z5010603")) {
			return get("cashback").isEmpty() ? "Z50" : "Z51" + get("cashback");
		} else if (command.equals("Z501060")) {
			return get("zip").isEmpty() ? "Z50" : "Z51" + get("zip");
		} else if (command.startsWith("S16")) {
			String[] keyed = get("keyed").split(" ");
			return keyed.length < 2 ? "01" : "00" + keyed[0] + FS + keyed[1];
		} else if (command.startsWith("Z62.")) {
			return get("pin").isEmpty() ? "711" : "710" + get("ksn") + pinBlock(get("pin"), fields[0].substring(4));
		} else {
			show("unknown command " + command);
		}
		return null;
	}

	/** S13 line1, line2, items: 1 and the index of the item chosen, or 0 (canceled). */
	private String choose(String[] fields) {
		show("menu: " + fields[0].substring(3) + " " + fields[1]);
		for (String choice : get("choices").split(",")) {
			for (int i = 2; i < fields.length; ++i) {
				if (!choice.trim().isEmpty() && fields[i].equalsIgnoreCase(choice.trim())) {
					show("cardholder: " + fields[i]);
					return "1" + (i - 2);
				}
			}
		}
		show("cardholder: cancel");
		return "0";
	}
}
