/*
 * Swing panel that edits payment settings for credit, debit, EBT, gift and the payment flow. It
 * works either on the global defaults or on overrides over a parent set, where "(use global)" can
 * be chosen. The constructor builds five titled sub-panels. setValues loads a reference map of
 * defaults plus parent values into globalProperties and fills the controls from a stored map.
 * getValues reads the controls back into a new map, mostly dropping values equal to that
 * reference. Action listeners keep the cashback amount fields enabled, cleared or prefilled to
 * match the allow-cashback and entry-mode combos.
 */
package com.solralio.etim.payment.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.common.Strings;
import com.solralio.etim.payment.AccountSettings;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.TrackOrder;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SwingTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentSettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Key used by both getValues and setValues for the accept POS credit payment type flag.
	 */
	private static final String KEY_ACCEPT_POS_CREDIT_PAYMENT_TYPE_SETTING = "ACCEPT_POS_CREDIT_PAYMENTTYPE";
	private static final Logger log = LoggerFactory
			.getLogger(PaymentSettingsPanel.class);

	/**
	 * Entry-mode choices for both debit and EBT. The listeners and getValues compare the selection
	 * with CARDHOLDER ignoring case and treat any other selection as pre-configured.
	 */
	private static final String[] CASHBACK_ITEMS = {
			AccountSettings.Cashback.CARDHOLDER.toString(),
			AccountSettings.Cashback.PRE_CONFIGURED.toString() };
	/**
	 * Credit-section flag combos; getValues reads each one back and setValues refills it, each
	 * under its own property key.
	 */
	private JComboBox _cboAllowSigCap;
	private JComboBox _cboSignatureStatusInResponse;
	private JComboBox _cboVoidTxnSigCancel;
	private JComboBox _cboStoreSignatures;
	/**
	 * Payment flow chosen for this panel. setValues stores an empty string here when the flow is
	 * unset or matches the global flow. It can hold whatever the dialog returned, and getValues
	 * and the dialog launcher both treat null like empty.
	 */
	private String paymentFlow;

	/**
	 * Debit cashback labels are fields so the listeners can enable and disable them together with
	 * their inputs.
	 */
	private JLabel _lblAllowDebitCashBack, _lblDebitMaxCashBackAmount,
		_lblDebitCashBackEntryMode, _lblDebitPreConfigCashBack1, _lblDebitPreConfigCashBack2,
		_lblDebitPreConfigCashBack3, _lblDebitPreConfigCashBack4, _lblDebitPreConfigCashBack5,
		_lblDebitLookUpFloorAmt;
	private JTextField _txtDebitMaxCashBackAmount, _txtDebitPreConfigCashBack1, _txtDebitPreConfigCashBack2, 
		_txtDebitPreConfigCashBack3, _txtDebitPreConfigCashBack4, _txtDebitPreConfigCashBack5, _txtDebitLookUpFloorAmt;
	private JComboBox _cboTrackDataPrefCredit, _cboAllowManualDataEntry, _cboAllowDebitCashBack, 
		_cboDebitCashBackEntryMode, _cboAcceptPosCreditPaymentTypeSetting;
	private JComboBox _cboTrackDataPrefGift;

	private JLabel _lblAllowEBTCashBack, _lblEBTCashBackEntryMode, _lblEBTMaxCashBackAmount, _lblEBTPreConfigCashBack1,
			_lblEBTPreConfigCashBack2, _lblEBTPreConfigCashBack3, _lblEBTPreConfigCashBack4, _lblEBTPreConfigCashBack5;
	
	private JComboBox _cboAllowEBTCashBack, _cboEBTCashBackEntryMode;
	private JTextField _txtEBTMaxCashBackAmount, _txtEBTPreConfigCashBack1, _txtEBTPreConfigCashBack2, 
		_txtEBTPreConfigCashBack3, _txtEBTPreConfigCashBack4, _txtEBTPreConfigCashBack5;
	private JComboBox _cboShowNegativeAmtForRefundTxn;
	private JComboBox _cboAllowZipCodePrompt;
	/**
	 * Chosen once in the constructor: true edits the global defaults, while false edits overrides
	 * and adds the "(use global)" choice and the GLOBAL track order.
	 */
	private final boolean global;
	/**
	 * Reference values that getValues compares against and setValues refills. It stays empty until
	 * setValues runs, so combos preselected while the panel is built read an empty map.
	 */
	private final PropertyMap globalProperties = new PropertyMap();
	/**
	 * Items for every true/false combo. In non-global mode the first item is "(use global)", which
	 * Boolean.parseBoolean reads as false.
	 */
	private final String[] comboBoxItems;
	/**
	 * Track order choices. Non-global mode leads with GLOBAL and lists ONE_TWO before TWO_ONE,
	 * while global mode puts TWO_ONE first.
	 */
	private final TrackOrder[] trackDataOrderComboBoxItems;

	/**
	 * Keeps the debit cashback controls in step with the allow combo. When the selection parses to
	 * true, entry mode is enabled and the entry-mode listener decides which amount fields open.
	 * Otherwise every debit cashback control is disabled and its text cleared. Because "(use
	 * global)" parses to false, choosing it also locks and clears these fields. The event is only
	 * forwarded, so it may be null.
	 */
	private final ActionListener debitAllowCashbackActionListener = new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			/* handle new value */
			if (Boolean.parseBoolean(_cboAllowDebitCashBack.getSelectedItem()
					.toString())) {
				_lblDebitCashBackEntryMode.setEnabled(true);
				_cboDebitCashBackEntryMode.setEnabled(true);
				// Delegates so the amount fields match the current entry mode. This relies on the
				// entry-mode combo being enabled just above, because that listener returns early
				// while the combo is disabled.
				debitCashbackEntryModeActionListener.actionPerformed(e);
			} else {
				_cboDebitCashBackEntryMode.setEnabled(false);
				_lblDebitCashBackEntryMode.setEnabled(false);
				_txtDebitMaxCashBackAmount.setEnabled(false);
				_lblDebitMaxCashBackAmount.setEnabled(false);
				_txtDebitPreConfigCashBack1.setEnabled(false);
				_lblDebitPreConfigCashBack1.setEnabled(false); 
				_txtDebitPreConfigCashBack2.setEnabled(false);
				_lblDebitPreConfigCashBack2.setEnabled(false); 
				_txtDebitPreConfigCashBack3.setEnabled(false);
				_lblDebitPreConfigCashBack3.setEnabled(false); 
				_txtDebitPreConfigCashBack4.setEnabled(false);
				_lblDebitPreConfigCashBack4.setEnabled(false); 
				_txtDebitPreConfigCashBack5.setEnabled(false);
				_lblDebitPreConfigCashBack5.setEnabled(false); 				
				// Text is cleared as well as disabled; validateAmountFields still passes these
				// fields on even when cashback is off.
				_txtDebitMaxCashBackAmount.setText("");
				_txtDebitPreConfigCashBack1.setText(""); 
				_txtDebitPreConfigCashBack2.setText("");
				_txtDebitPreConfigCashBack3.setText(""); 
				_txtDebitPreConfigCashBack4.setText("");
				_txtDebitPreConfigCashBack5.setText(""); 
			}
		}
	};
	
	/**
	 * Switches between the two debit cashback entry modes. CARDHOLDER opens only the max amount,
	 * and any other selection opens the five pre-configured amounts. It exits early while the
	 * combo is disabled or has no selection. Every run overwrites all six texts: in global mode
	 * the five pre-configured fields become "100.00", and the max becomes "100.00" only for
	 * CARDHOLDER. Otherwise all six become empty. Example: on a global panel, switching to
	 * CARDHOLDER gives max "100.00" and five disabled fields that each hold "100.00".
	 */
	private final ActionListener debitCashbackEntryModeActionListener = new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!_cboDebitCashBackEntryMode.isEnabled())
				return;
			String select = (String) _cboDebitCashBackEntryMode
					.getSelectedItem();
			if (null == select)
				return;
			boolean isCardholderSelected = select
					.equalsIgnoreCase(AccountSettings.Cashback.CARDHOLDER
							.toString());
			
			_txtDebitMaxCashBackAmount.setEnabled(isCardholderSelected);
			_lblDebitMaxCashBackAmount.setEnabled(isCardholderSelected);
			_txtDebitPreConfigCashBack1.setEnabled(!isCardholderSelected);
			_lblDebitPreConfigCashBack1.setEnabled(!isCardholderSelected);
			_txtDebitPreConfigCashBack2.setEnabled(!isCardholderSelected);
			_lblDebitPreConfigCashBack2.setEnabled(!isCardholderSelected);
			_txtDebitPreConfigCashBack3.setEnabled(!isCardholderSelected);
			_lblDebitPreConfigCashBack3.setEnabled(!isCardholderSelected);
			_txtDebitPreConfigCashBack4.setEnabled(!isCardholderSelected);
			_lblDebitPreConfigCashBack4.setEnabled(!isCardholderSelected);
			_txtDebitPreConfigCashBack5.setEnabled(!isCardholderSelected);
			_lblDebitPreConfigCashBack5.setEnabled(!isCardholderSelected);
			_txtDebitPreConfigCashBack1.setText(global ? "100.00" : "");
			_txtDebitPreConfigCashBack2.setText(global ? "100.00" : "");
			_txtDebitPreConfigCashBack3.setText(global ? "100.00" : "");
			_txtDebitPreConfigCashBack4.setText(global ? "100.00" : "");
			_txtDebitPreConfigCashBack5.setText(global ? "100.00" : "");
			_txtDebitMaxCashBackAmount.setText((isCardholderSelected && global) ? "100.00" : "");
		}
	};
	
	/**
	 * EBT counterpart of the debit allow listener, with the same enable, delegate and clear steps
	 * applied to the EBT controls.
	 */
	private final ActionListener ebtAllowCashbackActionListener = new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			/* handle new value */
			if (Boolean.parseBoolean(_cboAllowEBTCashBack.getSelectedItem()
					.toString())) {
				_lblEBTCashBackEntryMode.setEnabled(true);
				_cboEBTCashBackEntryMode.setEnabled(true);
				ebtCashbackEntryModeActionListener.actionPerformed(e);
			} else {
				_cboEBTCashBackEntryMode.setEnabled(false);
				_lblEBTCashBackEntryMode.setEnabled(false);
				_txtEBTMaxCashBackAmount.setEnabled(false);
				_lblEBTMaxCashBackAmount.setEnabled(false);
				_txtEBTPreConfigCashBack1.setEnabled(false);
				_lblEBTPreConfigCashBack1.setEnabled(false); 
				_txtEBTPreConfigCashBack2.setEnabled(false);
				_lblEBTPreConfigCashBack2.setEnabled(false); 
				_txtEBTPreConfigCashBack3.setEnabled(false);
				_lblEBTPreConfigCashBack3.setEnabled(false); 
				_txtEBTPreConfigCashBack4.setEnabled(false);
				_lblEBTPreConfigCashBack4.setEnabled(false); 
				_txtEBTPreConfigCashBack5.setEnabled(false);
				_lblEBTPreConfigCashBack5.setEnabled(false); 				
				_txtEBTMaxCashBackAmount.setText("");
				_txtEBTPreConfigCashBack1.setText(""); 
				_txtEBTPreConfigCashBack2.setText("");
				_txtEBTPreConfigCashBack3.setText(""); 
				_txtEBTPreConfigCashBack4.setText("");
				_txtEBTPreConfigCashBack5.setText(""); 
			}

		}

	};

	/**
	 * EBT counterpart of the debit entry-mode listener. CARDHOLDER opens the max amount, any other
	 * selection opens the five pre-configured amounts, and the same global "100.00" prefill rule
	 * applies.
	 */
	private final ActionListener ebtCashbackEntryModeActionListener = new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!_cboEBTCashBackEntryMode.isEnabled())
				return;
			String select = (String) _cboEBTCashBackEntryMode
					.getSelectedItem();
			if (null == select)
				return;
			boolean isCardholderSelected = select
					.equalsIgnoreCase(AccountSettings.Cashback.CARDHOLDER
							.toString());
			
			_txtEBTMaxCashBackAmount.setEnabled(isCardholderSelected);
			_lblEBTMaxCashBackAmount.setEnabled(isCardholderSelected);
			_txtEBTPreConfigCashBack1.setEnabled(!isCardholderSelected);
			_lblEBTPreConfigCashBack1.setEnabled(!isCardholderSelected);
			_txtEBTPreConfigCashBack2.setEnabled(!isCardholderSelected);
			_lblEBTPreConfigCashBack2.setEnabled(!isCardholderSelected);
			_txtEBTPreConfigCashBack3.setEnabled(!isCardholderSelected);
			_lblEBTPreConfigCashBack3.setEnabled(!isCardholderSelected);
			_txtEBTPreConfigCashBack4.setEnabled(!isCardholderSelected);
			_lblEBTPreConfigCashBack4.setEnabled(!isCardholderSelected);
			_txtEBTPreConfigCashBack5.setEnabled(!isCardholderSelected);
			_lblEBTPreConfigCashBack5.setEnabled(!isCardholderSelected);
			_txtEBTPreConfigCashBack1.setText(global ? "100.00" : "");
			_txtEBTPreConfigCashBack2.setText(global ? "100.00" : "");
			_txtEBTPreConfigCashBack3.setText(global ? "100.00" : "");
			_txtEBTPreConfigCashBack4.setText(global ? "100.00" : "");
			_txtEBTPreConfigCashBack5.setText(global ? "100.00" : "");
			_txtEBTMaxCashBackAmount.setText((isCardholderSelected && global) ? "100.00" : "");
		}
	};

	/**
	 * Opens the payment flow dialog seeded with this panel's own flow, or with the global
	 * PAYMENT_FLOW when the own flow is null or empty. Once setVisible returns, it stores whatever
	 * the dialog's getValue gives. Example: with an empty own flow and a set global flow, the
	 * dialog starts from the global flow.
	 */
	private final ActionListener paymentFlowActionListener = new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			String globalPaymentFlow = globalProperties.getString("PAYMENT_FLOW", "");
			PaymentFlowDialog pfd = new PaymentFlowDialog(
					((null != paymentFlow) && !paymentFlow.isEmpty()) ? paymentFlow
							: globalPaymentFlow);
			pfd.setVisible(true);
			paymentFlow = pfd.getValue();
		}
	};

	/**
	 * Fixes the mode and picks the combo item lists before any sub-panel is built, because each
	 * builder creates its combos from comboBoxItems and trackDataOrderComboBoxItems. The listener
	 * fields are initialised before this body runs, so the builders can invoke them.
	 */
	public PaymentSettingsPanel(boolean isGlobal) {
		this.global = isGlobal;
		if (isGlobal) {
			comboBoxItems = new String[] { "true", "false" };
			trackDataOrderComboBoxItems = new TrackOrder[] { TrackOrder.TWO_ONE,
	                TrackOrder.ONE_TWO };
		} else {
			comboBoxItems = new String[] { "(use global)", "true", "false" };
			trackDataOrderComboBoxItems = new TrackOrder[] {
	                TrackOrder.GLOBAL, TrackOrder.ONE_TWO, TrackOrder.TWO_ONE };
		}
		// Sub-panels stack in one column, rows 0 to 4, in the order payment, credit, debit, EBT,
		// gift.
		this.setLayout(new GridBagLayout());
		add(getPaymentOptionsPanel(), GridBags.getConstraints(0, 0, true, true));
		add(getCreditOptionsPanel(), GridBags.getConstraints(0, 1, true, true));
		add(getDebitOptionsPanel(), GridBags.getConstraints(0, 2, true, true));
		add(getEBTOptionsPanel(), GridBags.getConstraints(0, 3, true, true));
		add(getGiftOptionsPanel(), GridBags.getConstraints(0, 4, true, true));
	}

	// Stores the selection only when it differs from the global setting.
	private void addNonDefaultBoolean(String property, JComboBox box,
			PropertyMap attribs) {
		// Example: with the reference ALLOWSIGNATURECAPTURE enabled, a box showing "false" stores
		// "false" and a box showing "true" stores nothing. A null selection or "(use global)" also
		// stores nothing.
		Object value = box.getSelectedItem();
		if (null != value) {
			String boolValue = value.toString();
			if (!boolValue.equalsIgnoreCase("(use global)")
					&& globalProperties.hasEnabled(property, false) != Boolean
							.parseBoolean(boolValue)) {
				attribs.putString(property, boolValue);
			}
		}
	}

	/**
	 * Copies a text field into attribs only when it is not blank, not "(use global)" and
	 * different, ignoring case, from the reference value. Example: with reference "5.00", text
	 * "5.00" writes nothing and text "10.00" writes "10.00".
	 */
	private void addNonDefaultText(String property, JTextComponent component,
			PropertyMap attribs) {
		String text = component.getText();
		if (!Strings.isNullOrWhiteSpace(text)
				&& !text.equalsIgnoreCase("(use global)")
				&& !globalProperties.getString(property, "").equalsIgnoreCase(
						text)) {
			attribs.putString(property, text);
		}
	}
	
	/**
	 * Writes the selected track order's value only when it is neither GLOBAL nor the order parsed
	 * from the reference value. Parsed orders are compared, not raw strings. The selection's
	 * toString is called, so the combo must have a selection.
	 */
	private void addNonDefaultTrackDataPreferredEnum(String property,
			JComboBox box, PropertyMap attribs) {
		String value = box.getSelectedItem().toString();
		TrackOrder trackOrder = TrackOrder.parseTrackString(value);
		if (trackOrder != TrackOrder.GLOBAL
				&& trackOrder != TrackOrder.parseTrackString(globalProperties
						.getString(property, ""))) {
			attribs.putString(property, trackOrder.value);
		}
	}

	/**
	 * Builds the credit sub-panel. In global mode most flag combos are preselected from
	 * globalProperties. In non-global mode every combo keeps its first item, which is "(use
	 * global)" or GLOBAL.
	 */
	protected JPanel getCreditOptionsPanel() {
		_cboTrackDataPrefCredit = new JComboBox(trackDataOrderComboBoxItems);
		if (global) {
			String defaultValue = globalProperties.getString(
					"TRACK_DATA_ORDER_PREF_CREDIT", "");
			// Selects the track order whose value matches the reference value ignoring case; with
			// no match the first item stays selected.
			for (TrackOrder order : trackDataOrderComboBoxItems) {
				if (order.value.equalsIgnoreCase(defaultValue)) {
					_cboTrackDataPrefCredit.getModel().setSelectedItem(order);
					break;
				}
			}

		}
		_cboTrackDataPrefCredit
				.setToolTipText("Determines which track on a CREDIT card will be submitted to the payment processor");
		_cboAcceptPosCreditPaymentTypeSetting = new JComboBox(comboBoxItems);
		_cboAcceptPosCreditPaymentTypeSetting
				.setToolTipText("If not selected, Payment Type CREDIT will be ignored by eTIM when sent from the Point-of-Sale");
		// Unlike the other flags, this one is preselected false in global mode without reading
		// globalProperties.
		if (global)
			_cboAcceptPosCreditPaymentTypeSetting.getModel().setSelectedItem(
					Boolean.toString(false));
		_cboAllowSigCap = new JComboBox(comboBoxItems);
		if (global)
			_cboAllowSigCap.getModel().setSelectedItem(
					Boolean.toString(globalProperties.hasEnabled(
							"ALLOWSIGNATURECAPTURE", false)));
		_cboAllowSigCap
				.setToolTipText("If selected, a successful CREDIT transaction will prompt the customer for their Signature");
		_cboSignatureStatusInResponse = new JComboBox(comboBoxItems);
		if (global) {
			_cboSignatureStatusInResponse.getModel().setSelectedItem(
					Boolean.toString(globalProperties.hasEnabled(
							"SIGNATURE_STATUS_IN_RESPONSE", false)));
		}
		_cboSignatureStatusInResponse
				.setToolTipText("If selected, the status of Siguture upload will be included in the transaction response");
		_cboVoidTxnSigCancel = new JComboBox(comboBoxItems);
		if (global) {
			_cboVoidTxnSigCancel.getModel().setSelectedItem(
					Boolean.toString(globalProperties.hasEnabled(
							"VOIDTXNONSIGNATURECANCEL", false)));
		}
		_cboVoidTxnSigCancel
				.setToolTipText("If selected, canceling/timing out a Signature device prompt will attempt to VOID the transaction");
		_cboStoreSignatures = new JComboBox(comboBoxItems);
		if (global) {
			_cboStoreSignatures.getModel().setSelectedItem(
					Boolean.toString(globalProperties.hasEnabled(
							"STORE_SIGNATURES", false)));
		}
		_cboStoreSignatures
				.setToolTipText("If selected, eTIM will store signatures from transactions in <etim home>/html/signatures");
		_cboAllowZipCodePrompt = new JComboBox(comboBoxItems);
		if (global) {
			_cboAllowZipCodePrompt.getModel().setSelectedItem(
					Boolean.toString(globalProperties.hasEnabled(
							"ALLOWZIPCODEPROMPT", false)));
		}
		_cboAllowZipCodePrompt
				.setToolTipText("If selected, Payment Card transactions that are keyed in will require the billing postal code of the cardholder");
		TitledBorder tb = BorderFactory.createTitledBorder(new TitledBorder(""),
				"Credit Settings", TitledBorder.LEADING,
				TitledBorder.TOP);
		tb.setTitleColor(Color.BLUE);
		// A GridLayout with zero rows and two columns places components in label/control pairs
		// filled row by row, so the add sequence below sets the row order.
		JPanel cPanel = new JPanel(new GridLayout(0, 2, 7, 4));
		cPanel.setBorder(tb);
		cPanel.add(new JLabel("Accept POS Payment Type Setting: "));
		cPanel.add(_cboAcceptPosCreditPaymentTypeSetting);
		cPanel.add(new JLabel("Track Data Order Preferences: "));
		cPanel.add(_cboTrackDataPrefCredit);
		cPanel.add(new JLabel("Require Signature Capture: "));
		cPanel.add(_cboAllowSigCap);
		cPanel.add(new JLabel("VOID on Signature Cancel:"));
		cPanel.add(_cboVoidTxnSigCancel);
		cPanel.add(new JLabel("Signature Status in Response"));
		cPanel.add(_cboSignatureStatusInResponse);
		cPanel.add(new JLabel("Store Signature Files"));
		cPanel.add(_cboStoreSignatures);
		cPanel.add(new JLabel("Manual Entry requires ZipCode: "));
		cPanel.add(_cboAllowZipCodePrompt);
		return cPanel;
	}

	/**
	 * Builds the debit sub-panel with every cashback control starting disabled. After the allow
	 * combo gets its listener, that listener runs once so the initial enablement matches the
	 * preselected allow value.
	 */
	protected JPanel getDebitOptionsPanel() {
		_lblDebitLookUpFloorAmt = new JLabel("Debit Lookup Floor Amt:");
		_txtDebitLookUpFloorAmt = new BasicJTextField(15);
		_txtDebitLookUpFloorAmt
				.setToolTipText("The minimum transaction amount required for a Bin lookup to change the Payment Type from CREDIT to DEBIT");
		_lblDebitCashBackEntryMode = new JLabel("Cashback Entry Mode:");
		_cboDebitCashBackEntryMode = new JComboBox(CASHBACK_ITEMS);
		// The entry mode is preselected before its listener is attached, so this selection does
		// not run the listener or overwrite the amount fields.
		_cboDebitCashBackEntryMode
				.setSelectedItem(AccountSettings.DEFAULT_CASHBACK_ENTRY_MODE);
		_cboDebitCashBackEntryMode
				.addActionListener(debitCashbackEntryModeActionListener);
		_cboDebitCashBackEntryMode.setEnabled(false);
		_cboDebitCashBackEntryMode
				.setToolTipText("<html>Determines how the Cashback amount will be collected.<br><br>CARDHOLDER will prompt the user to enter an amount.<br><br>PRECONFIGURED will provide several predetermined options</html>");
		_lblDebitMaxCashBackAmount = new JLabel("Cashback Max Amount:");
		_txtDebitMaxCashBackAmount = new BasicJTextField(15);
		_txtDebitMaxCashBackAmount.setEnabled(false);
		_txtDebitMaxCashBackAmount
				.setToolTipText("The maximum amount of Cashback for a Debit payment transaction");
		_lblDebitPreConfigCashBack1 = new JLabel("Cashback Amount 1:");
		_txtDebitPreConfigCashBack1 = new BasicJTextField(15);
		_txtDebitPreConfigCashBack1.setEnabled(false);
		_txtDebitPreConfigCashBack1
				.setToolTipText("PRECONFIG Cashback option 1 for Debit");
		_lblDebitPreConfigCashBack2 = new JLabel("Cashback Amount 2:");
		_txtDebitPreConfigCashBack2 = new BasicJTextField(15);
		_txtDebitPreConfigCashBack2.setEnabled(false);
		_txtDebitPreConfigCashBack2
				.setToolTipText("PRECONFIG Cashback option 2 for Debit");
		_lblDebitPreConfigCashBack3 = new JLabel("Cashback Amount 3:");
		_txtDebitPreConfigCashBack3 = new BasicJTextField(15);
		_txtDebitPreConfigCashBack3.setEnabled(false);
		_txtDebitPreConfigCashBack3.setToolTipText("PRECONFIG Cashback option 3 for Debit");
		_lblDebitPreConfigCashBack4 = new JLabel("Cashback Amount 4:");
		_txtDebitPreConfigCashBack4 = new BasicJTextField(15);
		_txtDebitPreConfigCashBack4.setEnabled(false);
		_txtDebitPreConfigCashBack4.setToolTipText("PRECONFIG Cashback option 4 for Debit");
		_lblDebitPreConfigCashBack5 = new JLabel("Cashback Amount 5:");
		_txtDebitPreConfigCashBack5 = new BasicJTextField(15);
		_txtDebitPreConfigCashBack5.setEnabled(false);
		_txtDebitPreConfigCashBack5.setToolTipText("PRECONFIG Cashback option 5 for Debit");
		
		_lblAllowDebitCashBack = new JLabel("Allow Cashback: ");
		_cboAllowDebitCashBack = new JComboBox(comboBoxItems);
		_cboAllowDebitCashBack.setPreferredSize(new Dimension(130, 20));
		if (global) {
			_cboAllowDebitCashBack.setSelectedItem(Boolean
					.toString(globalProperties.hasEnabled("ALLOWDEBITCASHBACK",
							false)));
		}
		_cboAllowDebitCashBack
				.setToolTipText("Enables Cashback for Payment Type DEBIT");
		_cboAllowDebitCashBack.addActionListener(debitAllowCashbackActionListener);
		// A null event works here because neither debit listener reads it.
		debitAllowCashbackActionListener.actionPerformed(null);
		TitledBorder tb = BorderFactory.createTitledBorder(new TitledBorder(""),
				"Debit Settings", TitledBorder.LEADING,
				TitledBorder.TOP);
		tb.setTitleColor(Color.BLUE);
		JPanel dPanel = new JPanel(new GridLayout(0, 2, 7, 4));
		dPanel.setBorder(tb);
		dPanel.add(_lblAllowDebitCashBack);
		dPanel.add(_cboAllowDebitCashBack);
		dPanel.add(_lblDebitCashBackEntryMode);
		dPanel.add(_cboDebitCashBackEntryMode);
		dPanel.add(_lblDebitMaxCashBackAmount);
		dPanel.add(_txtDebitMaxCashBackAmount);
		dPanel.add(_lblDebitPreConfigCashBack1);
		dPanel.add(_txtDebitPreConfigCashBack1);
		dPanel.add(_lblDebitPreConfigCashBack2);
		dPanel.add(_txtDebitPreConfigCashBack2);
		dPanel.add(_lblDebitPreConfigCashBack3);
		dPanel.add(_txtDebitPreConfigCashBack3);
		dPanel.add(_lblDebitPreConfigCashBack4);
		dPanel.add(_txtDebitPreConfigCashBack4);
		dPanel.add(_lblDebitPreConfigCashBack5);
		dPanel.add(_txtDebitPreConfigCashBack5);
		dPanel.add(_lblDebitLookUpFloorAmt);
		dPanel.add(_txtDebitLookUpFloorAmt);
		return dPanel;
	}

	/**
	 * Builds the EBT sub-panel the same way as the debit one, without a lookup floor amount. The
	 * allow listener runs once with a null event to set the initial enablement.
	 */
	protected JPanel getEBTOptionsPanel() {
		_lblEBTCashBackEntryMode = new JLabel("Cashback Entry Mode:");
		_cboEBTCashBackEntryMode = new JComboBox(CASHBACK_ITEMS);
		_cboEBTCashBackEntryMode
				.setSelectedItem(AccountSettings.DEFAULT_CASHBACK_ENTRY_MODE);
		_cboEBTCashBackEntryMode
				.addActionListener(ebtCashbackEntryModeActionListener);
		_cboEBTCashBackEntryMode.setPreferredSize(new Dimension(130, 20));
		_cboEBTCashBackEntryMode.setEnabled(false);
		_cboEBTCashBackEntryMode
				.setToolTipText("<html>Determines how the Cashback amount will be collected.<br><br>CARDHOLDER will prompt the user to enter an amount.<br><br>PRECONFIGURED will provide several predetermined options</html>");
		_lblEBTMaxCashBackAmount = new JLabel("Cashback Max Amount:");
		_txtEBTMaxCashBackAmount = new BasicJTextField(15);
		_txtEBTMaxCashBackAmount.setEnabled(false);
		_txtEBTMaxCashBackAmount.setToolTipText("The maximum amount of Cashback for a EBT payment transaction");
		_lblEBTPreConfigCashBack1 = new JLabel("Cashback Amount 1:");
		_txtEBTPreConfigCashBack1 = new BasicJTextField(15);
		_txtEBTPreConfigCashBack1.setEnabled(false);
		_txtEBTPreConfigCashBack1.setToolTipText("PRECONFIG Cashback option 1 for EBT");
		_lblEBTPreConfigCashBack2 = new JLabel("Cashback Amount 2:");
		_txtEBTPreConfigCashBack2 = new BasicJTextField(15);
		_txtEBTPreConfigCashBack2.setEnabled(false);
		_txtEBTPreConfigCashBack2.setToolTipText("PRECONFIG Cashback option 2 for EBT");
		_lblEBTPreConfigCashBack3 = new JLabel("Cashback Amount 3:");
		_txtEBTPreConfigCashBack3 = new BasicJTextField(15);
		_txtEBTPreConfigCashBack3.setEnabled(false);
		_txtEBTPreConfigCashBack3.setToolTipText("PRECONFIG Cashback option 3 for EBT");
		_lblEBTPreConfigCashBack4 = new JLabel("Cashback Amount 4:");
		_txtEBTPreConfigCashBack4 = new BasicJTextField(15);
		_txtEBTPreConfigCashBack4.setEnabled(false);
		_txtEBTPreConfigCashBack4.setToolTipText("PRECONFIG Cashback option 4 for EBT");
		_lblEBTPreConfigCashBack5 = new JLabel("Cashback Amount 5:");
		_txtEBTPreConfigCashBack5 = new BasicJTextField(15);
		_txtEBTPreConfigCashBack5.setEnabled(false);
		_txtEBTPreConfigCashBack5.setToolTipText("PRECONFIG Cashback option 5 for EBT");
		_lblAllowEBTCashBack = new JLabel("Allow Cashback: ");
		_cboAllowEBTCashBack = new JComboBox(comboBoxItems);
		if (global) {
			_cboAllowEBTCashBack.getModel().setSelectedItem(
					Boolean.toString(globalProperties.hasEnabled(
							"ALLOWEBTCASHBACK", false)));
		}
		_cboAllowEBTCashBack
				.setToolTipText("Enables Cashback for Payment Type EBT");
		_cboAllowEBTCashBack.addActionListener(ebtAllowCashbackActionListener);
		ebtAllowCashbackActionListener.actionPerformed(null);

		TitledBorder tb = BorderFactory.createTitledBorder(new TitledBorder(""),
				"EBT Settings", TitledBorder.LEADING,
				TitledBorder.TOP);
		tb.setTitleColor(Color.BLUE);
		JPanel panel = new JPanel(new GridLayout(0, 2, 7, 4));
		panel.setBorder(tb);
		panel.add(_lblAllowEBTCashBack);
		panel.add(_cboAllowEBTCashBack);
		panel.add(_lblEBTCashBackEntryMode);
		panel.add(_cboEBTCashBackEntryMode);
		panel.add(_lblEBTMaxCashBackAmount);
		panel.add(_txtEBTMaxCashBackAmount);
		panel.add(_lblEBTPreConfigCashBack1);
		panel.add(_txtEBTPreConfigCashBack1);
		panel.add(_lblEBTPreConfigCashBack2);
		panel.add(_txtEBTPreConfigCashBack2);
		panel.add(_lblEBTPreConfigCashBack3);
		panel.add(_txtEBTPreConfigCashBack3);
		panel.add(_lblEBTPreConfigCashBack4);
		panel.add(_txtEBTPreConfigCashBack4);
		panel.add(_lblEBTPreConfigCashBack5);
		panel.add(_txtEBTPreConfigCashBack5);
		return panel;
	}

	/**
	 * Builds the gift sub-panel with a single track order combo, preselected in global mode from
	 * the reference TRACK_DATA_ORDER_PREF_GIFT value.
	 */
	protected JPanel getGiftOptionsPanel() {
		_cboTrackDataPrefGift = new JComboBox(trackDataOrderComboBoxItems);
		if (global) {
			String defaultValue = globalProperties.getString(
					"TRACK_DATA_ORDER_PREF_GIFT", "");
			for (TrackOrder order : trackDataOrderComboBoxItems) {
				if (order.value.equalsIgnoreCase(defaultValue)) {
					_cboTrackDataPrefGift.getModel().setSelectedItem(order);
					break;
				}
			}
		}
		_cboTrackDataPrefGift
				.setToolTipText("Determines which track on a GIFT card will be submitted to the payment processor");

		TitledBorder tb = BorderFactory
				.createTitledBorder(new TitledBorder(""), "Gift Settings",
						TitledBorder.LEADING, TitledBorder.TOP);
		tb.setTitleColor(Color.BLUE);
		JPanel panel = new JPanel(new GridLayout(0, 2, 7, 4));
		panel.setBorder(tb);
		panel.add(new JLabel("Track Data Order Preferences: "));
		panel.add(_cboTrackDataPrefGift);
		return panel;
	}

	/**
	 * Builds the top sub-panel with the manual-entry and negative-refund flags and a button that
	 * opens the payment flow dialog through paymentFlowActionListener.
	 */
	protected JPanel getPaymentOptionsPanel() {
		_cboAllowManualDataEntry = new JComboBox(comboBoxItems);
		if (global) {
			_cboAllowManualDataEntry.getModel().setSelectedItem(
					Boolean.toString(globalProperties.hasEnabled(
							"ALLOW_MANUAL_DATA_ENTRY", false)));
		}
		_cboAllowManualDataEntry
				.setToolTipText("If selected, Manual Entry of account data will be allowed for all Payment Types");
		_cboShowNegativeAmtForRefundTxn = new JComboBox(comboBoxItems);
		if (global) {
			_cboShowNegativeAmtForRefundTxn.getModel().setSelectedItem(
					Boolean.toString(globalProperties.hasEnabled(
							"SHOWNEGATIVEAMTFORREFUNDTXN", false)));
		}
		_cboShowNegativeAmtForRefundTxn
				.setToolTipText("If selected, the device will display refunds/credits/returns amounts with a negative sign");

		JButton pfButton = new JButton("Open Payment Flow");
		pfButton.addActionListener(paymentFlowActionListener);
		pfButton.setToolTipText("Customizes the flow of a payment transaction.  Please contact support prior to using this feature");

		TitledBorder tb = BorderFactory.createTitledBorder(new TitledBorder(""),
				"Payment Settings", TitledBorder.LEADING,
				TitledBorder.TOP);
		tb.setTitleColor(Color.BLUE);
		JPanel pPanel = new JPanel(new GridLayout(0, 2, 7, 4));
		pPanel.setBorder(tb);
		pPanel.add(new JLabel("Allow Manual Data Entry"));
		pPanel.add(_cboAllowManualDataEntry);
		pPanel.add(new JLabel("Show Negative Amount For Refund:"));
		pPanel.add(_cboShowNegativeAmtForRefundTxn);
		pPanel.add(new JLabel("Payment Transaction Flow: "));
		pPanel.add(pfButton);
		return pPanel;
	}

	/**
	 * Collects the panel's settings into a new map and logs it. Booleans, texts and track orders
	 * pass through the addNonDefault helpers, which drop values equal to the reference. The
	 * cashback sections work differently: they write the allow value whenever the panel is global
	 * or the combo is not "(use global)". The entry mode and its amounts follow only when that
	 * value is enabled.
	 */
	public PropertyMap getValues() {
		PropertyMap props = new PropertyMap();
		String paymentFlowKey = "PAYMENT_FLOW";
		String globalPaymentFlow = globalProperties.getString(paymentFlowKey, "");
		// The flow is kept only when it is set and differs from the global flow, ignoring case; an
		// empty flow means following the global one.
		if ((null != paymentFlow) && !paymentFlow.isEmpty()
				&& !globalPaymentFlow.equalsIgnoreCase(paymentFlow)) {
			props.put(paymentFlowKey, paymentFlow);
		}
		addNonDefaultBoolean(KEY_ACCEPT_POS_CREDIT_PAYMENT_TYPE_SETTING,
				_cboAcceptPosCreditPaymentTypeSetting, props);
		addNonDefaultBoolean("ALLOW_MANUAL_DATA_ENTRY",
				_cboAllowManualDataEntry, props);
		addNonDefaultBoolean("ALLOWSIGNATURECAPTURE", _cboAllowSigCap, props);
		addNonDefaultBoolean("SIGNATURE_STATUS_IN_RESPONSE",
				_cboSignatureStatusInResponse, props);
		addNonDefaultBoolean("ALLOWZIPCODEPROMPT", _cboAllowZipCodePrompt,
				props);
		addNonDefaultBoolean("SHOWNEGATIVEAMTFORREFUNDTXN",
				_cboShowNegativeAmtForRefundTxn, props);
		addNonDefaultBoolean("VOIDTXNONSIGNATURECANCEL", _cboVoidTxnSigCancel,
				props);
		addNonDefaultBoolean("STORE_SIGNATURES", _cboStoreSignatures, props);

		addNonDefaultText("DEBIT_LOOKUP_FLOOR_AMT",
				_txtDebitLookUpFloorAmt, props);

		String allowDebitCashback = _cboAllowDebitCashBack.getSelectedItem()
				.toString();
		if (global || !allowDebitCashback.equalsIgnoreCase("(use global)")) {
			props.putString("ALLOWDEBITCASHBACK", allowDebitCashback);
			// Tests the allow value just stored in props to decide whether the entry mode and
			// amounts are written.
			if (props.hasEnabled("ALLOWDEBITCASHBACK", true)) {
				if (AccountSettings.Cashback.CARDHOLDER.toString()
						.equalsIgnoreCase(
								_cboDebitCashBackEntryMode.getSelectedItem()
										.toString())) {
					props.putString("DEBITCASHBACKENTRYMODE",
							AccountSettings.Cashback.CARDHOLDER.toString());
					// Unlike the pre-configured amounts and the EBT max, this max amount is
					// written whenever it is not blank, even if it equals the reference value.
					String amt = _txtDebitMaxCashBackAmount.getText();
					if (!Strings.isNullOrWhiteSpace(amt)) {
						props.putString("DEBITMAXCASHBACKAMOUNT", amt);
					}
				} else {
					// Any entry-mode selection other than CARDHOLDER is written as PRE_CONFIGURED.
					props.putString("DEBITCASHBACKENTRYMODE",
							AccountSettings.Cashback.PRE_CONFIGURED.toString());
					addNonDefaultText("DEBITPRECONFIGCASHBACK1",
							_txtDebitPreConfigCashBack1, props);
					addNonDefaultText("DEBITPRECONFIGCASHBACK2",
							_txtDebitPreConfigCashBack2, props);
					addNonDefaultText("DEBITPRECONFIGCASHBACK3",
							_txtDebitPreConfigCashBack3, props);
					addNonDefaultText("DEBITPRECONFIGCASHBACK4",
							_txtDebitPreConfigCashBack4, props);
					addNonDefaultText("DEBITPRECONFIGCASHBACK5",
							_txtDebitPreConfigCashBack5, props);
				}
			}
				
		}

		// EBT mirrors the debit block, but its max amount goes through addNonDefaultText, so a
		// value equal to the reference is dropped.
		String allowEBTCashback = _cboAllowEBTCashBack.getSelectedItem()
				.toString();
		if (global || !allowEBTCashback.equalsIgnoreCase("(use global)")) {
			props.putString("ALLOWEBTCASHBACK", allowEBTCashback);
			if (props.hasEnabled("ALLOWEBTCASHBACK", true)) {
				if (AccountSettings.Cashback.CARDHOLDER.toString()
						.equalsIgnoreCase(
								_cboEBTCashBackEntryMode.getSelectedItem()
										.toString())) {
					props.putString("EBTCASHBACKENTRYMODE",
							AccountSettings.Cashback.CARDHOLDER.toString());
					addNonDefaultText("EBTMAXCASHBACKAMOUNT",
							_txtEBTMaxCashBackAmount, props);
				} else {
					props.putString("EBTCASHBACKENTRYMODE",
							AccountSettings.Cashback.PRE_CONFIGURED.toString());
					addNonDefaultText("EBTPRECONFIGCASHBACK1",
							_txtEBTPreConfigCashBack1, props);
					addNonDefaultText("EBTPRECONFIGCASHBACK2",
							_txtEBTPreConfigCashBack2, props);
					addNonDefaultText("EBTPRECONFIGCASHBACK3",
							_txtEBTPreConfigCashBack3, props);
					addNonDefaultText("EBTPRECONFIGCASHBACK4",
							_txtEBTPreConfigCashBack4, props);
					addNonDefaultText("EBTPRECONFIGCASHBACK5",
							_txtEBTPreConfigCashBack5, props);
				}
			}

		}

		// GLOBAL selections and orders matching the reference write nothing here.
		addNonDefaultTrackDataPreferredEnum("TRACK_DATA_ORDER_PREF_CREDIT",
				_cboTrackDataPrefCredit, props);
		addNonDefaultTrackDataPreferredEnum("TRACK_DATA_ORDER_PREF_GIFT",
				_cboTrackDataPrefGift, props);

		log.info("Properties: {}", props);
		return props;
	}

	/**
	 * In non-global mode, a missing or blank stored value selects "(use global)". Otherwise the
	 * selection is the result of hasEnabled on attribs, with the reference flag as its default.
	 */
	private void setBooleanOrGlobal(String property, JComboBox box,
			PropertyMap attribs) {
		String value = attribs.getString(property, null);
		if (!global && (null == value || value.trim().isEmpty())) {
			box.getModel().setSelectedItem("(use global)");
		} else {
			box.getModel().setSelectedItem(
					attribs.hasEnabled(property,
							globalProperties.hasEnabled(property, false)));
		}
	}

	/**
	 * Resolves the stored track order, falling back to the reference value. In non-global mode, a
	 * value equal to the reference, including a missing one, selects GLOBAL. Otherwise the parsed
	 * order's description is selected.
	 */
	private void setTrackDataPreferredEnumOrGlobal(String property,
			JComboBox box, PropertyMap attribs) {
		String value = attribs.getString(property,
				globalProperties.getString(property, ""));
		if (!global
				&& globalProperties.getString(property, "").equals(value)) {
			box.getModel().setSelectedItem(TrackOrder.GLOBAL);
		} else {
			TrackOrder trackDataOrder = TrackOrder.parseTrackString(value);
			box.getModel().setSelectedItem(trackDataOrder.description);
		}
	}

	/**
	 * Loads a stored settings map into the controls. The reference map is rebuilt from
	 * AccountSettings.DEFAULT_PROPERTIES, with parentValues put on top only in non-global mode, so
	 * parent entries replace defaults. The allow-cashback combos are set before the entry-mode
	 * blocks, and each entry mode is selected before its amounts are filled. This order matters
	 * because a selection change can fire the listeners, which enable, clear or overwrite those
	 * fields.
	 */
	public void setValues(PropertyMap attribs, PropertyMap parentValues) {
		globalProperties.clear();
		globalProperties.putAll(AccountSettings.DEFAULT_PROPERTIES);
		if (!global && (null != parentValues)) {
			globalProperties.putAll(parentValues);
		}
		String paymentFlowKey = "PAYMENT_FLOW";
		String globalPaymentFlow = globalProperties.getString(paymentFlowKey, "");
		paymentFlow = attribs.getString(paymentFlowKey,
				globalProperties.getString(paymentFlowKey, ""));
		// A flow that is missing, empty or equal to the global flow becomes "", so the dialog and
		// getValues treat the panel as following the global flow. Example: global "A" and stored
		// "a" give "".
		if ((null == paymentFlow) || paymentFlow.isEmpty()
				|| globalPaymentFlow.equalsIgnoreCase(paymentFlow)) {
			paymentFlow = "";
		}
		setTrackDataPreferredEnumOrGlobal("TRACK_DATA_ORDER_PREF_CREDIT",
				_cboTrackDataPrefCredit, attribs);
		setTrackDataPreferredEnumOrGlobal("TRACK_DATA_ORDER_PREF_GIFT",
				_cboTrackDataPrefGift, attribs);
		setBooleanOrGlobal(KEY_ACCEPT_POS_CREDIT_PAYMENT_TYPE_SETTING,
				_cboAcceptPosCreditPaymentTypeSetting, attribs);
		setBooleanOrGlobal("ALLOWDEBITCASHBACK", _cboAllowDebitCashBack,
				attribs);
		setBooleanOrGlobal("ALLOWEBTCASHBACK", _cboAllowEBTCashBack, attribs);

		setBooleanOrGlobal("ALLOW_MANUAL_DATA_ENTRY", _cboAllowManualDataEntry,
				attribs);
		setBooleanOrGlobal("ALLOWSIGNATURECAPTURE", _cboAllowSigCap, attribs);
		setBooleanOrGlobal("SIGNATURE_STATUS_IN_RESPONSE",
				_cboSignatureStatusInResponse, attribs);
		setBooleanOrGlobal("ALLOWZIPCODEPROMPT", _cboAllowZipCodePrompt,
				attribs);
		setBooleanOrGlobal("SHOWNEGATIVEAMTFORREFUNDTXN",
				_cboShowNegativeAmtForRefundTxn, attribs);
		setBooleanOrGlobal("VOIDTXNONSIGNATURECANCEL", _cboVoidTxnSigCancel,
				attribs);
		setBooleanOrGlobal("STORE_SIGNATURES", _cboStoreSignatures, attribs);

		String globalFloorAmt = globalProperties.getString("DEBIT_LOOKUP_FLOOR_AMT", "");
		String debitLookUpFloorAmt = attribs.getString("DEBIT_LOOKUP_FLOOR_AMT", globalFloorAmt);
		// The field is set only when the stored amount differs from the reference; otherwise its
		// current text is left as it was.
		if (!debitLookUpFloorAmt.equals(globalFloorAmt))
			_txtDebitLookUpFloorAmt.setText(debitLookUpFloorAmt);		
		String debitCashbackEntryMode = attribs.getString("DEBITCASHBACKENTRYMODE", null);
		// In non-global mode a blank stored mode selects "(use global)". Otherwise CARDHOLDER,
		// ignoring case, fills the max amount. Any other value, including a missing key on the
		// global panel, fills the five pre-configured amounts. Each amount comes from attribs,
		// with the reference value as fallback.
		if (!global && Strings.isNullOrWhiteSpace(debitCashbackEntryMode)) {
			_cboDebitCashBackEntryMode.setSelectedItem("(use global)");
		} else {
			if (AccountSettings.Cashback.CARDHOLDER.toString()
					.equalsIgnoreCase(debitCashbackEntryMode)) {
				_cboDebitCashBackEntryMode
						.setSelectedItem(AccountSettings.Cashback.CARDHOLDER
								.toString());
				_txtDebitMaxCashBackAmount.setText(attribs.getString(
				"DEBITMAXCASHBACKAMOUNT",
				globalProperties.getString("DEBITMAXCASHBACKAMOUNT", "")));
			} else {
				_cboDebitCashBackEntryMode
						.setSelectedItem(AccountSettings.Cashback.PRE_CONFIGURED
								.toString());
				_txtDebitPreConfigCashBack1.setText(attribs
						.getString(
								"DEBITPRECONFIGCASHBACK1",
								globalProperties.getString(
										"DEBITPRECONFIGCASHBACK1", "")));
				_txtDebitPreConfigCashBack2.setText(attribs
						.getString(
								"DEBITPRECONFIGCASHBACK2",
								globalProperties.getString(
										"DEBITPRECONFIGCASHBACK2", "")));
				_txtDebitPreConfigCashBack3.setText(attribs
						.getString(
								"DEBITPRECONFIGCASHBACK3",
								globalProperties.getString(
										"DEBITPRECONFIGCASHBACK3", "")));
				_txtDebitPreConfigCashBack4.setText(attribs
						.getString(
								"DEBITPRECONFIGCASHBACK4",
								globalProperties.getString(
										"DEBITPRECONFIGCASHBACK4", "")));
				_txtDebitPreConfigCashBack5.setText(attribs
						.getString(
								"DEBITPRECONFIGCASHBACK5",
								globalProperties.getString(
										"DEBITPRECONFIGCASHBACK5", "")));
			}
		}

		// Same resolution as for debit, applied to the EBT entry mode and amounts through the
		// combo's model.
		String ebtCashbackEntryMode = attribs.getString(
				"EBTCASHBACKENTRYMODE", null);
		if (!global && Strings.isNullOrWhiteSpace(ebtCashbackEntryMode)) {
			_cboEBTCashBackEntryMode.getModel().setSelectedItem("(use global)");
		} else {
			if (AccountSettings.Cashback.CARDHOLDER.toString()
					.equalsIgnoreCase(ebtCashbackEntryMode)) {
				_cboEBTCashBackEntryMode
						.getModel()
						.setSelectedItem(
								AccountSettings.Cashback.CARDHOLDER.toString());
				_txtEBTMaxCashBackAmount.setText(attribs.getString(
						"EBTMAXCASHBACKAMOUNT", globalProperties.getString("EBTMAXCASHBACKAMOUNT", "")));
			} else {
				_cboEBTCashBackEntryMode
						.getModel()
						.setSelectedItem(
								AccountSettings.Cashback.PRE_CONFIGURED
										.toString());
				_txtEBTPreConfigCashBack1.setText(attribs
						.getString(
								"EBTPRECONFIGCASHBACK1",
								globalProperties.getString(
										"EBTPRECONFIGCASHBACK1", "")));
				_txtEBTPreConfigCashBack2.setText(attribs
						.getString(
								"EBTPRECONFIGCASHBACK2",
								globalProperties.getString(
										"EBTPRECONFIGCASHBACK2", "")));
				_txtEBTPreConfigCashBack3.setText(attribs
						.getString(
								"EBTPRECONFIGCASHBACK3",
								globalProperties.getString(
										"EBTPRECONFIGCASHBACK3", "")));
				_txtEBTPreConfigCashBack4.setText(attribs
						.getString(
								"EBTPRECONFIGCASHBACK4",
								globalProperties.getString(
										"EBTPRECONFIGCASHBACK4", "")));
				_txtEBTPreConfigCashBack5.setText(attribs
						.getString(
								"EBTPRECONFIGCASHBACK5",
								globalProperties.getString(
										"EBTPRECONFIGCASHBACK5", "")));
			}
		}
	}

	/**
	 * Passes each amount field, with its display name and bounds, to
	 * SwingTools.validateAmountField, debit first and then EBT. An exception thrown by any check
	 * skips the remaining checks and propagates to the caller.
	 */
	public void validateAmountFields() throws Exception {
		SwingTools.validateAmountField(_txtDebitLookUpFloorAmt, "Debit Lookup Floor Amt", 0.0, 0.0);
		SwingTools.validateAmountField(_txtDebitMaxCashBackAmount, "Debit Cashback Max Amount", AccountSettings.MIN_CASHBACK,
				AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtDebitPreConfigCashBack1, "Debit Cashback Amount 1", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtDebitPreConfigCashBack2, "Debit Cashback Amount 2", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtDebitPreConfigCashBack3, "Debit Cashback Amount 3", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtDebitPreConfigCashBack4, "Debit Cashback Amount 4", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtDebitPreConfigCashBack5, "Debit Cashback Amount 5", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);

		SwingTools.validateAmountField(_txtEBTMaxCashBackAmount, "EBT Cashback Max Amount", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtEBTPreConfigCashBack1, "EBT Cashback Amount 1", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtEBTPreConfigCashBack2, "EBT Cashback Amount 2", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtEBTPreConfigCashBack3, "EBT Cashback Amount 3", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtEBTPreConfigCashBack4, "EBT Cashback Amount 4", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
		SwingTools.validateAmountField(_txtEBTPreConfigCashBack5, "EBT Cashback Amount 5", AccountSettings.MIN_CASHBACK, AccountSettings.MAX_CASHBACK);
	}
}
