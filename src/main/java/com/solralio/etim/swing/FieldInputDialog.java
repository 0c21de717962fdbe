package com.solralio.etim.swing;

import com.solralio.etim.shared.ETIMConstants;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog that asks for the value of one field. It shows as it is
 * created; {@link #getValues()} then holds the value entered under the field's
 * name, and nothing when the user cancelled.
 */
public class FieldInputDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final Map<String, String> values = new HashMap<String, String>();

	public FieldInputDialog(String title, final String field)
	{
		setTitle(title);
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		final JTextField valueField = new JTextField(30);
		JPanel fieldPanel = new JPanel(new GridBagLayout());
		fieldPanel.add(new JLabel(field), GridBags.getConstraints(0, 0, false));
		fieldPanel.add(valueField, GridBags.getConstraints(1, 0, true, true));

		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		okButton.setPreferredSize(ETIMConstants.PREFERRED_JBUTTON_SIZE);
		cancelButton.setPreferredSize(ETIMConstants.PREFERRED_JBUTTON_SIZE);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				values.put(field, valueField.getText());
				dispose();
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		getContentPane().add(fieldPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * The value entered under the field's name; empty when cancelled.
	 */
	public Map<String, String> getValues()
	{
		return values;
	}
}
