package com.pelrara.sametime.places;

import java.util.EventListener;

/**
 * Listens to the messages that the local user receives in a place.
 */
public interface MyMsgListener extends EventListener {

	/**
	 * Text and data arrive through separate callbacks with the same event type.
	 */
	void textReceived(MyselfEvent event);

	void dataReceived(MyselfEvent event);
}
