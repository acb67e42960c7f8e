package com.pelrara.sametime.core.comparch;

/**
 * Base for the implementation side of a component; it receives the session's events like the
 * component it serves.
 */
public class STCompImpl extends STCompPart {

    public STCompImpl(String name, STSession session)
        throws DuplicateObjectException
    {
        // Throws DuplicateObjectException when the name is already taken.
        super(name, session);
    }
}
