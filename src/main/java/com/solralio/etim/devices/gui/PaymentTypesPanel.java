/*
 * Four checkboxes for optional payment types, laid out three per row, that turn to and from a
 * comma-separated string. The string always begins with CREDIT, and each optional type has a slot
 * of its own.
 */
package com.solralio.etim.devices.gui;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

final public class PaymentTypesPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;

	private JCheckBox debitCheckbox, ebtCheckbox, giftCheckbox, privateLabelCheckbox;

	public PaymentTypesPanel() {
		super();

		this.debitCheckbox = new JCheckBox("Debit");
		this.ebtCheckbox = new JCheckBox("EBT");
		this.giftCheckbox = new JCheckBox("Gift");
		this.privateLabelCheckbox = new JCheckBox("Priv Lbl");

		this.setLayout(new GridLayout(0, 3));
		this.add(this.debitCheckbox);
		this.add(this.ebtCheckbox);
		this.add(this.giftCheckbox);
		this.add(this.privateLabelCheckbox);
	}

	/**
	 * Unselected types leave an empty slot, so only Debit and Gift checked gives
	 * "CREDIT,DEBIT,,GIFT,".
	 */
	public String getValue() {
		return String.format("CREDIT,%s,%s,%s,%s",
				this.debitCheckbox.isSelected()?"DEBIT":"", 
				this.ebtCheckbox.isSelected()?"EBT":"",
				this.giftCheckbox.isSelected()?"GIFT":"",
				this.privateLabelCheckbox.isSelected()?"PRIV_LBL":"");
	}
	
	/**
	 * Case-insensitive substring test, so "credit,debit" checks only Debit, and the order and
	 * commas of the input do not matter.
	 */
	public void setValue(String allowedCC) {
		allowedCC = allowedCC.toUpperCase();
		this.debitCheckbox.setSelected( allowedCC.contains("DEBIT"));
		this.ebtCheckbox.setSelected( allowedCC.contains("EBT"));
		this.giftCheckbox.setSelected( allowedCC.contains("GIFT"));
		this.privateLabelCheckbox.setSelected( allowedCC.contains("PRIV_LBL"));
	}

}
