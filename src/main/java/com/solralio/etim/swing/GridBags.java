package com.solralio.etim.swing;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * The grid-bag constraints the panels share. Each call returns a fresh
 * {@link GridBagConstraints} that the caller may change.
 */
public final class GridBags
{
	private GridBags()
	{
		// Prevent instantiation
	}

	/**
	 * A cell at (x, y), anchored at the line start; endRow makes it the last
	 * cell of its row.
	 */
	public static GridBagConstraints getConstraints(int x, int y, boolean endRow)
	{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = y;
		if (endRow)
		{
			constraints.gridwidth = GridBagConstraints.REMAINDER;
		}
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.ipadx = 2;
		constraints.ipady = 2;
		constraints.anchor = GridBagConstraints.LINE_START;
		return constraints;
	}

	/**
	 * As {@link #getConstraints(int, int, boolean)}; fill makes the cell take the
	 * row's spare width.
	 */
	public static GridBagConstraints getConstraints(int x, int y, boolean endRow, boolean fill)
	{
		GridBagConstraints constraints = getConstraints(x, y, endRow);
		if (fill)
		{
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
		}
		return constraints;
	}

	/**
	 * A cell at (x, y) that takes the spare width and height.
	 */
	public static GridBagConstraints getConstraintsFillBoth(int x, int y)
	{
		GridBagConstraints constraints = getConstraints(x, y, false);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		return constraints;
	}

	/**
	 * As {@link #getConstraints(int, int, boolean)}, set off from its left
	 * neighbour by a wider gap.
	 */
	public static GridBagConstraints getConstraintsInsets(int x, int y, boolean endRow)
	{
		GridBagConstraints constraints = getConstraints(x, y, endRow);
		constraints.insets = new Insets(2, 12, 2, 4);
		return constraints;
	}
}
