/*
 * Builds a Swing test panel that sends a request message over a plain or TLS socket and shows the
 * raw reply. When the panel is built, transaction templates are read from an XML file into a map
 * and into a two-level tree of types and names. Picking a leaf fills the request area with its
 * template after substituting the client and device fields and prompting for some placeholders.
 * The process button checks the connection fields on the event thread, then runs the socket
 * exchange on a new thread that fills the response area and re-enables the button through the
 * event queue. The SSL settings dialog changes the keystore path, algorithm and passwords, which
 * are read again at each connection.
 */
package com.solralio.etim.server.gui;

import com.solralio.commons.gui.components.BasicJTextArea;
import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Strings;
import com.solralio.etim.common.Throwables;
import com.solralio.etim.common.XmlSerializer;
import com.solralio.etim.diagnostic.TestTransaction;
import com.solralio.etim.diagnostic.TestTransactionSuite;
import com.solralio.etim.swing.FieldInputDialog;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;
import com.solralio.etim.swing.TextComponentExtender;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketTestPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(SocketTestPanel.class);
    /**
     * Host name or address for the socket; layoutComponents sets it to localhost at startup.
     */
    private final BasicJTextField ipAddressField = new BasicJTextField(10);
    private final BasicJTextField tcpPortField = new BasicJTextField(10);
    /**
     * Client ID, device IP and device port are only substituted into templates when a transaction
     * is selected; they are not sent on their own.
     */
    private final BasicJTextField clientIDField  = new BasicJTextField(10);
    private final BasicJTextField deviceIPField  = new BasicJTextField(10);
    private final BasicJTextField devicePortField  = new BasicJTextField(10);
    /**
     * Timeout in seconds, multiplied by 1000 for setSoTimeout, so the default 180 becomes 180000
     * ms of read wait.
     */
    private final BasicJTextField connTimeoutField = new BasicJTextField(10);
    private final JButton clearButton = new JButton("Reset");
    private final JButton sslSettingsButton = new JButton("SSL Settings");
    private final JButton testConnectionButton = new JButton("Process");
    private final JCheckBox sslModeBox = new JCheckBox("Use SSL");
    private final BasicJTextArea requestArea = new BasicJTextArea();
    private final BasicJTextArea responseArea = new BasicJTextArea();
    /**
     * The root gets one child per distinct transaction type, added in sorted order; each type node
     * holds CustomTreeNode leaves.
     */
    private final DefaultMutableTreeNode testTreeRootNode = new DefaultMutableTreeNode("Transactions");
    private DefaultTreeModel _defaultTreeModel;
    private JTree _tree;
    /**
     * Keyed by "type - name", the same key stored in each CustomTreeNode. Two transactions with
     * equal type and name share a key, so the later one replaces the earlier here and both leaves
     * load the later template.
     */
    private final Map<String, TestTransaction> testTransactions = new HashMap<String, TestTransaction>();
    /**
     * Current TLS settings start with these defaults and change only through the SSL settings
     * dialog. getSocket reads them again at every SSL connection, so changes apply from the next
     * request.
     */
    private String _strCertFilePath = "./certs/etimcert.cer";
    private String _strCertAlgorithm = "SunX509";   //SSL Cert Algorithm
    private String _strKeyPairEntryPW = "123456";   //Keypair entry password - password needed to access the cert info.
    private String _strKeyStorePW = "123456";       //Keystore password - password needed to make access to the keystore.

    public SocketTestPanel()
    {
        // Loading must come first: layoutComponents wraps testTreeRootNode in the tree model and
        // selects its first leaf, so the tree must already be filled.
        this.loadTransactions();
        this.layoutComponents();
    }

    /**
     * Deserialises the suite file, fills testTransactions and hangs one node per type under the
     * root. Any exception, such as a missing or malformed file, is logged and ends the JVM with
     * status 1, so the panel is never shown without its transaction list.
     */
    private void loadTransactions()
    {
        try
        {
            final TestTransactionSuite testSuite = XmlSerializer.deserialize(TestTransactionSuite.class, new File("./props/etim_transactions.xml"));
            final Map<String, DefaultMutableTreeNode> uniqueTestTypeNodes = new HashMap<String, DefaultMutableTreeNode>();
            for(TestTransaction tx : testSuite.getTests())
            {
                // Groups transactions by type: the first transaction of a type creates its node,
                // and later ones reuse it.
                DefaultMutableTreeNode node = uniqueTestTypeNodes.get(tx.getType());
                if(null == node)
                {
                    node = new DefaultMutableTreeNode(tx.getType());
                    uniqueTestTypeNodes.put(tx.getType(), node);
                }
                final String key = tx.getType() + " - " + tx.getName();
                this.testTransactions.put(key, tx);
                // This keeps leaves in file order. A node with no children counts itself as one
                // leaf, so the first insert gets index 1 - 1 = 0. After that, the leaf count
                // equals the child count, so the second insert gets index 1 and each later one is
                // appended.
                node.insert(new CustomTreeNode(tx.getName(), key), 0 == node.getChildCount() ? node.getLeafCount() - 1 : node.getLeafCount());
            }
            final Set<String> nodeKeys = uniqueTestTypeNodes.keySet();
            final List<String> sortedKeys = new ArrayList<String>(nodeKeys);
            // Sorting makes the type nodes appear alphabetically instead of in HashMap iteration
            // order; leaves inside a type keep file order.
            Collections.sort(sortedKeys);
            final Iterator<String> iter = sortedKeys.iterator();
            while(iter.hasNext())
            {
                final String nextNode = iter.next();
                testTreeRootNode.add(uniqueTestTypeNodes.get(nextNode));
            }
        }
        catch (Exception e)
        {
            log.error(Throwables.printStackTrace(e));
            // Exits the whole process rather than going on with an empty tree.
            System.exit(1);
        }
    }

    private void layoutComponents()
    {
        // As a focus cycle root, keyboard traversal cycles among this panel's own components.
        this.setFocusCycleRoot(true);
        this.ipAddressField.setText("localhost");
        this.tcpPortField.setText("5015");
        this.connTimeoutField.setText("180");
        this.clearButton.setPreferredSize(new Dimension(120, 25));
        this.clearButton.addActionListener(clearButtonListener);
        this.sslModeBox.setMnemonic('U');
        this.sslModeBox.addActionListener(sslModeListener);
        this.sslSettingsButton.setMnemonic('g');
        // Stays disabled until "Use SSL" is ticked; sslModeListener keeps the two in step.
        this.sslSettingsButton.setEnabled(false);
        this.sslSettingsButton.addActionListener(sslSettingsListener);
        this.requestArea.setRows(5);
        this.requestArea.setFont(new Font("monospaced", Font.PLAIN, 11));
        // Read-only because it is filled only from the connection thread's result.
        this.responseArea.setEditable(false);
        this.responseArea.setRows(5);
        this.responseArea.setFont(new Font("monospaced", Font.PLAIN, 11));
        this.testConnectionButton.setMnemonic('o');
        this.testConnectionButton.setPreferredSize(new Dimension(120, 25));
        this.testConnectionButton.addActionListener(testConnectionListener);
        this._defaultTreeModel = new DefaultTreeModel(testTreeRootNode);
        this._tree = new JTree(this._defaultTreeModel);
        // Row 0 is the root. getFirstLeaf follows first children down, so the first transaction of
        // the alphabetically first type is selected; with no transactions, the root itself is the
        // leaf.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) this._tree.getPathForRow(0).getLastPathComponent();
        this._tree.setSelectionPath(new TreePath(root.getFirstLeaf().getPath()));
        // The listener is added after the initial selection, so startup does not run template
        // substitution and its field checks while the device fields are still empty.
        this._tree.addTreeSelectionListener(XmlTreeSelectionListener);
        this.requestArea.addKeyListener(keyAdapter);
        TextComponentExtender.extend(this.ipAddressField);
        TextComponentExtender.extend(this.tcpPortField);
        TextComponentExtender.extend(this.clientIDField);
        TextComponentExtender.extend(this.deviceIPField);
        TextComponentExtender.extend(this.devicePortField);
        TextComponentExtender.extend(this.connTimeoutField);
        TextComponentExtender.extend(this.requestArea);
        this.setLayout(new BorderLayout());

        final JPanel panel = new JPanel(new GridBagLayout());
        // Empty outer margin of 20 px around a titled border with no title.
        panel.setBorder(new CompoundBorder(new EmptyBorder(20, 20, 20, 20), new TitledBorder("")));

        panel.add(new JLabel("eTIM IP:"), GridBags.getConstraints(0, 0, false));
        panel.add(this.ipAddressField, GridBags.getConstraints(1, 0, false, true));
        panel.add(new JLabel("eTIM Port:"), GridBags.getConstraints(0, 1, false));
        panel.add(this.tcpPortField, GridBags.getConstraints(1, 1, false, true));
        panel.add(new JLabel("Device IP:"), GridBags.getConstraints(2, 0, false));
        panel.add(this.deviceIPField, GridBags.getConstraints(3, 0, false, true));
        panel.add(new JLabel("Device Port:"), GridBags.getConstraints(2, 1, false));
        panel.add(this.devicePortField, GridBags.getConstraints(3, 1, false, true));
        panel.add(new JLabel("Timeout (sec):"), GridBags.getConstraints(4, 0, false));
        panel.add(this.connTimeoutField, GridBags.getConstraints(5, 0, false, true));
        panel.add(new JLabel("Client ID:"), GridBags.getConstraints(4, 1, false));
        panel.add(this.clientIDField, GridBags.getConstraints(5, 1, false, true));
        panel.add(this.sslModeBox, GridBags.getConstraints(6, 1, false));
        panel.add(this.sslSettingsButton, GridBags.getConstraints(7, 1, true));

        final JScrollPane requestScrollPane = new JScrollPane(this.requestArea);
        requestScrollPane.setBorder(new TitledBorder(new LineBorder(new Color(128, 128, 128), 1, true), "Request:", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        final JScrollPane responseScrollPane = new JScrollPane(this.responseArea);
        responseScrollPane.setBorder(new TitledBorder(new LineBorder(new Color(128, 128, 128), 1, true), "Response:", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        final JPanel treePanel = new JPanel(new BorderLayout());
        final JScrollPane treeScrollPane = new JScrollPane(this._tree);
        treeScrollPane.setBorder(new TitledBorder(new LineBorder(new Color(128, 128, 128), 1, true), "Transactions", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        treePanel.add(treeScrollPane, BorderLayout.CENTER);
        final JSplitPane rightSplitPane = new JSplitPane();
        rightSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // With no divider to drag and a resize weight of 0.5, the request and response areas share
        // extra height equally.
        rightSplitPane.setDividerSize(0);
        rightSplitPane.setResizeWeight(0.5);
        rightSplitPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        rightSplitPane.setTopComponent(requestScrollPane);
        rightSplitPane.setBottomComponent(responseScrollPane);

        final JSplitPane leftRightSplitPane = new JSplitPane();
        leftRightSplitPane.setDividerSize(0);
        leftRightSplitPane.setBorder(BorderFactory.createEmptyBorder());
        // The transaction tree column starts 200 px wide.
        leftRightSplitPane.setDividerLocation(200);
        leftRightSplitPane.add(treePanel, JSplitPane.LEFT);
        leftRightSplitPane.add(rightSplitPane, JSplitPane.RIGHT);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.add(this.clearButton);
        buttonPanel.add(this.testConnectionButton);

        this.add(panel, BorderLayout.NORTH);
        this.add(leftRightSplitPane, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.SOUTH);
    }


    private final KeyAdapter keyAdapter = new KeyAdapter()
    {
       public void keyPressed(KeyEvent keyEvent)
       {//A "Tab" in the request area moves the focus to the process button instead of being typed
	   if (keyEvent.getKeyCode() == KeyEvent.VK_TAB)
	   {
	       // Consuming the event stops the text area from inserting a tab character.
	       keyEvent.consume();
	       testConnectionButton.requestFocusInWindow();
	   }
       }
    };

    private final ActionListener clearButtonListener = new ActionListener()
    {
    	public void actionPerformed(ActionEvent event)
    	{
            // Only the two text areas are cleared; connection fields, SSL settings and tree
            // selection stay as they are.
            requestArea.setText("");
            responseArea.setText("");
    	}
    };

    private final ActionListener testConnectionListener = new ActionListener()
    {

    	public void actionPerformed(ActionEvent event)
    	{
            // The previous reply is cleared before checking, so a rejected request also leaves an
            // empty response area.
            responseArea.setText("");
            // Only a zero-length request is rejected here; a request of spaces passes on to
            // connectServer's own field checks.
            if(0 != requestArea.getText().length())
            {
                connectServer();
            }
            else
            {
               JOptionPane.showMessageDialog(getParent(), "Request can't be empty", null, JOptionPane.ERROR_MESSAGE);
               requestArea.requestFocusInWindow();
            }
    	}
    };

    private final ActionListener sslSettingsListener = new ActionListener()
    {
   	public void actionPerformed(ActionEvent event)
   	{
   		// The dialog starts with the panel's current values. They are read back after setVisible
   		// returns, and only when isDataSet reports that the user confirmed.
   		SSLSettingsDialog sslSettingsDialog = new SSLSettingsDialog();
   		sslSettingsDialog.setSSLCertFilePath(SocketTestPanel.this._strCertFilePath);
   		sslSettingsDialog.setSSLCertAlgorithm(SocketTestPanel.this._strCertAlgorithm);
   		sslSettingsDialog.setKeyPairEntryPassword(SocketTestPanel.this._strKeyPairEntryPW);
   		sslSettingsDialog.setKeyStorePassword(SocketTestPanel.this._strKeyStorePW);
   		sslSettingsDialog.setVisible(true);

   		if(sslSettingsDialog.isDataSet())
   		{
   			String strNewPathFile = sslSettingsDialog.getSSLCertFilePath();
   			String strNewAlgorithm = sslSettingsDialog.getSSLCertAlgorithm();
   			String strKeyPairEntryPW = sslSettingsDialog.getKeyPairEntryPassword();
   			String strKeyStorePW = sslSettingsDialog.getKeyStorePassword();

   			// A blank path or algorithm leaves the old value. The passwords only need to be
   			// non-empty, so a password made of spaces is accepted.
   			if(!Strings.isNullOrWhiteSpace(strNewPathFile))
   				SocketTestPanel.this._strCertFilePath = strNewPathFile;
   			if(!Strings.isNullOrWhiteSpace(strNewAlgorithm))
   				SocketTestPanel.this._strCertAlgorithm = strNewAlgorithm;
   			if ( (null != strKeyPairEntryPW) && (0 != strKeyPairEntryPW.length()) )
   				SocketTestPanel.this._strKeyPairEntryPW = strKeyPairEntryPW;
   			if ( (null != strKeyStorePW) && (0 != strKeyStorePW.length()) )
   				SocketTestPanel.this._strKeyStorePW = strKeyStorePW;
   		}
   	}
   };

   private final ActionListener sslModeListener = new ActionListener()
   {
	public void actionPerformed(ActionEvent event)
	{
	   // Unticking SSL only disables the settings button; the stored settings are kept for later
	   // use.
	   sslSettingsButton.setEnabled(sslModeBox.isSelected());
	}
   };

    /**
     * Runs on the worker thread started by connectServer. It sends the request text as UTF-8 and
     * collects bytes until the peer closes the stream, the collected text contains </RESPONSE>, or
     * a read waits past the timeout. Errors while opening the socket or its streams propagate to
     * the caller, which logs them. Errors during the exchange are shown in a dialog.
     */
    protected void connectETIMServer() throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, FileNotFoundException, IOException
    {
        this.responseArea.setText("");
        final Socket socket = this.getSocket();
        // getSocket has already set the same timeout; e.g. 180 gives 180000 ms per blocking read.
        socket.setSoTimeout(Integer.parseInt(connTimeoutField.getText())*1000);
        final BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
        final BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
        try
        {
            output.write(requestArea.getText().getBytes(StandardCharsets.UTF_8));
            output.flush();
            final ByteArrayOutputStream responseBuilder = new ByteArrayOutputStream(350);
            // Blocks until a byte arrives, the stream ends (-1), or the timeout throws
            // SocketTimeoutException.
            int value = input.read();
            while(-1 != value)
            {
                responseBuilder.write(value);
                // Drains bytes already buffered without blocking, so the terminator check runs
                // once per burst of data rather than once per byte.
                for(int available = input.available(); 0 < available; available--)
                {
                    responseBuilder.write(input.read());
                }
                // The whole buffer so far is decoded each time, so a terminator split across two
                // bursts is still found on a later pass.
                if(responseBuilder.toString("UTF-8").contains("</RESPONSE>"))
                {
                    break;
                }
                value = input.read();
            }
            // Whatever was collected is shown, whether the loop ended at the terminator or at end
            // of stream.
            responseArea.setText(responseBuilder.toString("UTF-8"));
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // Streams are closed before the socket. Each close has its own catch, so one failure
            // does not skip the rest.
            for(Closeable s : new Closeable[]{input, output})
            {
                try
                {
                    if(null != s)
                    {
                       s.close();
                    }
                }
                catch (IOException e)
                {
                    log.error("error while closing stream: {}", e.getMessage());
                }
            }
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            	log.error("error while closing stream: {}", e.getMessage());
            }
        }
    }

    /**
     * Runs on the event thread. The field checks happen here, before any thread is started; any
     * exception they raise is shown in a dialog and no connection is tried.
     */
    protected void connectServer()
    {
        try
        {
            SwingTools.fieldHasValue(ipAddressField, "IP Address");
            SwingTools.fieldHasValue(requestArea, "Request Message");
            SwingTools.validateTCPPortField(tcpPortField);
            SwingTools.validateTimeoutField(connTimeoutField, "Connection Timeout");
            // the server may take its time: keep the window responsive
            testConnectionButton.setText(" Processing... ");
            // Disabling the button prevents a second request from starting while one is still
            // running.
            testConnectionButton.setEnabled(false);
            // The worker thread's name is "SocketTest@" plus the panel's hash code. Exceptions
            // from connectETIMServer are only logged, not shown.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        try
                        {
                            connectETIMServer();
                        }
                        catch (Exception exception)
                        {
                        	log.error("error occurred: {}", exception.getMessage());
                        }
                    }
                    finally
                    {
                        // The finally block runs even when the exchange throws, so the button is
                        // always re-enabled. invokeLater keeps the button changes on the event
                        // thread.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                testConnectionButton.setText("Test Connection");
                                testConnectionButton.setEnabled(true);
                                testConnectionButton.requestFocusInWindow();
                            }
                        });
                    }
                }
            }, "SocketTest@" + hashCode()).start();
        }
        catch (Exception e)
        {
            // Shows the message of whichever check failed first.
            JOptionPane.showMessageDialog(getParent(), e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens either a TLS or a plain TCP socket to the host and port fields, then applies the read
     * timeout. The fields are parsed here with Integer.parseInt, so non-numeric text throws
     * NumberFormatException.
     */
    private Socket getSocket() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException
    {
        Socket socket = null;
        final String hostName = this.ipAddressField.getText();
        final int port = Integer.parseInt(this.tcpPortField.getText());
        final int timeout = Integer.parseInt(this.connTimeoutField.getText());
        if(this.sslModeBox.isSelected())
        {
             // The file at _strCertFilePath is loaded as a JKS keystore and unlocked with the
             // keystore password.
             KeyStore ks = KeyStore.getInstance("JKS");
             InputStream jksStream = new FileInputStream(new File(_strCertFilePath));
             ks.load(jksStream, _strKeyStorePW.toCharArray());
             jksStream.close();

             KeyManagerFactory kmf = KeyManagerFactory.getInstance(_strCertAlgorithm);
             // The same keystore supplies this side's key material, unlocked with the key pair
             // entry password, and the trusted certificates below.
             kmf.init(ks, _strKeyPairEntryPW.toCharArray());
             KeyManager[] keyManagers = kmf.getKeyManagers();
             // One algorithm name serves both factories, so it must be valid for both
             // KeyManagerFactory and TrustManagerFactory.
             TrustManagerFactory tmf = TrustManagerFactory.getInstance(_strCertAlgorithm);
             tmf.init(ks);
             TrustManager[] trustManagers = tmf.getTrustManagers();
             SSLContext ctx = SSLContext.getInstance("TLS");
             // A null SecureRandom lets the context use its default source of randomness.
             ctx.init(keyManagers, trustManagers, null);
             // The TLS handshake is not done here; it happens on the first read or write of the
             // returned socket.
             socket = ctx.getSocketFactory().createSocket(hostName, port);
           }
         else
           socket = new Socket(hostName, port);
        socket.setSoTimeout(timeout*1000);
        return socket;
    }

    /**
     * Accepts the trimmed request only if it is a run of <TRANSACTION> blocks with nothing after
     * the last closing tag. Example: "<TRANSACTION>a</TRANSACTION> <TRANSACTION>b</TRANSACTION>"
     * passes the first block, leaves text, passes the second, leaves "" and returns true. Text
     * with no opening tag shows a dialog, focuses the request area and returns false.
     */
    protected boolean validateRequestMessage()
    {
        String request = requestArea.getText().trim();
        int tagsStartIndex = -1;
        int tagsEndIndex = -1;
        while(true)
        {
            tagsStartIndex = request.indexOf("<TRANSACTION>");
            tagsEndIndex = request.indexOf("</TRANSACTION>");
            if(-1 == tagsStartIndex)
            {
                JOptionPane.showMessageDialog(this, "Invalid Request. Please check the request format.", null, JOptionPane.ERROR_MESSAGE);
                requestArea.requestFocusInWindow();
                return false;
            }
            // Cuts the request just after the first closing tag so the next loop pass checks the
            // rest.
            request = request.substring(tagsEndIndex + "</TRANSACTION>".length());
            if(0 == request.trim().length())
            {
                break;
            }
        }
        return true;
    }

    /**
     * Fills the request area from the selected transaction's template each time the tree selection
     * changes.
     */
    private final TreeSelectionListener XmlTreeSelectionListener = new TreeSelectionListener()
    {
        public void valueChanged(TreeSelectionEvent e)
        {
            // Both areas are cleared on every selection change, including selecting a type node or
            // the root.
            requestArea.setText("");
            responseArea.setText("");
            // Only transaction leaves are CustomTreeNode; type nodes and the root are plain nodes
            // and just leave the areas empty.
            if(SocketTestPanel.this._tree.getLastSelectedPathComponent() instanceof CustomTreeNode)
            {
                CustomTreeNode selectedNode = (CustomTreeNode)SocketTestPanel.this._tree.getLastSelectedPathComponent();
                if(null == selectedNode)
                {
                    return;
                }

                if(selectedNode.getChildCount() > 0)
                {
                    return;
                }
                try
                {
                    // The client ID, device IP and device port must pass their checks before a
                    // template is shown; a failure jumps to the catch.
                    SwingTools.validateClientIDField(clientIDField);
                    SwingTools.fieldHasValue(deviceIPField, "Device IP");
                    SwingTools.validateTCPPortField(devicePortField);
                    TestTransaction transaction = SocketTestPanel.this.testTransactions.get(selectedNode.key);
                    // A key with no entry gives an empty request instead of an exception.
                    String request = (null == transaction) ? "" : transaction.getData();
                    // replaceAll reads the placeholder as a regular expression and the field text
                    // as a replacement string, so any $ or \ typed into a field is treated
                    // specially, not copied as is.
                    request = request.replaceAll("%CLIENT_ID%", clientIDField.getText());
                    request = request.replaceAll("%DEVICEIP%", deviceIPField.getText());
                    request = request.replaceAll("%DEVICEPORT%", devicePortField.getText());
                    // The substituted template is shown before the prompts. It is written again at
                    // the end once the prompted values are filled in.
                    SocketTestPanel.this.requestArea.setText(request);

                    // A prompt appears only when the placeholder is present. If no value comes
                    // back (null), the placeholder text stays in the request.
                    if(request.contains("ENTER TROUTD"))
                    {
                        FieldInputDialog inputDialog = new FieldInputDialog("Enter Troutd", "TroutD");
                        Map<String, String> values = inputDialog.getValues();
                        String troutdValue = values.get("TroutD");
                        if(null != troutdValue)
                        {
                            request = request.replaceAll("ENTER TROUTD", troutdValue);
                        }
                    }
                    if(request.contains("ENTER CTROUTD"))
                    {
                        FieldInputDialog inputDialog = new FieldInputDialog("Enter CTroutd", "CTroutD");
                        Map<String, String> values = inputDialog.getValues();
                        String CTroutdValue = values.get("CTroutD");
                        if(null != CTroutdValue)
                        {
                            request = request.replaceAll("ENTER CTROUTD", CTroutdValue);
                        }
                    }
                    // The prompt appears for any request containing BASE64 DATA, but only the full
                    // ENTER BASE64 DATA text is replaced.
                    if(request.contains("BASE64 DATA"))
                    {
                       FieldInputDialog inputDialog = new FieldInputDialog("Enter Signature Data", "Signature");
                       Map<String, String> values = inputDialog.getValues();
                       String SignatureDataValue = values.get("Signature");
                       if(null != SignatureDataValue)
                       {
                          request = request.replaceAll("ENTER BASE64 DATA", SignatureDataValue);
                       }
                    }
                    SocketTestPanel.this.requestArea.setText(request);
                }
                catch (Exception exception)
                {
                    // After the error dialog, the root row is selected. This fires the listener
                    // again, and since the root is not a CustomTreeNode, that pass only clears the
                    // areas.
                    JOptionPane.showMessageDialog(getParent(), exception.getMessage(), null, JOptionPane.ERROR_MESSAGE);
                    SocketTestPanel.this._tree.setSelectionRow(0);
                }
            }
        }
    };

    /**
     * A tree leaf that shows the transaction name but carries the "type - name" key used to look
     * up its template in testTransactions.
     */
    private static class CustomTreeNode extends DefaultMutableTreeNode
    {
        private static final long serialVersionUID = 1L;
        final String key;
        CustomTreeNode(Object userObject, String key)
        {
            super(userObject);
            this.key = key;
        }
    }
}
