package com.pelrara.sametime.core.types;

/**
 * An object of the community (user, group, server) named by an STId.
 */
public interface STObject
{
    /**
     * Privacy lists use this as the key for their members.
     */
    public STId getId();

    public String getName();

    public String getDesc();
}
