package com.pelrara.sametime.places;

/**
 * A MyMsgListener that does nothing, to extend for the events one needs.
 */
public class MyMsgAdapter implements MyMsgListener {

	/**
	 * Both bodies are empty; override only the one needed.
	 */
	public void textReceived(MyselfEvent event) {
	}

	public void dataReceived(MyselfEvent event) {
	}
}
