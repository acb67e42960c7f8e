package com.pelrara.sametime.im;

import java.util.EventListener;

/**
 * Listens to the IM service for conversations that other users open with us.
 */
public interface ImServiceListener extends EventListener {

	/**
	 * The event's getIm returns the conversation, since every ImEvent has an Im source.
	 */
	void imReceived(ImEvent event);
}
