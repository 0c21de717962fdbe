/*
 * Shows a modal form that asks for a user ID and password for a fixed client ID, builds an
 * ADMIN/AUTH request from an XML template file and sends it through PaymentTransaction.register.
 * It then checks the reply for a serial number and a device key. The Load Key button (or Enter)
 * runs doLoadDeviceKey, which fills the template, resolves its placeholder markers, logs request
 * and reply into the text area and calls validateResponse. validateResponse stores the serial, the
 * key and two outcome flags, which callers read through the getters after the dialog closes.
 * Close, or Escape, only disposes the dialog.
 */
package com.solralio.etim.payment.gui;

import com.solralio.etim.common.Strings;
import com.solralio.etim.payment.PaymentSettings;
import com.solralio.etim.payment.PaymentTransaction;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.XmlElement;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientIDLoadDeviceKeyDialog extends JDialog {
  private static final long serialVersionUID = 1L;
  /**
   * %n gives a platform line break and the single %s takes the request XML text.
   */
  private static final String DK_REQUEST_FORMAT_STRING = "%nAttempting  to write the Key load request to PAYware Connect.%nPAYware Connect Request%n"
      + "---------------%n"
      + " %s%n"
      + "  %n"
      + "  %n";
  private static final String DK_RESPONSE_FORMAT_STRING = "PAYware Connect Response%n" + "---------------%n" + "%s%n"
      + "---------------%n";

  private static final Logger log = LoggerFactory.getLogger(ClientIDLoadDeviceKeyDialog.class);
  private JButton keyloadButton;
  private JButton closeButton;

  private JTextField clientIDField, userIDField, appNameField, appVersionField, deviceSerialField, deviceTypeField;
  private JPasswordField userPWField;
  private JTextArea responseArea;
  /**
   * Filled only by validateResponse from the reply HEADER; stays null until a reply with a HEADER
   * arrives.
   */
  private String _strSerialNumber;
  private String _strDeviceKey;
  /**
   * Set true only when validateResponse accepts a reply; every failure branch sets it false.
   */
  private boolean _bKeyLoadPerfomed;
  private boolean _bKeyLoadFailed;
  /**
   * Template read on every Load Key press, relative to the working directory, so edits to the file
   * take effect without reopening the dialog.
   */
  private final File adminPacketFile;

	private final ActionListener keyloadActionListener = new ActionListener() {
		public void actionPerformed(final ActionEvent e) {
			try {
				// Exceptions other than ETIMException from doLoadDeviceKey end up here, where they
				// are only logged.
				doLoadDeviceKey();
				
				// Moves the caret to the end so the scroll pane shows the newest request and
				// response text.
				responseArea.setCaretPosition(responseArea.getText().length());
			}
			catch (final Exception ex) {
				log.error(ex.getMessage());
			}
		}
	};
	
	private final ActionListener closeButtonActionListener = new ActionListener() {
		public void actionPerformed(final ActionEvent e) {
      ClientIDLoadDeviceKeyDialog.this.dispose();
		}
	};
	
	public ClientIDLoadDeviceKeyDialog(final Container c, final String clientId) {
		// Because the dialog is modal and has an owner window, a caller's setVisible(true) returns
		// only after dispose, and the caller can then read the getters.
		super(SwingUtilities.getWindowAncestor(c));
		setModal(true);
    adminPacketFile = new File("./props/admin.xml");
		performLayout();
		// Must come after performLayout, which creates the field; the field is read-only, so this
		// value is the only client ID sent.
		clientIDField.setText(clientId);
	}

	/**
	 * The following override is needed in order to register the ESCAPE key as a
	 * keyboard action that will activate the "Close" button.
	 */
	@Override
	protected JRootPane createRootPane() {
		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		final JRootPane jRootPane = new JRootPane();
		final ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
        // closeButton is looked up only when Escape is pressed; the JDialog constructor creates
        // the root pane before performLayout builds the button.
        ClientIDLoadDeviceKeyDialog.this.closeButton.doClick();
			}
		};
		jRootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return (jRootPane);
	}

	private void doLoadDeviceKey() {
		final String logPrefix = "doLoadDeviceKey()";

		log.info(logPrefix + "ENTER");

		XmlElement payrequest = null, payresponse = null;

		try {
      // Any failure from here to the end of placeholder handling, including a missing template,
      // shows the same connection error and returns without sending anything.
      payrequest = XmlElement.load(adminPacketFile);
      payrequest.putString("FUNCTION_TYPE", "ADMIN");
      payrequest.putString("COMMAND", "AUTH");
      payrequest.putString("CLIENT_ID", clientIDField.getText());
      payrequest.putString("USER_ID", userIDField.getText());
      payrequest.putString("USER_PW", new String(userPWField.getPassword()));
      payrequest.putString("DEVTYPE", deviceTypeField.getText());
      // For example, device type "ETIM" and client ID "1234" give TERM_NAME "ETIM1234".
      payrequest.putString("TERM_NAME", deviceTypeField.getText() + clientIDField.getText());
      // The three integrator fields are written only when filled, so a blank field leaves the
      // template's own value, which the loop below may resolve.
      if (!appNameField.getText().isEmpty()) {
        payrequest.putString("IANAME", appNameField.getText());
      }
      if (!appVersionField.getText().isEmpty()) {
        payrequest.putString("IAVER", appVersionField.getText());
      }
      if (!deviceSerialField.getText().isEmpty()) {
        payrequest.putString("IDSER", deviceSerialField.getText());
      }
      // Resolve the placeholder markers left in the payrequest XML
      for (final String key : payrequest.keySet()) {
        final XmlElement element = payrequest.get(key);
        final String value = element.getInnerXML();
        if ("*required".equalsIgnoreCase(value)) {
          throw new ETIMException(element.getName() + " is required");
        }
        if ("*optional".equalsIgnoreCase(value)) {
          payrequest.remove(key);
          continue;
        }
        if ("*allowempty".equalsIgnoreCase(value)) {
          element.setInnerXML("");
        }
      }
    } catch (Exception e) {
      log.error(logPrefix + e.getMessage(), e);
      JOptionPane.showMessageDialog(this, "UNABLE TO CONNECT TO PAYware Connect.", null, JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Created before the send so the finally block can always print it, even when register throws.
    payresponse = new XmlElement();

		try {
      // Checked after placeholder resolution because an "*optional" CLIENT_ID, USER_ID or USER_PW
      // element would have been removed above.
      if (null == payrequest.get("CLIENT_ID") || null == payrequest.get("USER_ID") || null == payrequest.get("USER_PW")) {
        throw new ETIMException("Request is missing CLIENT_ID, USER_ID, or USER_PW");
      }

      log.info(logPrefix + "Creating instance of PostMethod");
			responseArea.append(String.format(DK_REQUEST_FORMAT_STRING, payrequest.toXmlString()));

			PaymentTransaction.register(payrequest, payresponse, PaymentSettings.sharedInstance());
			// The dialog closes only on an accepted reply; on a rejected one it stays open so the
			// user can correct the credentials and retry.
			if (validateResponse(payresponse)) {
        this.dispose();
			}
		}
		catch (ETIMException e) {
			log.error(logPrefix + e.getMessage(), e);
			JOptionPane.showMessageDialog(this, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
      return;
    } finally {
      // Runs on success, on a caught ETIMException and on any other exception, so the reply is
      // logged even if it is empty or the dialog was just disposed.
      responseArea.append(String.format(DK_RESPONSE_FORMAT_STRING, payresponse.toXmlString()));
		}
	}

  public String getDeviceKey() {
    return (_strDeviceKey);
  }

  public String getSerialNumber() {
    return (_strSerialNumber);
  }

  public boolean isKeyLoadFailed() {
    return (_bKeyLoadFailed);
  }

  public boolean isKeyLoadPerfomed() {
    return (_bKeyLoadPerfomed);
  }

  private void performLayout() {

		clientIDField = new JTextField(10);
    // Client ID comes only from the constructor argument.
    clientIDField.setEditable(false);
		userIDField = new JTextField(10);
    userIDField.setBackground(SwingTools.getDefaultColor());
		userPWField = new JPasswordField(10);
    userPWField.setBackground(SwingTools.getDefaultColor());
		appNameField = new JTextField(10);
		appVersionField = new JTextField(10);
		deviceSerialField = new JTextField(10);
		deviceTypeField = new JTextField(10);
    deviceTypeField.setText("ETIM");
    // Device type is fixed to ETIM and also forms the TERM_NAME prefix.
    deviceTypeField.setEditable(false);
		responseArea = new JTextArea(10, 10);
		responseArea.setEditable(false);
		keyloadButton = new JButton("Load Key");
		keyloadButton.addActionListener(keyloadActionListener);
		closeButton = new JButton("Close");
		closeButton.addActionListener(closeButtonActionListener);

		final JPanel settingPanel = new JPanel(new GridBagLayout());

		settingPanel.add(new JLabel("Client ID: "), GridBags.getConstraints(0, 1, false));
		settingPanel.add(clientIDField, GridBags.getConstraints(1, 1, false));

		settingPanel.add(new JLabel("** User ID: "), GridBags.getConstraints(2, 1, false));
		settingPanel.add(userIDField, GridBags.getConstraints(3, 1, false));

		settingPanel.add(new JLabel("** User Pwd: "), GridBags.getConstraints(4, 1, false));
		settingPanel.add(userPWField, GridBags.getConstraints(5, 1, true));

		settingPanel.add(new JLabel("<html> Integrators <br> APP Name: <html>"), GridBags.getConstraints(0, 2, false));
		settingPanel.add(appNameField, GridBags.getConstraints(1, 2, false));

		settingPanel.add(new JLabel("<html> Integrators <br> APP Version: <html>"), GridBags.getConstraints(2, 2, false));
		settingPanel.add(appVersionField, GridBags.getConstraints(3, 2, false));

		settingPanel.add(new JLabel("<html> Integrators <br> Device Serial #: <html>"), GridBags.getConstraints(4, 2, false));
		settingPanel.add(deviceSerialField, GridBags.getConstraints(5, 2, true));

		settingPanel.add(new JLabel("Device Type:"), GridBags.getConstraints(0, 3, false));
		settingPanel.add(deviceTypeField, GridBags.getConstraints(1, 3, true));

		settingPanel.setBorder(new TitledBorder("Settings"));

		final JPanel dkButtonPanel = new JPanel();
		dkButtonPanel.add(keyloadButton);
		dkButtonPanel.add(closeButton);

		final JScrollPane scrollPane = new JScrollPane(responseArea);

		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(4, 4, 4, 4);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;

		final JPanel responsePanel = new JPanel(new GridBagLayout());
		responsePanel.add(scrollPane, c);

		final JPanel gridPanel = new JPanel(new BorderLayout());
		gridPanel.add(settingPanel, BorderLayout.CENTER);
		gridPanel.add(dkButtonPanel, BorderLayout.SOUTH);

		final JPanel rootPanel = new JPanel(new BorderLayout());
		rootPanel.add(gridPanel, BorderLayout.NORTH);
		rootPanel.add(responsePanel, BorderLayout.CENTER);
		getContentPane().add(rootPanel);
		pack();

		this.setResizable(false);
		// The window's own close control does nothing, so the dialog closes only through Close,
		// Escape or a successful key load.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setLocationRelativeTo(getParent());
		// Enter anywhere in the dialog triggers Load Key.
		getRootPane().setDefaultButton(keyloadButton);
  }

  /**
   * @param response
   * @return true if response is valid, false otherwise.
   *
   * Retrieves fields in the response from PAYware Connect
   */
  private boolean validateResponse(XmlElement response) {
    // Checks run in order: null reply, RESULT of ERROR, then serial number, then device key. The
    // first failure shows a message, sets the failed flag and returns false.
    final String logPrefix = "parseResponse(): ";

    if (null == response) {
      log.error(logPrefix + "Error converting from xml to XMLElement object.");
      JOptionPane.showMessageDialog(this, "Error converting from xml to XMLElement object.", null, JOptionPane.ERROR_MESSAGE);

      _bKeyLoadPerfomed = false;
      _bKeyLoadFailed = true;
      return false;
    }

    // The reply's RESPONSE_TEXT is shown as is; a missing RESULT counts as not an error.
    if ("ERROR".equalsIgnoreCase(response.getString("RESULT", null))) {
      JOptionPane.showMessageDialog(this, response.getString("RESPONSE_TEXT", null), null, JOptionPane.ERROR_MESSAGE);
      _bKeyLoadPerfomed = false;
      _bKeyLoadFailed = true;
      return false;
    }

    XmlElement header = response.get("HEADER");
    // Without a HEADER the two fields keep the values from any earlier attempt, and the checks
    // below test those.
    if (null != header) {
      _strSerialNumber = header.getString("SERIAL_NUM", null);
      _strDeviceKey = header.getString("DEVICEKEY", null);
    }

    if (Strings.isNullOrWhiteSpace(_strSerialNumber)) {
      log.error(logPrefix + "Serial number is missing in the response.");
      JOptionPane.showMessageDialog(this, "Serial number is missing in the response.", null, JOptionPane.ERROR_MESSAGE);
      _bKeyLoadPerfomed = false;
      _bKeyLoadFailed = true;
      return (false);
    }

    if (Strings.isNullOrWhiteSpace(_strDeviceKey)) {
      log.error(logPrefix + "Device Key is missing in the response.");
      JOptionPane.showMessageDialog(this, "Device Key is missing in the response.", null, JOptionPane.ERROR_MESSAGE);
      _bKeyLoadPerfomed = false;
      _bKeyLoadFailed = true;
      return (false);
    }

    // Success sets only the performed flag; the failed flag keeps any true value left by an
    // earlier failed attempt.
    _bKeyLoadPerfomed = true;
    return (true);
  }

}
