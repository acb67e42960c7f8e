package com.pelrara.sametime.awarenessui;

/**
 * Gets the awareness events of an AwarenessModel, for the view showing it.
 */
interface AwarenessModelListener {

    /**
     * Called by the model for each awareness change the view has to show.
     */
    public void processAwarenessViewEvent(AwarenessViewEvent e);
}
