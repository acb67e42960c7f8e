package com.pelrara.sametime.util.event;

/**
 * Allows you to handle Activity events and only to implement the function needed
 * 
 * 
 */
public abstract class STActivityAttributeManagerAdapter implements 
	STActivityAttributeManagerListener 
{
	/**
	 * Empty on purpose; subclasses override only the callbacks they handle.
	 */
	public void attributesCompleted( STActivityAttributeManagerEvent ev ) {}
}
