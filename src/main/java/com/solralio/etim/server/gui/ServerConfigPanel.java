/*
 * Builds and drives a settings wizard panel for the server's listening port, monitor port and SSL
 * key material, backed by the shared ServerSettings instance and the file ./props/etim.properties.
 * The constructor creates every component through performLayout. load fills the fields from the
 * file, next checks them and throws an Exception whose message describes the first problem it
 * finds, and save writes them back, copying the certificate into ./certs when shouldCopyFile says
 * so. Ticking or clearing the SSL checkbox goes through setSSLEnabled, which enables the SSL
 * fields and refills them from the shared settings, or disables and blanks them.
 */
package com.solralio.etim.server.gui;

import com.solralio.commons.IOUtils;
import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.server.ServerSettings;
import com.solralio.etim.swing.SettingsJPanel;
import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * This class defines the layout for the eTIM server settings panel. When the
 * user presses the next button to go forward, a check is done to see if the
 * listening port and the monitor port are numeric, within the valid port
 * range (0 - 65535) and different from each other. In addition, if SSL
 * features are enabled, all of the necessary information is verified to make
 * sure it is present and correct.
 */
public final class ServerConfigPanel extends SettingsJPanel {
	
	private static final long serialVersionUID = 1L;
	private JButton browseButton;
	private JCheckBox sslCheckbox;
	private JLabel certFilePathLabel;
	private JLabel certAlgorithmLabel;
	private JLabel keyPairPasswordLabel;
	private JLabel keyStorePasswordLabel;
	private JPasswordField keyPairPasswordField;
	private JPasswordField keyStorePasswordField;
	private JRadioButton socketServerRadiobox;
	private JRadioButton webServerRadiobox;
	private JTextField tcpPortTextfield;
	private JTextField monitorPortTextField;
	private JTextField certFilePathTextfield;
	private JTextField certAlgorithmTextField;

