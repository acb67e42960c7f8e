/*
 * Relays the four events of the open directory (opened, open failed, entries queried, entries
 * query failed) to the matching DirectoryPanel handlers. The panel attaches this listener to
 * whichever directory is current and detaches it when switching directories or shutting down.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.directory.DirectoryEvent;
import com.pelrara.sametime.directory.DirectoryListener;

class EntriesForwarder implements DirectoryListener {
    final DirectoryPanel panel;

    public void entriesQueryFailed(DirectoryEvent e) {
        panel.handleEntriesQueryFailed(e);
    }

    public void directoryOpened(DirectoryEvent e) {
        panel.handleDirectoryOpened(e);
    }

    EntriesForwarder(DirectoryPanel panel) {
        this.panel = panel;
    }

    public void entriesQueried(DirectoryEvent e) {
        panel.handleEntriesQueried(e);
    }

    public void directoryOpenFailed(DirectoryEvent e) {
        panel.handleOpenFailed(e);
    }
}
