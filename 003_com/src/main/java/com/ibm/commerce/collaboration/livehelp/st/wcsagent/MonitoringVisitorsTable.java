package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.guiutils.sttable.StTableC;

import java.awt.Dimension;

/**
 * Visitors table of the monitoring view, sized to ten header heights.
 * 
 */
final class MonitoringVisitorsTable
    extends StTableC
{

    /**
     * Its visitorsTable header sets this table's height.
     */
    final Monitoring monitoring;

    MonitoringVisitorsTable(final Monitoring monitoring,
                       final String[] strs)
    {
        super( strs );
        this.monitoring = monitoring;
    }

    /**
     * The height is ten header rows of the monitoring visitors table; the width of 100 is a
     * minimum hint.
     */
    public Dimension getPreferredSize()
    {
        // For example, a 20-pixel header gives 200 pixels.
        final int prefHeight = monitoring.visitorsTable.getTableHeader().getPreferredSize().height * 10;

        return new Dimension( 100, prefHeight );
    }

}
