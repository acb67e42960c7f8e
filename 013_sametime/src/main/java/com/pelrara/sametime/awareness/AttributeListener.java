package com.pelrara.sametime.awareness;

import java.util.EventListener;

/**
 * Receives the attribute events of a watch list.
 */
public interface AttributeListener extends EventListener
{
    public void attrChanged(AttributeEvent event);

    public void attrRemoved(AttributeEvent event);

    public void queryAttrContentFailed(AttributeEvent event);

    public void attrContentQueried(AttributeEvent event);
}
