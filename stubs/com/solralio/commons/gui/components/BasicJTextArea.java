/*
 * Stand-in for the maker's com.solralio.commons library (BasicJTextArea), which
 * no registry serves: a text area that wraps at word boundaries.
 */
package com.solralio.commons.gui.components;

import javax.swing.JTextArea;

public class BasicJTextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	public BasicJTextArea() {
		setLineWrap(true);
		setWrapStyleWord(true);
	}
}
