package com.pelrara.sametime.community;

import com.pelrara.sametime.core.types.STUser;

/**
 * Users that requested to see this user's status (id 0x80000001), whose acceptance was
 * acknowledged (0x80000002) or who cancelled their request (0x80000003).
 */
public class AwarenessPermissionEvent extends CommunityEvent
{
    private STUser[] m_users;

    AwarenessPermissionEvent(Object source, int id, STUser[] users)
    {
        super(source, id);
        // The array is kept as given, not copied.
        m_users = users;
    }
}
