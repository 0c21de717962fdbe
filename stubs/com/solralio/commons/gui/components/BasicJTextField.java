/*
 * Stand-in for the maker's com.solralio.commons library (BasicJTextField), which
 * no registry serves: a text field that selects its text when it gains focus.
 */
package com.solralio.commons.gui.components;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

public class BasicJTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public BasicJTextField() {
		this(0);
	}

	public BasicJTextField(int columns) {
		super(columns);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				selectAll();
			}
		});
	}
}
