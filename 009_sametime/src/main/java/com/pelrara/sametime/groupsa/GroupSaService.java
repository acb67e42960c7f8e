package com.pelrara.sametime.groupsa;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STId;

/**
 * Lets a server application follow the members of groups: a subscribed group's members come
 * first, then the users added to it and removed from it.
 */
public interface GroupSaService extends STCompApi {

	/**
	 * Listeners receive the service's state as well as each group's members and changes.
	 */
	public void addGroupSAListener(GroupSaListener listener);

	public void removeGroupSAListener(GroupSaListener listener);

	public int subscribe(STId group);

	public void unSubscribe(STId group);
}
