package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.core.types.STUserStatus;

/**
 * A copy of a watched user whose status the tree sets itself, to show the user offline when the
 * awareness service goes down.
 */
class STFakedWatchedUser extends STWatchedUser {

    /**
     * Copies id, name, description, group and status into a separate object, so later changes to
     * the real user do not reach it.
     */
    STFakedWatchedUser(STWatchedUser user) {
        super(user.getId(), user.getName(), user.getDesc());
        setGroup(user.getGroup());
        super.setStatus(user.getStatus());
    }

    /**
     * Only delegates to STWatchedUser; the tree calls it to show the copy offline.
     */
    public void setStatus(STUserStatus status) {
        super.setStatus(status);
    }
}
