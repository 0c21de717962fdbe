package com.solralio.etim.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solralio.etim.bin.BinManager;
import com.solralio.etim.bin.gui.BinTestPanel;
import com.solralio.etim.payment.gui.PWCTestPanel;
import com.solralio.etim.server.ServerProcess;
import com.solralio.etim.server.gui.SocketTestPanel;
import com.solralio.etim.swing.SwingTools;
import com.solralio.etim.translator.gui.XlateTestPanel;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import standins.PaywareConnectHost;

/**
 * The diagnostic utility's tabs, built from the shipped files and driven through their own fields and buttons.
 */
public class DiagnosticUtilityTest {

    @Test
    public void socketTabSendsTheChosenRequestOverSsl() throws Exception {
        // ServerProcess.keystore writes the certificate file that SSL_CERT_FILE_PATH names,
        // relative to the working directory, so the certs folder must exist first.
        new File("certs").mkdirs();
        ServerProcess.keystore(new File("certs/etimcert.cer"));
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("SSL", "ON");
        settings.put("SSL_CERT_FILE_PATH", "./certs/etimcert.cer");
        settings.put("SSL_KEYPAIR_PASSWORD", "123456");
        settings.put("SSL_KEYSTORE_PASSWORD", "123456");
        try (ServerProcess server = ServerProcess.start(settings)) {
            SocketTestPanel panel = new SocketTestPanel();
            // A free port means no device is configured at that address, which is why the reply
            // below says "not configured".
            int devicePort = ServerProcess.freePort();
            type(panel, "ipAddressField", "127.0.0.1");
            type(panel, "tcpPortField", "" + server.port);
            type(panel, "clientIDField", "1234");
            type(panel, "deviceIPField", "127.0.0.1");
            type(panel, "devicePortField", "" + devicePort);
            this.<AbstractButton>field(panel, "sslModeBox").setSelected(true);
            // Choosing the test builds the request from the fields typed above, so they must be
            // set before this call. The checks below find the client ID and device port in it.
            choose(this.<JTree>field(panel, "_tree"), "Sale");
            String request = this.<JTextComponent>field(panel, "requestArea").getText();
            assertTrue(request, request.contains("<CLIENT_ID>1234</CLIENT_ID>"));
            assertTrue(request, request.contains("<DEVICEPORT>" + devicePort + "</DEVICEPORT>"));

            AbstractButton process = this.<AbstractButton>field(panel, "testConnectionButton");
            process.doClick();
            // The button stays disabled while the request is out. This polls up to 100 times at
            // 100 ms, about ten seconds in all.
            for (int i = 0; i < 100 && !process.isEnabled(); ++i) {
                Thread.sleep(100);
            }
            String response = this.<JTextComponent>field(panel, "responseArea").getText();
            assertTrue(response, response.contains("127.000.000.001:" + devicePort + " not configured"));
            // Ending in </RESPONSE> shows the whole reply was read, not just a part of it.
            assertTrue(response, response.trim().endsWith("</RESPONSE>"));
        }
    }

