package com.pelrara.sametime.groupsa;

import java.util.EventListener;

/**
 * Receives the state of the group service and the members of the subscribed groups.
 */
public interface GroupSaListener extends EventListener {

	public void serviceAvailable(GroupSaEvent event);

	public void serviceUnAvailable(GroupSaEvent event);

	/**
	 * gotUsersOfGroup brings a subscribed group's members; the added and removed calls then bring
	 * changes to it.
	 */
	public void gotUsersOfGroup(GroupSaEvent event);

	public void gotUsersAddedToGroup(GroupSaEvent event);

	public void gotUsersRemovedFromGroup(GroupSaEvent event);

	public void groupContentFailed(GroupSaEvent event);
}
