package com.pelrara.sametime.wih;

import java.util.EventListener;

/**
 * Listens to the who-is-here service: places entered and left, users entering and leaving them,
 * and the text and data sent in them.
 *
 * @see WihService#addWihServiceListener
 */
public interface WihServiceListener extends EventListener {

	void placeEntered(WihEvent event);

	void enterPlaceFailed(WihEvent event);

	void placeLeft(WihEvent event);

	/**
	 * Unlike placeEntered and placeLeft, these two report users entering or leaving a place.
	 */
	void userEnteredPlace(WihEvent event);

	void userLeftPlace(WihEvent event);

	void textReceived(WihEvent event);

	void dataReceived(WihEvent event);
}
