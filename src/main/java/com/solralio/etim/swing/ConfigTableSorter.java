package com.solralio.etim.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * A sorted view of a {@link ConfigTableModel}. Rows are ordered by one column,
 * ascending or descending; only the columns the model enables for sorting are
 * sorted, numerically where the model types the column as {@link Integer}. A
 * click on a column's header turns its order over.
 */
public class ConfigTableSorter extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	public static final int DESCENDING = -1;
	public static final int NOT_SORTED = 0;
	public static final int ASCENDING = 1;

	private final ConfigTableModel tableModel;
	private final List<Integer> viewToModel = new ArrayList<Integer>();
	private int sortingColumn = -1;
	private int sortingStatus = NOT_SORTED;

	public ConfigTableSorter(ConfigTableModel tableModel)
	{
		this.tableModel = tableModel;
		tableModel.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				sort();
				fireTableChanged(new TableModelEvent(ConfigTableSorter.this, 0, Integer.MAX_VALUE,
						TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
				if (TableModelEvent.HEADER_ROW == e.getFirstRow())
				{
					fireTableStructureChanged();
				}
			}
		});
		sort();
	}

	/**
	 * Sorts by the clicked column of the header.
	 */
	public void setTableHeader(final JTableHeader tableHeader)
	{
		tableHeader.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int viewColumn = tableHeader.columnAtPoint(e.getPoint());
				if (-1 == viewColumn)
				{
					return;
				}
				int column = tableHeader.getColumnModel().getColumn(viewColumn).getModelIndex();
				setSortingStatus(column, (column == sortingColumn && ASCENDING == sortingStatus) ? DESCENDING
						: ASCENDING);
			}
		});
	}

	/**
	 * Orders the rows by the column; status is {@link #ASCENDING},
	 * {@link #DESCENDING} or {@link #NOT_SORTED}.
	 */
	public void setSortingStatus(int column, int status)
	{
		sortingColumn = column;
		sortingStatus = status;
		sort();
		fireTableDataChanged();
	}

	/**
	 * The model's row shown at the view's row.
	 */
	public int modelIndex(int viewRow)
	{
		return viewToModel.get(viewRow);
	}

	private void sort()
	{
		viewToModel.clear();
		for (int row = 0; row < tableModel.getRowCount(); ++row)
		{
			viewToModel.add(row);
		}
		if (NOT_SORTED == sortingStatus || sortingColumn < 0 || sortingColumn >= tableModel.getColumnCount()
				|| !tableModel.isColumnSortingEnabled(sortingColumn) || viewToModel.isEmpty())
		{
			return;
		}
		final boolean numeric = Integer.class.equals(tableModel.getColumnType(sortingColumn));
		Collections.sort(viewToModel, new Comparator<Integer>()
		{
			public int compare(Integer row1, Integer row2)
			{
				return sortingStatus * compareValues(tableModel.getValueAt(row1, sortingColumn),
						tableModel.getValueAt(row2, sortingColumn), numeric);
			}
		});
	}

	private static int compareValues(Object value1, Object value2, boolean numeric)
	{
		String text1 = (null == value1) ? "" : value1.toString().trim();
		String text2 = (null == value2) ? "" : value2.toString().trim();
		if (numeric)
		{
			try
			{
				return Long.compare(Long.parseLong(text1), Long.parseLong(text2));
			}
			catch (NumberFormatException e)
			{
				// not numbers after all: compare them as text
			}
		}
		return text1.compareToIgnoreCase(text2);
	}

	public int getRowCount()
	{
		return viewToModel.size();
	}

	public int getColumnCount()
	{
		return tableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column)
	{
		return tableModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return tableModel.getColumnClass(column);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return tableModel.isCellEditable(modelIndex(row), column);
	}

	public Object getValueAt(int row, int column)
	{
		return tableModel.getValueAt(modelIndex(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		tableModel.setValueAt(value, modelIndex(row), column);
	}
}
