package com.pelrara.sametime.guiutils.tree;

import java.util.Hashtable;

/**
 * Each method receives the column, so one provider can serve several columns.
 */
public interface ContentProvider
{
    /**
     * Retrieve the header of a particular column
     *
     * @param column	the current column
     *
     * @return the CellData that contains the header of the column
     */
    CellData getColumnHeader(ColumnAttributes column);

    /**
     * Retrieve the CellData that must be displayed in front of EmptyNode.
     *
     * @param column	the current column
     *
     * @return the CellData
     */
    CellData    getEmptyContent    (ColumnAttributes column);

    /**
     * Retrieve the CellData that must be displayed under the column.
     * the contents is a list of objects.
     *
     * @param column	the current column
     * @param contents	the contents of the data
     *
     * @return the CellData that contains the data
     */
    CellData    getContent(ColumnAttributes column, Hashtable contents);
}
