package com.pelrara.sametime.core.comparch;

import java.util.EventObject;

/**
 * An event passed through a session's dispatcher; its id tells its kind within its class.
 */
public class STEvent extends EventObject {

    private int id;
    private boolean consumed;

    public STEvent(Object source, int id) {
        super(source);
        this.id = id;
        // An event starts unconsumed, and only setConsumed changes that.
        consumed = false;
    }

    public int getId() {
        return id;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public String toString() {
        return getClass().getName() + "[id=" + id + ", source=" + source + "]";
    }
}
