/*
 * Single-method callback that consumes a media controller event; mtk7262 implements it.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

public interface MediaEventConsumer {
	public void onMediaEvent(MediaControllerEvent evt);
}
