package com.pelrara.sametime.names;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

/**
 * A user's name changed (with the name delimiter in force), or the name delimiter changed.
 */
public class NamesEvent extends STEvent
{
    public static final int NAME_CHANGED = 1;
    public static final int NAME_DELIMITER_CHANGED = 2;

    private STUser user;
    private String nameDelimiter;

    /**
     * A NAME_CHANGED event carries the renamed user and the delimiter in force when the name
     * changed.
     */
    public NamesEvent(Object source, STUser user, String nameDelimiter)
    {
        super(source, NAME_CHANGED);
        this.user = user;
        this.nameDelimiter = nameDelimiter;
    }

    /**
     * Delimiter-only event: no user is set, so getUser() returns null for NAME_DELIMITER_CHANGED.
     */
    public NamesEvent(Object source, String nameDelimiter)
    {
        super(source, NAME_DELIMITER_CHANGED);
        this.nameDelimiter = nameDelimiter;
    }

    public STUser getUser()
    {
        return user;
    }

    public String getNameDelimiter()
    {
        return nameDelimiter;
    }
}
