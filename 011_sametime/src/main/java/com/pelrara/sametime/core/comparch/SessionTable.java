/*
 * Process-wide registry of sessions by id, held in one instance created when the class loads and
 * reached through getSessionTable.
 */
package com.pelrara.sametime.core.comparch;

import com.pelrara.sametime.core.util.Debug;

import java.util.Hashtable;

public class SessionTable {

    private Hashtable sessions;
    private static SessionTable instance = new SessionTable();

    public static SessionTable getSessionTable()
    {
        return instance;
    }

    public STSession getSession(String sessionId)
    {
        // Returns null for an unknown id, which STSession relies on when choosing a free generated
        // id.
        return (STSession)sessions.get(sessionId);
    }

    protected SessionTable()
    {
        sessions = new Hashtable();
    }

    protected void registerSession(String sessionid, STSession session)
        throws DuplicateObjectException
    {
        if(sessions.get(sessionid) != null) {
            // An id already present is rejected and the earlier session stays registered.
            throw new DuplicateObjectException((new StringBuffer()).append("Session ").append(session).append("is already registered").toString());
        } else {
            sessions.put(sessionid, session);
            return;
        }
    }

    protected void unregisterSession(String s)
    {
        Debug.assert_(sessions.get(s) != null);
        sessions.remove(s);
    }
}
