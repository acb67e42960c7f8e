package com.pelrara.sametime.streamedmedia.player;

/**
 * The interface a class must implement in order to be notified when 
 * the first packet of a stream is received.
 *
 */

public interface StreamStartListener {
/**
 * Called when the first packet of a stream is received.
 */
	public void onStreamStart();
}
