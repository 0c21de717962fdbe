/*
 * Starts two terminal objects, a FormAgent and an XPI, each on its own loopback socket served by a
 * daemon thread. It then rewrites props/device.properties so the texts 12000 and 12001 become
 * their ports, and starts one server process shared by all tests. Tests either send XML
 * transactions to the server, or drive the diagnostic panels by reaching their private fields
 * through reflection and clicking their buttons. They then check the reply or the panel text,
 * together with the texts each terminal showed. After all tests the server and sockets are closed
 * and the shipped file is written back.
 */
package com.solralio.etim.devices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solralio.etim.devices.gui.DeviceTestPanel;
import com.solralio.etim.formagent.gui.LegacyPassThruPanel;
import com.solralio.etim.server.ServerProcess;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.CardTerminal;
import standins.FormAgentTerminal;
import standins.XPITerminal;

/**
 * The server started with the shipped device.properties pointed at both terminal
 * stand-ins, and the diagnostic utility's panels that drive terminals.
 */
public class CardTerminalsTest {

    /**
     * What each terminal displayed, appended on its listener thread and read on the test thread,
     * hence copy-on-write lists.
     */
    private static final List<String> formAgentShows = new CopyOnWriteArrayList<String>();
    private static final List<String> xpiShows = new CopyOnWriteArrayList<String>();
    /**
     * Every socket opened here, closed in stop(); tests add their own silent sockets and extra
     * terminals too.
     */
    private static final List<ServerSocket> listeners = new CopyOnWriteArrayList<ServerSocket>();
    private static final Path deviceProperties = Paths.get("props/device.properties");
    /**
     * The file's bytes before the rewrite, written back in stop().
     */
    private static byte[] shippedDevices;
    private static int formAgentPort;
    private static int xpiPort;
    /**
     * Stays null if setup failed before the server started; stop() checks for that.
     */
    private static ServerProcess server;

    @BeforeClass
    public static void startTerminalsAndServer() throws Exception {
        // The terminal is given name=value settings: model, versions, keys, variables, the tracks
        // it swipes and the signature points it returns; later assertions expect these values
        // back.
        formAgentPort = start(new FormAgentTerminal("model=MX915", "version=2.3.0R", "os=30270200",
                "keys=DUKPT0", "var.ver=2.3.0R", "var.pinto=60", "track1=%B4111111111111111^DOE/JOHN^2912101?",
                "track2=;4111111111111111=2912101?", "signature=30,80 40,90 / 10,10") {
            @Override
            protected void show(String text) {
                formAgentShows.add(text);
            }
        });
        xpiPort = start(new XPITerminal("model=SC5000", "version=5.1", "os=QT5000A01", "serial=987654321") {
            @Override
            protected void show(String text) {
                xpiShows.add(text);
            }
        });
        shippedDevices = Files.readAllBytes(deviceProperties);
        // Every 12000 in the file becomes the FormAgent port and every 12001 the XPI port; the
        // server starts only after this write, so it reads the changed file.
        Files.write(deviceProperties, new String(shippedDevices, StandardCharsets.UTF_8)
                .replace("12000", String.valueOf(formAgentPort)).replace("12001", String.valueOf(xpiPort))
                .getBytes(StandardCharsets.UTF_8));
        server = ServerProcess.start(Collections.<String, String>emptyMap());
    }

    @AfterClass
    public static void stop() throws IOException {
        if (null != server) {
            server.close();
        }
        for (ServerSocket listener : listeners) {
            listener.close();
        }
        // Restores the exact shipped bytes, even when tests failed.
        Files.write(deviceProperties, shippedDevices);
    }

