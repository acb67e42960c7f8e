package com.pelrara.sametime.im;

import java.util.EventListener;

/**
 * Listens to the events of one conversation (Im).
 */
public interface ImListener extends EventListener {

	void imOpened(ImEvent event);

	void openImFailed(ImEvent event);

	void imClosed(ImEvent event);

	void textReceived(ImEvent event);

	void dataReceived(ImEvent event);
}
