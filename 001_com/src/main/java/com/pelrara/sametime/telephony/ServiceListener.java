package com.pelrara.sametime.telephony;

/**
 * Callbacks used by ServiceLauncher to learn about service start and stop.
 */
public interface ServiceListener {


    /**
     * Called when the service has started and is ready to handle requests
     */
    public void serviceStarted();



    /**
     * Called when the service has stopped
     */
    public void serviceStopped();

}
