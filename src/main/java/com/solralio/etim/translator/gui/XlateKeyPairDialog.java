/*
 * Modal dialog that edits one XlateKeyPair through Input and Output text fields prefilled from the
 * pair. OK closes it only when both fields are non-empty and sets the submitted flag; Cancel or
 * closing the window leaves that flag false. Callers show the dialog, then check isSubmitted()
 * and, if true, call getResult(), which copies the field text back into the same pair object it
 * was given.
 */
package com.solralio.etim.translator.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public final class XlateKeyPairDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	
	private final JTextField keyField = new JTextField();
	private final JTextField valueField = new JTextField();
	
	private final XlateKeyPair keyPair;
	
	/**
	 * Set only by OK after validation; callers read it once the modal setVisible(true) returns.
	 */
	private boolean submitted = false;
	
	public XlateKeyPairDialog(XlateKeyPair keyPair) {
		this.keyPair = keyPair;
		
		JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
		contentPanel.setBorder(new EmptyBorder(10, 12, 12, 2));
		contentPanel.setLayout(new BorderLayout(0, 0));
		final JPanel topPanel = new JPanel();
		contentPanel.add(topPanel, BorderLayout.NORTH);
		// Zero rows means as many rows as needed, two columns, so labels and fields pair up line
		// by line.
		topPanel.setLayout(new GridLayout(0, 2, 5, 5));
		keyField.setText(keyPair.key);
		topPanel.add(new JLabel("Input"));
		topPanel.add(keyField);
		valueField.setText(keyPair.value);
		topPanel.add(new JLabel("Output"));
		topPanel.add(valueField);
		
		final JPanel bottomPanel = new JPanel();
		contentPanel.add(bottomPanel);
		
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		bottomPanel.add(cancelButton);
		
		final JButton okButton = new JButton("OK");
		
		okButton.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent e) {
				// isEmpty() tests length only, so whitespace-only text passes.
				if (keyField.getText().isEmpty() || valueField.getText().isEmpty()) {
					JOptionPane.showMessageDialog(getParent(), "Both Input/Output must have a value");
					return;
				}
				submitted = true;
				dispose();
			}
		});
		bottomPanel.add(okButton);
		
		setContentPane(contentPanel);
	
		pack();
		// Replaces the size computed by pack() with a fixed 300 by 125.
		setSize(new Dimension(300, 125));
		setModal(true);
		setResizable(false);
		setLocationRelativeTo(null);
	}

	public boolean isSubmitted() {
		return submitted;
	}
	
	public XlateKeyPair getResult() {
		// Mutates and returns the caller's object rather than a new one, so during an edit the
		// table row itself changes here.
		keyPair.key = keyField.getText();
		keyPair.value = valueField.getText();
		
		return keyPair;
	}

}
