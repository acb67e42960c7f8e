package com.pelrara.sametime.core.types;

/**
 * A server of the community.
 */
public class STServer extends STObjectImpl
{
    public STServer(STId id, String name, String desc)
    {
        // Same fields as STGroup; only the class tells the two apart.
        super(id, name, desc);
    }
}
