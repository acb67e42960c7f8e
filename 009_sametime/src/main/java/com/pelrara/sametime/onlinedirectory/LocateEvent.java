/*
 * Each constructor fills only the fields of one kind of request or answer and leaves the rest at
 * null, zero or false, so a getter meant for another kind returns that default. The failure
 * constructor sets no request id, so getRequestId is null for failures. Only the single-user
 * request sets the database flag.
 */
package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

/**
 * A request to locate a user (1) or the users of a group (2), or its answer: one located user (-2147483647), the users of a group
 * (-2147483646), or a failure with its reason (-2147483645).
 */
public class LocateEvent extends STEvent {

    /**
     * A boxed id, so a failure event, which carries none, returns null rather than a real id.
     */
    private Integer m_requestId;
    private LocatedUser[] m_locatedUsers;
    private int m_reason;
    private STUser m_user;
    private STGroup m_group;
    private boolean m_fromDatabase;

    public LocateEvent(Object source, int id, int reason) {
        super(source, id);
        m_reason = reason;
    }

    public LocateEvent(Object source, int id, Integer requestId, STUser user, boolean fromDatabase) {
        super(source, id);
        m_requestId = requestId;
        m_user = user;
        m_fromDatabase = fromDatabase;
    }

    public LocateEvent(Object source, int id, Integer requestId, STGroup group) {
        super(source, id);
        m_requestId = requestId;
        m_group = group;
    }

    /**
     * The array constructor must run first, so the user is copied afterwards and getUser then
     * works for a one-user answer as it does for a request.
     */
    public LocateEvent(Object source, int id, Integer requestId, LocatedUser locatedUser) {
        this(source, id, requestId, new LocatedUser[] { locatedUser });
        m_user = locatedUser.getUser();
    }

    public LocateEvent(Object source, int id, Integer requestId, LocatedUser[] locatedUsers) {
        super(source, id);
        m_requestId = requestId;
        m_locatedUsers = locatedUsers;
    }

    public Integer getRequestId() {
        return m_requestId;
    }

    public STUser getUser() {
        return m_user;
    }

    public STGroup getGroup() {
        return m_group;
    }

    public boolean isRetrievingServerFromDB() {
        return m_fromDatabase;
    }
}
