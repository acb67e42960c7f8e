package com.pelrara.sametime.core.comparch;

/**
 * Sent by STSession to all components: id 0 starts them, id 1 stops them.
 */
public class STCompEvent extends STEvent {

    /**
     * Use id 0 to start the components and id 1 to stop them.
     */
    public STCompEvent(Object source, int id) {
        super(source, id);
    }
}
