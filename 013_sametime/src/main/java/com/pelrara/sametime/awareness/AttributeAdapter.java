package com.pelrara.sametime.awareness;

/**
 * An AttributeListener that ignores every event; extend it to handle only some.
 */
public class AttributeAdapter implements AttributeListener
{
    /**
     * Empty on purpose; override only the callbacks needed.
     */
    public void attrChanged(AttributeEvent event) {}

    public void attrRemoved(AttributeEvent event) {}

    public void queryAttrContentFailed(AttributeEvent event) {}

    public void attrContentQueried(AttributeEvent event) {}
}
