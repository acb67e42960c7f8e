/*
 * StTableC keeps the table's rows in an Object[][] that each insert or single-row removal swaps
 * for a newly sized array. It acts as its own TableModel for the StTable base. It moves the base's
 * selected row so the selection stays on the same row after rows shift. After a change it repaints
 * and passes a TableCEvent to every registered TableCListener. All insert methods end in
 * addRowsAt, which does the copying, shifts the selection and fires ROW_ADDED.
 */
package com.pelrara.sametime.guiutils.sttable;

import com.pelrara.sametime.guiutils.sttable.table.TableModel;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;

import java.util.Enumeration;
import java.util.Vector;

public class StTableC extends StTable implements TableModel {
	/**
	 * Each inner array is one row, and rows passed to addRows are stored as given, so rows can
	 * differ in length. The field is never null, because the constructor and removeAllRows fall
	 * back to an empty array.
	 */
	private Object[][] tableData;
	private String[] titles;
	private Vector listenerList = new Vector();
	/**
	 * Only addTableCListener locks this object. fireTableCEvent works from a clone of the list
	 * instead.
	 */
	private Object synchronizer = new Object();
	private static STDiagnostics diagnostics = STDiagnostics.createDiagnostics("AgentImpl");
	
	public StTableC(String[] titles) {
		this(titles, null);
	}
	
	public StTableC(String[] titles, Object[][] data) {
		super(null);
		this.titles = titles;
		if(data != null)
			tableData = data;
		else
			tableData = new Object[0][0];
		// The base table reads row counts, titles and cell values back through this object's
		// TableModel methods.
		setTableModel(this);
	}
	
	public void addRow(Object[] row) {
		if(row == null) return;
		addRowAt(row, tableData.length);
	}
	
	public void addRowAt(Object[] row, int index) {
		if(row == null) return;
		if(index < 0 || index > tableData.length)
			return;
		// The row is copied into a new one-row array, so later writes to the caller's array do not
		// reach the stored row.
		Object[][] rows = new Object[1][row.length]; 
		for(int i = 0; i < row.length; i++)
			rows[0][i] = row[i];
		addRowsAt(rows, index);
	}

	public void addRows(Object[][] rows) {
		if(rows == null || rows.length == 0) return;
		addRowsAt(rows, tableData.length);
	}
	
	public void addRowsAt(Object[][] rows, int position) {
		if(rows == null || rows.length == 0) return;
		// A position past the end is rejected here, but a negative one is not, so callers must
		// pass a value from 0 to the row count.
		if(position > tableData.length) return;
		// With 3 rows and 2 inserted at position 1, newData has 5 slots: old row 0 stays at 0, the
		// new rows fill 1 to 2, and old rows 1 to 2 move to 3 to 4.
		Object[][] newData = new Object[tableData.length + rows.length][];
		if(tableData.length > 0 && position > 0)
			System.arraycopy(tableData, 0, newData, 0, position);
		System.arraycopy(rows, 0, newData, position, rows.length);
		if(tableData.length > 0)
			System.arraycopy(tableData, position, newData, position + rows.length, tableData.length - position);
		tableData = newData;
		int selectedRow = getSelectedRow();
		// A selected row at or after the insert point moves down by the inserted count, for
		// example 1 becomes 3 in the case above. A selection of -1 is below any valid position and
		// stays unchanged.
		if(selectedRow >= position)
			setSelectedRow(selectedRow + rows.length);
		resizeAndRepaint();
		TableCEvent tableCEvent = new TableCEvent(TableCEvent.ROW_ADDED, this);
		tableCEvent.setRow(position);
		fireTableCEvent(tableCEvent);
	}
	
	public void addTableCListener(TableCListener listener) {
		synchronized(synchronizer) {
			diagnostics.traceOutput("addAgentListener");
			listenerList.addElement(listener);
			TableCEvent event = new TableCEvent(TableCEvent.TABLE_CHANGED, this);
			try {
				event.deliver(listener);
			} catch(Exception exception) {
				diagnostics.exceptionOutput(new StringBuffer("Exception: delivering event ").append(event.getType()).toString(), exception);
			}
		}
	}
	
	protected void fireTableCEvent(TableCEvent event) {
		// Delivery runs on a clone, so a listener added during delivery does not change the
		// enumeration in progress. An exception from one listener is logged and the remaining
		// listeners still get the event.
		Vector listeners = (Vector)listenerList.clone();
		for(Enumeration iterator = listeners.elements(); iterator.hasMoreElements();) {
			try {
				event.deliver((TableCListener)iterator.nextElement());
			} catch(Exception exception) {
				diagnostics.exceptionOutput(new StringBuffer("Exception: delivering event ").append(event.getType()).toString(), exception);
			}
		}
	}

	public int getColumnCount() {
		return titles.length;
	}
	
