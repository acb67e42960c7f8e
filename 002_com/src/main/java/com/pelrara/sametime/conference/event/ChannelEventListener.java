/*
 * Callback that ChannelEvent.deliver invokes for each registered listener.
 */
package com.pelrara.sametime.conference.event;

import java.util.EventListener;

public interface ChannelEventListener extends EventListener {

	public void onChannelEvent( ChannelEvent aChannelEvent );
}
