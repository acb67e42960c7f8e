package com.pelrara.sametime.offlinemessages;

import java.util.EventListener;

/**
 * Listens to the offline messages service for the messages kept for the user while offline.
 */
public interface OfflineMessageListener extends EventListener {

	/**
	 * Called with each event the offline messages service raises to this listener.
	 */
	void handleOfflineMessageEvent(OfflineMessageEvent event);
}
