package com.pelrara.sametime.places;

import java.util.EventListener;

/**
 * Listens to the attributes of a place member and to the failures of requests made on it.
 */
public interface PlaceMemberListener extends EventListener {

	/**
	 * Every member listener type extends this, so every adapter implements these six.
	 */
	void attributeChanged(PlaceMemberEvent event);

	void attributeRemoved(PlaceMemberEvent event);

	void changeAttributeFailed(PlaceMemberEvent event);

	void removeAttributeFailed(PlaceMemberEvent event);

	void queryAttrContentFailed(PlaceMemberEvent event);

	void sendFailed(PlaceMemberEvent event);
}
