package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STObject;

import java.util.Hashtable;

/**
 * An object watched by the awareness service (a user or a server), with the attributes it
 * publishes, keyed by attribute key (Integer).
 */
public interface STWatchedObject extends STObject, Cloneable
{
    public Hashtable getAttributes();

    /**
     * Public, so a watched object can be copied through the interface.
     */
    public Object clone();
}
