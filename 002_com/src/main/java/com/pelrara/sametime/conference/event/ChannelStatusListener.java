/*
 * Callback that ChannelStatusEvent.deliver invokes for each registered listener.
 */
package com.pelrara.sametime.conference.event;

import java.util.EventListener;

public interface ChannelStatusListener extends EventListener {

	public void onConferenceEvent( ChannelStatusEvent evt );

}
