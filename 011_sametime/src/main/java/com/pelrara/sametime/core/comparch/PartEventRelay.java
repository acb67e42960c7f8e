/*
 * Adapts one STCompPart to the STEventListener interface, forwarding both callbacks to it
 * unchanged.
 */
package com.pelrara.sametime.core.comparch;

class PartEventRelay implements STEventListener {

    public void processSTEvent(STEvent stevent) {
        part.processSTEvent(stevent);
    } // processSTEvent(STEvent)

    public void componentLoaded(STCompApi compapi)
    {
        part.componentLoaded(compapi);
    }

    final STCompPart part;

    PartEventRelay(STCompPart part)
        throws DuplicateObjectException
    {
        this.part = part;
        // Fails with NullPointerException when part is null.
        this.part.getClass();
    }
}
