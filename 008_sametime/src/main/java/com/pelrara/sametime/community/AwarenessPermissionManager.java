package com.pelrara.sametime.community;

/**
 * Receives the awareness permission events of a community (see STBase.createAwarenessPermissionManager).
 */
public class AwarenessPermissionManager
{
    private STBase m_base;

    AwarenessPermissionManager(STBase base)
    {
        m_base = base;
    }

    void processAwarenessPermissionsEvent(AwarenessPermissionEvent event)
    {
        // Listeners see the STBase as the source; the event is then marked handled.
        event.setSource(m_base);
        event.setConsumed(true);
    }
}
