/*
 * Turns conference requests into ConfEvents passed to sendEvent, and turns incoming ConfEvents
 * back into calls on every registered ConfListener. Outgoing methods only build and send an event
 * and return at once; none waits for a reply. Incoming events arrive through processSTEvent, are
 * sorted by id in processConfEvent, and then go to a notifier method that walks the shared
 * listener Vector. The constructor registers the component with its session before any events can
 * be routed to it.
 */
package com.pelrara.sametime.conf;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConfComp extends STComp implements ConfService {

	/**
	 * Listeners are kept in the order they were added and notified in that order. addElement does
	 * not check for duplicates, so a listener added twice is called twice. removeElement drops
	 * only its first occurrence.
	 */
	private Vector m_ConfListeners = new Vector();
	private ConfImpl m_impl = null;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.conf");

	/**
	 * Creates the ConfImpl for the same session first, then registers this component with the
	 * owner under getName().
	 */
	public ConfComp(STSession owner) throws DuplicateObjectException {
		super("com.pelrara.sametime.conf.ConfComp", owner);

		m_impl = new ConfImpl(owner);

		owner.registerComponent(this.getName(), this);
	}

	public void start() {
		// The isLoggable check avoids building the log string when FINER is off.
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "start", this
					+ " Started");
		}
	}

	public void stop() {
		// The base class is stopped before the stop message is logged.
		super.stop();

		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "stop", this
					+ " Stopped");
		}
	}

	public void addConfListener(ConfListener l) {
		m_ConfListeners.addElement(l);
	}

	public void removeConfListener(ConfListener l) {
		m_ConfListeners.removeElement(l);
	}

	// --- ConfService

	public Integer createConference(ConfInfo subject, EncLevel reqEnc) {
		// The id is chosen locally, carried in the CREATE_CONFERENCE event and returned right
		// away, so the caller holds it before any incoming event for the conference.
		Integer confId = STCompPart.getUniqueId();
		sendEvent(new ConfEvent(this, ConfEvent.CREATE_CONFERENCE, confId,
				subject, reqEnc));
		return confId;
	}

	public void joinToConference(Integer confId) {
		sendEvent(new ConfEvent(this, ConfEvent.JOIN_TO_CONFERENCE, confId));
	}

	public void destroyConference(Integer confId) {
		// Uses the same constructor shape as declineInvitation, with 0 in the int slot that
		// declineInvitation fills with its reason.
		sendEvent(new ConfEvent(this, ConfEvent.DESTROY_CONFERENCE, confId, 0));
	}

	public void inviteToConference(Integer confId, STId id, String fullName,
			STLoginId loginId, String invitation) {
		// Differs from autoInviteToConference only in the trailing flag, false here and true
		// there. Both use the INVITE_TO_CONFERENCE id.
		sendEvent(new ConfEvent(this, ConfEvent.INVITE_TO_CONFERENCE, confId,
				id, fullName, loginId, invitation, false));
	}

	public void autoInviteToConference(Integer confId, STId id,
			String fullName, STLoginId loginId, String invitation) {
		sendEvent(new ConfEvent(this, ConfEvent.INVITE_TO_CONFERENCE, confId,
				id, fullName, loginId, invitation, true));
	}

	public void declineInvitation(Integer confId, int reason) {
		sendEvent(new ConfEvent(this, ConfEvent.DECLINE_INVITATION, confId,
				reason));
	}

	public void sendText(Integer confId, boolean encrypt, String text) {
		// The encrypt flag is passed through unchanged; nothing here encrypts the text.
		sendEvent(new ConfEvent(this, ConfEvent.SEND_TEXT, confId, encrypt, text));
	}

	public void sendData(Integer confId, boolean encrypt, int dataType,
			int dataSubType, byte[] data) {
		sendEvent(new ConfEvent(this, ConfEvent.SEND_DATA, confId, encrypt,
				dataType, dataSubType, data));
	}

	// --- STComp

	public void processSTEvent(STEvent e) {
		// Only ConfEvents are handled here; every other event type goes to the base class
		// unchanged.
		if (e instanceof ConfEvent)
			processConfEvent((ConfEvent) e);
		else
			super.processSTEvent(e);
	}

	// Incoming event ids from the conference service; each is dispatched to the listeners
	protected void processConfEvent(ConfEvent e) {
		// Each listed id calls its notifier and then marks the event consumed. An id with no case
		// is neither consumed nor passed to any listener.
		switch (e.getId()) {
		case ConfEvent.USER_ENTERED:
			userEntered(e.getConfId(), e.getUserInfo());
			e.setConsumed(true);
			break;

		case ConfEvent.USER_LEFT:
			userLeft(e.getConfId(), e.getLoginId());
			e.setConsumed(true);
			break;

		case ConfEvent.TEXT_RECEIVED:
			textReceived(e.getConfId(), e.getEncrypted(), e.getLoginId(), e
					.getText());
			e.setConsumed(true);
			break;

		case ConfEvent.CONFERENCE_INTRUDED:
			conferenceIntruded(e.getConfId(), e.getUserInfo(), e
					.getIntrudeCode());
			e.setConsumed(true);
			break;

		case ConfEvent.CONFERENCE_DESTROYED:
			// The event's reason becomes the destroyCode passed to listeners. In the same way, a
			// CONFERENCE_DENIED event's reason becomes the denyCode.
			conferenceDestroyed(e.getConfId(), e.getReason());
			e.setConsumed(true);
			break;

		case ConfEvent.CONFERENCE_DENIED:
			conferenceDenied(e.getConfId(), e.getReason());
			e.setConsumed(true);
			break;

		case ConfEvent.INVITED_TO_CONFERENCE:
			// The event's user info is passed as the invitor.
			invitedToConference(e.getConfId(), e.getConfInfo(), e.getUserInfo(), e
					.getEncLevel(), e.getAuto(), e.getInvitation());
			e.setConsumed(true);
			break;

		case ConfEvent.INVITATION_DECLINED:
			invitationDeclined(e.getConfId(), e.getUserInfo(), e.getReason());
			e.setConsumed(true);
			break;

		case ConfEvent.CONFERENCE_CREATED:
			conferenceCreated(e.getConfId(), e.getConfInfo(), e.getEncLevel(), e
					.getParticipants());
			e.setConsumed(true);
			break;

		case ConfEvent.DATA_RECEIVED:
			dataReceived(e.getConfId(), e.getEncrypted(), e.getLoginId(), e
					.getDataType(), e.getDataSubType(), e.getData());
			e.setConsumed(true);
			break;

		case ConfEvent.SERVICE_AVAILABLE:
			serviceAvailable();
			e.setConsumed(true);
			break;

		case ConfEvent.SERVICE_UNAVAILABLE:
			serviceUnavailable();
			e.setConsumed(true);
			break;
		}
	}

	public void conferenceCreated(Integer confId, ConfInfo confInfo,
			EncLevel encLevel, STUserInstance[] participants) {
		// Every notifier below follows this pattern: it walks the Vector and calls one listener
		// method with the same arguments. With no listeners it does nothing. If a listener throws,
		// the loop ends and later listeners are not called.
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).conferenceCreated(confId, confInfo,
					encLevel, participants);
	}

	public void conferenceDenied(Integer confId, int denyCode) {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).conferenceDenied(confId, denyCode);
	}

	public void conferenceDestroyed(Integer confId, int destroyCode) {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).conferenceDestroyed(confId,
					destroyCode);
	}

	public void invitedToConference(Integer confId, ConfInfo confInfo,
			STUserInstance invitor, EncLevel encLevel, boolean auto,
			String invitation) {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).invitedToConference(confId,
					confInfo, invitor, encLevel, auto, invitation);
	}

	public void invitationDeclined(Integer confId, STUserInstance invitor,
			int reason) {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).invitationDeclined(confId, invitor,
					reason);
	}

	public void userEntered(Integer confId, STUserInstance userInfo) {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).userEntered(confId, userInfo);
	}

	public void userLeft(Integer confId, STLoginId loginId) {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).userLeft(confId, loginId);
	}

	/**
	 * encrypted reports the flag carried by the incoming event.
	 */
	public void textReceived(Integer confId, boolean encrypted,
			STLoginId loginId, String text) {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).textReceived(confId, encrypted,
					loginId, text);
	}

	/**
	 * All listeners get the same byte array object, so a change made by one listener is seen by
	 * the ones called after it.
	 */
	public void dataReceived(Integer confId, boolean encrypted,
			STLoginId loginId, int dataType, int dataSubType, byte[] data) {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).dataReceived(confId, encrypted,
					loginId, dataType, dataSubType, data);
	}

	public void conferenceIntruded(Integer confId, STUserInstance intruder,
			short intrudeCode) {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).conferenceIntruded(confId,
					intruder, intrudeCode);
	}

	/**
	 * The service notifications carry no conference id, so listeners get no arguments.
	 */
	public void serviceAvailable() {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).serviceAvailable();
	}

	public void serviceUnavailable() {
		Enumeration e = m_ConfListeners.elements();
		while (e.hasMoreElements())
			((ConfListener) e.nextElement()).serviceUnavailable();
	}
}
