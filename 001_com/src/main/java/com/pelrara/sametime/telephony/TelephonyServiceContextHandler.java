package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.spi.ConferenceServiceContext;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.ibm.telephony.conferencing.util.CommandDispatcherManager;

/**
 * This class provides various plugins with the context
 * necessary to manage the workflow for themselves and what
 * they are managing
 *
 */
public class TelephonyServiceContextHandler implements ConferenceServiceContext {

    //The user name prefix
    private String audioUserNamePrefix;
    //The Dispatcher manager to be used by callers.
    private CommandDispatcherManager dispatcherManager;
    //The adapter context
    private Object internalAdapterContext;

    /**
     *
     * @param audioUserNamePrefix String
     * @param dispatcherManager CommandDispatcherManager
     * @param internalAdapterContext Object
     */
    public TelephonyServiceContextHandler(String audioUserNamePrefix, CommandDispatcherManager dispatcherManager, Object internalAdapterContext) {
        // Holds what it is given and does not check for null.
        super();
        this.audioUserNamePrefix = audioUserNamePrefix;
        this.dispatcherManager = dispatcherManager;
        this.internalAdapterContext = internalAdapterContext;
    }

    public String getAudioUserNamePrefix() {
        return audioUserNamePrefix;
    }

    /**
     * Delegates each call to the manager, so which dispatcher comes back is up to the manager.
     */
    public CommandDispatcher getNextCommandDispatcher() {
        return dispatcherManager.getCommandDispatcher();
    }

    public Object getInternalAdapterContext() {
        return internalAdapterContext;
    }
}
