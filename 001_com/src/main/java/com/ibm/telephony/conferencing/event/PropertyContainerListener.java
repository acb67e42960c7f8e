/*
 * Single callback invoked with a PropertyContainerEvent when a container property changes.
 */
package com.ibm.telephony.conferencing.event;

import java.util.EventListener;

public interface PropertyContainerListener extends EventListener {

	public void propertyChanged(PropertyContainerEvent evt);
}
