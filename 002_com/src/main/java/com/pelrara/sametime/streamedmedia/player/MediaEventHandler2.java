package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

/**
 * Receives media controller events.
 *
 */

public interface MediaEventHandler2 {
/**
 * Handles a media controller event.
 *
 * @param evt the event.
 */
	public void handleEvent(MediaControllerEvent evt);
}