    @Test
    public void serverContactsEachConfiguredTerminalAtStart() throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds, until both terminals have shown what
        // the server sends at start; each assertion prints the list on failure.
        for (int i = 0; i < 50 && !(formAgentShows.contains("form ET_INIT") && xpiShows.contains("idle")); ++i) {
            Thread.sleep(100);
        }
        assertTrue(formAgentShows.toString(), formAgentShows.contains("MX915 FormAgent 2.3.0R OS 30270200"));
        assertTrue(formAgentShows.toString(), formAgentShows.contains("form ET_INIT"));
        assertTrue(xpiShows.toString(), xpiShows.contains("display: S/N: 987654321 | XPI: 5.1"));
        assertTrue(xpiShows.toString(), xpiShows.contains("idle"));
    }

    @Test
    public void deviceInfoAndVariablesComeFromTheTerminal() throws Exception {
        // DEVICE_INFO for the FormAgent returns the model, application version and key store it
        // was configured with.
        String info = server.send(request("DEVICE", "DEVICE_INFO", formAgentPort, ""));
        assertTrue(info, info.contains("<DEVICE_MODEL>MX915</DEVICE_MODEL>"));
        assertTrue(info, info.contains("<DEVAPP_VERSION>2.3.0R</DEVAPP_VERSION>"));
        assertTrue(info, info.contains("<DEVICE_KEYSTORE>DUKPT0</DEVICE_KEYSTORE>"));

        // The XPI terminal is asked through ETIM_SYSTEM rather than DEVICE, and its serial number
        // comes back.
        String xpiInfo = server.send(request("ETIM_SYSTEM", "DEVICE_INFO", xpiPort, ""));
        assertTrue(xpiInfo, xpiInfo.contains("<VSP_SERIALNUM>987654321</VSP_SERIALNUM>"));

        // DEVICE_VAR takes a comma-separated name list, here with a trailing comma; each name
        // comes back with the terminal's var.NAME value, e.g. ver gives 2.3.0R.
        String variables = server.send(request("DEVICE", "DEVICE_VAR", formAgentPort,
                "<VARIABLES>ver,pinto,</VARIABLES>"));
        assertTrue(variables, variables.contains("<VARIABLE name=\"ver\" value=\"2.3.0R\"/>"));
        assertTrue(variables, variables.contains("<VARIABLE name=\"pinto\" value=\"60\"/>"));
    }

    @Test
    public void legacyPassThruPanelRequestComesBackInHex() throws Exception {
        LegacyPassThruPanel panel = new LegacyPassThruPanel();
        // The device fields name the terminal; the other pair names the server the panel connects
        // to.
        text(panel, "deviceIPAddressField").setText("127.0.0.1");
        text(panel, "deviceTCPPortField").setText(String.valueOf(formAgentPort));
        text(panel, "ipAddressField").setText("127.0.0.1");
        text(panel, "tcpPortField").setText(String.valueOf(server.port));
        ((AbstractButton) field(panel, "generateRequestButton")).doClick();
        // The list size is taken before Connect so that only texts shown after it are checked.
        int shown = formAgentShows.size();
        ((AbstractButton) field(panel, "connectButton")).doClick();
        // Waits up to ten seconds, 100 polls of 100 ms, for the panel's background work to fill
        // the response area.
        for (int i = 0; i < 100 && text(panel, "responseArea").getText().isEmpty(); ++i) {
            Thread.sleep(100);
        }

        // reset, form ET_INIT shown: its answer (RS RS XSFM FS 0) framed STX .. ETX LRC
        String response = text(panel, "responseArea").getText();
        assertTrue(response, response.contains("<DEVICE_RESPONSE_HEX>02,1E,1E,58,53,46,4D,1C,30,03,2F</DEVICE_RESPONSE_HEX>"));
        assertTrue(formAgentShows.toString(), formAgentShows.subList(shown, formAgentShows.size()).contains("form ET_INIT"));
    }

    @Test
    public void signatureComesBackAsCapturedInTheBox() throws Exception {
        // the box starts at 20,40 (SIGN_BOX_START_*): 10,10 is outside it
        String signature = server.send(request("DEVICE", "SIGNATURE", formAgentPort, ""));
        assertTrue(signature, signature.contains("<SIGNATUREDATA>MTAsNDAgMjAsNTA=</SIGNATUREDATA>")); // "10,40 20,50"
    }

    @Test
    public void unknownTerminalAndMissingRequestGetErrors() throws Exception {
        // A port from ServerProcess.freePort, where no terminal object was started.
        String unknown = server.send(request("DEVICE", "DEVICE_INFO", ServerProcess.freePort(), ""));
        assertTrue(unknown, unknown.contains("DEVICE is not available"));
        assertTrue(unknown, unknown.contains("<TERMINATION_STATUS>FAILURE</TERMINATION_STATUS>"));

        // MX_PASSTHRU with no DEVICE_REQUEST_HEX element is refused with a message naming that
        // element.
        String missing = server.send(request("ETIM_SYSTEM", "MX_PASSTHRU", formAgentPort, ""));
        assertTrue(missing, missing.contains("DEVICE_REQUEST_HEX is required"));
    }

    @Test
    public void deviceTestPanelSwipesACard() throws Exception {
        DeviceTestPanel panel = new DeviceTestPanel();
        ((JComboBox) field(panel, "deviceTypesBox")).setSelectedItem("MX915");
        text(panel, "ipAddressField").setText("127.0.0.1");
        text(panel, "tcpPortField").setText(String.valueOf(formAgentPort));
        ((JList) field(panel, "actions")).setSelectedIndex(0);   // Card Swipe
        // The swipe runs in the background; clickAndWait returns once the button is enabled again.
        clickAndWait((AbstractButton) field(panel, "submitButton"));

        String log = text(panel, "responseArea").getText();
        // Track 2 is logged without its leading ; and trailing ?.
        assertTrue(log, log.contains("TRACK_II: 4111111111111111=2912101"));
        assertTrue(log, log.contains("CARDHOLDER: DOE/JOHN"));
        assertTrue(log, log.contains("DEVAPP_VERSION: 2.3.0R"));
    }

    private static String request(String functionType, String command, int devicePort, String more) {
        // Built by string concatenation; more is inserted unescaped after DEVICEPORT, so it must
        // be well-formed XML or empty.
        return "<TRANSACTION><FUNCTION_TYPE>" + functionType + "</FUNCTION_TYPE><COMMAND>" + command
                + "</COMMAND><DEVICEIP>127.0.0.1</DEVICEIP><DEVICEPORT>" + devicePort + "</DEVICEPORT>" + more
                + "</TRANSACTION>";
    }

    private static int start(final CardTerminal terminal) throws IOException {
        // Port 0 lets the system choose a free port, with a backlog of 50 and bound to loopback
        // only; the chosen port is returned.
        final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        listeners.add(listener);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // listen serves connections on this socket; as a daemon, the thread cannot keep
                // the JVM alive after the tests.
                terminal.listen(listener);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    private static JTextComponent text(Object panel, String name) throws Exception {
        return (JTextComponent) field(panel, name);
    }

    /** Clicks the button and waits until it is enabled again: the panel's work in the background is done. */
    private static void clickAndWait(AbstractButton button) throws InterruptedException {
        button.doClick();
        // Gives up after about ten seconds; a button that stays disabled is left for the
        // assertions to catch.
        for (int i = 0; i < 100 && !button.isEnabled(); ++i) {
            Thread.sleep(100);
        }
    }

    private static Object field(Object panel, String name) throws Exception {
        // getDeclaredField finds only fields declared by the panel's own class, not inherited
        // ones; setAccessible lets private fields be read.
        Field field = panel.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    @Test
    public void legacyPassThruPanelWaitsForTheServerOffTheEventThread() throws Exception {
        // A socket that is never accepted on: connections queue in the backlog but nothing
        // answers, so a request would wait for its timeout.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        listeners.add(silent);
        LegacyPassThruPanel panel = new LegacyPassThruPanel();
        // Only the server port is set, pointing the panel at the silent socket.
        text(panel, "tcpPortField").setText(String.valueOf(silent.getLocalPort()));
        text(panel, "timeoutField").setText("5");
        long start = System.currentTimeMillis();
        ((AbstractButton) field(panel, "connectButton")).doClick();
        // Returning in under two seconds, against a five-second timeout, shows that the wait runs
        // off the calling thread.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void deviceTestPanelReadsTheXpiTerminal() throws Exception {
        // Track 1 lacks its end sentinel; the log must still show it whole, without the leading
        // %B.
        int port = start(new XPITerminal("track1=%B4111111111111111^DOE/JOHN^2912101", // no end sentinel
                "track2=;4111111111111111=2912101?", "choices=FOOD STAMP"));
        DeviceTestPanel panel = new DeviceTestPanel();
        ((JComboBox) field(panel, "deviceTypesBox")).setSelectedItem("SC5000");
        text(panel, "ipAddressField").setText("127.0.0.1");
        text(panel, "tcpPortField").setText(String.valueOf(port));
        String log = "";
        // Actions 0 and 7 run in turn, and the response area is read after each run and appended
        // to the log.
        for (int action : new int[] { 0, 7 }) {   // Card Swipe, EBT Type
            ((JList) field(panel, "actions")).setSelectedIndex(action);
            clickAndWait((AbstractButton) field(panel, "submitButton"));
            log += text(panel, "responseArea").getText();
        }
        assertTrue(log, log.contains("TRACK_I: 4111111111111111^DOE/JOHN^2912101"));
        assertTrue(log, log.contains("TRACK_II: 4111111111111111=2912101"));
        // The terminal's choice FOOD STAMP comes back as FOOD_STAMP.
        assertTrue(log, log.contains("EBT_TYPE: FOOD_STAMP"));
    }

    @Test
    public void ebtSaleAtTheXpiTerminalAsksForTheEbtType() throws Exception {
        final List<String> shows = new CopyOnWriteArrayList<String>();
        // A separate terminal, not in device.properties, that the server reaches by the port in
        // the request; choices lists what it offers and confirm answers its confirmation.
        int port = start(new XPITerminal("track2=;4111111111111111=2912101?", "choices=EBT,FOOD STAMP", "confirm=yes") {
            @Override
            protected void show(String text) {
                shows.add(text);
            }
        });
        // The reply is not checked, only what this terminal showed.
        server.send(request("PAYMENT", "SALE", port, "<DEVICETYPE>SC5000</DEVICETYPE><CLIENT_ID>1000010001</CLIENT_ID>"
                + "<PIN_BLOCK>1234567890ABCDEF</PIN_BLOCK><KEY_SERIAL_NUMBER>FFFF9876543210E00001</KEY_SERIAL_NUMBER>"
                + "<TRANS_AMOUNT>5.00</TRANS_AMOUNT>"));
        assertTrue(shows.toString(), shows.contains("cardholder: FOOD STAMP"));
    }

    @Test
    public void deviceTestPanelShowsItsProgressWhileTheTerminalIsSilent() throws Exception {
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        listeners.add(silent);
        DeviceTestPanel panel = new DeviceTestPanel();
        ((JComboBox) field(panel, "deviceTypesBox")).setSelectedItem("SC5000");
        text(panel, "ipAddressField").setText("127.0.0.1");
        text(panel, "tcpPortField").setText(String.valueOf(silent.getLocalPort()));
        // A five-second block timeout, so the run is still waiting when the log is read half a
        // second later.
        text(panel, "blockTimeoutField").setText("5");
        long start = System.currentTimeMillis();
        ((AbstractButton) field(panel, "submitButton")).doClick();
        assertTrue("the click returns at once", System.currentTimeMillis() - start < 2000);

        // After 500 ms the connection is made but no answer has come, so the log shows the connect
        // line and no Disconnecting yet.
        Thread.sleep(500);
        String log = text(panel, "responseArea").getText();
        assertTrue(log, log.contains("Connecting to 127.0.0.1:" + silent.getLocalPort() + "... OK"));
        assertFalse(log, log.contains("Disconnecting"));
    }
}
