/*
 * Collects a client ID, plus the settings held in a supplied PaymentSettingsPanel, in a modal
 * dialog used for both adding and updating. The constructor first builds the widgets and
 * listeners, then lays them out, and every button click goes through actionPerformed. Add/Update
 * validates the trimmed ID and the panel's amount fields. Only when both pass does it mark the
 * dialog submitted and dispose it; Cancel and Escape dispose it unsubmitted. The settings pane
 * starts hidden because the overridden pack toggles it once after sizing.
 */
package com.solralio.etim.payment.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.commons.gui.components.ScrollableJPanel;
import com.solralio.etim.common.Data;
import com.solralio.etim.common.Strings;
import com.solralio.etim.payment.AccountSettings;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientIDAddConfigDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1;

	private static final Logger log = LoggerFactory.getLogger(ClientIDAddConfigDialog.class);

	private static final String SHOW_OPTIONALS = "Show Local Settings >>";
	private static final String HIDE_OPTIONALS = "<< Hide Local Settings";

	/**
	 * Chooses only the Add or Update caption and mnemonic; validation is the same in both modes.
	 */
	private final boolean update;

	/**
	 * Stays false unless validation passed, and is read through isSubmitted once the modal dialog
	 * has closed.
	 */
	private boolean submitted;
	private String dialogTitle;
	private JLabel lblClientID;
	private JTextField txtClientId;

	private JScrollPane scrollPane1;
	private JButton btnAddOrUpdate, btnCancel, btnShowOrHideOptionals;
	private final PaymentSettingsPanel paymentSettingsPanel;

	private KeyAdapter keyListener;
	private ContainerAdapter containerListener;

	/**
	 * The parent window is looked up from owner, so owner may be any component inside a window.
	 * initComponents must run before layoutComponents, because the layout places the fields that
	 * initComponents creates.
	 */
	public ClientIDAddConfigDialog(Container owner, PaymentSettingsPanel p_paymentSettingsPanel, boolean update) {
		super(SwingUtilities.getWindowAncestor(owner));
		setModal(true);

		this.paymentSettingsPanel = p_paymentSettingsPanel;
		this.update = update;

		initComponents();
		layoutComponents();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		log.debug("ENTER");

		// Dispatch compares the event source with the three buttons built in initComponents.
		if (e.getSource() == btnShowOrHideOptionals) {
			log.debug("Show Local Settings.");
			doShowOrHideOptionals();

		} else if (e.getSource() == btnAddOrUpdate) {
			log.debug("Add/Update Optional button clicked.");
			// doAddOrUpdate catches its own exceptions, so the button is re-enabled whether
			// validation failed or passed.
			btnAddOrUpdate.setEnabled(false);
			doAddOrUpdate();
			btnAddOrUpdate.setEnabled(true);

		} else if (e.getSource() == btnCancel) {
			log.debug("Cancel button clicked.");
			doCancel();
		}
	}

	/**
	 * The key listener goes on every component so Escape works wherever focus sits. The container
	 * listener goes on every container so that children added later receive both listeners too.
	 */
	private void addKeyAndContainerListenerRecursively(Component c) {
		c.addKeyListener(keyListener);

		if (c instanceof Container) {
			Container container = (Container) c;
			container.addContainerListener(containerListener);

			Component[] children = container.getComponents();
			for (Component element : children) {
				addKeyAndContainerListenerRecursively(element);
			}
		}
	}

	private void addListeners() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				txtClientId.requestFocusInWindow();
			}
		});

		// Escape on any component acts as a Cancel click and goes through actionPerformed like the
		// button.
		keyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					btnCancel.doClick();
				}
			}
		};
		addKeyListener(keyListener);

		containerListener = new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent event) {
				addKeyAndContainerListenerRecursively(event.getChild());
			}
		};
		addContainerListener(containerListener);

		// At this point only the dialog's own panes exist; everything added later in
		// layoutComponents is picked up through componentAdded. Both listener fields must be set
		// before this call.
		addKeyAndContainerListenerRecursively(this);
	}

	/**
	 * On failure the message appears in an error box, submitted is left untouched and the dialog
	 * stays open for correction.
	 */
	private void doAddOrUpdate() {
		try {
			validateDialog();

			submitted = true;
			dispose();

		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), null, JOptionPane.ERROR_MESSAGE);
			log.error(ex.getMessage());
		}
	}

	private void doCancel() {
		submitted = false;
		dispose();
	}

	/**
	 * The state is read from the button caption: the hide caption means the pane is showing. Any
	 * other caption changes nothing except the relayout.
	 */
	private void doShowOrHideOptionals() {
		String operation = btnShowOrHideOptionals.getText();
		if (operation.equals(HIDE_OPTIONALS)) {
			btnShowOrHideOptionals.setText(SHOW_OPTIONALS);
			scrollPane1.setVisible(false);
		} else if (operation.equals(SHOW_OPTIONALS)) {
			btnShowOrHideOptionals.setText(HIDE_OPTIONALS);
			scrollPane1.setVisible(true);
		}

		// Relays out the dialog and recenters it over the owner after the pane's visibility
		// changes.
		validate();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Leading and trailing spaces are dropped, matching the value that validateDialog checks.
	 */
	public String getClientID() {
		return txtClientId.getText().trim();
	}

	protected PaymentSettingsPanel getClientIDDynamicSettingsPanel() {
		return paymentSettingsPanel;
	}

	private void initComponents() {
		addListeners();

		dialogTitle = " Client ID Settings";

		lblClientID = new JLabel("** Client Id:");

		txtClientId = new BasicJTextField(10);
		txtClientId.setBackground(SwingTools.getDefaultColor());
		txtClientId.setToolTipText("Enter Client ID");
		lblClientID.setLabelFor(txtClientId);
		lblClientID.setDisplayedMnemonic('E');

		ScrollableJPanel p1 = new ScrollableJPanel();
		p1.add(paymentSettingsPanel);
		scrollPane1 = new JScrollPane(p1);
		scrollPane1.setPreferredSize(new Dimension(400, 200));
		scrollPane1.setBorder(new TitledBorder("Client ID Settings"));

		btnAddOrUpdate = new JButton();
		if (update) {
			btnAddOrUpdate.setText("Update");
			btnAddOrUpdate.setMnemonic('U');
		} else {
			btnAddOrUpdate.setText("Add");
			btnAddOrUpdate.setMnemonic('A');
		}

		btnCancel = new JButton("Cancel");

		btnAddOrUpdate.setPreferredSize(new Dimension(85, 25));
		btnCancel.setPreferredSize(new Dimension(85, 25));

		// Starts with the hide caption because the settings pane starts visible; pack flips both.
		btnShowOrHideOptionals = new JButton(HIDE_OPTIONALS);

		btnCancel.setMnemonic('c');
		btnShowOrHideOptionals.setMnemonic('o');

		btnAddOrUpdate.addActionListener(this);
		btnCancel.addActionListener(this);
		btnShowOrHideOptionals.addActionListener(this);
	}

	public boolean isSubmitted() {
		return submitted;
	}

	private void layoutComponents() {
		setTitle(dialogTitle);

		final JPanel p1 = new JPanel(new BorderLayout());
		final JPanel p2 = new JPanel(new GridBagLayout());

		p2.setBorder(new TitledBorder("Client Id Settings"));
		p2.add(lblClientID, GridBags.getConstraints(0, 0, false));
		p2.add(txtClientId, GridBags.getConstraints(1, 0, false));

		final JPanel p3 = new JPanel(new GridBagLayout());
		p3.add(scrollPane1, GridBags.getConstraints(0, 1, true, true));

		final JPanel p4 = new JPanel(new GridBagLayout());
		p4.add(p2, GridBags.getConstraints(0, 0, true, true));
		p4.add(btnShowOrHideOptionals, GridBags.getConstraints(0, 1, true));
		p4.add(p3, GridBags.getConstraints(0, 2, true, true));

		final JPanel p5 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p5.add(btnAddOrUpdate);
		p5.add(btnCancel);

		final JPanel p6 = new JPanel(new BorderLayout());
		p6.add(new JSeparator(), BorderLayout.NORTH);
		p6.add(p5, BorderLayout.CENTER);

		p1.setBorder(new EmptyBorder(3, 3, 3, 3));
		p1.add(p4, BorderLayout.NORTH);
		p1.add(p6, BorderLayout.SOUTH);

		getContentPane().add(p1);
		// Pressing Enter in the dialog activates Add/Update.
		getRootPane().setDefaultButton(btnAddOrUpdate);
	}

	/**
	 * The pane is visible when super.pack measures, so the size leaves room for it; the click then
	 * hides it and switches the caption to the show text.
	 */
	@Override
	public void pack() {
		super.pack();
		btnShowOrHideOptionals.doClick();
	}

	public void setClientID(String clientID) {
		txtClientId.setText(clientID);
	}

	protected void setClientIDRequestFocusInWindow() {
		txtClientId.requestFocusInWindow();
	}

	/**
	 * Checks run in order, and the first failure returns focus to the field and then throws. A
	 * duplicate ID is rejected before the format checks, so an existing non-numeric ID is reported
	 * as existing. A 17-character value such as 12345678901234567 fails the length check. The zero
	 * check matches only the exact string "0".
	 */
	private void validateClientID(String clientID) throws Exception {
		// Check for valid Client Id value
		if (Strings.isNullOrWhiteSpace(clientID)) {
			txtClientId.requestFocusInWindow();
			throw new Exception("Client ID value cannot be empty. Please enter Client ID.");
		}
		if (AccountSettings.sharedInstance().hasAccountSettingsFor(clientID)) {
			txtClientId.requestFocusInWindow();
			throw new Exception(
					String.format("The ClientID <%s> you have entered already exists, please enter a different ClientID", clientID));
		}
		if (clientID.length() > 16) {
			txtClientId.requestFocusInWindow();
			throw new Exception("Client ID value cannot be greater than 16 numbers");
		}
		if ("0".equals(clientID)) {
			txtClientId.requestFocusInWindow();
			throw new Exception("Client ID cannot be 0");

		}
		if (!Data.isNumeric(clientID)) {
			txtClientId.requestFocusInWindow();
			throw new Exception("ClientID is not numeric.");
		}

	}

	/**
	 * Stops at the first failure, so the amount fields are checked only after the ID passes.
	 */
	private void validateDialog() throws Exception {
		validateClientID(txtClientId.getText().trim());
		paymentSettingsPanel.validateAmountFields();
	}
}
