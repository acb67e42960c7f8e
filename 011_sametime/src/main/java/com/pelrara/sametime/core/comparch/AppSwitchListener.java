package com.pelrara.sametime.core.comparch;

/**
 * Implemented by applications sharing one session, told when their dispatcher becomes or stops
 * being the running one.
 */
public interface AppSwitchListener {
    /**
     * Called on particular application if it has "switched in"
     * to becoming the new master.
     */
    public void newMasterApplet();

    /**
     * Called on particular application if it is about to go down
     * as a slave.
     */
    public void masterAppletGoingDown();
}
