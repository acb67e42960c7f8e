package com.pelrara.sametime.core.comparch;

/**
 * Base for components: a named part of a session that receives the session's events and whose API
 * is registered with the session.
 */
public class STComp extends STCompPart implements STCompApi {

    public STComp(String name, STSession session)
        throws DuplicateObjectException
    {
        // Throws DuplicateObjectException when the name is already taken.
        super(name, session);
    }
}
