package com.pelrara.sametime.commui;

import java.util.EventListener;

/**
 * Listener for the events of a resolve view.
 */
public interface ResolveViewListener extends EventListener {

    /**
     * On a resolved event getUser is set; on a failed one only getReason is.
     */
    public void resolved(ResolveViewEvent e);

    public void resolveFailed(ResolveViewEvent e);
}
