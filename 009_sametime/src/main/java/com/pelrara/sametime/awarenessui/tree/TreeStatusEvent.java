package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.StatusEvent;

/**
 * A status change the tree makes itself, for users it shows offline.
 */
class TreeStatusEvent extends StatusEvent {

    TreeStatusEvent(Object source, STWatchedUser[] users) {
        // Raised as an ordinary USERS_STATUS_CHANGED, so listeners handle it like a status change
        // from the server.
        super(source, USERS_STATUS_CHANGED, null, users);
    }
}
