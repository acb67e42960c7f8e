/*
 * TableCEvent describes one change to StTableC: its type, the affected row index, and copies of
 * the row before and after the change. deliver turns the type into a call to the matching
 * TableCListener method.
 */
package com.pelrara.sametime.guiutils.sttable;

import com.ibm.commerce.collaboration.livehelp.st.util.STEvent;

public class TableCEvent extends STEvent {
	public static final int TABLE_CHANGED	= 1;
	public static final int ROW_ADDED		= 2;
	public static final int ROW_REMOVED		= 3;
	public static final int ALL_REMOVED	= 4;
	
	private String wcsCustomerId = null;
	private String wcsCustomerNewId = null;
	/**
	 * The value stays -1 unless setRow is called, as with ALL_REMOVED events.
	 */
	private int aRow = -1;
	private Object[] oldRow;
	private Object[] newRow;
	
	public TableCEvent(int eventType, Object source) {
		super(eventType, source);
	}
	
	public void deliver(TableCListener listener) {
		// A type outside the four constants reaches no listener method.
		switch(getType()) {
			case TABLE_CHANGED:
				listener.tableUpdated(this);
				break;
				
			case ROW_ADDED:
				listener.tableRowAdded(this);
				break;
			
			case ROW_REMOVED:
				listener.tableRowRemoved(this);
				break;
			
			case ALL_REMOVED:
				listener.tableAllRemoved(this);
				break;
		}
	}
	public void setRow(int row) {
		aRow = row;
	}
	
	public int getRow() {
		return aRow;
	}

	public void setOldRow(Object[] row) {
		// The element references are copied into a new array, so later writes to the table's row
		// array do not change this snapshot.
		oldRow = new Object[row.length];
		for(int i = 0; i < row.length; i++)
			oldRow[i] = row[i];
	}
	
	public Object[] getOldRow() {
		return oldRow;
	}

	public void setNewRow(Object[] row) {
		newRow = new Object[row.length];
		for(int i = 0; i < row.length; i++)
			newRow[i] = row[i];
	}
	
	public Object[] getNewRow() {
		return newRow;
	}
}
