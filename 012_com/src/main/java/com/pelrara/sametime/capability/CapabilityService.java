package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

/**
 * The capability service: publishes the own capabilities (as login attributes) and reports the
 * capabilities of users and groups subscribed to.
 */
public interface CapabilityService extends STCompApi
{
	public void addCapabilitiesServiceListener(CapabilitiesServiceListener cl);

	public void removeCapabilitiesServiceListener(CapabilitiesServiceListener cl);

	/**
	 * Publishes the value for this login; a failure is reported through myCapabilitySetFailed.
	 */
	public void setMyCapability(int capabilityId, byte data[]);

	public void removeMyCapability(int capabilityId);

	public void subscribeToMyCapability(int capabilityId);

	public void unSubscribeFromMyCapability(int capabilityId);

	public void subscribeToUserCapability(STUser user, int capabilityId);

	public void unSubscribeFromUserCapability(STUser user, int capabilityId);

	public void subscribeToGroupCapability(STGroup group, int capabilityId);

	public void unSubscribeFromGroupCapability(STGroup group, int capabilityId);

	/**
	 * Drops every capability subscription of the user at once, not just one id.
	 */
	public void unSubscribeFromUser(STUser user);

	public void unSubscribeFromGroup(STGroup group);
}
