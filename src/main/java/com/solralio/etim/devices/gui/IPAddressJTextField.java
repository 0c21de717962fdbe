/*
 * Text field for IPv4 addresses, built as four three-column octet fields side by side in a one-row
 * grid. A shared key filter lets only digits, backspace, delete and '.' through, caps each field
 * at 255 and three characters, and moves focus to the next field on '.' or when a third digit is
 * typed. getIPAddress joins the four texts with dots; setIPAddress splits a dotted string back
 * into the fields.
 */
package com.solralio.etim.devices.gui;

import com.solralio.etim.swing.SwingTools;

import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class IPAddressJTextField extends JPanel{
	private static final long serialVersionUID = 1L;

	private JFormattedTextField[] octetField = new JFormattedTextField[4];
	
	public IPAddressJTextField() {
		super();
		this.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.setLayout(new GridLayout(1, 4, 5, 0));

		for(int i=0;i<octetField.length;i++) {
			octetField[i]=new JFormattedTextField();
			octetField[i].setColumns(3);
            octetField[i].setBackground(SwingTools.getDefaultColor());
            octetField[i].addKeyListener(octetFieldKeyAdapter);
			this.add(octetField[i]);
		}
	}
	
	public String getIPAddress() {
		// Empty fields stay empty in the result, e.g. "10", "", "0", "1" gives "10..0.1".
		return String.format("%s.%s.%s.%s", octetField[0].getText(), octetField[1].getText(), octetField[2].getText(), octetField[3].getText());
	}
	
	private final KeyAdapter octetFieldKeyAdapter = new KeyAdapter() {
		@Override
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\b' || e.getKeyChar() == 127) {		// backspace or delete
				return; // No filter needed for backspace
			}

			if (e.getKeyChar() == '.') {
				moveToNextElement(e);
				e.consume();
				return;
			}

			if (! Character.isDigit(e.getKeyChar())) {				// do not accept non digit
				e.consume();
				return;
			}

			// Any selected text is removed first, so the typed digit replaces the selection and
			// the length and value checks below see the text without it.
			JFormattedTextField octetField = (JFormattedTextField) e.getSource();
			int selectionStart = octetField.getSelectionStart();
			int selectionEnd = octetField.getSelectionEnd();
			if (0 < (selectionEnd - selectionStart)) {
				String beforeSelection = octetField.getText().substring(0, selectionStart);
				String afterSelection = octetField.getText().substring(selectionEnd, octetField.getText().length());
				octetField.setText(beforeSelection + afterSelection);
			}
			if (octetField.getText().length() == 3) {		// more than 2 digits
				e.consume();
				return;
			}

		    // Current text plus the new digit, e.g. "25" + "6" = 256 is refused while "19" + "2" =
		    // 192 is accepted.
		    int number = Integer.parseInt(octetField.getText() + e.getKeyChar());
		    if (255 < number) {								// more than 255
		    	e.consume();
		    	return;
		    }

		    // A number above 99 already has three digits; focus moves on, but the event is not
		    // consumed, so the digit is still added to this field.
		    if (99 < number ) {								// more than 99, implicitly move
		    	moveToNextElement(e);
		    }
		    return;
		}

		// Finds which field raised the event, focuses the one after it and selects its text so the
		// next digit overwrites it; on the fourth field nothing moves.
		private void moveToNextElement(KeyEvent e) {
			for (int i=0;i<octetField.length;i++) {
				if(octetField[i].equals(e.getSource())) {
					if (i!=octetField.length-1) {
						octetField[(i+1)].requestFocus();
						octetField[(i+1)].setSelectionStart(0);
						octetField[(i+1)].setSelectionEnd(octetField[(i+1)].getText().length());
					}
					return;
				}
			}
		}
	};

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			octetField[0].requestFocus();
		}
	}

	/**
	 * Split with limit 4, so "1.2.3.4.5" puts "4.5" in the fourth field; with fewer parts the
	 * remaining fields keep their old text.
	 */
	public void setIPAddress(String deviceIP) {
		String[] octetValue = deviceIP.split("\\.", 4);
		for(int i=0; i<octetValue.length; i++) {
			octetField[i].setText(octetValue[i]);
		}
	}

}
