/*
 * Single-method callback that handles a media controller event; mtk7266 implements it.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

public interface MediaEventHandler {
	public void onMediaEvent(MediaControllerEvent evt);
}
