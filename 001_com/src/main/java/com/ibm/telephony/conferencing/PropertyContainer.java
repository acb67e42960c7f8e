package com.ibm.telephony.conferencing;

import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import com.ibm.telephony.conferencing.event.PropertyContainerListener;

/**
 * An object that holds Properties (a conference or a user) and tells its listeners when one
 * changes.
 */
public interface PropertyContainer
{
	/**
	 * Ask for a property to be set; the outcome comes back through the handler.
	 */
	public void setProperty(Property property, ConferenceResponseHandler handler);

	/**
	 * Returns a copy of the named property, or null.
	 */
	public Property getProperty(String name);

	/**
	 * Listeners are told of each change through a PropertyContainerEvent of type 1.
	 */
	public void addPropertyContainerListener(PropertyContainerListener listener);

	/**
	 * The listener gets no change events after this.
	 */
	public void removePropertyContainerListener(PropertyContainerListener listener);
}