    @Test
    public void hostTabSendsToTheStandInAtATypedUrl() throws Exception {
        int port = ServerProcess.freePort();
        // httpsHost also replaces the JVM's default HTTPS socket factory, and that setting stays
        // in force for every later test.
        PaywareConnectHost host = httpsHost(port);
        try {
            PWCTestPanel panel = hostTab(port);
            choose(this.<JTree>field(panel, "testTree"), "Sale");
            // The request template takes USER_ID from the userIDField that hostTab filled with
            // "merchant".
            assertTrue(this.<JTextComponent>field(panel, "requestArea").getText().contains("<USER_ID>merchant</USER_ID>"));

            this.<AbstractButton>field(panel, "testConnectionButton").doClick();
            awaitReply(panel);
            String response = this.<JTextComponent>field(panel, "responseArea").getText();
            assertTrue(response, response.contains("<RESULT>APPROVED</RESULT>"));
            assertTrue(response, response.contains("<ACCT_NUM>************1111</ACCT_NUM>"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void cardTableTabFindsTheRangeOfAnAccountNumber() throws Exception {
        // The card table tab is built first, as the utility would build it, before the lookup is
        // checked directly.
        new BinTestPanel();
        // 4111111111111111 falls in the range that prints as "400000000,499999999,16".
        // 5454545454545454 matches no range, so the lookup returns null.
        assertEquals("400000000,499999999,16", "" + BinManager.lookup("4111111111111111"));
        assertNull(BinManager.lookup("5454545454545454"));
    }

    @Test
    public void translationTabTranslatesWithTheShippedTranslations() throws Exception {
        XlateTestPanel panel = new XlateTestPanel();
        type(panel, "inputArea", "<TRANSACTION><COMMAND>SALE</COMMAND><AMOUNT>1.00</AMOUNT></TRANSACTION>");
        this.<AbstractButton>field(panel, "translateButton").doClick();
        String request = this.<JTextComponent>field(panel, "outputArea").getText();
        assertTrue(request, request.contains("<TRANS_AMOUNT>1.00</TRANS_AMOUNT>"));

        // Selecting the response box reverses the direction: TRANS_AMOUNT in a response comes back
        // as AMOUNT, while the request above turned AMOUNT into TRANS_AMOUNT.
        this.<AbstractButton>field(panel, "responseBox").setSelected(true);
        type(panel, "inputArea", "<RESPONSE><RESULT>APPROVED</RESULT><TRANS_AMOUNT>1.00</TRANS_AMOUNT></RESPONSE>");
        this.<AbstractButton>field(panel, "translateButton").doClick();
        String response = this.<JTextComponent>field(panel, "outputArea").getText();
        assertTrue(response, response.contains("<AMOUNT>1.00</AMOUNT>"));
    }

    @Test
    public void emptyOrWrongFieldsGetTheirMessages() throws Exception {
        assertEquals("Client ID is empty, please enter", failure(true, ""));
        assertEquals("Port must be numeric", failure(false, "50x5"));
    }

    /**
     * Returns the validator's exception message, or null if the text passes. For example, "50x5"
     * in a port field yields "Port must be numeric".
     */
    private static String failure(boolean clientID, String text) {
        JTextComponent field = new javax.swing.JTextField(text);
        try {
            if (clientID) {
                SwingTools.validateClientIDField(field);
            } else {
                SwingTools.validateTCPPortField(field);
            }
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private void type(Object panel, String name, String text) throws Exception {
        this.<JTextComponent>field(panel, name).setText(text);
    }

    /** Selects the test of that name in a tab's tree, which fills the request in. */
    private static void choose(JTree tree, String name) {
        // Walks the whole tree depth-first and selects the first node whose user object equals the
        // name. If no node matches, the test fails with an AssertionError.
        Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (name.equals(node.getUserObject())) {
                tree.setSelectionPath(new TreePath(node.getPath()));
                return;
            }
        }
        throw new AssertionError("no test " + name);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object panel, String name) throws Exception {
        Field field = panel.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(panel);
    }

    @Test
    public void socketTabShowsItsProgressWhileTheServerIsSilent() throws Exception {
        // This socket accepts connections but never replies, so the request stays outstanding
        // until the socket closes.
        try (ServerSocket silent = new ServerSocket(0)) {
            SocketTestPanel panel = new SocketTestPanel();
            type(panel, "ipAddressField", "127.0.0.1");
            type(panel, "tcpPortField", "" + silent.getLocalPort());
            type(panel, "connTimeoutField", "5");
            type(panel, "requestArea", "<TRANSACTION><FUNCTION_TYPE>SERVER</FUNCTION_TYPE><COMMAND>STATISTICS</COMMAND></TRANSACTION>");
            AbstractButton process = this.<AbstractButton>field(panel, "testConnectionButton");
            process.doClick();
            long start = System.currentTimeMillis();
            // An empty invokeAndWait returns once the event thread has handled everything queued
            // before it. A quick return shows the event thread is not blocked waiting on the
            // network.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue("the window answers at once", System.currentTimeMillis() - start < 2000);
            // The button's label changes to " Processing... " while the request is out.
            assertEquals(" Processing... ", process.getText());
        }
    }

    @Test
    public void hostTabSendsTypedTextAsItIsAndWaitsForTheHostOffTheEventThread() throws Exception {
        int port = ServerProcess.freePort();
        PaywareConnectHost host = httpsHost(port);
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            PWCTestPanel panel = hostTab(port);
            // The dollar signs check that the typed password reaches the request unchanged.
            type(panel, "userPWField", "pa$$word");
            choose(this.<JTree>field(panel, "testTree"), "Sale");
            JTextComponent request = this.<JTextComponent>field(panel, "requestArea");
            assertTrue(request.getText(), request.getText().contains("<USER_PW>pa$$word</USER_PW>"));

            // the host names the command it does not know: the reply holds a non-ASCII character
            request.setText(request.getText().replace("<COMMAND>SALE<", "<COMMAND>SAL\u00c9<"));
            AbstractButton button = this.<AbstractButton>field(panel, "testConnectionButton");
            button.doClick();
            awaitReply(panel);
            String response = this.<JTextComponent>field(panel, "responseArea").getText();
            // The reply must end with the non-ASCII command exactly as sent, so the character
            // survives the trip both ways.
            assertTrue(response, response.trim().endsWith("Unsupported COMMAND SAL\u00c9</RESPONSE_TEXT></RESPONSE>"));

            // a host that does not answer leaves the window working and shows the tab waiting
            type(panel, "primaryURLField", "https://127.0.0.1:" + silent.getLocalPort() + "/");
            // A two-second connection timeout lets awaitReply below, which waits up to fifteen
            // seconds, see the button come back.
            type(panel, "connTimeoutField", "2");
            button.doClick();
            String[] shown = new String[1];
            // The label is read on the event thread after the click's queued updates have run.
            SwingUtilities.invokeAndWait(() -> shown[0] = button.getText());
            assertEquals(" Processing... ", shown[0]);
            awaitReply(panel);
        } finally {
            host.stop();
        }
    }

    /** The PAYware Connect stand-in over HTTPS at that port. */
    private static PaywareConnectHost httpsHost(int port) throws Exception {
        File keystore = File.createTempFile("pwc", ".jks");
        ServerProcess.keystore(keystore);
        SSLContext ssl = ServerProcess.sslContext(keystore);
        // the host's certificate is one this machine trusts
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return new PaywareConnectHost(port, Collections.singleton("1000010001"), ssl);
    }

    /** The host tab with its fields filled in for the stand-in at that port. */
    private PWCTestPanel hostTab(int port) throws Exception {
        PWCTestPanel panel = new PWCTestPanel();
        type(panel, "primaryURLField", "https://127.0.0.1:" + port + "/");
        type(panel, "recurringURLField", "https://127.0.0.1:" + port + "/");
        type(panel, "merchantKeyField", "MK1");
        type(panel, "clientIDField", "1000010001");
        type(panel, "userIDField", "merchant");
        type(panel, "userPWField", "secret");
        return panel;
    }

    /** Waits until the host tab's Test Connection is done: its button is enabled again. */
    private void awaitReply(PWCTestPanel panel) throws Exception {
        AbstractButton button = this.<AbstractButton>field(panel, "testConnectionButton");
        // Polls up to 150 times at 100 ms, about fifteen seconds. The following invokeAndWait lets
        // the response text, set by a queued event, become visible to the test.
        for (int i = 0; i < 150 && !button.isEnabled(); ++i) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }
}
