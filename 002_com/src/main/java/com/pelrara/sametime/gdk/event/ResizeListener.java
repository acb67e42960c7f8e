package com.pelrara.sametime.gdk.event;

/**
 * Callback for ResizeEvent reports.
 */
public interface ResizeListener {
    /**
     * React on a resize event report.
     * @param event   The event that should be responded. 
     * @see ResizeEvent
     */
    void handleEvent(ResizeEvent event);
}
