package com.pelrara.sametime.generalawareness;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STObject;

/**
 * Lets a server application change the attributes that the awareness service publishes for an
 * object (null: the application itself).
 */
public interface GeneralAwarenessService extends STCompApi {

	/**
	 * Every listener receives every answer and service state change, not only those for its own
	 * requests.
	 */
	public void addGeneralAwarenessListener(GeneralAwarenessListener listener);

	/**
	 * @return the request id, which the answering AttributeEvent carries
	 */
	public Integer changeAttr(STObject attrOwner, STAttribute attr);
}
