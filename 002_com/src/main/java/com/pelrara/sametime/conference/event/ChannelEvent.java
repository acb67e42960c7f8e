/*
 * Carries a channel notification, optionally with the ChannelDataEvent packet behind it, to
 * ChannelEventListener objects. ConfletEvent's deliver loop calls the override here for each
 * listener in the shared list, and the override invokes onChannelEvent.
 */
package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.EventListener;
import java.util.Vector;

public class ChannelEvent extends ConfletEvent {

	private int channelId = 0;
	private Channel conflet = null;
	private ChannelDataEvent packet = null;
	
	public static final int CHANNEL_UPDATED = 305;
	public static final int CHANNEL_ERROR = 304;	
	public static final int CHANNEL_CLOSED= 303;
	public static final int CHANNEL_LEFT = 302;
	public static final int CHANNEL_JOINED = 301;
	public static final int CHANNEL_CREATED = 300;

	private static Diagnostic diagnostics2 = Diagnostic.getDiagnostic("STChannelEvent");

	/**
	 * The cast is unchecked. A listener of another type throws ClassCastException, which
	 * ConfletEvent's loop catches and logs.
	 */
	public void deliver(EventListener sl) {
		((ChannelEventListener)sl).onChannelEvent( this );
	}

	public void setPacket(ChannelDataEvent packet) {
		this.packet = packet;
	}

	public ChannelDataEvent getPacket() {
		return packet;
	}
	
	public void setConflet(Channel conflet) {
		this.conflet = conflet;
	}
	
	public Channel getConflet() {
		return conflet;
	}

	public void setChannelId( int channelId ) {
		this.channelId = channelId;
	}
	
	public int getChannelId() {
		return channelId;
	}
	
	
	/**
	 * The packet is set after delegating to the other constructor, so it stays null when the
	 * three-argument form is used.
	 */
	public ChannelEvent(int eventType, Channel conflet, ChannelDataEvent packet, Vector listeners) {
		this( eventType, conflet, listeners );
		setPacket( packet );
	}
	
	public ChannelEvent(int eventType, Channel conflet, Vector listeners) {
		super( listeners );
		// The event type is stored as the channel id, so getChannelId returns eventType until
		// setChannelId is called again.
		setChannelId( eventType );
		setConflet( conflet );
	}
	
}
