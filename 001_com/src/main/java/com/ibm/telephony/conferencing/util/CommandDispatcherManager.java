package com.ibm.telephony.conferencing.util;

/**
 * Interface that allows clients to recieve a single or shared CommandDispatcher 
 * The dispatcher must be explicitly retained to ensure that it is not shut down
 * prematurely.  When a client has finished using the dispatcher it should 
 * release it
 */
public interface CommandDispatcherManager
{
    public void start();
    public void stop();
    
    /**
     * A dispatcher obtained here should be retained before use and released once done, so that it
     * is not shut down while still in use.
     */
    public CommandDispatcher getCommandDispatcher();
    public void retainDispatcher(CommandDispatcher commandDispatcher);
    public void releaseDispatcher(CommandDispatcher commandDispatcher);
}
