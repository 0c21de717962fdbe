/*
 * Stand-in for a FormAgent card terminal (an MX915 running FormAgent), which eTIM
 * drives through formagent.FormAgentClient, FormAgentDevice and FormAgentProcedures.
 *
 * Frames both ways: [length hi][length lo] STX payload ETX LRC, length = payload + 3,
 * LRC = XOR of the payload and ETX. A good frame is acknowledged with ACK (0x06), a bad
 * one with NAK (0x15); the host's own acknowledgement {00 01 06} is skipped. A payload
 * is one command or XBATCH<FS>cmd<RS>cmd...; a reply frame goes back when a command
 * answers, its parts joined by RS, one a command. Commands and answers are described
 * in FormAgentProcedures.
 *
 * The cardholder file (see mx915.properties) gives the terminal's facts (model,
 * version, os, serial, keys, var.NAME) and what the cardholder does: on each form,
 * FORM=press CAPTION-or-CONTROL-ID, FORM=type TEXT or FORM=cancel (a form not named
 * is canceled); track1/track2 (none: the swipe is canceled), keyed=PAN MMYY, pin,
 * ksn, phone, signature=x,y x,y / x,y ... (strokes split by /).
 */
package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class FormAgentTerminal extends CardTerminal {

	private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
	private static final String FS = "\u001c", RS = "\u001e";
	/** The entry box of eTIM's keypad forms. */
	private static final String KEYPAD_CONTROL = "2";

	private String form;
	private final Map<String, String> captions = new TreeMap<>();
	private int[] signatureBox = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};

	public FormAgentTerminal(String... args) throws IOException {
		super(args);
	}

	public static void main(String[] args) throws Exception {
		run(args, FormAgentTerminal.class);
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		while (true) {
			byte[] frame = new byte[in.readUnsignedShort()];
			in.readFully(frame);
			if (frame.length == 1 && frame[0] == ACK) {
				continue;	// the host acknowledges our reply
			}
			if (frame.length < 3 || frame[0] != STX || frame[frame.length - 2] != ETX
					|| lrc(frame, 1, frame.length - 1) != frame[frame.length - 1]) {
				show("bad frame, NAK");
				out.write(NAK);
				out.flush();
				continue;
			}
			out.write(ACK);
			out.flush();
			String reply = answer(new String(frame, 1, frame.length - 3, StandardCharsets.ISO_8859_1));
			if (null != reply) {
				out.write(frame(reply.getBytes(StandardCharsets.ISO_8859_1)));
				out.flush();
			}
		}
	}

	/** XOR of bytes from (inclusive) to (exclusive): the payload and ETX. */
	static byte lrc(byte[] bytes, int from, int to) {
		byte lrc = 0;
		for (int i = from; i < to; ++i) {
			lrc ^= bytes[i];
		}
		return lrc;
	}

	static byte[] frame(byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = (byte) ((payload.length + 3) >> 8);
		frame[1] = (byte) (payload.length + 3);
		frame[2] = STX;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 2] = ETX;
		frame[frame.length - 1] = lrc(frame, 3, frame.length - 1);
		return frame;
	}

	/** The reply to a payload, or null when none of its commands answers. */
	String answer(String payload) {
		String[] commands = payload.startsWith("XBATCH" + FS)
				? payload.substring(7).split(RS, -1) : new String[]{payload};
		StringBuilder reply = new StringBuilder();
		boolean answers = false;
		for (int i = 0; i < commands.length; ++i) {
			String part = perform(commands[i].split(FS, -1));
			reply.append(i > 0 ? RS : "").append(part);
			answers |= !part.isEmpty();
		}
		return answers ? reply.toString() : null;
	}

	/** Performs one command; its answer, empty when it has none. */
	private String perform(String[] command) {
		String code = command[0];
		switch (code) {
		case "72":
			form = null;
			captions.clear();
			show("idle");
			return "";
		case "XIFM":
			form = command[1];
			captions.clear();
			return "";
		case "XSFM":
			if (null == form) {
				return code + FS + "1";
			}
			show("form " + form + (captions.isEmpty() ? "" : " " + captions));
			return code + FS + "0";
		case "XSPV":	// control, property, type, value
			if ("CAPTION".equals(command[2])) {
				captions.put(command[1], command[4].trim());
			} else if ("VISIBLE".equals(command[2]) && "0".equals(command[4])) {
				captions.remove(command[1]);
			}
			return "";
		case "XRTB":
			show("text " + command[1] + ": " + command[2]);
			return "";
		case "XEVT":
			return code + FS + event(cardholder.getProperty(String.valueOf(form), "cancel").trim());
		case "XSMB":
			show("message box " + command[1] + ": " + command[2]);
			return "";
		case "XHMB":
			show("message box hidden");
			return "";
		case "XGVR":
			return code + FS + get("model") + FS + get("version") + FS + get("os");
		case "XGKS":
			return code + FS + get("keys");
		case "XDVR":
			show(get("model") + " FormAgent " + get("version") + " OS " + get("os"));
			return "";
		case "XGCV":
			StringBuilder variables = new StringBuilder(code);
			for (int i = 1; i < command.length; ++i) {
				variables.append(FS).append(command[i]).append('=').append(get("var." + command[i]));
			}
			return variables.toString();
		case "XGDI":
			return code + FS + get("model") + FS + get("version") + FS + get("serial");
		case "XMCE":
			String[] keyed = get("keyed").split(" ");
			return code + FS + (keyed.length < 2 ? "3" + FS + FS : "0" + FS + keyed[0] + FS + keyed[1]);
		case "XPPE":
			return code + FS + (get("pin").isEmpty() || get("phone").isEmpty() ? "3" + FS + FS
					: "0" + FS + get("phone") + FS + pinBlock(get("pin"), get("phone")));
		case "XPIN":
			return code + FS + (get("pin").isEmpty() ? "3" + FS + FS
					: "0" + FS + pinBlock(get("pin"), command[1]) + FS + get("ksn"));
		case "XSSP":
			show("signature: waits " + command[1] + " s");
			return "";
		case "XSSC":
			for (int i = 0; i < 4; ++i) {
				signatureBox[i] = Integer.parseInt(command[i + 1]);
			}
			return "";
		case "XSCP":
			String signature = signature();
			return code + FS + (signature.isEmpty() ? "3" + FS : "0" + FS + signature);
		case "XCSW":
			boolean swiped = !get("track1").isEmpty() || !get("track2").isEmpty();
			show(swiped ? "card swiped" : "swipe canceled");
			return code + FS + (swiped ? "0" : "3") + FS + get("track1") + FS + get("track2");
		default:
			show("unknown command " + code);
			return "";
		}
	}

	/** The event of what the cardholder does on the form shown: type, control, data. */
	private String event(String action) {
		String[] words = action.split(" ", 2);
		String what = words.length > 1 ? words[1].trim() : "";
		show("cardholder: " + action);
		if ("press".equals(words[0])) {
			for (Map.Entry<String, String> control : captions.entrySet()) {
				if (control.getValue().equalsIgnoreCase(what)) {
					return "2" + FS + control.getKey() + FS;
				}
			}
			return "2" + FS + what + FS;
		}
		if ("type".equals(words[0])) {
			return "0" + FS + KEYPAD_CONTROL + FS + "0," + what;
		}
		return "0" + FS + KEYPAD_CONTROL + FS + "3,";
	}

	/** The strokes signed inside the signature box, relative to its corner. */
	private String signature() {
		StringBuilder data = new StringBuilder();
		for (String stroke : get("signature").split("/")) {
			StringBuilder points = new StringBuilder();
			for (String point : stroke.trim().split("\\s+")) {
				String[] xy = point.split(",");
				if (xy.length == 2) {
					int x = Integer.parseInt(xy[0].trim()), y = Integer.parseInt(xy[1].trim());
					if (x >= signatureBox[0] && y >= signatureBox[1] && x <= signatureBox[2] && y <= signatureBox[3]) {
						points.append(points.length() > 0 ? " " : "").append(x - signatureBox[0]).append(',')
								.append(y - signatureBox[1]);
					}
				}
			}
			if (points.length() > 0) {
				data.append(data.length() > 0 ? "/" : "").append(points);
			}
		}
		show(data.length() > 0 ? "signed" : "signature canceled");
		return data.toString();
	}
}
