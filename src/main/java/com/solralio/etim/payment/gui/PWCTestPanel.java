/*
 * Provides a Swing panel for composing XML test transactions from templates and posting them over
 * HTTPS to a configured endpoint. The constructor first loads the templates from an XML file into
 * a name-keyed map and a tree grouped by transaction type, then builds the widgets around that
 * tree. Selecting a leaf validates the credential fields and fills the request area with the
 * template, its placeholders replaced by those fields. The Test Connection button validates the
 * URLs and timeout, then sends the request on a background thread. That thread posts the response,
 * or an error dialog, back to the event thread and restores the button.
 */
package com.solralio.etim.payment.gui;

import com.solralio.commons.gui.components.BasicJTextArea;
import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Data;
import com.solralio.etim.common.Strings;
import com.solralio.etim.common.Throwables;
import com.solralio.etim.common.XmlSerializer;
import com.solralio.etim.diagnostic.TestTransaction;
import com.solralio.etim.diagnostic.TestTransactionSuite;
import com.solralio.etim.swing.FieldInputDialog;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic UI tool for sending test XML transactions to IPCharge over HTTPS.
 */
public class PWCTestPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(PWCTestPanel.class);

    /**
     * Maps each transaction name to its template; it is filled by loadTransactions and read by the
     * tree listener using the leaf's user object as the key. A duplicate name overwrites the
     * earlier entry, so both leaves would resolve to the last one loaded.
     */
    private final Map<String, TestTransaction> testTransactions = new HashMap();
    /**
     * Holds one child per transaction type, each with the transaction-name leaves of that type; it
     * is filled before the tree model wraps it.
     */
    private final DefaultMutableTreeNode testTreeRootNode = new DefaultMutableTreeNode("Test Transactions");

    private final BasicJTextField primaryURLField = new BasicJTextField(10);
    private final BasicJTextField recurringURLField = new BasicJTextField(10);
    private final BasicJTextField merchantKeyField = new BasicJTextField(10);
    private final BasicJTextField clientIDField = new BasicJTextField(10);
    private final BasicJTextField userIDField = new BasicJTextField(10);
    private final BasicJTextField connTimeoutField = new BasicJTextField(10);
    private final JPasswordField userPWField = new JPasswordField(10);
    private final JButton clearButton = new JButton("Clear");
    private final BasicJTextArea requestArea = new BasicJTextArea();
    private final BasicJTextArea responseArea = new BasicJTextArea();

    /**
     * Attached to the request area so that Tab moves focus to the test button instead of being
     * typed into the text.
     */
    private final KeyAdapter keyAdapter = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            if (KeyEvent.VK_TAB == e.getKeyCode()) {
                // Consuming the event stops the tab character from being inserted into the
                // request.
                e.consume();
                testConnectionButton.requestFocusInWindow();
            }
        }
    };
    /**
     * Both areas are cleared on every selection change, so a rejected or cancelled selection
     * leaves them empty.
     */
    private final TreeSelectionListener XmlTreeSelectionListener = new TreeSelectionListener() {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            requestArea.setText("");
            responseArea.setText("");
            final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) testTree.getLastSelectedPathComponent();
            if (null == selectedNode) {
                return;
            }
            // The root and type nodes have children, so only transaction leaves go on to
            // validation; clicking a group just clears the areas.
            if (0 < selectedNode.getChildCount()) {
                return;
            }
            try {
                final String merchantKey = merchantKeyField.getText();
                // Checks run in a fixed order, and each failure focuses its field and throws to
                // the catch below, so only the first problem is reported.
                if ((null == merchantKey) || 0 == merchantKey.length()) {
                    merchantKeyField.requestFocusInWindow();
                    throw new Exception("Merchant Key can't be empty");
                }
                final String clientId = clientIDField.getText();
                if(Strings.isNullOrWhiteSpace(clientId)) {
                    clientIDField.requestFocusInWindow();
                    throw new Exception("Client ID can't be empty");
                }
                // The limit counts characters via length(); for example "12345678901234567" (17
                // characters) is rejected here before the numeric check runs.
                if (clientId.length() > 16) {
                    clientIDField.requestFocusInWindow();
                    throw new Exception("Client ID value cannot be greater than 16 bytes");
                }
                // Only the exact string "0" is rejected beyond the numeric test, so "00" is not
                // caught by this comparison.
                if ((!Data.isNumeric(clientId)) || "0".equals(clientId)) {
                    clientIDField.requestFocusInWindow();
                    throw new Exception("Please enter a valid Client ID.");
                }
                final String userId = userIDField.getText();
                if ((null == userId) || 0 == userId.length()) {
                    userIDField.requestFocusInWindow();
                    throw new Exception("User ID can't be empty");
                }
                final String userPW = new String(userPWField.getPassword());
                if (0 == userPW.length()) {
                    userPWField.requestFocusInWindow();
                    throw new Exception("User Pwd can't be empty");
                }
                final TestTransaction transaction = testTransactions.get(selectedNode.getUserObject());
                // A leaf without a map entry yields an empty request rather than a null error.
                String strData = null == transaction ? "" : transaction.getData();
                // Each placeholder is replaced everywhere it appears; for example
                // "<ClientID>%CLIENT_ID%</ClientID>" with client ID 123 becomes
                // "<ClientID>123</ClientID>".
                strData = strData.replace("%MERCHANTKEY%", merchantKey);
                strData = strData.replace("%CLIENT_ID%", clientId);
                strData = strData.replace("%USER_ID%", userId);
                strData = strData.replace("%USER_PW%", userPW);
                // Templates containing a <TROUTD> element need a value from the user, which then
                // replaces the literal text ENTER TROUTD.
                if (-1 != strData.indexOf("<TROUTD>")) {
                    final FieldInputDialog dialog = new FieldInputDialog("Enter TroutD", "TroutD");
                    final String troutD = dialog.getValues().get("TroutD");
                    // A null value leaves the request area empty, since it was cleared at the top.
                    if (null == troutD) {
                        return;
                    }
                    strData = strData.replace("ENTER TROUTD", troutD);
                }
                requestArea.setText(strData);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(getParent(), ex.getMessage(), null, JOptionPane.ERROR_MESSAGE);
                // Selecting row 0, the root, fires this listener again; the root has children, so
                // that second pass only clears the areas.
                testTree.setSelectionRow(0);
            }
        }
    };

    private final ActionListener clearButtonListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            requestArea.setText("");
            responseArea.setText("");
            // Re-enables the test button but leaves its label as it is.
            testConnectionButton.setEnabled(true);
        }
    };

    private final ActionListener testConnectionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            responseArea.setText("");
            // Only a completely empty request is refused here; whitespace-only text passes this
            // check.
            if (0 == requestArea.getText().length()) {
                JOptionPane.showMessageDialog(getParent(), "Request can't be empty", null, JOptionPane.ERROR_MESSAGE);
                requestArea.requestFocusInWindow();
                return;
            }
            try {
                // Any exception from these helpers falls through to the same error dialog as the
                // URL checks.
                SwingTools.validateTimeoutField(connTimeoutField, "Connection Timeout");
                SwingTools.fieldHasValue(primaryURLField, "Primary URL");
                SwingTools.fieldHasValue(recurringURLField, "Recurring Billing URL");
                if (!primaryURLField.getText().startsWith("https://")) {
                    primaryURLField.requestFocusInWindow();
                    throw new Exception("Invalid IPCharge Integration URL");
                }
                if (!recurringURLField.getText().startsWith("https://")) {
                    recurringURLField.requestFocusInWindow();
                    throw new Exception("Invalid IPCharge Recurring URL");
                }
                // the host is waited for off the event thread, which shows the processing state meanwhile
                testConnectionButton.setText(" Processing... ");
                // Disabling the button blocks a second send until transmitToPWC restores it in its
                // finally block.
                testConnectionButton.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        transmitToPWC();
                    }
                }).start();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(getParent(), ex.getMessage(), null, JOptionPane.ERROR_MESSAGE);
            }
        }
    };

    /**
     * These three are assigned in initComponents, not at declaration; the listeners above use them
     * and only fire after construction.
     */
    private DefaultTreeModel testTreeModel;
    private JButton testConnectionButton;
    private JTree testTree;

    public PWCTestPanel() {
        // Loading must come first: the root node is filled before the tree model wraps it, so the
        // JTree shows the nodes without any change notifications.
        loadTransactions();
        initComponents();
    }

    /**
     * Builds one type node per distinct type and adds a leaf for each transaction under its type
     * node.
     */
    private void loadTransactions() {
        try {
            final TestTransactionSuite tests
                  = XmlSerializer.deserialize(TestTransactionSuite.class, new File("./props/pwc_transactions.xml"));
            Map<String, DefaultMutableTreeNode> transactionTypeMap = new HashMap();
            for (final TestTransaction transaction : tests.getTests()) {
                DefaultMutableTreeNode typeNode = transactionTypeMap.get(transaction.getType());
                if (null == typeNode) {
                    typeNode = new DefaultMutableTreeNode(transaction.getType());
                    transactionTypeMap.put(transaction.getType(), typeNode);
                }
                testTransactions.put(transaction.getName(), transaction);
                // A childless node counts itself as one leaf, so the first insert uses 1 - 1 = 0.
                // Later inserts use the leaf count, which equals the child count, so the leaf is
                // appended and file order is kept within a type.
                typeNode.insert(new DefaultMutableTreeNode(transaction.getName()), 0 == typeNode.getChildCount() ? typeNode.getLeafCount() - 1 : typeNode.getLeafCount());
            }
            // Type nodes are added in HashMap iteration order, which need not match file order.
            for (final DefaultMutableTreeNode node : transactionTypeMap.values()) {
                testTreeRootNode.add(node);
            }
        } catch (Exception ex) {
            log.error(Throwables.printStackTrace(ex));
            // A missing or unreadable template file logs the stack trace and ends the whole
            // process with status 1.
            System.exit(1);
        }
    }

    private void initComponents() {
        setFocusCycleRoot(true);

        primaryURLField.setText("https://APIDemo.IPCharge.net/IPCHAPI/RH.aspx");
        // Moving the caret to 0 shows the start of a URL too long for the ten-column field.
        primaryURLField.setCaretPosition(0);
        recurringURLField.setText("https://apidemo.ipcharge.net/DEMO_ADMINAPI/RH.ipc");
        recurringURLField.setCaretPosition(0);
        // The value is in seconds; transmitToPWC multiplies it by 1000, so 60 becomes 60000 ms.
        connTimeoutField.setText("60");
        clearButton.addActionListener(clearButtonListener);
        requestArea.setRows(5);
        requestArea.setFont(new Font("monospaced", Font.PLAIN, 12));
        requestArea.addKeyListener(keyAdapter);
        responseArea.setEditable(false);
        responseArea.setRows(5);
        responseArea.setFont(new Font("monospaced", Font.PLAIN, 12));
        testConnectionButton = new JButton("Test Connection");
        testConnectionButton.setPreferredSize(new Dimension(120, 25));
        testConnectionButton.addActionListener(testConnectionListener);

        testTreeModel = new DefaultTreeModel(testTreeRootNode);
        testTree = new JTree(testTreeModel);
        testTree.addTreeSelectionListener(XmlTreeSelectionListener);

        setLayout(new BorderLayout());
        // The top pane lays out label and field pairs in columns 0 to 7 over two rows, with Clear
        // under the timeout field.
        JPanel urlPane = new JPanel(new GridBagLayout());
        urlPane.setBorder(new EmptyBorder(20, 20, 20, 20));
        urlPane.add(new JLabel("Primary URL:"), GridBags.getConstraints(0, 0, false));
        urlPane.add(primaryURLField, GridBags.getConstraints(1, 0, false, true));
        urlPane.add(new JLabel("Merchant Key:"), GridBags.getConstraints(2, 0, false));
        urlPane.add(merchantKeyField, GridBags.getConstraints(3, 0, false, true));
        urlPane.add(new JLabel("User ID:"), GridBags.getConstraints(4, 0, false));
        urlPane.add(userIDField, GridBags.getConstraints(5, 0, false, true));
        urlPane.add(new JLabel("Connection Timeout:"), GridBags.getConstraints(6, 0, false));
        urlPane.add(connTimeoutField, GridBags.getConstraints(7, 0, true, true));
        urlPane.add(new JLabel("Recurring Billing URL:"), GridBags.getConstraints(0, 1, false));
        urlPane.add(recurringURLField, GridBags.getConstraints(1, 1, false, true));
        urlPane.add(new JLabel("Client ID:"), GridBags.getConstraints(2, 1, false));
        urlPane.add(clientIDField, GridBags.getConstraints(3, 1, false, true));
        urlPane.add(new JLabel("User Pwd:"), GridBags.getConstraints(4, 1, false));
        urlPane.add(userPWField, GridBags.getConstraints(5, 1, false, true));
        urlPane.add(clearButton, GridBags.getConstraints(7, 1, true, true));
        JPanel requestPane = new JPanel(new GridBagLayout());
        requestPane.add(new JLabel("<html><b>Request:</b></html>"), GridBags.getConstraints(0, 0, true, true));
        requestPane.add(new JScrollPane(requestArea), GridBags.getConstraintsFillBoth(0, 1));
        JPanel responsePane = new JPanel(new GridBagLayout());
        responsePane.add(new JLabel("<html><b>Response:</b></html>"), GridBags.getConstraints(0, 0, true, true));
        responsePane.add(new JScrollPane(responseArea), GridBags.getConstraintsFillBoth(0, 1));
        JPanel templatePane = new JPanel(new BorderLayout());
        templatePane.add(new JScrollPane(testTree), BorderLayout.CENTER);
        JPanel splitPane2 = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = GridBags.getConstraintsFillBoth(0, 1);
        // REMAINDER makes the request and response panes each take a full row; they sit in rows 1
        // and 3.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        splitPane2.add(requestPane, gbc);
        gbc = GridBags.getConstraintsFillBoth(0, 3);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        splitPane2.add(responsePane, gbc);
        JSplitPane splitPane = new JSplitPane();
        // The tree takes the left 250 pixels of the split, and the request and response panes fill
        // the right side.
        splitPane.setDividerLocation(250);
        splitPane.add(templatePane, JSplitPane.LEFT);
        splitPane.add(splitPane2, JSplitPane.RIGHT);
        JPanel buttonPane = new JPanel();
        buttonPane.add(testConnectionButton);

        add(urlPane, BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.SOUTH);
    }

    /**
     * Runs on the background thread started by the test listener, so every UI update below is
     * posted to the event thread with invokeLater.
     */
    private void transmitToPWC() {
        try {
            // A request containing <RECURRING> goes to the recurring URL; any other request goes
            // to the primary URL.
            final String urlStr = requestArea.getText().contains("<RECURRING>")
              ? recurringURLField.getText()
              : primaryURLField.getText();
            // A non-integer timeout throws NumberFormatException, which the Throwable catch
            // reports in a dialog.
            final int connTimeout = Integer.parseInt(connTimeoutField.getText()) * 1000;
            final URL url = new URL(urlStr);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connTimeout);
            // The same value bounds both the connect and the read phase.
            urlConnection.setReadTimeout(connTimeout);
            urlConnection.setRequestProperty("Content-Type", "text/xml");
            // The header is set from the character count of the request text.
            urlConnection.setRequestProperty("Content-Length", "" + requestArea.getText().length());
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            final OutputStream urlStream = urlConnection.getOutputStream();
            urlStream.write(requestArea.getText().getBytes());
            urlStream.flush();
            urlStream.close();

            // If there was an error, display it and bail out.
            if (200 != urlConnection.getResponseCode()) {
                throw new Exception(urlConnection.getResponseMessage());
            }

            // If successful, show the response in the response text area.
            final StringBuilder sb = new StringBuilder();
            final Reader input = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
            // Reads the body one UTF-8 character at a time until end of stream.
            for (int c = input.read(); -1 != c; c = input.read()) {
                sb.append((char) c);
            }
            input.close();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Only a successful exchange fills the response area; the listener cleared it
                    // before the send.
                    responseArea.setText(sb.toString());
                }
            });
        } catch (final Throwable ex) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(PWCTestPanel.this, ex.getMessage(), null, JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            // Queued after the success or error runnable, so the button is restored after the
            // result is posted.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    testConnectionButton.setEnabled(true);
                    testConnectionButton.setText("Test Connection");
                }
            });
        }
    }

}
