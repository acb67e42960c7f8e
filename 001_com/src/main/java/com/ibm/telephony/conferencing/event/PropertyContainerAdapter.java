/*
 * Gives PropertyContainerListener an empty propertyChanged, so subclasses override only what they
 * need.
 */
package com.ibm.telephony.conferencing.event;

public abstract class PropertyContainerAdapter implements PropertyContainerListener {

	public void propertyChanged(PropertyContainerEvent evt) {
	}
}
