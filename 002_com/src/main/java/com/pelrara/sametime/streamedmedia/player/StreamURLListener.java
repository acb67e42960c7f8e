package com.pelrara.sametime.streamedmedia.player;

/**
 * This listener receives events from the StreamURLComponent.
 *
 */
public interface StreamURLListener {
/**
 * Called when data has been lost.
 *
 */
	void onDataLoss(int number);


/**
 * Called when a URL has been added.
 *
 */
	void onUrlAdded(String url);

}
