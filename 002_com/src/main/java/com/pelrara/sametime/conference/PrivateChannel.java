/*
 * Extends Channel with a convene handshake tracked in conveneState. convene() moves from NONE to
 * REQUESTED, calls sendDisconnect on the connection and blocks until conveneConfirm, on another
 * thread, wakes it. conveneConfirm sets PENDING for a valid confirm and CONVENED otherwise.
 * sendToGroup and sendToUsers, which send a user-list invite and eject, work only in PENDING, and
 * terminate() moves PENDING to ACCEPTED and calls sendChannelConvene.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.auth.McsConnection;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.conference.event.ChannelEvent;

public class PrivateChannel extends Channel {
	private int conveneState = CONVENE_NONE;

	public static final int CONVENE_CONVENED = 4;
	public static final int CONVENE_ACCEPTED = 3;
	public static final int CONVENE_PENDING = 2;
	public static final int CONVENE_REQUESTED = 1;
	public static final int CONVENE_NONE = 0;

	private static Diagnostic log2 = Diagnostic.getDiagnostic("PrivateChannel");

	protected void setConveneState(int state) {
		conveneState = state;
	}

	public int getConveneState() {
		return conveneState;
	}

	/**
	 * As in waitForJoinConfirm, wait() frees the lock for conveneConfirm, and an interrupt is only
	 * logged, so only a state change ends the loop.
	 */
	protected synchronized void waitForConveneConfirm() {
		while(getConveneState() == CONVENE_REQUESTED) {
			try {
				wait();
			}
			catch(Exception e) {
				log2.error("waitForChannelConveneConfirm:", e);
			}
		}
	}

	protected synchronized void conveneConfirm(boolean valid, int id) {
		log2.detail("channelConveneConfirm: " + id + " " + valid);
		setId(id);
		ChannelEvent event = null;
		if(valid == true) {
			setConveneState(CONVENE_PENDING);
		}
		else {
			setConveneState(CONVENE_CONVENED);
		}
		if(getMemberCount() > 0) {
			if(valid == true) {
				event = new ChannelEvent(304, this,
				 getMembers());
			}
			else {
				event = new ChannelEvent(305, this,
				 getMembers());
			}
			dispatchEvent(event);
		}
		// The channel becomes ready whatever the outcome, so the getState checks in the send
		// methods pass after a rejected convene as well.
		setState(readyState);
		notifyAll();
	}

	public void sendToGroup(int[] users) throws Exception,
	 ConferenceEventException
	{
		if(getState() != readyState) {
			throw new ConferenceEventException("Channel is invalid.");
		}
		if(getConveneState() != CONVENE_PENDING) {
			throw new ConferenceEventException("Channel is not convened.");
		}
		getChannelApi().sendUserListInvite(getId(), users);
	}

	public void sendToUsers(int[] users) throws Exception,
	 ConferenceEventException
	{
		if(getState() != readyState) {
			throw new ConferenceEventException("Channel is invalid.");
		}
		if(getConveneState() != CONVENE_PENDING) {
			throw new ConferenceEventException("Channel is not convened.");
		}
		getChannelApi().sendUserListEject(getId(), users);
	}

	public synchronized void terminate() throws ConferenceEventException {
		if(getState() != readyState) {
			throw new ConferenceEventException("Channel is invalid.");
		}
		if(getConveneState() == CONVENE_PENDING) {
			setConveneState(CONVENE_ACCEPTED);
			try {
				getChannelApi().sendChannelConvene(getId());
			}
			catch(Exception e) {
				throw new ConferenceEventException(e.getMessage());
			}
		}
	}

	public synchronized void convene() throws ConferenceStartException {
		// Runs only from NONE. After a rejected confirm the state is CONVENED, so a second call
		// returns without sending or throwing.
		if(CONVENE_NONE == getConveneState()) {
			setConveneState(CONVENE_REQUESTED);
			try {
				getChannelApi().sendDisconnect();
			}
			catch(Exception e) {
				setConveneState(CONVENE_NONE);
				throw new ConferenceStartException(e.getMessage());
			}
			waitForConveneConfirm();
			if(getConveneState() == CONVENE_CONVENED) {
				throw new ConferenceStartException(
				 "Channel convene failed");
			}
		}
	}

	protected PrivateChannel(McsConnection channelApi,
	 ConfletEventQueue listener)
	{
		// Id 0 keeps the channel not ready until conveneConfirm assigns the id.
		super(0, channelApi, listener);

	}
	
}
