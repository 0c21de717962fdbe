/*
 * Stand-in for the maker's com.solralio.commons library (ScrollableJPanel), which
 * no registry serves: a panel that, as a JScrollPane view, follows the viewport's
 * width and scrolls vertically.
 */
package com.solralio.commons.gui.components;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class ScrollableJPanel extends JPanel implements Scrollable {

	private static final long serialVersionUID = 1L;

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 16;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return Math.max(visibleRect.height - 16, 16);
	}

	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
