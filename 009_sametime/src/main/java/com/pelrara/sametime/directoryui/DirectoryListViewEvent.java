package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STObject;

import java.util.Vector;

/**
 * Sent by a DirectoryPanel when the selected entries change (id 1) or an entry is double-clicked
 * (id 2).
 */
public class DirectoryListViewEvent extends STEvent {

    private Vector selectedNodes;
    private STObject doubleClickedNode;

    /**
     * Selection event; getDoubleClickedNode returns null on it.
     */
    public DirectoryListViewEvent(Object source, int id, Vector selectedNodes) {
        super(source, id);
        this.selectedNodes = selectedNodes;
    }

    /**
     * Double-click event; getSelectedNodes returns null on it.
     */
    public DirectoryListViewEvent(Object source, int id, STObject doubleClickedNode) {
        super(source, id);
        this.doubleClickedNode = doubleClickedNode;
    }

    /** The STObjects of the selected entries. */
    public Vector getSelectedNodes() {
        // The stored Vector itself is returned, so a change made through it is seen by every
        // holder of this event.
        return selectedNodes;
    }

    public STObject getDoubleClickedNode() {
        return doubleClickedNode;
    }
}
