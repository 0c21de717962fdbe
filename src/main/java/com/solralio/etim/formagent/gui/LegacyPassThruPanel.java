/*
 * A Swing panel that builds a legacy MX_PASSTHRU XML request and sends it to an ETIM server over a
 * plain or TLS socket. The Generate Request button checks the input fields, frames the typed
 * command as STX, payload, ETX and an XOR check byte, and writes the hex of that frame into an XML
 * template shown in the request area. Test Connection sends whatever text is then in the request
 * area to the ETIM host and port, on a worker thread. It shows the reply in the response area, or
 * any failure in an error dialog. The request area is the only state the two buttons share, so a
 * request can also be edited or pasted by hand before it is sent.
 */
package com.solralio.etim.formagent.gui;

import com.solralio.commons.gui.components.BasicJTextArea;
import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Data;
import com.solralio.etim.common.Strings;
import com.solralio.etim.swing.GridBags;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class LegacyPassThruPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Framing bytes. STX opens the frame and ETX closes it. FS, RS and SUB replace the <FS>, <RS>
     * and <SUB> placeholders typed in the command field.
     */
    private final static char STX = 0x02;
    private final static char ETX = 0x03;
    private final static char SUB = 0x1a;
    private final static char FS = 0x1c;
    private final static char RS = 0x1e;

    private static final String CERT_FILE_NAME = "etimcert.cer";
    private static final String SSL_ALGORITHM = "SunX509";
    private static final String CERT_PW = "123456";
    /**
     * The key store path is relative, so it resolves against the process working directory as
     * ./certs/etimcert.cer. It is used only when Use SSL is ticked.
     */
    private static final String FILE_LOCATION = "./certs" + File.separator + CERT_FILE_NAME;

    /**
     * Placeholders are filled in order: device IP, device port, hex frame, then the block flag. %B
     * prints the boolean in upper case, and each %n becomes the platform line separator.
     */
    private static final String formatString = "<TRANSACTION>%n" + "<FUNCTION_TYPE>ETIM_SYSTEM</FUNCTION_TYPE>%n"
            + "<COMMAND>MX_PASSTHRU</COMMAND>%n" + "<DEVICEIP>%s</DEVICEIP>%n" + "<DEVICEPORT>%s</DEVICEPORT>%n"
            + "<DEVICE_REQUEST_HEX>%s</DEVICE_REQUEST_HEX>%n" + "<RESET>FALSE</RESET>%n" + "<BLOCK>%B</BLOCK>%n"
            + "<BLOCK_TIMEOUT>180</BLOCK_TIMEOUT>%n" + "<HAS_RESPONSE>TRUE</HAS_RESPONSE>%n" + "</TRANSACTION>";

    /**
     * The device IP and port only go into the request text; the socket never connects to them.
     */
    private final JTextField deviceIPAddressField = new BasicJTextField(12);

    private final JTextField deviceTCPPortField = new BasicJTextField(12);

    private final JTextField passThruField = new BasicJTextField(10);

    /**
     * These hold the ETIM server host, port and timeout that getSocket connects with, and their
     * defaults are set in layoutComponents.
     */
    private final BasicJTextField ipAddressField = new BasicJTextField(10);
    private final BasicJTextField tcpPortField = new BasicJTextField(10);
    private final BasicJTextField timeoutField = new BasicJTextField(10);

    private final BasicJTextArea requestArea = new BasicJTextArea();
    private final BasicJTextArea responseArea = new BasicJTextArea();

    private final JButton clearButton = new JButton("Clear");
    private final JButton generateRequestButton = new JButton("Generate Request");
    private final JButton connectButton = new JButton("Test Connection");

    private final JCheckBox sslBox = new JCheckBox("Use SSL");

    /**
     * On Tab, the key is consumed so the request area does not act on it, and focus moves to Test
     * Connection.
     */
    private final KeyAdapter RequestMessageKeyAdapter = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
                e.consume();
                connectButton.requestFocusInWindow();
            }
        }
    };

    private final ActionListener ConnectButtonListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The response area is cleared before the worker starts, so an earlier reply is not
            // mixed with the new one.
            responseArea.setText("");
            // the server is asked off the event thread, the answer shown on it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Socket socket = getSocket();
                        // Read timeout, entered in seconds.
                        socket.setSoTimeout(Integer.parseInt(timeoutField.getText()) * 1000);
                        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                        // This sends the request area text exactly as shown, encoded with the
                        // platform default charset.
                        out.write(requestArea.getText().getBytes());
                        out.flush();

                        InputStream in = new BufferedInputStream(socket.getInputStream());
                        final StringBuilder sb = new StringBuilder(350);
                        // Each pass blocks on a single byte, bounded by the read timeout. It then
                        // takes every byte already buffered, casting each byte to one char. The
                        // loop ends at end of stream or once the whole buffer contains
                        // </RESPONSE>; anything after that tag in the same chunk is kept.
                        for (int b = in.read(); -1 != b; b = in.read()) {
                            sb.append((char) b);
                            int av = in.available();
                            while (0 < av--) {
                                sb.append((char) in.read());
                            }
                            if (sb.toString().contains("</RESPONSE>")) {
                                break;
                            }
                        }
                        // The streams and socket are closed only on the success path. If an
                        // exception is thrown, the code jumps straight to the dialog below.
                        in.close();
                        out.close();
                        socket.close();

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                responseArea.append(sb.toString());
                            }
                        });
                    } catch (final Throwable ioe) {
                        // Any failure lands here and is reported through the exception message: an
                        // unknown host, a non-numeric port or timeout, a refused connection, a
                        // read timeout, or a key store or TLS error.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(LegacyPassThruPanel.this.getParent(), ioe.getMessage(), null,
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            }).start();
        }
    };

    /**
     * The checks run in a fixed order: command, device IP, then device port. The first empty field
     * gets a dialog and the focus, and no request is built.
     */
    private final ActionListener GenerateRequestListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            String str = passThruField.getText();
            if (null == str || 0 == str.trim().length()) {
                JOptionPane.showMessageDialog(LegacyPassThruPanel.this.getParent(), "Mx PassThru Command should not be empty", null, JOptionPane.ERROR_MESSAGE);
                passThruField.requestFocusInWindow();
                return;
            }

            if (Strings.isNullOrWhiteSpace(deviceIPAddressField.getText().trim())) {
                JOptionPane.showMessageDialog(LegacyPassThruPanel.this.getParent(), "Enter the Device IP", null, JOptionPane.ERROR_MESSAGE);
                deviceIPAddressField.requestFocusInWindow();
                return;
            }

            if (Strings.isNullOrWhiteSpace(deviceTCPPortField.getText().trim())) {
                JOptionPane.showMessageDialog(LegacyPassThruPanel.this.getParent(), "Enter the Device Port", null, JOptionPane.ERROR_MESSAGE);
                deviceTCPPortField.requestFocusInWindow();
                return;
            }

            // The comparison is case-insensitive only on the typed text, so "fetch_response" also
            // sets the flag. The flag fills <BLOCK> in the template; <HAS_RESPONSE> stays TRUE.
            boolean hasResponse = passThruField.getText().toUpperCase().equals("FETCH_RESPONSE");

            String requestString = createMxPassThruCommand(hasResponse);
            requestArea.setText(requestString);
        }
    };

    /**
     * Only the two text areas are reset; the connection fields and the command keep their values.
     */
    private final ActionListener ClearButtonListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            requestArea.setText("");
            responseArea.setText("");
        }
    };

    public LegacyPassThruPanel() {
        layoutComponents();
    }

    /**
     * This builds the panel and wires the listeners and defaults; the constructor calls it once.
     */
    private void layoutComponents() {
        setFocusCycleRoot(true);
        connectButton.setPreferredSize(new Dimension(120, 25));
        connectButton.addActionListener(ConnectButtonListener);

        // Default command; the <FS>/<RS> placeholders are replaced when the request is built
        passThruField.setText("XBATCH<FS>72<RS>XIFM<FS>ET_INIT<RS>XSFM");

        requestArea.setRows(5);
        requestArea.setFont(new Font("monospaced", Font.PLAIN, 12));
        requestArea.addKeyListener(RequestMessageKeyAdapter);

        responseArea.setRows(5);
        responseArea.setFont(new Font("monospaced", Font.PLAIN, 12));
        responseArea.setEditable(false);

        generateRequestButton.addActionListener(GenerateRequestListener);
        // The Clear button takes the preferred size of Generate Request, so both buttons in column
        // 8 match.
        clearButton.setPreferredSize(generateRequestButton.getPreferredSize());
        clearButton.addActionListener(ClearButtonListener);

        ipAddressField.setText("localhost");
        tcpPortField.setText("5015");
        timeoutField.setText("60");

        setLayout(new BorderLayout());

        // The top grid places the ETIM fields in columns 0–1 and the device fields in columns 2–3.
        // The command spans columns 5–7, and the two buttons sit in column 8.
        JPanel upperPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gridBagConstraints = null;

        upperPanel.add(new JLabel("ETIM IP:"), GridBags.getConstraints(0, 0, false));
        upperPanel.add(ipAddressField, GridBags.getConstraints(1, 0, false, true));

        upperPanel.add(new JLabel("ETIM Port:"), GridBags.getConstraints(0, 1, false));
        upperPanel.add(tcpPortField, GridBags.getConstraints(1, 1, false, true));

        upperPanel.add(new JLabel("Device IP:"), GridBags.getConstraints(2, 0, false));
        upperPanel.add(deviceIPAddressField, GridBags.getConstraints(3, 0, false, true));

        upperPanel.add(new JLabel("Device Port:"), GridBags.getConstraints(2, 1, false));
        upperPanel.add(deviceTCPPortField, GridBags.getConstraints(3, 1, false, true));

        gridBagConstraints = GridBags.getConstraints(4, 0, false);
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        upperPanel.add(new JLabel("Mx PassThru Command:"), gridBagConstraints);

        gridBagConstraints = GridBags.getConstraints(5, 0, false, true);
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.gridheight = 1;
        upperPanel.add(passThruField, gridBagConstraints);

        upperPanel.add(new JLabel("Connection Timeout:"), GridBags.getConstraints(4, 1, false));
        upperPanel.add(timeoutField, GridBags.getConstraints(5, 1, false));

        upperPanel.add(sslBox, GridBags.getConstraints(6, 1, false));

        upperPanel.add(generateRequestButton, GridBags.getConstraints(8, 0, true, true));
        upperPanel.add(clearButton, GridBags.getConstraints(8, 1, true, true));

        JPanel labelPanel = new JPanel(new GridBagLayout());
        labelPanel.add(upperPanel, GridBags.getConstraints(0, 0, true, true));

        gridBagConstraints = GridBags.getConstraints(0, 0, true, true);
        gridBagConstraints.anchor = GridBagConstraints.CENTER;

        // The centre panel stacks its rows: the field block, then the request, the response label,
        // the response area, and the connect button in rows 0 to 4.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(20, 20, 20, 20));
        panel.add(labelPanel, gridBagConstraints);

        gridBagConstraints = GridBags.getConstraintsFillBoth(0, 1);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

        JPanel requestPanel = new JPanel(new GridBagLayout());
        requestPanel.add(new JLabel("Request"), GridBags.getConstraints(0, 0, true, true));
        requestPanel.add(new JScrollPane(requestArea), GridBags.getConstraintsFillBoth(0, 1));

        panel.add(requestPanel, gridBagConstraints);

        gridBagConstraints = GridBags.getConstraintsFillBoth(0, 3);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

        panel.add(new JLabel("Response"), GridBags.getConstraints(0, 2, true, true));
        panel.add(new JScrollPane(responseArea), gridBagConstraints);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(connectButton);
        panel.add(buttonPanel, GridBags.getConstraints(0, 4, true, true));

        // Add the note panel at the bottom of the screen
        JPanel notePanel = new JPanel();
        notePanel.add(new JLabel("<html><h3 style='color:red;'>MX_PASSTHRU is deprecated and is provided for legacy support only</h3></html>"));

        // The deprecation note sits in the south region and the working panel in the centre.
        add(notePanel, BorderLayout.SOUTH);
        add(panel, BorderLayout.CENTER);
    }

    /**
     * The method reads the command and device fields and returns the filled XML template, with the
     * framed command as hex in <DEVICE_REQUEST_HEX>.
     */
    private String createMxPassThruCommand(boolean hasResponse) {
        // The placeholders are plain text substitutions. The result is then encoded with the
        // platform default charset, so the frame bytes are those bytes.
        byte[] requestMsgIn = passThruField.getText().replace("<FS>", String.valueOf(FS)).replace("<RS>", String.valueOf(RS)).replace("<SUB>", String.valueOf(SUB)).getBytes();

        // STX + payload + ETX + LRC
        byte[] requestMsg = new byte[requestMsgIn.length+3];
        // For example, the payload "AB" gives a 5-byte array of 02 41 42 03 00. The XOR of 41 and
        // 42 is 03, and 03 XOR ETX is 00.
        requestMsg[0] = STX;
        byte lrc = (byte) 0;
        // Because of the pre-increment, the payload fills indexes 1 to length. That leaves index 0
        // for STX and the last two slots for ETX and the check byte.
        int count = 0;
        for (byte b : requestMsgIn) {
            requestMsg[++count] = b;
            lrc ^= b;
        }

        // LRC covers the payload and ETX
        lrc = (byte) (lrc ^ ETX);
        requestMsg[requestMsg.length-2] = ETX;
        requestMsg[requestMsg.length-1] = lrc;

        return String.format(formatString, deviceIPAddressField.getText().trim(), deviceTCPPortField.getText().trim(),
                Data.printHexString(requestMsg), hasResponse);

    }

    /**
     * The method opens a socket to the ETIM host and port from the fields, with TLS if Use SSL is
     * ticked. It throws NumberFormatException when the port or timeout is not an integer.
     */
    private Socket getSocket() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, FileNotFoundException,
            IOException, UnrecoverableKeyException, KeyManagementException {
        Socket socket = null;
        String ip = ipAddressField.getText();
        int port = Integer.parseInt(tcpPortField.getText());
        final int timeout = Integer.parseInt(timeoutField.getText());
        if (sslBox.isSelected()) {
            // One JKS store, unlocked with the same password, supplies both the client keys and
            // the certificates the server is checked against.
            KeyStore keys = KeyStore.getInstance("JKS");
            FileInputStream fis = new FileInputStream(new File(FILE_LOCATION));
            keys.load(fis, CERT_PW.toCharArray());
            fis.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(SSL_ALGORITHM);
            kmf.init(keys, CERT_PW.toCharArray());

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(SSL_ALGORITHM);
            tmf.init(keys);

            final SSLContext context = SSLContext.getInstance("TLS");
            // Passing null for the random source lets the context use its default SecureRandom.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLSocketFactory socketFactory = context.getSocketFactory();
            socket = socketFactory.createSocket(ip, port);
        } else {
            // This is a plain TCP connection.
            socket = new Socket(ip, port);
        }

        // Read timeout, entered in seconds.
        socket.setSoTimeout(timeout * 1000);
        return socket;
    }


}
