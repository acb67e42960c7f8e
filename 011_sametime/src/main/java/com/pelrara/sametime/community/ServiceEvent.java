package com.pelrara.sametime.community;

import com.pelrara.sametime.core.util.Debug;

/**
  * This is the event used for the sensing of
  * different community services.
  * This allows the application to discover which of the registered
  * services the server provides.
  */
public class ServiceEvent extends CommunityEvent{
    private int serviceType = -1;
    public static final int SERVICE_SENSED = -2147483647;

    /**
     * @return The service type.
     */
    public int getServiceType(){
        return serviceType;
    }

    ServiceEvent(Object source, int id, int serviceType) {
        super(source, id);
        // Only the sensed notification and the sense request (id 1) are valid ids for this event.
        Debug.assert_(id == SERVICE_SENSED || id == 1);
        this.serviceType = serviceType;
    }

    
}
