package com.pelrara.sametime.whiteboard;

/**
 * Receives the whiteboard messages that a ChannelRefresher reads from its channel.
 */
interface WhiteboardConnection {
	/**
	 * The message is passed as the ChannelRefresher read it from its channel.
	 */
	void handleChannelStream(ChannelMessage message);
}
