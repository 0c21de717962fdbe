/*
 * Settings page for three endpoints (primary, secondary and admin), each with a URL, a connection
 * timeout and a response timeout. load reads paymentprocessor.properties into the PaymentSettings
 * singleton and fills the nine fields, falling back to PaymentSettings defaults for missing
 * timeouts. next checks every field in order, stops at the first failure with focus on that field,
 * and only then copies all nine values into the singleton; save writes the singleton to the file.
 */
package com.solralio.etim.payment.gui;

import com.solralio.commons.gui.components.BasicJTextField;
import com.solralio.etim.payment.PaymentSettings;
import com.solralio.etim.swing.GridBags;
import com.solralio.etim.swing.SettingsJPanel;
import com.solralio.etim.swing.SwingTools;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class PaymentHostPanel extends SettingsJPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned in performLayout, which the constructor calls, so they are set before load or next
	 * can run.
	 */
	private JTextField primaryURLField;
	private JTextField primaryTimeoutField;
	private JTextField primaryResponseTimeoutField;
	private JTextField secondaryURLField;
	private JTextField secondaryTimeoutField;
	private JTextField secondaryResponseTimeoutField;
	private JTextField adminURLField;
	private JTextField adminTimeoutField;
	private JTextField adminResponseTimeoutField;
	
	/**
	 * Only empty text is rejected, so whitespace passes; focus moves to the offending field and
	 * the thrown message names it.
	 */
	private static void checkField(String name, JTextField field) throws Exception {
		if(field.getText().isEmpty()) {
			field.requestFocusInWindow();
			throw new Exception("Please enter a value for " + name);
		}
	}
	
	/**
	 * Requires non-empty text that parses as a decimal int within min..max inclusive; " 30" fails
	 * because Integer.parseInt does not trim. The range Exception is not a NumberFormatException,
	 * so the catch below does not swallow it.
	 */
	private static void checkTimeoutField(String name, JTextField field, int min, int max) throws Exception {
		checkField(name, field);
		try {
			int number = Integer.parseInt(field.getText());
			if(number < min || number > max) {
				field.requestFocusInWindow();
				throw new Exception(String.format("%s must be between %d and %d", name, min, max));
			}
		}
		catch(NumberFormatException e) {
			field.requestFocusInWindow();
			throw new Exception(String.format("Invalid value for %s", name));
		}
	}

	/**
	 * Builds the fields only; they stay empty until load fills them.
	 */
	public PaymentHostPanel() {
		performLayout();
	}
	
	@Override
	public boolean shouldDisplay() {
		return true;
	}
	
	@Override
	public void help() {
		JOptionPane.showMessageDialog(getParent(), "Enter the URL(s) provided to you by SolraLio");
	}
	
	@Override
	public void load() throws Exception {
		PaymentSettings sharedInstance = PaymentSettings.sharedInstance();
		sharedInstance.load(new File("./props/paymentprocessor.properties"));
		// Missing URLs load as empty strings, which next then rejects.
		primaryURLField.setText(sharedInstance.getString("INTEGRATIONURL", ""));
		secondaryURLField.setText(sharedInstance.getString("INTEGRATIONURL2", ""));
		
		// Timeouts are read as integers and shown as decimal text.
		primaryTimeoutField.setText(String.valueOf(sharedInstance.getInteger("PRIMARY_CONNECTION_TIMEOUT", PaymentSettings.DEFAULT_PRIMARY_CONNECTION_TIMEOUT)));
		primaryResponseTimeoutField.setText(String.valueOf(sharedInstance.getInteger("PRIMARY_RESPONSE_TIMEOUT", PaymentSettings.DEFAULT_PRIMARY_RESPONSE_TIMEOUT)));
		
		secondaryTimeoutField.setText(String.valueOf(sharedInstance.getInteger("SECONDARY_CONNECTION_TIMEOUT", PaymentSettings.DEFAULT_SECONDARY_CONNECTION_TIMEOUT)));
		secondaryResponseTimeoutField.setText(String.valueOf(sharedInstance.getInteger("SECONDARY_RESPONSE_TIMEOUT", PaymentSettings.DEFAULT_SECONDARY_RESPONSE_TIMEOUT)));
		
		adminURLField.setText(sharedInstance.getString("ADMINURL", ""));
		adminTimeoutField.setText(String.valueOf(sharedInstance.getInteger("ADMIN_CONNECTION_TIMEOUT", PaymentSettings.DEFAULT_ADMIN_CONNECTION_TIMEOUT)));
		adminResponseTimeoutField.setText(String.valueOf(sharedInstance.getInteger("ADMIN_RESPONSE_TIMEOUT", PaymentSettings.DEFAULT_ADMIN_RESPONSE_TIMEOUT)));
	}
	
	@Override
	public void next() throws Exception {
		// Check order fixes which message the user sees first: primary, then secondary, then
		// admin, URL before timeouts.
		checkField("Primary URL", primaryURLField);
		checkTimeoutField("Primary connection timeout", primaryTimeoutField, PaymentSettings.MIN_CONNECTION_TIMEOUT, PaymentSettings.MAX_CONNECTION_TIMEOUT);
		checkTimeoutField("Primary response timeout", primaryResponseTimeoutField, PaymentSettings.MIN_RESPONSE_TIMEOUT, PaymentSettings.MAX_RESPONSE_TIMEOUT);
		
		checkField("Secondary URL", secondaryURLField);
		checkTimeoutField("Secondary connection timeout", secondaryTimeoutField, PaymentSettings.MIN_CONNECTION_TIMEOUT, PaymentSettings.MAX_CONNECTION_TIMEOUT);
		checkTimeoutField("Secondary response timeout", secondaryResponseTimeoutField, PaymentSettings.MIN_RESPONSE_TIMEOUT, PaymentSettings.MAX_RESPONSE_TIMEOUT);
		
		checkField("Admin URL", adminURLField);
		checkTimeoutField("Admin connection timeout", adminTimeoutField, PaymentSettings.MIN_CONNECTION_TIMEOUT, PaymentSettings.MAX_CONNECTION_TIMEOUT);
		checkTimeoutField("Admin response timeout", adminResponseTimeoutField, PaymentSettings.MIN_RESPONSE_TIMEOUT, PaymentSettings.MAX_RESPONSE_TIMEOUT);
		
		// Reached only after all nine checks pass, so a failed check leaves the singleton
		// unchanged.
		PaymentSettings sharedInstance = PaymentSettings.sharedInstance();
		
		sharedInstance.putString("INTEGRATIONURL", primaryURLField.getText());
		sharedInstance.putString("INTEGRATIONURL2", secondaryURLField.getText());
		
		// Timeouts are stored as the text typed, which the checks above have already confirmed
		// parses as an int in range.
		sharedInstance.putString("PRIMARY_CONNECTION_TIMEOUT", primaryTimeoutField.getText());
		sharedInstance.putString("PRIMARY_RESPONSE_TIMEOUT", primaryResponseTimeoutField.getText());
		
		sharedInstance.putString("SECONDARY_CONNECTION_TIMEOUT", secondaryTimeoutField.getText());
		sharedInstance.putString("SECONDARY_RESPONSE_TIMEOUT", secondaryResponseTimeoutField.getText());
		
		sharedInstance.putString("ADMINURL", adminURLField.getText());
		sharedInstance.putString("ADMIN_CONNECTION_TIMEOUT", adminTimeoutField.getText());
		sharedInstance.putString("ADMIN_RESPONSE_TIMEOUT", adminResponseTimeoutField.getText());
	}
	
	/**
	 * URL fields are 30 columns wide and timeout fields 5, all using the tool's default background
	 * color.
	 */
	private void performLayout() {
		Color bg = SwingTools.getDefaultColor();
		primaryURLField = new BasicJTextField(30);
		primaryURLField.setBackground(bg);
		secondaryURLField = new BasicJTextField(30);
		secondaryURLField.setBackground(bg);
		
		primaryTimeoutField = new BasicJTextField(5);
		primaryTimeoutField.setBackground(bg);
		primaryResponseTimeoutField = new BasicJTextField(5);
		primaryResponseTimeoutField.setBackground(bg);
		secondaryTimeoutField = new BasicJTextField(5);
		secondaryTimeoutField.setBackground(bg);
		secondaryResponseTimeoutField = new BasicJTextField(5);
		secondaryResponseTimeoutField.setBackground(bg);
		adminURLField = new BasicJTextField(30);
		adminURLField.setBackground(bg);
		adminTimeoutField = new BasicJTextField(5);
		adminTimeoutField.setBackground(bg);
		adminResponseTimeoutField = new BasicJTextField(5);
		adminResponseTimeoutField.setBackground(bg);
		
		
		
		setLayout(new GridLayout(1,1, 5, 5));
		// Zero rows with one column stacks the three sections vertically in equal-height cells.
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 1));
		panel1: {
			JPanel panel1 = new JPanel(new GridBagLayout());
			TitledBorder titledBorder = BorderFactory.createTitledBorder(new TitledBorder(""), "Primary URL", TitledBorder.LEADING, TitledBorder.TOP);
			titledBorder.setTitleColor(Color.BLUE);
			panel1.setBorder(titledBorder);
			
			panel1.add(new JLabel("**URL:"), GridBags.getConstraints(0,1,false));
			panel1.add(primaryURLField, GridBags.getConstraints(1, 1, true, true));
			
			panel1.add(new JLabel("**Connection Timeout:"), GridBags.getConstraints(0, 2, false));
			panel1.add(primaryTimeoutField, GridBags.getConstraints(1, 2, false));
			panel1.add(new JLabel("(in seconds)"), GridBags.getConstraints(2, 2, true));
			
			panel1.add(new JLabel("**Response Timeout:"), GridBags.getConstraints(0, 3, false));
			panel1.add(primaryResponseTimeoutField, GridBags.getConstraints(1, 3, false));
			panel1.add(new JLabel("(in seconds)"), GridBags.getConstraints(2, 3, true));
			
			panel.add(panel1);
		}
		
		panel2: {
			JPanel panel1 = new JPanel(new GridBagLayout());
			TitledBorder titledBorder = BorderFactory.createTitledBorder(new TitledBorder(""), "Secondary URL", TitledBorder.LEADING, TitledBorder.TOP);
			titledBorder.setTitleColor(Color.BLUE);
			panel1.setBorder(titledBorder);
			
			panel1.add(new JLabel("**URL:"), GridBags.getConstraints(0, 5, false));
			panel1.add(secondaryURLField, GridBags.getConstraints(1, 5, true, true));
			
			panel1.add(new JLabel("**Connection Timeout:"), GridBags.getConstraints(0, 6, false));
			panel1.add(secondaryTimeoutField, GridBags.getConstraints(1, 6, false));
			panel1.add(new JLabel("(in seconds)"), GridBags.getConstraints(2, 6, true));
					
			panel1.add(new JLabel("**Response Timeout:"), GridBags.getConstraints(0, 7, false));
			panel1.add(secondaryResponseTimeoutField, GridBags.getConstraints(1, 7, false));
			panel1.add(new JLabel("(in seconds)"), GridBags.getConstraints(2, 7, true));
			
			panel.add(panel1);
		}
		
		panel3: {
			JPanel panel1 = new JPanel(new GridBagLayout());
			TitledBorder titledBorder = BorderFactory.createTitledBorder(new TitledBorder(""), "Admin URL", TitledBorder.LEADING, TitledBorder.TOP);
			titledBorder.setTitleColor(Color.BLUE);
			panel1.setBorder(titledBorder);
			
			panel1.add(new JLabel("**URL:"), GridBags.getConstraints(0, 9, false));
			panel1.add(adminURLField, GridBags.getConstraints(1, 9, true, true));
			
			panel1.add(new JLabel("**Connection Timeout"), GridBags.getConstraints(0, 10, false));
			panel1.add(adminTimeoutField, GridBags.getConstraints(1, 10, false));
			panel1.add(new JLabel("(in seconds)"), GridBags.getConstraints(2, 10, true));
			
			panel1.add(new JLabel("**Response Timeout"), GridBags.getConstraints(0, 11, false));
			panel1.add(adminResponseTimeoutField, GridBags.getConstraints(1, 11, false));
			panel1.add(new JLabel("(in seconds)"), GridBags.getConstraints(2, 11, true));
			
			panel.add(panel1);
		}
		
		add(panel);
	}

	@Override
	public void save() throws Exception {
		PaymentSettings sharedInstance = PaymentSettings.sharedInstance();
		// Writes whatever the singleton holds; edits in the fields reach it only through next.
		sharedInstance.store(new File("./props/paymentprocessor.properties"));
	}
}
