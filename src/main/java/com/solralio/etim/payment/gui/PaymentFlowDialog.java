/*
 * Modal dialog that lets the user reorder payment-flow step codes, given and returned as one
 * comma-separated string, while showing each code under a readable label. The codes live in the
 * items list, which the list model wraps directly, so moving entries in items changes what the
 * JList shows once it is repainted. Every arrow move is checked by validateFieldOrder and undone
 * if it breaks a prerequisite rule, and the same check decides whether "Continue with Changes"
 * hides the dialog. Because the dialog is modal, getValue reflects the order left in items when it
 * closes.
 */
package com.solralio.etim.payment.gui;

import com.solralio.etim.swing.SwingTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class PaymentFlowDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Backing list for the JList; loadListItems refills it in place and moveItem reorders it, and
	 * getValue reads it.
	 */
	private final LinkedList<String> items = new LinkedList<String>();
	private final JList list;
	/**
	 * Step code to display label; shared with the cell renderer and used by showErrorMessage, and
	 * codes without an entry are shown unchanged.
	 */
	private final Map<String,String> aliases = new HashMap<String,String>();
	/**
	 * Flow passed to the constructor, kept so "Load Last" can restore it after moves.
	 */
	private final String firstValue;
	
	public PaymentFlowDialog(String firstValue) {
		this.firstValue = firstValue;
		aliases.put("PAYMENT_TYPE", "Select Payment Type");
		aliases.put("PAYMENT_MEDIA", "Prompt for Payment Media");
		aliases.put("PAYMENT_DETAILS", "Prompt for Payment Details");
		aliases.put("CAPTURE_SIGNATURE", "Prompt for Signature");
		aliases.put("CONFIRM_AMOUNT", "Confirm Transaction Amount");
		aliases.put("SUBMIT_PAYMENT", "Submit Payment");
		aliases.put("UPLOAD_SIGNATURE", "Upload Signature Data");
		
		
		getContentPane().setLayout(new BorderLayout(5,5));
		JPanel panel = new JPanel(new GridLayout(1,1));
		// The label only groups these statements; no break targets it.
		labelPanelHolder: {
			panel.setBorder(new EmptyBorder(10,10,10,10));
			panel.add(new JLabel("<html><span style='color:red;font-weight:bold;'>WARNING!!! Contact support before modifying this feature</span><br><br>Use the arrows to the right to change the order of events</html>", JLabel.CENTER));
		}
		getContentPane().add(panel, BorderLayout.NORTH);
		
		list = new JList();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The renderer holds the same aliases map, so labels and error messages always match.
		list.setCellRenderer(new CustomCellRenderer(aliases));
		
		// Must run after list is created, since loadListItems sets the model on it.
		loadListItems(firstValue);
	
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton button = new JButton("Continue with Changes");
		// UpdateButtonListener is an instance field initializer, which runs before the constructor
		// body, so it is already set here.
		button.addActionListener(UpdateButtonListener);
		JButton button2 = new JButton("Load Defaults");
		button2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// This default order satisfies every rule in validateFieldOrder: media and type
				// come before details, details before confirm, confirm before submit, and capture
				// and submit before upload.
				loadListItems("PAYMENT_MEDIA,PAYMENT_TYPE,PAYMENT_DETAILS,CONFIRM_AMOUNT,SUBMIT_PAYMENT,CAPTURE_SIGNATURE,UPLOAD_SIGNATURE");
			}
		});
		JButton button3 = new JButton("Load Last");
		button3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Discards any moves made so far by reloading the constructor's value.
				loadListItems(PaymentFlowDialog.this.firstValue);
			}
		});
		
		buttonsPanel.add(button2);
		buttonsPanel.add(button3);
		buttonsPanel.add(button);
		
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.setOrientation(JToolBar.VERTICAL);
		
		getContentPane().add(bar, BorderLayout.EAST);
		
		JButton up = new JButton("");
		up.setIcon(SwingTools.getImageIcon("/images/arrow_up.png"));
		up.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// -1 moves the selected entry one row toward the top; +1 below moves it toward the
				// bottom.
				moveItem(-1);
			}
		});
		bar.add(up);
		
		JButton down = new JButton("");
		down.setIcon(SwingTools.getImageIcon("/images/arrow_down.png"));
		down.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				moveItem(+1);
			}
		});
		bar.add(down);
		
		Component horizontalStrut2 = Box.createHorizontalStrut(20);
		getContentPane().add(horizontalStrut2, BorderLayout.WEST);
		
		setModal(true);
		setResizable(false);
		setSize(500,450);
		setLocationRelativeTo(null);
		setTitle("Payment Flow Customization");
	} 
	
	/**
	 * Splits the flow on commas; a null flow throws, "a,,b" keeps an empty middle entry, and
	 * trailing empty entries are dropped by String.split.
	 */
	private void loadListItems(String flow) {
		items.clear();
		items.addAll(Arrays.asList(flow.split(",")));
		// MyListModel fires no change events, so installing a fresh model is what makes the JList
		// pick up the new contents.
		list.setModel(new MyListModel(items));
		if(items.size() > 0) {
			list.setSelectedIndex(0);
		}
	}
	
	/**
	 * Example: items [A,B,C] with row 2 selected and delta -1 gives newIndex 1; remove(2) returns
	 * C and add(1, C) yields [A,C,B].
	 */
	private void moveItem(int delta) {
		int selectedIndex = list.getSelectedIndex();
		if(-1 == selectedIndex) {
			return;
		}
		int newIndex = selectedIndex + delta;
		// Moving past either end does nothing, so the top row cannot go up and the bottom row
		// cannot go down.
		if( newIndex >= items.size() || newIndex < 0) {
			return;
		}
		// Removing first leaves the list one shorter, and newIndex stays a valid insert position
		// because it lies within 0..size-1.
		items.add(newIndex, items.remove(selectedIndex));
		// undo the move if it breaks the required ordering
		if(!validateFieldOrder()) {
			// Swaps the entry back to its old slot; validateFieldOrder has already shown the
			// reason, and the selection stays on the original row.
			items.add(selectedIndex, items.remove(newIndex));
		}
		else {
			list.setSelectedIndex(newIndex);
		}
		
		// Needed because the model reports no changes, so without it the moved rows would not be
		// redrawn.
		repaint();
		validate();
	}
	
	/**
	 * Joins items with commas, the inverse of the split in loadListItems; an empty list gives an
	 * empty string.
	 */
	public String getValue() {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for(String item : items) {
			if(isFirst) {
				isFirst = false;
			}
			else {
				sb.append(',');
			}
			sb.append(item);
		}
		return sb.toString(); 
	}
	
	/**
	 * One pass in list order, where each flag records that a step has already appeared; a step
	 * whose prerequisite has not been seen, including one missing from the list entirely, shows a
	 * message and returns false at the first violation. Unknown codes are skipped. Example:
	 * [PAYMENT_TYPE, PAYMENT_DETAILS, PAYMENT_MEDIA] fails at PAYMENT_DETAILS because paymentMedia
	 * is still false. Each call can pop up a message dialog, so it is not a silent check.
	 */
	private boolean validateFieldOrder() {
		boolean paymentType = false, paymentMedia = false, paymentDetails = false, confirmAmount = false, capturedSignature = false, submittedPayment = false;
		for(String item : items) {
			if("PAYMENT_TYPE".equals(item)) {
				paymentType = true;
			}
			else if("PAYMENT_MEDIA".equals(item)) {
				paymentMedia = true;
			}
			else if("CONFIRM_AMOUNT".equals(item)) {
				if(!paymentDetails) {
					showErrorMessage("CONFIRM_AMOUNT", "PAYMENT_DETAILS");
					return false;
				}
				confirmAmount = true;
			}
			else if("PAYMENT_DETAILS".equals(item)) {
				if(!paymentMedia) {
					showErrorMessage("PAYMENT_DETAILS", "PAYMENT_MEDIA");
					return false;
				}
				if(!paymentType) {
					showErrorMessage("PAYMENT_DETAILS", "PAYMENT_TYPE");
					return false;
				}
				paymentDetails = true;
			}
			else if("SUBMIT_PAYMENT".equals(item)) {
				if(!paymentType) {
					showErrorMessage("SUBMIT_PAYMENT", "PAYMENT_TYPE");
					return false;
				}
				if(!paymentMedia) {
					showErrorMessage("SUBMIT_PAYMENT", "PAYMENT_MEDIA");
					return false;
				}
				if(!confirmAmount) {
					showErrorMessage("SUBMIT_PAYMENT", "CONFIRM_AMOUNT");
					return false;
				}
				if(!paymentDetails) {
					showErrorMessage("SUBMIT_PAYMENT", "PAYMENT_DETAILS");
					return false;
				}
				submittedPayment = true;
			}
			else if("CAPTURE_SIGNATURE".equals(item)) {
				if(!paymentType) {
					showErrorMessage("CAPTURE_SIGNATURE", "PAYMENT_TYPE");
					return false;
				}
				capturedSignature=true;
			} 
			else if("UPLOAD_SIGNATURE".equals(item)) {
				if(!capturedSignature) {
					showErrorMessage("UPLOAD_SIGNATURE", "CAPTURE_SIGNATURE");
					return false;
				}
				if(!submittedPayment) {
					showErrorMessage("UPLOAD_SIGNATURE", "SUBMIT_PAYMENT");
					return false;
				}
			}
			
		}
		return true;
	}
	/**
	 * Codes are replaced by their labels when known; the message puts the earlier step first, e.g.
	 * "'Prompt for Payment Media' must be before 'Prompt for Payment Details'".
	 */
	private void showErrorMessage(String later, String earlier) {
		if(aliases.containsKey(later)) {
			later = aliases.get(later);
		}
		if(aliases.containsKey(earlier)) {
			earlier = aliases.get(earlier);
		}
		JOptionPane.showMessageDialog(getParent(), String.format("'%s' must be before '%s'", earlier, later), "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Hides the dialog only when the order is valid; otherwise the message from validateFieldOrder
	 * is shown and the dialog stays open.
	 */
	private final ActionListener UpdateButtonListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			if(validateFieldOrder()) {
				setVisible(false);
			}
		}
	};
	
	/**
	 * Reuses DefaultListCellRenderer's label, adds a gray bottom rule with 5-pixel padding,
	 * centers the text, and swaps a known code for its alias.
	 */
	private static class CustomCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;		
		private static final Border BORDER = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray), BorderFactory.createEmptyBorder(5, 5, 5, 5));
		private final Map<String, String> aliases;
		
		public CustomCellRenderer(Map<String,String> aliases) {
			this.aliases = aliases;
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setBorder(BORDER);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			String item = aliases.get(value.toString());
			if(item != null) {
				label.setText(item);
			}
			
			// DefaultListCellRenderer returns itself, so this is the same label configured above.
			return this;
		}
	}

	/**
	 * Read-only view over the list it is given, not a copy, so changes to that list show without a
	 * new model; it fires no change events.
	 */
	private static class MyListModel<T> extends AbstractListModel {
		private static final long serialVersionUID = 1L;
		private final List<T> list;
		
		public MyListModel(List<T> list) {
			this.list = list;			
		}
		@Override
		public Object getElementAt(int index) {
			return list.get(index);
		}
		@Override
		public int getSize() {
			return list.size();
		}
	}
}
