/*
 * Represents one conference channel with a list of member listeners and a join status in state2,
 * kept apart from the inherited state that the send methods compare with readyState. join() sends
 * a join request over the McsConnection and blocks in waitForJoinConfirm. It stays blocked until
 * joinConfirm, called on another thread, moves state2 off STATUS_JOINING and calls notifyAll.
 * Confirmations, leave indications and received data become ChannelEvents queued on the
 * ConfletEventQueue, but only while at least one member is registered.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.auth.McsConnection;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.conference.event.ChannelDataEvent;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;

import java.util.Vector;

public class Channel extends ConferenceState {
	/**
	 * Zero until a channel number is assigned, by the constructor or by joinConfirm.
	 */
	private int id = 0;
	/**
	 * JOINING while a request waits, PENDING after a valid confirm, ACTIVE after a rejected
	 * confirm or a failed send, CLOSED at first and after leave().
	 */
	private int state2 = STATUS_CLOSED;
	private Vector members = null;
	private ConfletEventQueue listener = null;
	private McsConnection channelApi = null;

	public static final int STATUS_ACTIVE = 3;
	public static final int STATUS_PENDING = 2;
	public static final int STATUS_JOINING = 1;
	public static final int STATUS_CLOSED = 0;

	public static final byte PRIORITY_HIGH = 3;
	public static final byte PRIORITY_MEDIUM = 2;
	public static final byte PRIORITY_LOW = 1;

	private static Diagnostic log = Diagnostic.getDiagnostic("Channel");

	public int getMemberCount() {
		return getMembers().size();
	}

	public void removeMember(ChannelEventListener member) {
		getMembers().removeElement(member);
	}

	public void addMember(ChannelEventListener member) {
		getMembers().addElement(member);
	}

	protected synchronized Vector getMembers() {
		if(null == members) {
			members = new Vector();
		}
		return members;
	}

	protected void dispatchEvent(ChannelEvent event) {
		listener.enqueue(event);
	}

	protected McsConnection getChannelApi() {
		return channelApi;
	}

	protected void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * wait() releases the channel lock so the synchronized joinConfirm can run. The loop re-checks
	 * state2, and an interrupt is only logged, so the wait ends only when state2 changes.
	 */
	protected synchronized void waitForJoinConfirm() {
		while(state2 == STATUS_JOINING) {
			try {
				wait();
			}
			catch(Exception e) {
				log.error("waitForChannelJoinConfirm", e);
			}
		}
	}

	/**
	 * Leaves state2 untouched and only forwards a 302 event to the members.
	 */
	protected synchronized void setStatus(byte reason) {
		log.detail("Channel leave indication for " + getId());
		if(getMemberCount() > 0) {
			dispatchEvent(new ChannelEvent(302,
			 this, getMembers()));
		}
	}

	protected synchronized void joinConfirm(boolean valid, int id) {
		log.detail("channelJoinConfirm: " + getId() + " " + id + " " + valid);
		setId(id);
		ChannelEvent event = null;
		// A valid confirm counts as joined (PENDING); anything else sets ACTIVE, which join()
		// reports as a failure.
		if(valid == true) {
			state2 = STATUS_PENDING;
		}
		else {
			state2 = STATUS_ACTIVE;
		}
		if(getMemberCount() > 0) {
			if(valid == true)
				event = new ChannelEvent(300, this,
				 getMembers());
			else
				event = new ChannelEvent(301, this,
				 getMembers());
			dispatchEvent(event);
		}
		// The channel becomes ready whether or not the join was valid, and notifyAll wakes the
		// thread blocked in join().
		setState(readyState);
		notifyAll();
	}

	protected void dataReceived(byte[] src, byte userId, int id) {
		if(getMemberCount() > 0) {
			ChannelDataEvent dataEvent = new ChannelDataEvent(this,
			 src, userId, id);
			ChannelEvent event =
			 new ChannelEvent(303,
			 this, dataEvent, getMembers());
			dispatchEvent(event);
		}
	}

	/**
	 * Refuses unless the channel is ready, and wraps any connection error in a
	 * ConferenceEventException without the original message.
	 */
	public void sendMessage(byte priority, byte[] message)
	 throws ConferenceEventException
	{
		if(getState() != readyState) {
			throw new ConferenceEventException("Channel is invalid.");
		}
		try {
			getChannelApi().sendUniformData(getId(),
			 priority, message);
		}
		catch(Exception e) {
			throw new ConferenceEventException(
			"Conference is invalid");
		}
	}

	public void sendDataSegment(byte priority, byte[] message,
	 int length, int offset) throws ConferenceEventException
	{
		if(getState() != readyState) {
			throw new ConferenceEventException("Channel is invalid.");
		}
		try {
			getChannelApi().sendData(getId(),
			 priority, message, length, offset);
		}
		catch(Exception e) {
			throw new ConferenceEventException("Channel is invalid");
		}
	}

	public void sendData(byte priority, byte[] message)
	 throws ConferenceEventException
	{
		sendDataSegment(priority, message, 0, 0);
	}

	public synchronized void leave() throws ConferenceEventException {
		if(getState() != readyState) {
			throw new ConferenceEventException("Channel is invalid.");
		}
		// Only a joined (PENDING) channel sends a leave request; in any other status the call
		// returns quietly.
		if(state2 == STATUS_PENDING) {
			state2 = STATUS_CLOSED;
			try {
				getChannelApi().sendChannelLeave(getId());
			}
			catch(Exception e) {
				throw new ConferenceEventException(e.getMessage());
			}
		}
	}

	public synchronized void join() throws ConferenceStopException {
		// Skips the request when the channel is already joined or joining. From CLOSED or ACTIVE
		// it sends again, so a failed join can be retried.
		if((state2 != STATUS_PENDING) && (state2 != STATUS_JOINING)) {
			state2 = STATUS_JOINING;
			try {
				getChannelApi().sendChannelJoin(getId());
			}
			catch(Exception e) {
				state2 = STATUS_ACTIVE;
				throw new ConferenceStopException(e.getMessage());
			}
			waitForJoinConfirm();
			if(state2 == STATUS_ACTIVE) {
				throw new ConferenceStopException(
				 "Channel join failed");
			}
		}
	}

	protected Channel(int id, McsConnection channelApi,
	 ConfletEventQueue listener)
	{
		super();
		setId(id);
		this.channelApi = channelApi;
		this.listener = listener;
		// A nonzero id means the channel can send at once; id 0 stays not ready until joinConfirm.
		if(id != 0) {
			setState(readyState);
		}
	}
	
}
