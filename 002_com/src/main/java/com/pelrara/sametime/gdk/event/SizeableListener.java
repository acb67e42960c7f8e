package com.pelrara.sametime.gdk.event;

/**
 * SizeableEvent.deliver picks which of these two methods to call from the event type.
 */
public interface SizeableListener {
    /**
     * Fired when the size of this component has changed.
     * @param evt   The event that represent this event.
     */ 
    public abstract void sizeChanged(SizeableEvent evt);
    
    /**
     * Fired when the rendering mode of this component has changed.
     * @param evt   The event that represent this event.
     */ 
    public abstract void modeChanged(SizeableEvent evt);
}
