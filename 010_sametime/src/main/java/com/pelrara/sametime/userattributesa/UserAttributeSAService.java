package com.pelrara.sametime.userattributesa;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

/**
 * Lets a server application set and remove the attributes of another user on the server that
 * user is logged in to.
 */
public interface UserAttributeSAService extends STCompApi {

	/**
	 * serverId picks the channel. All requests with a null id share one channel.
	 */
	public void setAttributeOnServer(STUser user, STAttribute attr, STId serverId);

	public void removeAttributeOnServer(STUser user, int attrKey, STId serverId);
}
