package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.guiutils.sttable.StTableC;

import java.awt.Dimension;

/**
 * Visitor data table of a session, sized to three header heights.
 * 
 */
final class IMSessionClosure
    extends StTableC
{

    final IMSession session;

    IMSessionClosure(final IMSession session2,
                     final String[] strs)
    {
        super( strs );
        session = session2;
    }

    /**
     * The height is three header rows of the session's visitor data table; the width of 100 is a
     * minimum hint.
     */
    public Dimension getPreferredSize()
    {
        final int prefHeight = session.visitorDataTable.getTableHeader().getPreferredSize().height * 3;

        return new Dimension( 100, prefHeight );
    }

}
