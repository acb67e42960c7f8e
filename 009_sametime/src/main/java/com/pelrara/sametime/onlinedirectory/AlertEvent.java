package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

/**
 * A request to be alerted when a user comes online (1), or the alert (-2147483647) that such a
 * user came online.
 */
public class AlertEvent extends STEvent {

    private LocatedUser m_locatedUser;
    private STUser m_user;

    public AlertEvent(Object source, int id, STUser user) {
        super(source, id);
        m_user = user;
    }

    public AlertEvent(Object source, int id, LocatedUser locatedUser) {
        this(source, id, locatedUser.getUser());
        m_locatedUser = locatedUser;
    }

    public STUser getUser() {
        return m_user;
    }
}
