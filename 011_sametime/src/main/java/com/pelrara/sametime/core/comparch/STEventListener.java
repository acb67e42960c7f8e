/*
 * Callbacks that a MessageDispatcher makes on each registered listener.
 */
package com.pelrara.sametime.core.comparch;

public interface STEventListener {

    public void processSTEvent(STEvent stevent);

    public void componentLoaded(STCompApi compapi);
}
