package com.pelrara.sametime.im;

/**
 * An ImListener that does nothing, to extend for the events one needs.
 */
public class ImAdapter implements ImListener {

	public void imOpened(ImEvent event) {
	}

	public void openImFailed(ImEvent event) {
	}

	public void imClosed(ImEvent event) {
	}

	public void textReceived(ImEvent event) {
	}

	public void dataReceived(ImEvent event) {
	}
}
