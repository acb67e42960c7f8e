package com.ibm.telephony.conferencing.event;

import com.ibm.telephony.conferencing.Property;
import java.util.EventObject;

/**
 * Tells PropertyContainerListeners that a property of the source container changed. Type 1 is a
 * property change.
 */
public class PropertyContainerEvent extends EventObject
{
	private int type = 0;
	private Property property = null;

	/**
	 * type 1 is a property change; source is the container, property the one that changed.
	 */
	public PropertyContainerEvent(int type, Property property, Object source)
	{
		super(source);
		this.type = type;
		this.property = property;
	}

	public int getType()
	{
		return type;
	}

	public Property getProperty()
	{
		return property;
	}

	public String toString()
	{
		return "Type: " + type + " Property: " + property;
	}
}