	public String getColumnName(int column) {
		return titles[column];
	}
	
	public Object[] getRowAt(int row) {
		if(row < 0 || row >= tableData.length) return null;
		return tableData[row];
	}
	
	public int getRowCount() {
		return tableData.length;
	}
	
	public Object[] getSelectedObjects() {
		// This needs a selected row, because getSelectedRow() is used directly as the array index.
		return tableData[getSelectedRow()];
	}
	
	public Object[][] getTableData() {
		// This returns the stored array itself, so writes through it bypass repainting and events.
		return tableData;
	}		

	public Object getValueAt(int row, int column) {
		return tableData[row][column];
	}
	
	/**
	 * A row counts as live when the string form of its first cell equals liveStatus.
	 */
	public boolean isLive(Object[] row, String liveStatus){
	    if(row == null){
	    	return false;
	    }
	    if(row[0].toString().equals(liveStatus)){
	    	return true;
	    }
	    else{
	    	return false;
	    }
	}
	
	public boolean isLive(int row, String liveStatus){
	    // A null first cell counts as not live before toString is called.
	    if(getValueAt(row,0) == null){
	    	return false;
	    }
	    if(getValueAt(row,0).toString().equals(liveStatus)){
	    	return true;
	    }
	    else{
	    	return false;
	    }
	}
	
	public void removeAllRows() {
		tableData = new Object[0][0];
		// -1 clears the selection, since no rows remain.
		setSelectedRow(-1);
		resizeAndRepaint();
		TableCEvent tableCEvent = new TableCEvent(TableCEvent.ALL_REMOVED, this);
		fireTableCEvent(tableCEvent);
	}
	
	public void removeRow(int row) {
		if(row < 0 || row >= tableData.length) return;
		TableCEvent tableCEvent = new TableCEvent(TableCEvent.ROW_REMOVED, this);
		tableCEvent.setRow(row);
		// The old row is captured before tableData is replaced, while the index still refers to
		// the removed row.
		tableCEvent.setOldRow(getRowAt(row));
		Object[][] newData = new Object[tableData.length - 1][];
		System.arraycopy(tableData, 0, newData, 0, row);
		System.arraycopy(tableData, row + 1, newData, row, tableData.length - row - 1);
		tableData = newData;
		int selectedRow = getSelectedRow();
		if(selectedRow == row)
			setSelectedRow(-1);
		else if(selectedRow > row)
			setSelectedRow(selectedRow - 1);
		resizeAndRepaint();
		fireTableCEvent(tableCEvent);
	}
	
	public void removeRows(int start, int end) {
		// The range is half-open, from start up to but not including end, and reversed bounds are
		// swapped. With 5 rows, removeRows(1,3) keeps rows 0, 3 and 4. A selection of 2 is
		// cleared, and a selection of 3 becomes 1.
		if(start < 0 || end > tableData.length) return;
		if(end < start) {
			int tmp = end;
			end = start;
			start = tmp;
		}
		Object[][] newData = new Object[tableData.length + start - end][];
		System.arraycopy(tableData, 0, newData, 0, start);
		System.arraycopy(tableData, end, newData, start, tableData.length - end);
		tableData = newData;
		int selectedRow = getSelectedRow();
		if(selectedRow >= start) {
			if(selectedRow < end)
				setSelectedRow(-1);
			else
				setSelectedRow(selectedRow + start - end);
				
		}
		resizeAndRepaint();
	}
	
	public void setRowAt(Object[] value, int row) {
		if(row < 0 || row > tableData.length || value == null) return;
		if(value.length == 0) return;
		// An index equal to the row count appends the row through addRows, so ROW_ADDED fires
		// instead of TABLE_CHANGED.
		if(row == tableData.length) {
			addRows(new Object[][] {value});
			return;
		}
		TableCEvent tableCEvent = new TableCEvent(TableCEvent.TABLE_CHANGED, this);
		tableCEvent.setRow(row);
		tableCEvent.setOldRow(getRowAt(row));
		tableCEvent.setNewRow(value);
		// The caller's array becomes the stored row as it is, and the event keeps its own copies
		// of the old and new rows.
		tableData[row] = value;
		repaintRow(row);
		fireTableCEvent(tableCEvent);		
	}
	
	public void setValueAt(Object value, int row, int column) {
		TableCEvent tableCEvent = new TableCEvent(TableCEvent.TABLE_CHANGED, this);
		tableCEvent.setRow(row);
		// The snapshot is taken before the cell is written, and setOldRow copies the row. That
		// keeps the old value, even though the same row array is updated in place.
		tableCEvent.setOldRow(getRowAt(row));
		tableData[row][column] = value;
		tableCEvent.setNewRow(getRowAt(row));
		repaintRow(row);
		fireTableCEvent(tableCEvent);
	}
}
