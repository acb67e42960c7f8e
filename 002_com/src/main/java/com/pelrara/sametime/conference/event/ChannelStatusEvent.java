/*
 * Carries a conference notification to ChannelStatusListener objects. Each event is tied to a
 * ConferenceManager and a source id and is stamped with the time it was built. All other details
 * are filled in after construction through plain setters. Delivery goes through ConfletEvent's
 * loop, which calls onConferenceEvent for each listener.
 */
package com.pelrara.sametime.conference.event;

import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.Date;
import java.util.EventListener;
import java.util.Vector;

public class ChannelStatusEvent extends ConfletEvent {

	private int sourceId = 0;

	private Date time = null;
	private String message = null;
	private ConferenceManager conference = null;
	private int status = 0;
	private int count = 0;
	/**
	 * The channel id the event is about; 0 until set.
	 */
	private int eventType = 0;
	private boolean active = false;

	public static final int CONFERENCE_STARTED = 208;
	public static final int MESSAGE_SENT = 207;
	public static final int MESSAGE_RECEIVED = 206;
	public static final int USER_CHANGED = 205;
	public static final int USER_UPDATED = 204;
	public static final int USER_LEFT = 203;
	public static final int USER_JOINED = 202;
	public static final int CONFERENCE_ENDED = 201;
	public static final int CONFERENCE_CREATED = 200;

	private static Diagnostic diagnostics3 = Diagnostic.getDiagnostic("STConferenceEvent");

	/**
	 * The cast is unchecked; a wrong listener type throws, and ConfletEvent's loop catches and
	 * logs the exception.
	 */
	public void deliver(EventListener sl) {
		((ChannelStatusListener)sl).onConferenceEvent( this );
	}

	/**
	 * Joins the source id, time, reason and the value set by setDetachedUserId with tabs and a
	 * newline. Fields never set print as null or 0.
	 */
	public String toString() {
		return sourceId + "\t" + time + "\n\t" + message + "\t" + status;
	}

	public void setAttachCompleted(boolean active) {
		this.active = active;
	}

	public boolean isAttachCompleted() {
		return active;
	}

	public void setChannelId(int eventType) {
		this.eventType = eventType;
	}

	public int getChannelId() {
		return eventType;
	}

	/**
	 * The value is kept in the count field, and getUserId returns it unchanged.
	 */
	public void setUserId( int count) {
		this.count = count;
	}

	public int getUserId() {
		return count;
	}

	/**
	 * This value is also the last item printed by toString.
	 */
	public void setDetachedUserId(int status) {
		this.status = status;
	}

	public int getDetachedUserId() {
		return status;
	}

	public void setConference(ConferenceManager conference) {
		this.conference = conference;
	}

	public ConferenceManager getConference() {
		return conference;
	}

	public void setReason(String message) {
		this.message = message;
	}

	public String getReason() {
		return message;
	}

	public void setTime(Date time) {
		this.time = time;
	}
	
	public Date getTime() {
		return time;
	}
	
	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}
	
	public int getSourceId() {
		return sourceId;
	}
	
	public ChannelStatusEvent(int aSourceId, ConferenceManager conference, Vector listeners) {
		super( listeners );
		setSourceId( aSourceId );
		setConference( conference );
		// The time is taken when the event is built, not when it is delivered.
		setTime( new Date());
	}
}
