/*
 * Callback for completed activity attributes, invoked through
 * STActivityAttributeManagerEvent.deliver.
 */
package com.pelrara.sametime.util.event;

public abstract interface STActivityAttributeManagerListener
{
 public abstract void attributesCompleted(STActivityAttributeManagerEvent event);
}
