package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.core.types.STId;

/**
 * A group shown in an awareness tree: a personal (private) group, or a shortcut to a public group
 * of the directory.
 */
public interface STTreeGroup {

    /**
     * STGroup supplies these three methods to both group classes.
     */
    public STId getId();

    public String getName();

    public String getDesc();

    /** Whether the group is shown expanded. */
    public boolean getGroupOpenStatus();

    /** True for a shortcut to a public group, false for a personal group. */
    public boolean isShortcut();
}
