/*
 * Modal dialog that collects an SSL certificate file path, its algorithm, a key pair entry
 * password and a key store password. A caller can prefill the fields through the setters, show the
 * dialog, then check isDataSet and read the getters. OK closes the dialog only after
 * validateFields accepts all four inputs. Cancel clears the flag and closes it, and Browse picks a
 * file and empties the other three fields.
 */
package com.solralio.etim.server.gui;

import com.solralio.etim.swing.DecoratedHeader;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class will represent a dialog box on to which the user will input some
 * details about the SSL Certificates or details related to the SSL
 * certificates.
 * 
 */

public class SSLSettingsDialog extends JDialog implements ActionListener {

	/** Generated Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Logger Instance. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SSLSettingsDialog.class);

	/**
	 * Certificate file path label.
	 */
	private JLabel _lblCertFilePath;

	/**
	 * Certificate file path Text Field.
	 */
	private JTextField _txtCertFilePath;

	/** Browse button */
	private JButton _btnBrowse;

	/**
	 * Certificate Algorithm details
	 */
	private JLabel _lblCertAlgorithm;

	/**
	 * Certificate algorithm
	 */
	private JTextField _txtCertAlgorithm;

	/**
	 * Key Pair Entry Password Label
	 */
	private JLabel _lblKeyPairEntryPW;

	/**
	 * Key Pair Entry Password text field.
	 */
	private JPasswordField _txtKeyPairEntryPW;

	/**
	 * Key Store Password Label
	 */
	private JLabel _lblKeyStorePW;

	/** Key strore password Text field */
	private JPasswordField _txtKeyStorePW;

	/**
	 * ok button
	 */
	private JButton _btnOk;

	/**
	 * cancel button
	 */
	private JButton _btnCancel;

	/** Set when the dialog was confirmed with valid data */
	private boolean _bDataSet = false;

