package com.pelrara.sametime.awareness;

import java.util.EventListener;

/**
 * Receives the results of changing or removing one's own attributes.
 */
public interface MyAttributeListener extends EventListener
{
    public void myAttrChanged(AttributeEvent event);

    public void myAttrRemoved(AttributeEvent event);

    public void changeMyAttrFailed(AttributeEvent event);

    public void removeMyAttrFailed(AttributeEvent event);
}