	/**
	 * On approval, puts the chosen file's absolute path into the certificate field and clears the
	 * algorithm and both passwords, so values typed for an earlier certificate are not kept with
	 * the new file. Any other return value, such as cancel or an error, leaves every field
	 * untouched.
	 */
	private final ActionListener browseButtonActionListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == browseButton) {
				final JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// A null parent makes Swing place the dialog against a default frame rather than
				// this panel's window.
				final int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.CANCEL_OPTION)
					return;
				else if (returnVal == JFileChooser.APPROVE_OPTION) {
					certFilePathTextfield.setText(chooser.getSelectedFile()
							.getAbsolutePath());
					certAlgorithmTextField.setText("");
					keyPairPasswordField.setText("");
					keyStorePasswordField.setText("");
				}
			}
		}
	};
	
	/**
	 * Each toggle calls setSSLEnabled, which reloads the SSL fields from the stored settings or
	 * blanks them, so text typed before clearing the box is lost.
	 */
	private final ItemListener itemListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent ie) {
			if (ie.getSource() == sslCheckbox)
				setSSLEnabled(sslCheckbox.isSelected());
		}
	};

	// -----------------------------------------------------------------------------
	/**
	 * @param x
	 * @param y
	 * @param endRow
	 * @return GridBagConstraints
	 */
	private static GridBagConstraints getConstraints(final int x, final int y,
													 final boolean endRow) {
		// Puts a component at column x and row y with 2/4 pixel insets, 2 pixels of internal
		// padding and left alignment; endRow makes it take the rest of the row.
		final GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = y;
		if (endRow)
			constraints.gridwidth = GridBagConstraints.REMAINDER; // end row.
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.ipadx = 2;
		constraints.ipady = 2;
		constraints.anchor = GridBagConstraints.LINE_START;
		return constraints;
	}

	private static GridBagConstraints getSSLConstraints(final int x,
			final int y, final boolean endRow) {
		// Same cell as getConstraints but with zero insets; the SSL labels use it so they sit
		// flush in their cells.
		final GridBagConstraints constraints = getConstraints(x, y, endRow);
		constraints.insets = new Insets(0, 0, 0, 0);
		return constraints;
	}

	// -----------------------------------------------------------------------------
	/** Creates a new instance of ServerConfigPanel */
	// -----------------------------------------------------------------------------
	public ServerConfigPanel() {
		// Must run here: the listeners and load, next and save all use the component fields, which
		// stay null until performLayout assigns them.
		performLayout();
	}

	// -----------------------------------------------------------------------------
	/**
	 * @see com.solralio.etim.swing.SettingsJPanel#help()
	 */
	// -----------------------------------------------------------------------------
	@Override
	public void help() {
	}

	// -----------------------------------------------------------------------------
	/**
	 * Loads data.
	 * 
	 * @throws Exception
	 *             on error
	 */
	// -----------------------------------------------------------------------------
	@Override
	public void load() throws Exception {
		// load fills the shared instance from the file, and setSSLEnabled later reads that same
		// instance, so both show the same stored values.
		ServerSettings settings = ServerSettings.sharedInstance();
		// The relative path resolves against the process working directory, the same file save
		// writes.
		settings.load(new File("./props/etim.properties"));
		tcpPortTextfield.setText("" + settings.getPort());
		monitorPortTextField.setText("" + settings.getMonitorPort());
		if (settings.isWebServerEnabled())
			webServerRadiobox.setSelected(true);
		else
			socketServerRadiobox.setSelected(true);
		if (settings.isCommunicationModeSSL()) {
			sslCheckbox.setSelected(true);
			certFilePathTextfield.setText(settings.getSSLCertFilePath());
			certAlgorithmTextField.setText(settings.getSSLCertAlgorithm());
			keyPairPasswordField.setText(settings.getKeyPairEntryPassword());
			keyStorePasswordField.setText(settings.getKeyStorePassword());
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * @see com.solralio.etim.swing.SettingsJPanel#next()
	 * @throws Exception
	 */
	// -----------------------------------------------------------------------------
	@Override
	public void next() throws Exception {
		// Trimming makes " 80 " count as 80, and an entry of only spaces counts as empty.
		final String portStr = tcpPortTextfield.getText().trim();
		int port = -1;
		// Check to make sure the port number was entered.
		if (0 == portStr.length()) {
			// Each failed check moves focus to the field at fault before throwing, so the user
			// lands on the value to correct.
			tcpPortTextfield.requestFocusInWindow();
			throw new Exception("Please enter a port number.");
		}
		// Make sure a valid integer number was entered.
		try {
			// parseInt accepts a sign, so "+80" gives 80 and "-1" parses but fails the range
			// check. Text too large for an int, such as "99999999999", throws
			// NumberFormatException and gets the numeric message.
			port = Integer.parseInt(portStr);
		} catch (final NumberFormatException e) {
			tcpPortTextfield.requestFocusInWindow();
			throw new Exception("Port should be numeric");
		}
		// Make sure the port number is within the valid range.
		if (port < 0 || port > 65535) {
			// Bounds are inclusive: 0 and 65535 pass, while 65536 fails.
			tcpPortTextfield.requestFocusInWindow();
			throw new Exception(
					"Port should be a valid number between 0 and 65535");
		}
		
		// Monitor Port Validation
		
		final String monitorPortStr = monitorPortTextField.getText().trim();
		int monitorPort = -1;
		// Check to make sure the port number was entered.
		if (0 == monitorPortStr.length()) {
			monitorPortTextField.requestFocusInWindow();
			throw new Exception("Please enter a port number.");
		}
		// Make sure a valid integer number was entered.
		try {
			// Same three checks as for the listening port, with the monitor field focused and its
			// own messages.
			monitorPort = Integer.parseInt(monitorPortStr);
		} catch (final NumberFormatException e) {
			monitorPortTextField.requestFocusInWindow();
			throw new Exception("Monitor Port should be numeric");
		}
		// Make sure the port number is within the valid range.
		if (monitorPort < 0 || monitorPort > 65535) {
			monitorPortTextField.requestFocusInWindow();
			throw new Exception(
					"Monitor Port should be a valid number between 0 and 65535");
		}
		
		// For the eTIM's Configuration panel, the Port and Monitor Port
		// cannot have the same value.
		
		if (port==monitorPort) {
			// Checked only after both ports are known to be valid numbers; for example, 8080 and
			// 8080 are rejected, while 8080 and 8081 pass.
			monitorPortTextField.requestFocusInWindow();
			throw new Exception(
					"ETIM Listening Port and Monitor Port cannot have the same value");
		}
		

		// The SSL fields are checked only while the box is ticked; when it is clear,
		// setSSLEnabled(false) has already blanked them.
		if (sslCheckbox.isSelected()) {
			final String certFilePathStr = certFilePathTextfield.getText();
			final String certAlgorithmStr = certAlgorithmTextField.getText();
			final char[] keyPairPasswordCharArray = keyPairPasswordField
					.getPassword();
			final String keyStorePasswordStr = new String(
					keyStorePasswordField.getPassword());

			// The path is not trimmed, so a path made only of spaces passes this test and is then
			// judged by the exists check.
			if (null == certFilePathStr || 0 == certFilePathStr.length()) {
				certFilePathTextfield.requestFocusInWindow();
				throw new Exception("Please enter the Certificate file path.");
			}
			// A relative path is resolved against the working directory.
			final File certFile = new File(certFilePathStr);
			if (!certFile.exists()) {
				certFilePathTextfield.requestFocusInWindow();
				throw new Exception(
						"Please enter a valid Certificate file path.");
			}

			// An existing directory gets the same message as a missing path.
			if (certFile.isDirectory()) {
				certFilePathTextfield.requestFocusInWindow();
				throw new Exception(
						"Please enter a valid Certificate file path.");
			}

			// Only presence is checked; the algorithm name is not matched against any list here.
			if (null == certAlgorithmStr || 0 == certAlgorithmStr.length()) {
				certAlgorithmTextField.requestFocusInWindow();
				throw new Exception("Please enter the Certificate Algorithm.");
			}
			if (null == keyPairPasswordCharArray
					|| 0 == keyPairPasswordCharArray.length) {
				keyPairPasswordField.requestFocusInWindow();
				throw new Exception("Please enter the Key Pair Entry Password.");
			}
			// The key store password was turned into a String above, so its length is checked in
			// place of the array's.
			if (0 == keyStorePasswordStr.length()) {
				keyStorePasswordField.requestFocusInWindow();
				throw new Exception("Please enter the Key Store Password.");
			}
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Creates the components and lays out the panel.
	 */
	// -----------------------------------------------------------------------------
	private void performLayout() {
		tcpPortTextfield = new BasicJTextField(6);
		tcpPortTextfield.setBackground(SwingTools.getDefaultColor());
		tcpPortTextfield.setToolTipText("Enter the Port number");

		monitorPortTextField = new BasicJTextField(6);
		monitorPortTextField.setBackground(SwingTools.getDefaultColor());
		monitorPortTextField.setToolTipText("Monitor Port is used to perform remote monitoring");
		
		socketServerRadiobox = new JRadioButton("TCPIP");
		// TCPIP starts selected; load changes this when the stored settings enable the web server.
		socketServerRadiobox.setSelected(true);
		webServerRadiobox = new JRadioButton("HTTP");
		// The group makes the two radio buttons mutually exclusive.
		final ButtonGroup group = new ButtonGroup();
		group.add(socketServerRadiobox);
		group.add(webServerRadiobox);

		// SSL Components
		sslCheckbox = new JCheckBox("Use SSL");
		certFilePathLabel = new JLabel("Enter SSL Certificate File Path:");
		certFilePathTextfield = new JTextField(16);
		browseButton = new JButton("Browse");
		// Alt+B activates Browse.
		browseButton.setMnemonic('b');
		browseButton.addActionListener(browseButtonActionListener);

		certAlgorithmLabel = new JLabel("Enter SSL Certificate Algorithm:");
		certAlgorithmTextField = new JTextField(16);

		keyPairPasswordLabel = new JLabel("Enter Key Pair Entry Password:");
		keyPairPasswordField = new JPasswordField(16);

		keyStorePasswordLabel = new JLabel("Enter Key Store Password:");
		keyStorePasswordField = new JPasswordField(16);

		sslCheckbox.addItemListener(itemListener);
		// Called directly because the checkbox starts clear and no item event fires for it. It
		// must come after every SSL component is created, since it dereferences them all. With
		// false, the conditionals skip the settings getters, and all SSL fields start disabled and
		// blank.
		setSSLEnabled(false);

		setLayout(new BorderLayout());
		final JPanel transportPanel = new JPanel();
		transportPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		transportPanel.add(webServerRadiobox);
		transportPanel.add(socketServerRadiobox);
		final JPanel comboPanel = new JPanel(new GridBagLayout());

		// Port Number
		int x = 0;
		// Rows start at 1. GridBagLayout gives a row with no components no height, so the unused
		// row 0 leaves no gap.
		int y = 1;
		comboPanel.add(new JLabel("Listening Port:"), getConstraints(x, y,
				false));
		comboPanel.add(tcpPortTextfield, getConstraints(x + 1, y, false));
		// The SSL checkbox shares the listening-port row, in the third column, and ends that row.
		comboPanel.add(sslCheckbox, getConstraints(x + 2, y, true));

		y++;
		
		// Monitor Port
		comboPanel.add(new JLabel("Monitor Port:"), getConstraints(x, y, false));
		comboPanel.add(monitorPortTextField, getConstraints(x + 1, y, false));

		y++;

		// SSL Components
		comboPanel
				.add(certFilePathLabel, getSSLConstraints(x, y, false));
		// The path field keeps the normal insets, while its label uses the zero-inset SSL
		// constraints.
		comboPanel.add(certFilePathTextfield, getConstraints(x + 1, y, false));
		comboPanel.add(browseButton, getConstraints(x + 2, y, true));

		y++;

		comboPanel.add(certAlgorithmLabel, getSSLConstraints(x, y, false));
		// From here on, each SSL row is a label plus one field that ends the row.
		comboPanel.add(certAlgorithmTextField, getConstraints(x + 1, y, true));

		y++;

		comboPanel.add(keyPairPasswordLabel, getSSLConstraints(x, y, false));
		comboPanel.add(keyPairPasswordField, getConstraints(x + 1, y, true));

		y++;

		comboPanel.add(keyStorePasswordLabel, getSSLConstraints(x, y, false));
		comboPanel.add(keyStorePasswordField, getConstraints(x + 1, y, true));

		final JPanel tempPanel = new JPanel(new BorderLayout());
		// Adds a margin of 20 pixels above and below and 10 pixels at the sides.
		tempPanel.setBorder(new EmptyBorder(20, 10, 20, 10));
		tempPanel.add(comboPanel, BorderLayout.CENTER);
		this.add(tempPanel, BorderLayout.CENTER);
	}

	// -----------------------------------------------------------------------------
	/**
	 * @see com.solralio.etim.swing.SettingsJPanel#save()
	 * @throws Exception
	 */
	// -----------------------------------------------------------------------------
	@Override
	public void save() throws Exception {
		ServerSettings settings = ServerSettings.sharedInstance();
		try{
			// The text is parsed as it stands, without the trimming next applies, and the range
			// and duplicate checks are not repeated here.
			settings.setPort(Integer.parseInt(tcpPortTextfield.getText()));
		}
		catch(NumberFormatException nfe){
			tcpPortTextfield.requestFocusInWindow();
			throw new Exception("Listening Port should be numeric");
		}
		
		try{
			settings.setMonitorPort(Integer.parseInt(monitorPortTextField.getText()));
		}
		catch(NumberFormatException nfe){
			monitorPortTextField.requestFocusInWindow();
			throw new Exception("Monitor Port should be numeric");
		}
		
		settings.setWebServerEnabled(false);
		// The SSL values below are written only while the box is ticked; otherwise, the SSL values
		// already in the settings are left as they were.
		settings.setCommunicationModeSSL(sslCheckbox.isSelected());
		if (sslCheckbox.isSelected()) {
			settings.setCertAlgorithm(certAlgorithmTextField.getText());
			settings.setKeyPairEntryPassword(new String(keyPairPasswordField
					.getPassword()));
			settings.setKeyStorePassword(new String(keyStorePasswordField
					.getPassword()));
			// The certificate path in the settings is set only in the copy branch; when no copy is
			// made, the stored path is not updated here.
			if (shouldCopyFile()) {
				try {
					final File certFile = new File(certFilePathTextfield
							.getText());
					final File destDir = new File("./certs");
					// mkdirs also creates missing parent directories, and its result is not
					// checked, so a failure shows up through the copy instead.
					destDir.mkdirs();
					IOUtils.copyFile(certFile, destDir);
					// new File(destDir, name).getName() is just the file's own name, so
					// /home/u/server.jks is stored as ./certs/server.jks.
					settings.setCertFilePath("./certs/"
							+ new File(destDir, certFile.getName()).getName());
				} catch (final IOException e) {
					// The IOException is replaced by a fixed message, so its own message and cause
					// are not passed on.
					tcpPortTextfield.requestFocusInWindow();
					throw new Exception("Error importing certificate file");
				}
			}
		}
		// Writes to the same relative file that load reads.
		settings.store(new File("./props/etim.properties"));
	}

	// -----------------------------------------------------------------------------
	/**
	 * Sets SSL enabled if <b>true </b>.
	 * 
	 * @param enabled
	 *            <b>true </b> if ssl is enabled, otherwise <b>false </b>
	 */
	// -----------------------------------------------------------------------------
	private void setSSLEnabled(final boolean enabled) {
		// Enabling refills all four SSL fields from the stored settings, replacing anything typed;
		// disabling blanks them, so next and save then see empty SSL fields.
		browseButton.setEnabled(enabled);
		certAlgorithmLabel.setEnabled(enabled);
		certAlgorithmTextField.setEnabled(enabled);
		certFilePathLabel.setEnabled(enabled);
		certFilePathTextfield.setEnabled(enabled);
		keyPairPasswordLabel.setEnabled(enabled);
		keyPairPasswordField.setEnabled(enabled);
		keyStorePasswordLabel.setEnabled(enabled);
		keyStorePasswordField.setEnabled(enabled);
		final ServerSettings settings = ServerSettings.sharedInstance();
		certFilePathTextfield.setText(enabled ? settings.getSSLCertFilePath()
				: "");
		certAlgorithmTextField
				.setText(enabled ? settings.getSSLCertAlgorithm() : "");
		keyPairPasswordField.setText(enabled ? settings
				.getKeyPairEntryPassword() : "");
		keyStorePasswordField.setText(enabled ? settings.getKeyStorePassword()
				: "");
	}

	// -----------------------------------------------------------------------------
	/**
	 * Tells whether the chosen certificate file has to be copied into the
	 * certs directory.
	 */
	// -----------------------------------------------------------------------------
	private boolean shouldCopyFile() {
		// File.equals compares paths as written, without making them canonical. "./certs/a.jks"
		// has the parent "./certs" and gives false, while an absolute path to the same directory
		// differs and gives true. A bare name like "a.jks" has no parent and also gives false.
		final File destDir = new File("./certs");
		final File parent = new File(certFilePathTextfield.getText())
				.getParentFile();
		if (null == parent) {
			return false;
		}
		if (parent.equals(destDir)) {
			return false;
		}
		return true;
	}

	
	// -----------------------------------------------------------------------------
	/**
	 * Determines whether this panel should be displayed or not. eTIM panel is
	 * always displayed.
	 * 
	 * @return true if this panel should be displayed in the wizard, false if
	 *         not.
	 */
	// -----------------------------------------------------------------------------
	@Override
	public boolean shouldDisplay() {
		// No condition applies: the wizard shows this panel in every case.
		return true;
	}

}
// __EOF__
// -----------------------------------------------------------------------------
