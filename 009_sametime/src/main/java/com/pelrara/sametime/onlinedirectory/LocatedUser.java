package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

/**
 * A user the online directory located: the user's id and the id it was found under (a login id
 * when the user is online).
 */
public class LocatedUser {

    private STId m_userId;
    private STId m_locatedId;
    private boolean m_isLoginId;

    public LocatedUser(STId userId, STId locatedId, boolean isLoginId) {
        m_userId = userId;
        m_locatedId = locatedId;
        m_isLoginId = isLoginId;
    }

    public STUser getUser() {
        return new STUser(m_userId, "", "");
    }
}
