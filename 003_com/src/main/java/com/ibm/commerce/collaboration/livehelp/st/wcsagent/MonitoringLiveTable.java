/*
 * Table for the monitoring view whose preferred size is a fixed 100 pixels wide and eight header
 * rows high.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.guiutils.sttable.StTableC;

import java.awt.Dimension;

/**
 * Live table of the monitoring view, sized to eight header heights.
 * 
 */
final class MonitoringLiveTable
    extends StTableC
{

    final Monitoring monitoring;

    MonitoringLiveTable(final Monitoring monitoring,
                      final String[] strs)
    {
        super( strs );
        this.monitoring = monitoring;
    }

    public Dimension getPreferredSize()
    {
        // Reads the header of monitoring.liveTable, so that field must be set before layout; a
        // 20-pixel header gives 160.
        final int prefHeight = monitoring.liveTable.getTableHeader().getPreferredSize().height * 8;

        return new Dimension( 100, prefHeight );
    }

}
