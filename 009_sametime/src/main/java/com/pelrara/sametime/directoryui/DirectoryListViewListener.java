package com.pelrara.sametime.directoryui;

import java.util.EventListener;

/**
 * Listener for the events of a DirectoryPanel.
 */
public interface DirectoryListViewListener extends EventListener {

    /**
     * selectionChanged reads getSelectedNodes; nodeDoubleClicked reads getDoubleClickedNode.
     */
    public void selectionChanged(DirectoryListViewEvent e);

    public void nodeDoubleClicked(DirectoryListViewEvent e);
}
