/*
 * Lets the user maintain the ResponseXLate input-to-output string pairs of XlateManager in a
 * two-column table. load() copies each key and value from XlateManager.ResponseXLate into an
 * XlateTableModel. The Add, Edit and Delete handlers change that model through the modal
 * XlateKeyPairDialog or a confirm box. save() writes the rows back and then stores all
 * translations. The handlers and the selection listener share selectedIndex, and each handler
 * disables the buttons while it runs, then restores them through enableNavigationButtons.
 */
package com.solralio.etim.translator.gui;

import com.solralio.etim.swing.SettingsJPanel;
import com.solralio.etim.translator.XlateManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseSettingsPanel extends SettingsJPanel {
	private static final Logger log = LoggerFactory.getLogger(ResponseSettingsPanel.class);

	private static final long serialVersionUID = 1L;
	
	private final XlateTable xlateTable = new XlateTable();
	private final XlateTableModel xlateTableModel = new XlateTableModel();
	
	private final JButton addButton = new JButton("Add");
	private final JButton editButton = new JButton("Edit");
	private final JButton deleteButton = new JButton("Delete");
	
	/**
	 * Row of the current selection, or -1 for none. It is set by the selection listener and reset
	 * to -1 after an add, a submitted edit or a confirmed delete, so a former index is not used on
	 * shifted rows.
	 */
	private int selectedIndex = -1;

	/**
	 * Edit and Delete are enabled until the first selection event, so their handlers must still
	 * cope with selectedIndex being -1.
	 */
	public ResponseSettingsPanel() {
		xlateTable.setModel(xlateTableModel);
		xlateTable.getSelectionModel().addListSelectionListener(listSelectionListener);

		setLayout(new BorderLayout(5, 5));
		
		final JPanel xlatePanel = new JPanel(new BorderLayout());
		final JScrollPane xlateScrollPane = new JScrollPane(xlateTable);
		xlateScrollPane.setPreferredSize(new Dimension(300, 200));
		xlatePanel.add(xlateScrollPane, BorderLayout.CENTER);
		xlatePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		add(xlatePanel, BorderLayout.CENTER);
		
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		addButton.addActionListener(addButtonListener);
		editButton.addActionListener(editButtonListener);
		deleteButton.addActionListener(deleteButtonListener);
		
		buttonPanel.add(addButton);
		buttonPanel.add(editButton);
		buttonPanel.add(deleteButton);
		
		add(buttonPanel, BorderLayout.SOUTH);
	}
	
	private final ActionListener addButtonListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			enableNavigationButtons(false);

			log.debug("Add button clicked.");
			
			final XlateKeyPair keyPair = new XlateKeyPair("", "");
			// Modal dialog: setVisible(true) returns only after OK or Cancel, so isSubmitted()
			// reflects the user's choice.
			XlateKeyPairDialog dialog = new XlateKeyPairDialog(keyPair);
			dialog.setVisible(true);
			if(dialog.isSubmitted()) {
				xlateTableModel.addRow(dialog.getResult());
				// clearSelection triggers the selection listener with an empty selection, which
				// disables Edit and Delete; only Add comes back on below.
				xlateTable.clearSelection();
				selectedIndex = -1;
			}
			enableNavigationButtons(true);
			xlateTable.requestFocusInWindow();
		}
	};
	
	private final ActionListener editButtonListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			enableNavigationButtons(false);
			
			log.debug("Edit button clicked.");
			
			if (-1 == selectedIndex) {
				String message = "Select a row and then click on 'Edit'.";
				log.warn(message);
				JOptionPane.showMessageDialog(getParent(), message, null, JOptionPane.WARNING_MESSAGE);
				enableNavigationButtons(true);
				return;
			} else if (-1 != selectedIndex) {
				// getResult() writes the edited text into this very row object, so after OK the
				// row has changed even before editRow reinserts it at the same index; Cancel
				// leaves it unchanged.
				final XlateKeyPair keyPair = xlateTableModel.getRowAt(selectedIndex);
				final XlateKeyPairDialog dialog = new XlateKeyPairDialog(keyPair);
				dialog.setVisible(true);
				
				if (dialog.isSubmitted()) {
					xlateTableModel.editRow(dialog.getResult(), selectedIndex);
					xlateTable.clearSelection();
					selectedIndex = -1;
				}
				enableNavigationButtons(true);
				xlateTable.requestFocusInWindow();
			} else {
				return;
			}

		}
	};
	
	private final ActionListener deleteButtonListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			enableNavigationButtons(false);

			log.debug("Delete button clicked.");
			if (-1 != selectedIndex) {
				// Any answer other than YES_OPTION, including closing the box, keeps the row.
				int result = JOptionPane.showConfirmDialog(getParent(), "Delete the selected row?", null, JOptionPane.YES_NO_OPTION);
				if(JOptionPane.YES_OPTION == result) {
					xlateTableModel.deleteRow(selectedIndex);
					selectedIndex = -1;
					enableNavigationButtons(true);
					xlateTable.requestFocusInWindow();
				} else {
					enableNavigationButtons(true);
				}
			} else {
				String message = "Select a row and then click on 'Delete'.";
				log.warn(message);
				JOptionPane.showMessageDialog(getParent(), message, null, JOptionPane.WARNING_MESSAGE);
				enableNavigationButtons(true);
			}
		}
	};
	
	private final ListSelectionListener listSelectionListener = new ListSelectionListener() {
		
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Waits until a mouse drag finishes so the index and buttons change once per final
			// selection.
			if (e.getValueIsAdjusting()) {
				return;
			}
			
			final ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			if (lsm.isSelectionEmpty()) {
				selectedIndex = -1;
				editButton.setEnabled(false);
				deleteButton.setEnabled(false);
			} else {
				// When several rows are selected, the lowest index wins and Edit and Delete apply
				// to that row.
				selectedIndex = lsm.getMinSelectionIndex();

				editButton.setEnabled(true);
				deleteButton.setEnabled(true);
			}

		}
	};

	@Override
	public void help() {
		JOptionPane.showMessageDialog(getParent(), "Response XLate is used to translate eTIM's API to another API", "Help", JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public boolean shouldDisplay() {
		return true;
	}
	
	@Override
	public void load() throws Exception {
		// Reads ResponseXLate without calling XlateManager.load() first, so it shows whatever
		// XlateManager holds at this point; rows are appended to those already in the model.
		final List<String> keyList = XlateManager.ResponseXLate.sortedKeyList();
		for (String key : keyList) {
			xlateTableModel.addRow(new XlateKeyPair(key, XlateManager.ResponseXLate.getString(key, "")));
		}
	}
	
	@Override
	public void next() throws Exception {
	}
	
	/**
	 * Replaces ResponseXLate with exactly the table's rows, so deleted rows disappear, then calls
	 * XlateManager.store() to save the translations.
	 */
	@Override
	public void save() throws Exception {
		// clear the property
		XlateManager.ResponseXLate.clear();
		// store all the input/output to the property.
		for (XlateKeyPair keyPair : xlateTableModel.getRows()) {
			XlateManager.ResponseXLate.put(keyPair.key, keyPair.value);
		}
		// save the translations
		XlateManager.store();
	}
	
	/**
	 * A false argument disables Add, Edit and Delete. A true argument enables Add, and enables
	 * Edit and Delete only when a row is selected; otherwise they stay disabled as the previous
	 * call left them.
	 */
	private void enableNavigationButtons(boolean enabled) {
		addButton.setEnabled(enabled);
		if (enabled) {
			if (-1 != selectedIndex) {
				editButton.setEnabled(enabled);
				deleteButton.setEnabled(enabled);
			}
		} else {
			editButton.setEnabled(enabled);
			deleteButton.setEnabled(enabled);
		}
	}

}
