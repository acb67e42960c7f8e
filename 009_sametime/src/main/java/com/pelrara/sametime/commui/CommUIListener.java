package com.pelrara.sametime.commui;

import java.util.EventListener;

/**
 * Listener for the results of CommUI.resolve.
 */
public interface CommUIListener extends EventListener {

    /**
     * Called when CommUI.resolve found a user; resolveFailed is called when it did not.
     */
    public void resolved(CommUIEvent event);

    public void resolveFailed(CommUIEvent event);
}
