package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.ConferenceManager;
import com.ibm.telephony.conferencing.util.CommandDispatcherManager;

/**
 * This is the context provided to the telephony plugin during its
 * initialization
 *
 */
public interface PluginContext {


    /**
     * Get telephony plugin name
     * @return String plugin name
     */
    public String getActivityType();
    
    /**
     * Get the command dispatcher manager
     *
     * @return CommandDispatcherManager
     */
    public CommandDispatcherManager getCommandDispatcherManager();
    
    /**
     * Gets the conference manager to use
     *
     * @return ConferenceManager
     */
    public ConferenceManager getConferenceManager();
   

    /**
     * Gets the property
     * @param propertyName String
     * @return String
     */
    public String getProperty(String propertyName);

    /**
     * Gets the property
     * @param propertyName String
     * @param defaultValue String
     * @return String
     */
    public String getProperty(String propertyName, String defaultValue);

}
