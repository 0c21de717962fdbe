package com.solralio.etim.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solralio.etim.server.ServerProcess;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.XmlElement;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standins.CardTerminal;
import standins.FormAgentTerminal;
import standins.PaywareConnectHost;
import standins.XPITerminal;

/**
 * Payments through the server as ETIMLauncher joins it, against the PAYware
 * Connect stand-in, for the CLIENT_ID that ships in props/clientid.properties.
 */
public class PaymentTest {

    private static final String CLIENT_ID = "1000010001";
    /**
     * The prefix leaves TRANSACTION open; each send adds its command and fields, then closes it.
     */
    private static final String PAYMENT = "<TRANSACTION><FUNCTION_TYPE>PAYMENT</FUNCTION_TYPE><CLIENT_ID>" + CLIENT_ID
            + "</CLIENT_ID>";
    private static final String CARD = "<ACCT_NUM>4111111111111111</ACCT_NUM><EXP_MONTH>12</EXP_MONTH>"
            + "<EXP_YEAR>30</EXP_YEAR>";

    private PaywareConnectHost host;
    private final Map<String, String> files = new HashMap<String, String>();

    @Before
    public void startHost() throws Exception {
        int port = ServerProcess.freePort();
        host = new PaywareConnectHost(port, Collections.singleton(CLIENT_ID));
        files.put("props/paymentprocessor.properties", "INTEGRATIONURL=http://127.0.0.1:" + port
                + "/\nINTEGRATIONURL2=http://127.0.0.1:" + port + "/\nADMINURL=http://127.0.0.1:" + port + "/admin\n");
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** What Load Key does: the dialog's ADMIN/AUTH from props/admin.xml, the panel's encrypted store. */
    private XmlElement loadKey() throws Exception {
        // The props are copied into a temporary folder, so the shipped clientid.properties is read
        // but never rewritten.
        File dir = Files.createTempDirectory("etim").toFile();
        File processor = new File(dir, "paymentprocessor.properties");
        Files.write(processor.toPath(), files.get("props/paymentprocessor.properties").getBytes(StandardCharsets.UTF_8));
        // PaymentSettings and AccountSettings are shared instances, so loading here sets what
        // register and the settings calls below use.
        PaymentSettings.sharedInstance().load(processor);
        File clientIds = new File(dir, "clientid.properties");
        Files.copy(new File("props/clientid.properties").toPath(), clientIds.toPath());
        AccountSettings accounts = AccountSettings.sharedInstance();
        accounts.load(clientIds);

        XmlElement request = XmlElement.load(new File("props/admin.xml"));
        request.putString("FUNCTION_TYPE", "ADMIN");
        request.putString("COMMAND", "AUTH");
        request.putString("CLIENT_ID", CLIENT_ID);
        request.putString("USER_ID", "merchant");
        request.putString("USER_PW", "secret");
        request.putString("DEVTYPE", "ETIM");
        request.putString("TERM_NAME", "ETIM" + CLIENT_ID);
        // Keys still holding the template's "*optional" placeholder are dropped from the request
        // before it is sent.
        for (String key : request.keySet()) {
            if ("*optional".equals(request.getString(key, ""))) {
                request.remove(key);
            }
        }
        // The reply's HEADER carries the SERIAL_NUM and DEVICEKEY that are stored below.
        XmlElement header = PaymentTransaction.register(request, new XmlElement(), PaymentSettings.sharedInstance())
                .get("HEADER");

        PropertyMap account = new PropertyMap(accounts.getAccountSettings(CLIENT_ID));
        // Both values are encrypted using the client ID, which getDecryptedString takes again to
        // read them back.
        account.putEncryptedString("SERIAL_NUM", header.getString("SERIAL_NUM", null), CLIENT_ID);
        account.putEncryptedString("DEVICEKEY", header.getString("DEVICEKEY", null), CLIENT_ID);
        accounts.removeLocalSection(CLIENT_ID);
        accounts.setAccountSettings(account);
        accounts.store(clientIds, true);
        // The stored file's text goes into the map, so servers started later get the keys.
        files.put("props/clientid.properties", new String(Files.readAllBytes(clientIds.toPath()), StandardCharsets.UTF_8));
        return header;
    }

    @Test
    public void loadKeyStoresTheKeysTheHostIssuedEncrypted() throws Exception {
        XmlElement header = loadKey();
        String stored = files.get("props/clientid.properties");
        for (String key : new String[] { "SERIAL_NUM", "DEVICEKEY" }) {
            // Takes the first key=value line for each key. The stored text must differ from the
            // issued value, yet decrypt back to it.
            Matcher line = Pattern.compile(key + "=(.+)").matcher(stored);
            assertTrue(stored, line.find());
            assertNotEquals(header.getString(key, null), line.group(1));
            PropertyMap read = new PropertyMap();
            read.putString(key, line.group(1));
            assertEquals(header.getString(key, null), read.getDecryptedString(key, CLIENT_ID));
        }
    }

    @Test
    public void paymentsWithoutTerminalGoToTheHost() throws Exception {
        loadKey();
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap(), files)) {
            String sale = server.send(PAYMENT + "<COMMAND>SALE</COMMAND>" + CARD
                    + "<TRANS_AMOUNT>12.34</TRANS_AMOUNT></TRANSACTION>");
            assertTrue(sale, sale.contains("<RESULT>APPROVED</RESULT>"));
            // The full card number must appear nowhere in the reply, only masked to its last four
            // digits.
            assertFalse(sale, sale.contains("4111111111111111"));
            assertTrue(sale, sale.contains("<ACCT_NUM>************1111</ACCT_NUM>"));
            // The (?s) flag lets "." cross line breaks inside the multi-line receipt.
            assertTrue(sale, sale.matches("(?s).*<RECEIPT_DATA>My Store.*Amount: 12.34.*APPROVED.*</RECEIPT_DATA>.*"));
            String troutd = value(sale, "TROUTD");

            String declined = server.send(PAYMENT + "<COMMAND>SALE</COMMAND>" + CARD
                    + "<TRANS_AMOUNT>1000.00</TRANS_AMOUNT></TRANSACTION>");
            assertTrue(declined, declined.contains("<RESULT>DECLINED</RESULT>"));

            // A credit against the sale's TROUTD is captured under a new TROUTD.
            String credit = server.send(PAYMENT + "<COMMAND>CREDIT</COMMAND><TROUTD>" + troutd
                    + "</TROUTD><TRANS_AMOUNT>2.34</TRANS_AMOUNT></TRANSACTION>");
            assertTrue(credit, credit.contains("<RESULT>CAPTURED</RESULT>"));
            assertNotEquals(troutd, value(credit, "TROUTD"));

            String voided = server.send(PAYMENT + "<COMMAND>VOID</COMMAND><TROUTD>" + troutd + "</TROUTD></TRANSACTION>");
            assertTrue(voided, voided.contains("<RESULT_CODE>7</RESULT_CODE>"));
        }
    }

    @Test
    public void otherFunctionTypesPassThroughToTheHost() throws Exception {
        loadKey();
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap(), files)) {
            // The host is fresh for each test, so this 5.00 sale is the whole batch and the
            // settle's net amount is 5.00.
            server.send(PAYMENT + "<COMMAND>SALE</COMMAND>" + CARD + "<TRANS_AMOUNT>5.00</TRANS_AMOUNT></TRANSACTION>");
            String settle = server.send("<TRANSACTION><FUNCTION_TYPE>BATCH</FUNCTION_TYPE><COMMAND>SETTLE</COMMAND>"
                    + "<CLIENT_ID>" + CLIENT_ID + "</CLIENT_ID></TRANSACTION>");
            assertTrue(settle, settle.contains("<RESULT>SETTLED</RESULT>"));
            assertTrue(settle, settle.contains("<NET_AMOUNT>5.00</NET_AMOUNT>"));
        }
    }

    @Test
    public void unknownClientIdAndSilentHostGetErrors() throws Exception {
        // loadKey is not called here; the checks only need the unknown client ID and a host that
        // is down.
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap(), files)) {
            String unknown = server.send(PAYMENT.replace(CLIENT_ID, "999") + "<COMMAND>SALE</COMMAND>" + CARD
                    + "<TRANS_AMOUNT>1.00</TRANS_AMOUNT></TRANSACTION>");
            assertTrue(unknown, unknown.contains("<RESULT>ERROR</RESULT>"));
            assertTrue(unknown, unknown.contains("Invalid CLIENT_ID"));

            // With the host stopped, the sale ends in FAILURE with the empty-response-or-timeout
            // message.
            host.stop();
            String silent = server.send(PAYMENT + "<COMMAND>SALE</COMMAND>" + CARD
                    + "<TRANS_AMOUNT>1.00</TRANS_AMOUNT></TRANSACTION>");
            assertTrue(silent, silent.contains("<TERMINATION_STATUS>FAILURE</TERMINATION_STATUS>"));
            assertTrue(silent, silent.contains("http response empty or timeout occurred"));
        }
    }

    @Test
    public void salesAtTheTerminalsRunTheirFlowWithTheHost() throws Exception {
        loadKey();
        // Switching signature status on makes the reply carry SIGNATURE_RESPONSE_TEXT.
        files.put("props/clientid.properties", files.get("props/clientid.properties")
                .replace("SIGNATURE_STATUS_IN_RESPONSE=N", "SIGNATURE_STATUS_IN_RESPONSE=Y"));
        // The terminal's thread adds to this list while the test reads it, hence a thread-safe
        // list.
        final List<String> xpiShows = new CopyOnWriteArrayList<String>();
        String[] card = { "track1=%B4111111111111111^DOE/JOHN^2912101?", "track2=;4111111111111111=2912101?" };
        // The form agent runs through scripted presses and a signature. The second XPI terminal
        // confirms the amount, and the third declines to confirm it.
        int formAgent = listen(new FormAgentTerminal(card[0], card[1], "ET_PAY=press CREDIT", "ET_CN_AM=press YES",
                "signature=30,80 40,90 / 10,10"));
        int xpi = listen(new XPITerminal(card[0], card[1], "serial=987654321", "choices=CREDIT", "confirm=yes") {
            @Override
            protected void show(String text) {
                xpiShows.add(text);
            }
        });
        int cancelling = listen(new XPITerminal(card[0], card[1], "serial=987654321", "choices=CREDIT", "confirm=no"));
        // The shipped device ports 12000 and 12001 are swapped for the form agent's and XPI's
        // ports. The cancelling terminal is reached only through DEVICEIP and DEVICEPORT in its
        // request.
        files.put("props/device.properties", new String(Files.readAllBytes(new File("props/device.properties").toPath()),
                StandardCharsets.UTF_8).replace("12000", String.valueOf(formAgent)).replace("12001", String.valueOf(xpi)));
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap(), files)) {
            String signed;
            // the server greets each terminal at its start: the terminal is busy until then
            do {
                Thread.sleep(200);
                signed = server.send(PAYMENT + "<COMMAND>SALE</COMMAND>" + terminal(formAgent)
                        + "<TRANS_AMOUNT>42.00</TRANS_AMOUNT></TRANSACTION>");
            } while (signed.contains("IS BUSY") && server.output().length() < 1000000);
            assertTrue(signed, signed.contains("<RESULT>APPROVED</RESULT>"));
            // At a terminal, the first digit stays visible in the masked number as well as the
            // last four.
            assertTrue(signed, signed.contains("<ACCT_NUM>4***********1111</ACCT_NUM>"));
            assertTrue(signed, signed.contains("<SIGNATURE_RESPONSE_TEXT>SIGNATURE ACCEPTED</SIGNATURE_RESPONSE_TEXT>"));
            // The signature is saved as a bitmap named by the reply's INTRN_SEQ_NUM.
            assertTrue(new File(server.home, "html/signatures/" + value(signed, "INTRN_SEQ_NUM") + ".bmp").isFile());

            String declined = server.send(PAYMENT + "<COMMAND>SALE</COMMAND>" + terminal(xpi)
                    + "<TRANS_AMOUNT>1000.00</TRANS_AMOUNT></TRANSACTION>");
            assertTrue(declined, declined.contains("<RESULT>DECLINED</RESULT>"));
            // What the terminal shows can arrive after the reply. This waits up to about five
            // seconds for DECLINED to appear there.
            for (int i = 0; i < 50 && !xpiShows.toString().toUpperCase().contains("DECLINED"); ++i) {
                Thread.sleep(100);
            }
            assertTrue(xpiShows.toString(), xpiShows.toString().matches(
                    "(?i).*card swiped.*cardholder: CREDIT.*amount 1000.00: confirmed.*Processing.*DECLINED.*"));

            String cancelled = server.send(PAYMENT + "<COMMAND>SALE</COMMAND>" + terminal(cancelling)
                    + "<DEVICETYPE>SC5000</DEVICETYPE><TRANS_AMOUNT>5.00</TRANS_AMOUNT></TRANSACTION>");
            // The terminal scripted with confirm=no ends the sale with RESULT CANCELED.
            assertTrue(cancelled, cancelled.contains("<RESULT>CANCELED</RESULT>"));
        }
    }

    private static int listen(final CardTerminal terminal) throws IOException {
        // Port 0 picks a free port on loopback. The socket is bound before the thread starts, so
        // connections queue until listen accepts them.
        final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> terminal.listen(listener));
        // A daemon thread keeps a terminal that never returns from holding the JVM open.
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    private static String terminal(int port) {
        return "<DEVICEIP>127.0.0.1</DEVICEIP><DEVICEPORT>" + port + "</DEVICEPORT>";
    }

    private static String value(String xml, String name) {
        // Returns the text of the first element with that name. [^<]* matches only text content,
        // and the assertion fails if the tag is absent.
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        assertTrue(xml, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void aPaymentThePrimaryHostMayHaveIsNotSentToTheSecondary() throws Exception {
        loadKey();
        // the primary takes the request and never answers
        try (ServerSocket primary = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            files.put("props/paymentprocessor.properties", files.get("props/paymentprocessor.properties").replaceFirst(
                    "INTEGRATIONURL=\\S*", "INTEGRATIONURL=http://127.0.0.1:" + primary.getLocalPort() + "/")
                    + "PRIMARY_RESPONSE_TIMEOUT=1\n");
            try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap(), files)) {
                String sale = server.send(PAYMENT + "<COMMAND>SALE</COMMAND>" + CARD
                        + "<TRANS_AMOUNT>7.00</TRANS_AMOUNT></TRANSACTION>");
                assertTrue(sale, sale.contains("<TERMINATION_STATUS>FAILURE</TERMINATION_STATUS>"));
                String settle = server.send("<TRANSACTION><FUNCTION_TYPE>BATCH</FUNCTION_TYPE><COMMAND>SETTLE</COMMAND>"
                        + "<CLIENT_ID>" + CLIENT_ID + "</CLIENT_ID></TRANSACTION>");
                // The settle afterwards is expected to fail as well.
                assertTrue(settle, settle.contains("<TERMINATION_STATUS>FAILURE</TERMINATION_STATUS>"));
            }
        }
    }

    @Test
    public void debitCashbackWithoutAnEntryModeFailsTheSale() throws Exception {
        loadKey();
        files.put("props/clientid.properties", files.get("props/clientid.properties")
                .replace("ALLOWDEBITCASHBACK=N", "ALLOWDEBITCASHBACK=Y"));
        // The terminal answers the cardholder prompt with YES and confirms the amount.
        int xpi = listen(new XPITerminal("track2=;4111111111111111=2912101?", "serial=987654321", "choices=YES",
                "confirm=yes"));
        // 12000 gets a free port nobody listens on, and 12001 gets the XPI terminal's port.
        files.put("props/device.properties", new String(Files.readAllBytes(new File("props/device.properties").toPath()),
                StandardCharsets.UTF_8).replace("12000", String.valueOf(ServerProcess.freePort()))
                .replace("12001", String.valueOf(xpi)));
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap(), files)) {
            String sale;
            do {
                Thread.sleep(200);
                sale = server.send(PAYMENT + "<COMMAND>SALE</COMMAND><PAYMENT_TYPE>DEBIT</PAYMENT_TYPE>" + terminal(xpi)
                        + "<PIN_BLOCK>1234567890ABCDEF</PIN_BLOCK><KEY_SERIAL_NUMBER>FFFF9876543210E00001</KEY_SERIAL_NUMBER>"
                        + "<TRANS_AMOUNT>20.00</TRANS_AMOUNT></TRANSACTION>");
            } while (sale.contains("IS BUSY") && server.output().length() < 1000000);
            // The failure names DEBITCASHBACKENTRYMODE as UNKNOWN, since no entry mode was given
            // for this cashback-enabled sale.
            assertTrue(sale, sale.contains("DEBITCASHBACKENTRYMODE is UNKNOWN"));
        }
    }
}
