package com.pelrara.sametime.guiutils.tree;

import java.util.Hashtable;

/**
 * Returns the same header, table and empty content for every column; the column attributes are
 * ignored.
 */
public class DefaultContentProvider implements ContentProvider {
	private CellData m_columnHeader;
	private Hashtable m_contentTable;
	private CellData m_emptyContent;

	public DefaultContentProvider(CellData columnHeader, Hashtable contentTable, CellData emptyContent)
	{
		this.m_columnHeader = columnHeader;
		this.m_contentTable = contentTable;
		this.m_emptyContent = emptyContent;
	}	
	
	public CellData getColumnHeader(ColumnAttributes attr)
	{
		return m_columnHeader;
	}

	public CellData getContent(ColumnAttributes attr, Hashtable itemKeysMap)
	{
		if (null == itemKeysMap)
		{
			return m_emptyContent;
		}
		
		// Only one value of the map is used as the lookup key; Hashtable order is unspecified. An
		// empty map or a key missing from the table gives the empty content.
		if (itemKeysMap.isEmpty())
		{
			return m_emptyContent;
		}
		Object firstKey = itemKeysMap.elements().nextElement();
		CellData content = (CellData) m_contentTable.get(firstKey);
		return content == null ? m_emptyContent : content;
	}

        public Hashtable getContentTable(ColumnAttributes attr)
        {
                return m_contentTable;
        }

        public CellData getEmptyContent(ColumnAttributes attr)
        {
                return m_emptyContent;
        }
}
