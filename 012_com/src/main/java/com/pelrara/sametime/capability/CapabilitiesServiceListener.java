package com.pelrara.sametime.capability;

import java.util.EventListener;

/**
 * Receives the events of the capability service.
 */
public interface CapabilitiesServiceListener extends EventListener
{
	public void capabilityServiceAvailable(CapabilityEvent event);

	public void capabilityServiceUnavailable(CapabilityEvent event);

	/**
	 * The event names the user and the group the user was watched through.
	 */
	public void capabilityChanged(CapabilityEvent event);

	public void capabilityRemoved(CapabilityEvent event);

	/**
	 * For the two failure callbacks, getReason on the event gives the reason.
	 */
	public void myCapabilitySetFailed(CapabilityEvent event);

	public void myCapabilityRemoveFailed(CapabilityEvent event);
}
