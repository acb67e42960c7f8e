/*
 * Visitor data table of a session whose preferred size is a fixed 100 pixels wide and three header
 * rows high.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.guiutils.sttable.StTableC;

import java.awt.Dimension;

/**
 * Visitor data table of a session, sized to three header heights.
 * 
 */
final class VisitorDataTable
    extends StTableC
{

    final IMSession session;

    VisitorDataTable(final IMSession session,
                     final String[] strs)
    {
        super( strs );
        this.session = session;
    }

    public Dimension getPreferredSize()
    {
        // Reads the header of session.visitorDataTable, so that field must be set before layout; a
        // 20-pixel header gives 60.
        final int prefHeight = session.visitorDataTable.getTableHeader().getPreferredSize().height * 3;

        return new Dimension( 100, prefHeight );
    }

}
