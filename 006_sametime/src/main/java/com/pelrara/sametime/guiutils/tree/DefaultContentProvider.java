package com.pelrara.sametime.guiutils.tree;

import java.util.Hashtable;

public class DefaultContentProvider implements ContentProvider
{
    private Hashtable contentTable;
    private CellData      columnHeader;
    private CellData      emptyContent;

    /**
     * The column argument is ignored; every column gets the table passed to the constructor.
     */
    public Hashtable getContentTable(ColumnAttributes column) {
        Hashtable contentTable = this.contentTable;

        return contentTable;
    }

    public CellData getColumnHeader(ColumnAttributes column) {
        return columnHeader;
    }

    public CellData getEmptyContent(ColumnAttributes column) {
        return emptyContent;
    }


    /**
     *
     * Construct a DefaultContentProvider
     *
     * @param columnHeader	the title of the column
     * @param contentTable	hashtable assignig to any object its assossicated CellData
     * @param emptyContent	the default content when no data is associated to an object
     */
    public DefaultContentProvider(CellData columnHeader, Hashtable contentTable, CellData emptyContent)
    {
        this.columnHeader	= columnHeader;
        this.contentTable	= contentTable;
        this.emptyContent	= emptyContent;
    }

    public CellData getContent(ColumnAttributes column, Hashtable contents)
    {
        CellData cellData;

        // Null contents give emptyContent. A key missing from contentTable also gives
        // emptyContent.
        if (contents == null)
            return emptyContent;

        // Empty contents give emptyContent. Only the first value found is used, and Hashtable
        // order is unspecified.
        java.util.Enumeration elements = contents.elements();
        if (!elements.hasMoreElements())
            return emptyContent;
        cellData = (CellData)contentTable.get(elements.nextElement());
        if (cellData == null)
            cellData = emptyContent;

        return cellData;
    }
};
