package com.ibm.telephony.conferencing.util;

/**
 * Dispatcher that processes posted commands asynchronously.
 * All asynchronous commands issued on a Conference and its parties are 
 * processed 
 * serially in the order accepted.
 * 
 */
public interface CommandDispatcher
{
    /**
     * Start the dispatcher
     */
    public void start();
    
    /**
     * Stop the dispaatcher
     */
    public void stop();

    /**
     * Post a command to the dispatcher
     * 
     * This method is asynchronous and will return immediately.
     * 
     * @param command a command to be processed
     */
    public void postCommand(Runnable command);
}
