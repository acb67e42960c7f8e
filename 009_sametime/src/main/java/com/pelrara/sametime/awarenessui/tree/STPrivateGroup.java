package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

/**
 * A personal group of the awareness tree, which holds its users itself.
 */
public class STPrivateGroup extends STGroup implements STTreeGroup {

    private boolean open;
    /**
     * Kept as given and returned as is, so changes a caller makes to the array show in the group.
     */
    private STUser[] users;

    /**
     * users is stored unchecked; getUsersInGroup hands back exactly this value, even null.
     */
    public STPrivateGroup(STId id, String name, String desc, boolean open, STUser[] users) {
        super(id, name, desc);
        this.open = open;
        this.users = users;
    }

    public STUser[] getUsersInGroup() {
        return users;
    }

    public boolean getGroupOpenStatus() {
        return open;
    }

    /**
     * Always false, because a personal group is never a shortcut.
     */
    public boolean isShortcut() {
        return false;
    }
}
