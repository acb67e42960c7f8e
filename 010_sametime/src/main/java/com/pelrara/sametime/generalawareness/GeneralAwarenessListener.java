package com.pelrara.sametime.generalawareness;

import java.util.EventListener;

/**
 * Receives the state of the general awareness service and the answers to attribute requests.
 */
public interface GeneralAwarenessListener extends EventListener {

	public void serviceAvailable(GeneralAwarenessServiceEvent event);

	public void serviceUnavailable(GeneralAwarenessServiceEvent event);

	/**
	 * attrChanged and changeAttrFailed answer changeAttr (ids 3 and 4); attrRemoved and
	 * removeAttrFailed are ids 5 and 6.
	 */
	public void attrChanged(AttributeEvent event);

	public void changeAttrFailed(AttributeEvent event);

	public void attrRemoved(AttributeEvent event);

	public void removeAttrFailed(AttributeEvent event);
}
