/*
 * Keeps its rows as an array of row arrays and its column titles as a String array, and acts as
 * its own TableModel so the inherited table displays them. Each insert or removal builds a new row
 * array with System.arraycopy, shifts or clears the selected row so it follows its row, and calls
 * resizeAndRepaint so the column heights match the new row count.
 */
package com.pelrara.sametime.guiutils.sttable;

import com.pelrara.sametime.guiutils.sttable.table.TableModel;

/**
 * AWT table component that holds its own row data and serves as its own
 * table model.
 */
public class StTableC extends StTable  implements TableModel
{

	private Object[][]	tableData;
	private String[]	titles;

	public StTableC(String[] titles, Object [][] data)
	{
		// Passes null because the titles are not yet set while the superclass constructor runs;
		// setTableModel(this) below builds the columns once they are.
		super(null);

		this.titles = titles;
		if (data != null)
		{
			tableData = data;

		}	// end if
		else
		{
			// A null data array becomes an empty table.
			tableData = new Object[0][0];

		}	// end else

		setTableModel(this);

	}	// ctor

	public StTableC(String[] titles)
	{
		this(titles, (Object [][])null);

	}	// ctor

	public void addRow(Object[] rowData)
	{
		if (rowData == null)
		{
			return;

		}	// end if

		addRowAt(rowData, tableData.length);

		return;

	}	// addRow

	public void addRows(Object[][] rowData)
	{
		if ((rowData == null) || (rowData.length == 0))
		{
			return;

		}	// end if

		addRowsAt(rowData, tableData.length);

	}	// addRows

	public void addRowAt(Object[] rowData, int rowNumber)
	{
		if ((rowData == null) || (rowNumber < 0)
				|| (rowNumber > tableData.length))
		{
			return;

		}	// end if

		Object [][] rowDatas = new Object[1][];
		rowDatas[0] = rowData;
		// Wraps the single row, so the insert logic lives only in addRowsAt.
		addRowsAt(rowDatas, rowNumber);

	}	// addRowAt

	public void addRowsAt(Object[][] rowData, int rowNumber)
	{
		if ((rowData == null) || (rowData.length == 0)
				|| (rowNumber > tableData.length))
		{
			return;

		}	// end if

		// Copies the rows before rowNumber, then the new rows, then the rest; for example,
		// inserting 2 rows at 1 into 3 rows gives 5 rows, with old rows 1 and 2 moved to 3 and 4.
		Object[][] newRowData =
				new Object[tableData.length + rowData.length][];
		System.arraycopy(tableData, 0, newRowData, 0, rowNumber);
		System.arraycopy(rowData, 0, newRowData, rowNumber, rowData.length);
		System.arraycopy(tableData, rowNumber, newRowData,
						 rowNumber + rowData.length,
						 tableData.length - rowNumber);
		tableData = newRowData;

		int selectedRow = getSelectedRow();
		// A selection at or after the insert point shifts down by the number of rows inserted; for
		// example, row 1 becomes row 3.
		if (selectedRow >= rowNumber)
		{
			setSelectedRow(selectedRow + rowData.length);

		}	// end if

		resizeAndRepaint();

	}	// addRowsAt

	public void removeRows(int firstRow, int lastRow)
	{
		if ((firstRow < 0) || (lastRow > tableData.length))
		{
			return;

		}	// end if

		// The range is half-open, with firstRow included and lastRow excluded, and reversed bounds
		// are swapped.
		if (lastRow < firstRow)
		{
			int lastRow_loc = lastRow;
			lastRow = firstRow;
			firstRow = lastRow_loc;

		}	// end if

		// For example, with 5 rows removeRows(1, 3) keeps rows 0, 3 and 4, and a selected row 4
		// becomes 4 + 1 - 3 = 2.
		Object[][] newRows =
				new Object[tableData.length + firstRow - lastRow][];

		System.arraycopy(tableData, 0, newRows, 0, firstRow);
		System.arraycopy(tableData, lastRow, newRows, firstRow,
						 tableData.length - lastRow);

		tableData = newRows;

		int selectedRow = getSelectedRow();

		if (selectedRow >= firstRow)
		{
			if (selectedRow < lastRow)
			{
				// A selection inside the removed range is cleared.
				setSelectedRow(-1);
			}	// end if
			else
			{
				setSelectedRow(selectedRow + firstRow - lastRow);
			}	// end else

		}	// end if

		resizeAndRepaint();

	}	// removeRows

	public void removeRow(int rowNumber)
	{
		if ((rowNumber < 0) || (rowNumber >= tableData.length))
		{
			return;

		}	// end if

		Object[][] newRows =
				new Object[tableData.length - 1][];

		System.arraycopy(tableData, 0, newRows, 0, rowNumber);
		System.arraycopy(tableData, rowNumber + 1, newRows, rowNumber,
						 tableData.length - rowNumber - 1);

		tableData = newRows;

		int selectedRow = getSelectedRow();
		if (selectedRow == rowNumber)
		{
			setSelectedRow(-1);

		}	// end if
		else if (selectedRow > rowNumber)
		{
			setSelectedRow(selectedRow - 1);

		}	// end else if

		resizeAndRepaint();

	}	// removeRow

	public void removeAllRows()
	{
		tableData = new Object[0][0];
		setSelectedRow(-1);
		resizeAndRepaint();

		return;

	}	// removeAllRows

	public Object[] getRowAt(int rowNumber)
	{
		if ((rowNumber < 0) || (rowNumber >= tableData.length))
		{
			return null;

		}	// end if

		return tableData[rowNumber];

	}	// getRowAt

	public void setRowAt(Object[] rowData, int rowNumber)
	{
		if ((rowNumber < 0) || (rowNumber > tableData.length)
				|| (rowData == null) || (rowData.length == 0))
		{
			return;

		}	// end if

		// An index one past the end appends the row; otherwise the row array is replaced and only
		// that row is repainted, since the height does not change.
		if (rowNumber == tableData.length)
		{
			addRows(new Object[][] {rowData});
		}	// end if
		else
		{
			tableData[rowNumber] = rowData;
			repaintRow(rowNumber);

		}	// end else

		return;

	}	// setRowAt

	public int getRowCount()
	{
		return tableData.length;

	}	// getRowCount

	public Object getValueAt(int row, int column)
	{
		// Row and column must be in range, because the arrays are indexed directly.
		return tableData[row][column];

	}	// getValueAt

	public void setValueAt(Object aValue, int row, int column)
	{
		tableData[row][column] = aValue;
		repaintRow(row);

		return;

	}	// setValueAt

	public String getColumnName(int column)
	{
		return titles[column];

	}	// getColumnName

	public int getColumnCount()
	{
		// The column count comes from the titles, so each row must hold at least that many values.
		return titles.length;

	}	// getColumnCount

}	// class StTableC
