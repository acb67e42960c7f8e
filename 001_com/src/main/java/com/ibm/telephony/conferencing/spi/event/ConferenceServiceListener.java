package com.ibm.telephony.conferencing.spi.event;

import java.util.EventListener;

/**
 * This listener interface enables an application to be notified when a
 * conference service becomes available or unavailable
 */
public interface ConferenceServiceListener extends EventListener
{
    /**
     * Invoked when an ConferenceService has become &quot;available&quot;.
     *
     * A conference service becomes &quot;available&quot; when its start method
     * has been called and when any initialisation/configuration sufficient has been performed.
     *
     * @param   event   event which indicates a state change in a ConferenceService
     */
    public void serviceAvailable(ConferenceServiceEvent event);

    /**
     * Invoked when an ConferenceService is no longer &quot;available&quot;.
     *
     * A conference service becomes &quot;available&quot; when its start method
     * has been called and when any initialisation/configuration sufficient has been performed.
     *
     * A conference service is unavailable when it has been stopped, or has run out of resources.
     *
     * @param   event   event which indicates a state change in a ConferenceService
     */
    public void serviceUnavailable(ConferenceServiceEvent event);

}
