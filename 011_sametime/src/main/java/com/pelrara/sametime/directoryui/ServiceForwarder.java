/*
 * Relays directory service events to the panel: availability starts a query for all directories,
 * while the query's success, its failure and loss of the service each go to their own handler.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.directory.DirectoryEvent;
import com.pelrara.sametime.directory.DirectoryServiceListener;

class ServiceForwarder implements DirectoryServiceListener {
    final DirectoryPanel panel;

    public void serviceUnavailable(DirectoryEvent e) {
        panel.handleServiceUnavailable(e);
    }

    public void serviceAvailable(DirectoryEvent e) {
        panel.onServiceAvailable(e);
    }

    public void allDirectoriesQueried(DirectoryEvent e) {
        panel.handleAllDirectoriesQueried(e);
    }

    public void allDirectoriesQueryFailed(DirectoryEvent e) {
        panel.handleAllDirectoriesQueryFailed(e);
    }

    ServiceForwarder(DirectoryPanel panel) {
        this.panel = panel;
    }
}
