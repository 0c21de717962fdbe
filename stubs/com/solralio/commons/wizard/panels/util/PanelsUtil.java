/*
 * Stand-in for the maker's com.solralio.commons library (wizard PanelsUtil), which
 * no registry serves: the same grid-bag constraints as eTIM's own GridBags.
 */
package com.solralio.commons.wizard.panels.util;

import com.solralio.etim.swing.GridBags;

import java.awt.GridBagConstraints;

public final class PanelsUtil {

	private PanelsUtil() {
	}

	public static GridBagConstraints getConstraints(int x, int y, boolean endRow) {
		return GridBags.getConstraints(x, y, endRow);
	}

	public static GridBagConstraints getConstraints(int x, int y, boolean endRow, boolean fill) {
		return GridBags.getConstraints(x, y, endRow, fill);
	}
}
