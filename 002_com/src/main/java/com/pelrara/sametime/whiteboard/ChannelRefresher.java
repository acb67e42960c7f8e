package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads the whiteboard frames that arrive on one channel and hands each, as a ChannelMessage, to
 * its listeners, in the order the channel delivers them.
 */
class ChannelRefresher implements ChannelEventListener {
	private final Channel channel;
	private final Vector listeners = new Vector();
	private static Diagnostic log = Diagnostic.getDiagnostic("ChannelRefresher");

	public void onChannelEvent(ChannelEvent event) {
		// Events without a packet are ignored.
		if (event.getPacket() != null) {
			try {
				// All listeners get the same message and so the same stream. Whatever one listener
				// reads is gone for the next.
				ChannelMessage message = new ChannelMessage(channel, event.getPacket().getPayload());
				// A copy, so a listener may add or remove listeners while it is called.
				Enumeration e = ((Vector) listeners.clone()).elements();
				while (e.hasMoreElements()) {
					((WhiteboardConnection) e.nextElement()).handleChannelStream(message);
				}
			} catch (Exception e) {
				// A bad frame or a listener that throws is logged. Delivery of this frame then
				// ends, so later listeners miss it.
				log.error("onChannelEvent", e);
			}
		}
	}

	public void addListener(WhiteboardConnection listener) {
		listeners.addElement(listener);
	}

	public void removeListener(WhiteboardConnection listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Frames arrive only between start and stop.
	 */
	public void start() {
		channel.addMember(this);
	}

	public void stop() {
		channel.removeMember(this);
	}

	ChannelRefresher(Channel channel) {
		this.channel = channel;
	}
}
