package com.solralio.etim.server.gui;

import com.solralio.commons.gui.components.BasicJTextArea;

import java.awt.Color;
import java.awt.Font;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text area that keeps at most a fixed number of lines and scrolls to the
 * newest text.
 */
public class CustomizedTextArea extends BasicJTextArea implements
		DocumentListener {

	/** Generated serial version UID */
	private static final long serialVersionUID = 1L;

	/** Instance of logger */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CustomizedTextArea.class);

	/** Number of lines to be in text area */
	private final int _iMaxLines;

	/**
	 * Constructor
	 * 
	 * @param iLines
	 *            number of lines in text area.
	 */
	public CustomizedTextArea(final int iLines) {
		// Registering here means every insertion, including the first, triggers trimming.
		_iMaxLines = iLines;
		getDocument().addDocumentListener(this);
		setFont(new Font("monospaced", Font.PLAIN, 12));
		setBackground(Color.BLACK);
		setForeground(Color.WHITE);
	}

	@Override
	public void changedUpdate(DocumentEvent arg0) {
		return;
	}

	/**
	 * It updates text in text area so that old lines are removed if the no of
	 * lines exceeds the specified lines and also shows the new lines.
	 */
	private void doUpdateNumberOfLines() {
		Element root = getDocument().getDefaultRootElement();
		// Each line is a child of the root element; removing up to the first line's end offset
		// also removes its newline, until at most _iMaxLines lines remain.
		while (root.getElementCount() > _iMaxLines) {
			Element firstLine = root.getElement(0);
			try {
				getDocument().remove(0, firstLine.getEndOffset());
			} catch (BadLocationException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		// Keeps the newest text in view.
		setCaretPosition(getDocument().getLength());

	}

	@Override
	public void insertUpdate(DocumentEvent arg0) {
		// A Document cannot be changed from inside its own listener notification, so trimming is
		// deferred to the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				doUpdateNumberOfLines();
			}
		});
	}

	/**
	 * Removals come from trimming itself, so they need no handling.
	 */
	@Override
	public void removeUpdate(DocumentEvent arg0) {
		return;
	}

}
