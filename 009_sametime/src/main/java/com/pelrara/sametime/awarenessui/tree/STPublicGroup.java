package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;

/**
 * A shortcut to a public group of the directory; the server supplies its users.
 */
public class STPublicGroup extends STGroup implements STTreeGroup {

    /**
     * Only the expanded state is kept here; the members come from the server, not from this
     * object.
     */
    private boolean open;

    public STPublicGroup(STId id, String name, String desc, boolean open) {
        super(id, name, desc);
        this.open = open;
    }

    public boolean getGroupOpenStatus() {
        return open;
    }

    /**
     * Always true, because this group is a shortcut to a public group.
     */
    public boolean isShortcut() {
        return true;
    }
}
