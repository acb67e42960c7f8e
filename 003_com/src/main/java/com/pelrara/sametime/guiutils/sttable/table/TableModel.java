/*
 * This is the read-only view that StTable, TableColumn and TableRenderer use to get titles, counts
 * and cell values.
 */
package com.pelrara.sametime.guiutils.sttable.table;

public interface TableModel {
	public int getColumnCount();
	public int getRowCount();
	public Object getValueAt(int row, int column);
	public String getColumnName(int column);
}
