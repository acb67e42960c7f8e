package com.ibm.telephony.conferencing.spi.event;

import com.ibm.telephony.conferencing.spi.AbstractConferenceService;
import com.ibm.telephony.conferencing.spi.AbstractPropertyContainer;

import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Event to indicate a state change in a ConferenceService
 */
public class ConferenceServiceEvent extends EventObject
{
    /**
     * Definition of undefined event
     */
    public static final int UNDEFINED_EVENT               = 0;

    /**
     * Definition of a service available event
     */
    public static final int SERVICE_AVAILABLE_EVENT       = 3;

    /**
     * Definition of a service unavailable event
     */
    public static final int SERVICE_UNAVAILABLE_EVENT     = 4;

    private static final Logger logger = Logger
        .getLogger(ConferenceServiceEvent.class.getName());

    /**
     * The event code
     */
    private int type = 0;

    /**
     * The ID of the ConferenceService which raised the event
     */
    private String serviceProviderId = null;

    /**
     * Constructs a prototypical ConferenceServiceEvent
     *
     * @param eventType the code of the type of event being created
     * @param source the object raising the event
     */
    public ConferenceServiceEvent(int eventType, Object source)
    {
        super(source);
        type = eventType;
        // Only an AbstractConferenceService source gives a provider ID; any other source, or null,
        // leaves it null.
        if (source != null && source instanceof AbstractConferenceService)
        {
            serviceProviderId = ((AbstractConferenceService)source).getId();
        }
    }

    /**
     * Gets the type of event as the integer code
     *
     * @return the event type code
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the ID of the conference service provided - this is not the
     * ID of an owner conference. This is because a service event may be
     * related to a whole service and not just one conference.
     *
     * @return the ID of the service provider raising the event
     */
    public String getServiceProviderId()
    {
        return serviceProviderId;
    }

    /**
     * Delivers an event to a ConferenceServiceListener by calling the
     * listener method matching the event type.
     *
     * @param listener the listener to deliver to
     */
    public void deliver(ConferenceServiceListener listener)
    {
        // Codes other than the two service codes, including UNDEFINED_EVENT, reach no listener and
        // are only logged as warnings.
        switch (getType())
        {
            case SERVICE_AVAILABLE_EVENT:
                listener.serviceAvailable(this);
                break;
            case SERVICE_UNAVAILABLE_EVENT:
                listener.serviceUnavailable(this);
                break;
            default:
                // The log record names AbstractPropertyContainer as its source class, so filters
                // on this class name will not match it.
                logger.logp(Level.WARNING, 
                            AbstractPropertyContainer.class.getName(), 
                            "deliver", 
                            "Unhandled event " + this);
                break;
        }
    }
}
