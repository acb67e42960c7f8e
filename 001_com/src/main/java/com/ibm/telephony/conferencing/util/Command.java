package com.ibm.telephony.conferencing.util;

/**
 * Used by the CommandDispatcher objects to lauch and control the running of
 * asynchronous operations.
 */
public interface Command
{
    /**
     * Get the name of the command
     *
     * @return the command's name.
     */
    public String getName();

    /**
     * Get the id of the command
     *
     * @return the unique id of the command
     */
    public String getId();

    /**
     * Invoke the action of this command
     */
    public void process();
}
