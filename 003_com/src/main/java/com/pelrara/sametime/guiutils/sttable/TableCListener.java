/*
 * StTableC calls these back, and TableCEvent.deliver calls one of the four methods, chosen by the
 * event type.
 */
package com.pelrara.sametime.guiutils.sttable;

public interface TableCListener {
    public void tableUpdated(TableCEvent event);
    public void tableRowAdded(TableCEvent event);
    public void tableRowRemoved(TableCEvent event);
    public void tableAllRemoved(TableCEvent event);
}
