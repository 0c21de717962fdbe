/*
 * Starts a fresh eTIM server in a child process for each test through ServerProcess, then talks to
 * it over plain sockets, SSL sockets, HTTP posts, the monitor port, the admin program and signal
 * files. Each test checks the response text or the server's captured output. Tests share no state
 * apart from the STATISTICS request text, since every ServerProcess gets its own temporary working
 * directory and its own ports. Each server is killed when its try block closes.
 */
package com.solralio.etim.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ETIMServerTest {

    /**
     * The request most tests send; replace() on this text turns it into other commands, such as an
     * unknown one.
     */
    private static final String STATISTICS =
            "<TRANSACTION><FUNCTION_TYPE>SERVER</FUNCTION_TYPE><COMMAND>STATISTICS</COMMAND></TRANSACTION>";

    @Test
    public void socketClientGetsServerCommandsAndErrors() throws Exception {
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap())) {
            String statistics = server.send(STATISTICS);
            assertTrue(statistics, statistics.contains("<RESULT>SUCCESS</RESULT>"));
            // The server is fresh and has answered no other request, so a count of 1 covers this
            // request itself.
            assertTrue(statistics, statistics.contains("<TOTAL_COUNT>1</TOTAL_COUNT>"));

            String log = server.send("<TRANSACTION><FUNCTION_TYPE>SERVER</FUNCTION_TYPE><COMMAND>LOG</COMMAND>"
                    + "<EXPRESSION>READY</EXPRESSION></TRANSACTION>");
            assertTrue(log, log.contains("ETIM SERVER READY!"));
            // The expression filters the log, so the ready line comes back and the launch line
            // does not.
            assertFalse(log, log.contains("Launching eTIM Server"));

            // Swaps the command name only, leaving a well-formed transaction with a command the
            // server rejects.
            String unknown = server.send(STATISTICS.replace("STATISTICS", "REBOOT"));
            assertTrue(unknown, unknown.contains("REBOOT is an illegal argument for COMMAND"));
            assertTrue(unknown, unknown.contains("<TERMINATION_STATUS>FAILURE</TERMINATION_STATUS>"));

            String notXml = server.send("hello");
            assertTrue(notXml, notXml.contains("<RESULT>ERROR</RESULT>"));

            // The monitor port takes a bare text command rather than an XML transaction.
            String status = ServerProcess.send(javax.net.SocketFactory.getDefault(), server.monitorPort,
                    "GET_ALL_STATUS");
            // (?s) lets .* run across lines, and " +" allows the padding after each label;
            // CURRENT_COUNT is 0 because every earlier connection has been closed.
            assertTrue(status, status.matches("(?s)SERVER_RUNNING: +TRUE.*CURRENT_COUNT: +0.*"));
        }
    }

    @Test
    public void webServerAnswersXmlAndFormPosts() throws Exception {
        // With WEB_SERVER on, the main port answers HTTP, which is why post() uses server.port.
        try (ServerProcess server = ServerProcess.start(Collections.singletonMap("WEB_SERVER", "ON"))) {
            String xml = post(server, "text/xml", STATISTICS);
            assertTrue(xml, xml.contains("<RESULT>SUCCESS</RESULT>"));

            // A form-encoded body gets a form-encoded answer, so the result appears as
            // RESULT=SUCCESS rather than as an XML tag.
            String form = post(server, "application/x-www-form-urlencoded", "FUNCTION_TYPE=SERVER&COMMAND=STATISTICS");
            assertTrue(form, form.contains("RESULT=SUCCESS"));

            // The form interface refuses function types other than SERVER.
            String payment = post(server, "application/x-www-form-urlencoded", "FUNCTION_TYPE=PAYMENT&COMMAND=SALE");
            assertTrue(payment, payment.contains("reserved for SERVER functions"));
        }
    }

    @Test
    public void sslSocketClientGetsTheSameAnswers() throws Exception {
        // createTempFile only reserves a unique name; keystore() deletes the file and has keytool
        // write a new keystore there.
        File keystore = File.createTempFile("etim", ".jks");
        ServerProcess.keystore(keystore);

        Map<String, String> settings = new HashMap<String, String>();
        settings.put("SSL", "ON");
        settings.put("SSL_CERT_FILE_PATH", keystore.getPath());
        // These passwords must match the ones keystore() gives keytool, or the server cannot open
        // the key.
        settings.put("SSL_KEYPAIR_PASSWORD", "123456");
        settings.put("SSL_KEYSTORE_PASSWORD", "123456");
        try (ServerProcess server = ServerProcess.start(settings)) {
            // The client context trusts the certificate from the same keystore the server uses, so
            // the handshake succeeds without any other trust store.
            String statistics = ServerProcess.send(ServerProcess.sslContext(keystore).getSocketFactory(), server.port, STATISTICS);
            assertTrue(statistics, statistics.contains("<RESULT>SUCCESS</RESULT>"));
        }
    }

    @Test
    public void adminCommandSetsTheLogLevelAndShutsTheServerDown() throws Exception {
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap())) {
            server.send(STATISTICS);
            // At the default level the server writes no DEBUG lines.
            assertFalse(server.output().contains("DEBUG"));

            // The admin program runs in a separate JVM in the server's working directory and must
            // exit with 0. It leaves signal/LOGDEBUG, which the server deletes when it acts on it.
            assertEquals(0, server.java("com.solralio.etim.main.ETIMServerAdmin", "LOGDEBUG").start().waitFor());
            waitUntilGone(new File(server.home, "signal/LOGDEBUG"));
            // A new request is needed so that there is something to log at the new level.
            server.send(STATISTICS);
            assertTrue(server.output().contains("DEBUG"));

            assertEquals(0, server.java("com.solralio.etim.main.ETIMServerAdmin", "SHUTDOWN").start().waitFor());
            assertTrue("the server process ends", server.waitForExit(30));
        }
    }

    @Test
    public void requestTranslationTakesEffectAfterReloadConfig() throws Exception {
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap())) {
            // CMD is not a name the server knows, so the request fails until a translation maps it
            // to COMMAND.
            String request = "<TRANSACTION><FUNCTION_TYPE>SERVER</FUNCTION_TYPE><CMD>STATISTICS</CMD></TRANSACTION>";
            assertTrue(server.send(request).contains("<RESULT>ERROR</RESULT>"));

            server.write("props/requestxlate.properties", "CMD=COMMAND\n");
            // Writing the translation file alone changes nothing; the server reads it only when
            // told to reload.
            assertTrue(server.send(request).contains("<RESULT>ERROR</RESULT>"));

            File signal = new File(server.home, "signal/RELOADCONFIG");
            // createNewFile returns true only when the file did not exist yet.
            assertTrue(signal.createNewFile());
            waitUntilGone(signal);
            // The signal may disappear before the reload has finished, so the test waits a little
            // longer before relying on it.
            Thread.sleep(200);
            assertTrue(server.send(request).contains("<RESULT>SUCCESS</RESULT>"));
        }
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, and fails if the server has not deleted the
     * signal file by then.
     */
    private static void waitUntilGone(File signal) throws InterruptedException {
        for (int i = 0; i < 100 && signal.exists(); ++i) {
            Thread.sleep(100);
        }
        assertFalse("signal acted on: " + signal, signal.exists());
    }

    private static String post(ServerProcess server, String contentType, String body) throws Exception {
        // The HTTP endpoint is the /process path on the server's main port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/process")
                .openConnection();
        // Enabling output makes HttpURLConnection send a POST with the body below.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a refused request fails the test here.
        return ServerProcess.read(connection.getInputStream());
    }

    @Test
    public void requestsInSeveralSegmentsAndNonAsciiTextComeThroughWhole() throws Exception {
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap());
                Socket socket = new Socket("127.0.0.1", server.port)) {
            // Without a timeout a server that never answered would hang the test.
            socket.setSoTimeout(60000);
            OutputStream out = socket.getOutputStream();
            // The first 40 characters end at "</FUNC", in the middle of a closing tag; the text is
            // ASCII, so characters and bytes line up.
            out.write(STATISTICS.substring(0, 40).getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The pause makes it likely that the server reads the first part on its own before the
            // rest arrives.
            Thread.sleep(300);
            out.write(STATISTICS.substring(40).getBytes(StandardCharsets.UTF_8));
            String statistics = ServerProcess.read(socket.getInputStream());
            assertTrue(statistics, statistics.contains("<RESULT>SUCCESS</RESULT>"));

            // É takes two bytes in UTF-8, so the error echoing the name whole shows the server
            // decodes and encodes UTF-8 correctly.
            String unknown = server.send(STATISTICS.replace("STATISTICS", "RÉSUMÉ"));
            assertTrue(unknown, unknown.contains("RÉSUMÉ is an illegal argument for COMMAND"));
        }
    }

    @Test
    public void aBrokenSettingsFileIsReportedAtReloadAndStopsTheStart() throws Exception {
        // One client ID section; writing it twice gives a file with a duplicate section.
        String broken = "[1000010001]\nSECTIONTYPE=LOCAL\nSECTIONCATEGORY=CLIENTID\nSECTIONID=1000010001\n";
        try (ServerProcess server = ServerProcess.start(Collections.<String, String>emptyMap())) {
            server.write("props/clientid.properties", broken + broken);
            File signal = new File(server.home, "signal/RELOADCONFIG");
            assertTrue(signal.createNewFile());
            waitUntilGone(signal);
            // Gives the reload time to log its outcome after the signal is gone.
            Thread.sleep(500);
            // The failed reload is logged as an error, and the success line never appears.
            assertTrue(server.output(), server.output().contains("ERROR com.solralio.etim.server.ServerManager"));
            assertFalse(server.output(), server.output().contains("configuration reloaded"));
        }
        try {
            // The broken file is written before launch, so the constructor sees the process die
            // before the ready line and throws IllegalStateException with the captured output.
            ServerProcess.start(Collections.<String, String>emptyMap(),
                    Collections.singletonMap("props/clientid.properties", broken + broken)).close();
            fail("the server started without its client IDs");
        } catch (IllegalStateException e) {
            // The output quoted in the exception names the component that failed to initialise.
            assertTrue(e.getMessage(), e.getMessage().contains("failed initialization: AccountManager"));
        }
    }
}
