/*
 * Creates and registers Channel and PrivateChannel objects for each conference. channels maps a
 * conference id to a table of that conference's channels keyed by channel id. pendingChannelQueues
 * and privateChannelQueues hold, per conference, first-in-first-out lists of channels whose join
 * or convene request is still outstanding, and findDefaultChannel and findChannelGroup pop the
 * oldest of these. Creation queues the new channel and blocks in join() or convene() until the
 * confirm arrives, then registers the channel under the id that confirm assigned.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.auth.McsConnection;
import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.Hashtable;
import java.util.Vector;

public class ChannelFactory {
	private Hashtable privateChannelQueues = null;
	private Hashtable pendingChannelQueues = null;
	private Hashtable channels = new Hashtable();

	private static Diagnostic log =
	 Diagnostic.getDiagnostic("ChannelFactory");

	/**
	 * Drops every registered channel of the conference; the pending and private queues are not
	 * touched.
	 */
	protected synchronized void removeChannels(int conferenceId) {
		channels.remove(new Integer(conferenceId));
	}

	protected synchronized void removeChannel(int conferenceId,
	 Channel channel) {
		Hashtable chanGrps = null;

		chanGrps = (Hashtable)channels.get(new Integer(conferenceId));
		if(chanGrps != null) {
			chanGrps.remove(new Integer(channel.getId()));
			// Removing a conference's last channel also drops its inner table, so findChannel then
			// returns null for that conference.
			if(chanGrps.size() == 0) {
				channels.remove(new Integer(conferenceId));
			}
		}
	}

	/**
	 * Keys on the current channel.getId(), so it must run after a join or convene confirm has set
	 * the real id. A second channel with the same id replaces the first.
	 */
	protected void addChannel(int conferenceId, Channel channel) {
		Hashtable chanGrps = null;
		Integer chanId = new Integer(channel.getId());

		chanGrps = (Hashtable)channels.get(new Integer(conferenceId));
		if(chanGrps == null) {
			chanGrps = new Hashtable();
			channels.put(new Integer(conferenceId), chanGrps); 
		}
		chanGrps.put(chanId, channel);
	}

	/**
	 * Returns null when either the conference or the channel id is unknown.
	 */
	public Channel findChannel(int conferenceId, int id) {
		Channel channel = null;
		Hashtable chanGrps = null;

		chanGrps = (Hashtable)channels.get(new Integer(conferenceId));
		if(chanGrps != null) {
			channel = (Channel)chanGrps.get(new Integer(id));
		}
		return channel;
	}

	protected void addPrivateChannel(int conferenceId,
	 PrivateChannel channel)
	{
		Vector chanGrp = null;

		chanGrp = (Vector)privateChannelQueues.get(new Integer(conferenceId));
		if(chanGrp == null) {
			chanGrp = new Vector();
			privateChannelQueues.put(new Integer(conferenceId), chanGrp); 
		}
		chanGrp.addElement(channel); 
	}

	/**
	 * Returns and removes the oldest queued private channel of the conference, or null when none
	 * is queued; the empty Vector stays in the map.
	 */
	protected PrivateChannel findChannelGroup(int conferenceId) {
		PrivateChannel channel = null;
		Vector chanGrp = null;

		chanGrp = (Vector)privateChannelQueues.get(new Integer(conferenceId));
		if(null != chanGrp && !chanGrp.isEmpty()) {
			channel = (PrivateChannel)chanGrp.firstElement();
			if(null != channel) {
				chanGrp.removeElementAt(0);
			}
		}
		return channel;
	}

	protected void addPendingChannel(int conferenceId, Channel channel) {
		Vector chanGrp = null;

		chanGrp = (Vector)pendingChannelQueues.get(new Integer(conferenceId));
		if(chanGrp == null) {
			chanGrp = new Vector();
			pendingChannelQueues.put(new Integer(conferenceId), chanGrp); 
		}
		chanGrp.addElement(channel);
	}

	protected Channel findDefaultChannel(int conferenceId) {
		Channel channel = null;
		Vector chanGrp = null;

		chanGrp = (Vector)pendingChannelQueues.get(new Integer(conferenceId));
		if(null != chanGrp && !chanGrp.isEmpty()) {
			channel = (Channel)chanGrp.firstElement();
			if(null != channel) {
				chanGrp.removeElementAt(0);
			}
		}
		return channel;
	}

	public synchronized PrivateChannel createChannelGroup(int conferenceId,
	 McsConnection channelApi, ConfletEventQueue listener)
	 throws ConfletHandleException
	{
		PrivateChannel channel = null;
		channel = new PrivateChannel(channelApi, listener);
		addPrivateChannel(conferenceId, channel);
		// convene() blocks until conveneConfirm. On failure the channel is taken back out of the
		// queue so it is not handed out later.
		try {
			channel.convene();
		}
		catch(ConferenceStartException e) {
			Vector chanGrp = (Vector)privateChannelQueues.get(new Integer(conferenceId));
			if(null != chanGrp) {
				chanGrp.removeElement(channel);
			}
			throw new ConfletHandleException(e.getMessage());
		}
		addChannel(conferenceId, channel);
		return channel;
	}

	protected Channel createChannel(int conferenceId, McsConnection channelApi,
	 ConfletEventQueue listener) throws ConfletHandleException
	{
		Channel channel = null;
		// Id 0 starts the channel not ready; join() sends the request, and joinConfirm supplies
		// the id and the ready state.
		channel = new Channel(0, channelApi, listener);
		addPendingChannel(conferenceId, channel);
		try {
			channel.join();
		}
		catch(ConferenceStopException e) {
			Vector chanGrp = (Vector)pendingChannelQueues.get(new Integer(conferenceId));
			if(null != chanGrp) {
				chanGrp.removeElement(channel);
			}
			throw new ConfletHandleException(e.getMessage());
		}
		addChannel(conferenceId, channel);
		return channel;
	}

	public synchronized Channel createChannel(int conferenceId,
	 McsConnection channelApi, ConfletEventQueue listener, int channelId)
	 throws ConfletHandleException
	{
		Channel channel = null;
		// Id 0 asks for a new channel. A nonzero id reuses the registered channel, so two calls
		// for conference 7 and channel 12 return the same object.
		if(0 == channelId) {
			channel = createChannel(conferenceId, channelApi, listener);
		}
		else {
			channel = findChannel(conferenceId, channelId);
			if(channel == null) {
				channel = new Channel(channelId, channelApi, listener);
				if(channel == null) {
					throw new ConfletHandleException(channelId +
					 " failed to create.");
				}
				channel.setState(ConferenceState.readyState);
				addChannel(conferenceId, channel);
			}
		}
		return channel;
	}

	public ChannelFactory() {
		super();
		pendingChannelQueues = new Hashtable();
		privateChannelQueues = new Hashtable();
	}

}
