package com.pelrara.sametime.names;

import java.util.EventListener;

/**
 * Learns of changed user names and of a changed name delimiter.
 */
public interface NamesServiceListener extends EventListener
{
    public void nameChanged(NamesEvent event);

    /**
     * Gets delimiter-only events, whose getUser() is null.
     */
    public void nameDelimiterChanged(NamesEvent event);
}
