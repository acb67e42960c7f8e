/*
 * Single-method callback that receives a media controller event.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

public interface MediaControllerEventReceiver {
	public void onControllerEvent(MediaControllerEvent evt);
}
