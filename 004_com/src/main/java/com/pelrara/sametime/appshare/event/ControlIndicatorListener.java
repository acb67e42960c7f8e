/*
 * Receives a ControlIndicatorEvent whenever the controlling user changes.
 */
package com.pelrara.sametime.appshare.event;

public interface ControlIndicatorListener
{

    public abstract void controllingUserChanged(ControlIndicatorEvent controlindicatorevent);
}