	/**
	 * Constructor that generates the dialog box for the SSL details.
	 */
	public SSLSettingsDialog() {
		// Must run before layoutComponents, which adds the components created here to panels.
		initComponents();
		layoutComponents();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// One listener serves all three buttons, told apart by the identity of the event source.
		if (e.getSource() == _btnBrowse) {
			JFileChooser fcSSLFilePath = new JFileChooser();
			fcSSLFilePath
					.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int returnVal = fcSSLFilePath.showOpenDialog(this);
			// Cancelling the chooser leaves every field unchanged; other results, such as an
			// error, match neither check and also change nothing.
			if (returnVal == JFileChooser.CANCEL_OPTION) {
				return;
			}
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File fSelected = fcSSLFilePath.getSelectedFile();
				_txtCertFilePath.setText(fSelected.getAbsolutePath());

				// A newly chosen file empties the algorithm and both passwords, so they must be
				// entered again for it.
				_txtCertAlgorithm.setText("");
				_txtKeyPairEntryPW.setText("");
				_txtKeyStorePW.setText("");
			}
		} else if (e.getSource() == _btnOk) {
			// The dialog stays open on invalid input; validateFields has already shown the message
			// and moved focus to the bad field.
			if (!validateFields()) {
				return;
			}
			// Set before dispose so that, once the modal dialog returns control to the caller,
			// isDataSet already reports the confirmed state.
			_bDataSet = true;
			dispose();
		} else if (e.getSource() == _btnCancel) {
			// Closing through the window frame skips this branch, so the flag keeps whatever value
			// it had.
			_bDataSet = false;
			dispose();
		}
	}

	/**
	 * get Key Pair Entry Password
	 */
	public String getKeyPairEntryPassword() {
		// Built from the field's char array each time it is called.
		return new String(_txtKeyPairEntryPW.getPassword());
	}

	/**
	 * get Key Store Password
	 */
	public String getKeyStorePassword() {
		return new String(_txtKeyStorePW.getPassword());
	}

	/**
	 * get Certificate algorithm
	 */
	public String getSSLCertAlgorithm() {
		return _txtCertAlgorithm.getText();
	}

	/**
	 * get Certificate file path
	 */
	public String getSSLCertFilePath() {
		return _txtCertFilePath.getText();
	}

	/**
	 * create all the components
	 */
	private void initComponents() {

		// The "**" prefix appears on all four labels, and validateFields requires every one of
		// these fields.
		_lblCertFilePath = new JLabel("** Enter SSL Certificate File Path:");
		_txtCertFilePath = new JTextField(20);
		_lblCertFilePath.setLabelFor(_txtCertFilePath);
		// With setLabelFor, pressing the mnemonic moves focus to the linked text field.
		_lblCertFilePath.setDisplayedMnemonic('f');

		_btnBrowse = new JButton("Browse");
		_btnBrowse.setMnemonic('b');
		_btnBrowse.addActionListener(this);

		_lblCertAlgorithm = new JLabel("** Enter SSL Certificate Algorithm:");
		_txtCertAlgorithm = new JTextField(10);
		_lblCertAlgorithm.setLabelFor(_txtCertAlgorithm);
		_lblCertAlgorithm.setDisplayedMnemonic('A');

		_lblKeyPairEntryPW = new JLabel("** Enter Key Pair Entry Password:");
		_txtKeyPairEntryPW = new JPasswordField(10);
		_lblKeyPairEntryPW.setLabelFor(_txtKeyPairEntryPW);
		_lblKeyPairEntryPW.setDisplayedMnemonic('K');

		_lblKeyStorePW = new JLabel("** Enter Key Store Password:");
		_txtKeyStorePW = new JPasswordField(10);
		_lblKeyStorePW.setLabelFor(_txtKeyStorePW);
		_lblKeyStorePW.setDisplayedMnemonic('S');

		_btnOk = new JButton("OK");
		_btnOk.setMnemonic('O');
		_btnOk.addActionListener(this);
		_btnCancel = new JButton("Cancel");
		_btnCancel.setMnemonic('C');
		_btnCancel.addActionListener(this);
	}

	/**
	 * @return the _bDataSet
	 */
	public boolean isDataSet() {
		return _bDataSet;
	}

	/**
	 * Layout all the components
	 */
	private void layoutComponents() {

		// Being modal, showing the dialog blocks the caller until dispose runs.
		setModal(true);
		setTitle("SSL Settings");
		final DecoratedHeader title = new DecoratedHeader("SSL Settings",
				"Please provide the SSL details.", SwingTools.getURL(
						"/images/logo.jpg", this.getClass()), Color.BLACK,
				Color.WHITE);

		final JPanel mainPanel = new JPanel(new GridBagLayout());
		// Rows 1 to 4 each hold a label in column 0 and its field in column 1; the Browse button
		// sits in column 2 of the first row.
		mainPanel.add(_lblCertFilePath, GridBags.getConstraints(0, 1, false));
		mainPanel.add(_txtCertFilePath, GridBags.getConstraints(1, 1, false));
		mainPanel.add(_btnBrowse, GridBags.getConstraints(2, 1, true));

		mainPanel.add(_lblCertAlgorithm, GridBags.getConstraints(0, 2, false));
		mainPanel.add(_txtCertAlgorithm, GridBags.getConstraints(1, 2, true));

		mainPanel.add(_lblKeyPairEntryPW, GridBags.getConstraints(0, 3, false));
		mainPanel.add(_txtKeyPairEntryPW, GridBags.getConstraints(1, 3, true));

		mainPanel.add(_lblKeyStorePW, GridBags.getConstraints(0, 4, false));

		mainPanel.add(_txtKeyStorePW, GridBags.getConstraints(1, 4, true));

		mainPanel.setBorder(new TitledBorder("SSL Settings Configuration"));

		final JPanel panelWrapper = new JPanel(new GridBagLayout());
		panelWrapper.setBorder(new EmptyBorder(20, 20, 20, 20));
		panelWrapper.add(mainPanel, GridBags.getConstraints(0, 1, true, true));

		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(_btnOk);
		buttonPanel.add(_btnCancel);

		getContentPane().add(title, BorderLayout.NORTH);
		getContentPane().add(panelWrapper, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// Packing after every component is added sizes the dialog to fit them; a null relative
		// component centres it on the screen.
		pack();
		setLocationRelativeTo(null);
		setResizable(false);
		// Pressing Enter triggers OK and therefore validation.
		getRootPane().setDefaultButton(_btnOk);
	}

	/**
	 * set the Key Pair Entry Password
	 * 
	 * @param KeyPairEntryPassword
	 */
	public void setKeyPairEntryPassword(final String KeyPairEntryPassword) {
		_txtKeyPairEntryPW.setText(KeyPairEntryPassword);
	}

	/**
	 * set the Key Store Password
	 * 
	 * @param strKeyStorePW
	 */
	public void setKeyStorePassword(final String strKeyStorePW) {
		_txtKeyStorePW.setText(strKeyStorePW);
	}

	/**
	 * set the Certificate Algorithm
	 * 
	 * @param strCertAlgorithm
	 */
	public void setSSLCertAlgorithm(final String strCertAlgorithm) {
		_txtCertAlgorithm.setText(strCertAlgorithm);
	}

	/**
	 * set the Certificate File Path
	 * 
	 * @param strCertFilePath
	 */
	public void setSSLCertFilePath(final String strCertFilePath) {
		_txtCertFilePath.setText(strCertFilePath);
	}

	/**
	 * This method will validate the data fields.
	 * 
	 * @return true if all data is valid, false otherwise.
	 */
	private boolean validateFields() {

		final String strCertFilePath = _txtCertFilePath.getText();

		final String strCertAlgorithm = _txtCertAlgorithm.getText();

		// The passwords are checked only for length, so unlike the path and algorithm, a password
		// of only spaces passes.
		final char[] cKeyPairEntryPW = _txtKeyPairEntryPW.getPassword();
		final String strKeyStorePW = new String(_txtKeyStorePW.getPassword());

		if (null == strCertFilePath || 0 == strCertFilePath.trim().length()) {
			final String strErrorMessage = "Please enter the Certificate file path.";

			LOGGER.error(strErrorMessage);
			JOptionPane.showMessageDialog(this, strErrorMessage, null,
					JOptionPane.ERROR_MESSAGE);
			_txtCertFilePath.requestFocusInWindow();
			return false;
		}

		// A relative path is resolved against the process working directory.
		final File fCertFile = new File(strCertFilePath);

		if (!fCertFile.exists()) {

			final String strErrorMessage = "Please enter a valid Certificate file path.";

			LOGGER.error(strErrorMessage);
			JOptionPane.showMessageDialog(this, strErrorMessage, null,
					JOptionPane.ERROR_MESSAGE);
			_txtCertFilePath.requestFocusInWindow();
			return false;
		}

		// A folder passes the existence check but is rejected here with the same message.
		if (fCertFile.isDirectory()) {

			final String strErrorMessage = "Please enter a valid Certificate file path.";

			LOGGER.error(strErrorMessage);
			JOptionPane.showMessageDialog(this, strErrorMessage, null,
					JOptionPane.ERROR_MESSAGE);
			_txtCertFilePath.requestFocusInWindow();
			return false;
		}

		if (null == strCertAlgorithm || 0 == strCertAlgorithm.trim().length()) {
			final String strErrorMessage = "Please enter the Certificate Algorithm.";

			LOGGER.error(strErrorMessage);
			JOptionPane.showMessageDialog(this, strErrorMessage, null,
					JOptionPane.ERROR_MESSAGE);
			_txtCertAlgorithm.requestFocusInWindow();
			return false;
		}

		if (null == cKeyPairEntryPW || 0 == cKeyPairEntryPW.length) {
			final String strErrorMessage = "Please enter the Key Pair Entry Password.";

			LOGGER.error(strErrorMessage);
			JOptionPane.showMessageDialog(this, strErrorMessage, null,
					JOptionPane.ERROR_MESSAGE);
			_txtKeyPairEntryPW.requestFocusInWindow();
			return false;
		}

		if (0 == strKeyStorePW.length()) {

			final String strErrorMessage = "Please enter the Key Store Password.";

			LOGGER.error(strErrorMessage);
			JOptionPane.showMessageDialog(this, strErrorMessage, null,
					JOptionPane.ERROR_MESSAGE);
			_txtKeyStorePW.requestFocusInWindow();
			return false;
		}

		// Checks run in the order path, algorithm, key pair password, key store password; only the
		// first failing field reports an error and takes focus.
		return true;
	}

}
