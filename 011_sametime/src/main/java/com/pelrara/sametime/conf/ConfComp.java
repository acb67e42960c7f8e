/*
 * Implements the conference service as a session component. Every request method (create, join,
 * invite, auto-invite, decline, send text or data, destroy) does no work itself: it wraps its
 * arguments in a ConfEvent carrying one of the positive request ids and passes it to postEvent.
 * Incoming ConfEvents arrive through processSTEvent, which sends them to dispatchConfEvent. That
 * switch calls one fan-out method per event kind. Each fan-out walks the shared listener Vector
 * and calls the matching ConfListener method on every registered listener in the order they were
 * added.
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
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the conference component.
 * Component Identification
 * -------------------------
 * Component Name    : Conference
 * Component Version : 2.0.0
 *
 * Component Events
 * ----------------
 * ConfEvent type     : CONFERENCE_DENIED
 * ConfEvent type     : CONFERENCE_DESTROYED
 * ConfEvent type     : CONFERENCE_CREATED
 * ConfEvent type     : CONFERENCE_INTRUDED
 * ConfEvent type     : INVITATION_DECLINED
 * ConfEvent type     : DATA_RECEIVED
 * ConfEvent type     : INVITED_TO_CONFERENCE
 * ConfEvent type     : TEXT_RECEIVED
 * ConfEvent type     : USER_LEFT
 * ConfEvent type     : SERVICE_AVAILABLE
 * ConfEvent type     : SERVICE_UNAVAILABLE
 * ConfEvent type     : USER_ENTERED
 *
 * Listeners
 * ---------
 * ConfListener : conferenceDenied
 * ConfListener : conferenceDestroyed
 * ConfListener : conferenceCreated
 * ConfListener : conferenceIntruded
 * ConfListener : invitationDeclined
 * ConfListener : dataReceived
 * ConfListener : invitedToConference
 * ConfListener : textReceived
 * ConfListener : userLeft
 * ConfListener : serviceAvailable
 * ConfListener : serviceUnavailable
 * ConfListener : userEntered
 */
public final class ConfComp extends STComp implements ConfService
{
    // ==================== Component Implementation Variables ********************
    //
    private Vector          listeners = new Vector();
    private SessionBridge   sessionBridge = null;

    public Integer createConference(ConfInfo confInfo, EncLevel encLevel)
    {
        // The id is made here, not by whatever handles the request, so the caller holds it as soon
        // as the request is posted and before anything answers it.
        Integer confId = STCompPart.getUniqueId();
        // The id is returned without waiting on the posted request, whatever that request later
        // leads to.
        postEvent(new ConfEvent(this, ConfEvent.CREATE_CONFERENCE,
                                confId, confInfo, encLevel));
        return confId;
    }

    /**
     * Only posts a SEND_TEXT request; the text goes through unchanged, and the caller passes the
     * encrypted flag.
     */
    public void sendText(Integer confId, boolean encrypted, String text)
    {
        postEvent(new ConfEvent(this, ConfEvent.SEND_TEXT, confId,
                                encrypted, text));
    }

    /**
     * Arguments go unchanged to each listener; the same byte array reference is handed to every
     * one, so a listener that changes it changes what later listeners see.
     */
    public void dataReceived(Integer confId, boolean encrypted, STLoginId from,
                      int dataType, int dataSubType, byte[] data)
    {
        // With no listeners registered, the enumeration is empty and the call does nothing.
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).dataReceived(
                confId, encrypted, from, dataType, dataSubType, data);
        }
    }

    public void textReceived(Integer confId, boolean encrypted, STLoginId from, String text)
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).textReceived(confId, encrypted, from, text);
        }
    }

    /**
     * The reason code is passed through as received; this class gives it no meaning.
     */
    public void conferenceDestroyed(Integer confId, int reason)
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).conferenceDestroyed(confId, reason);
        }
    }

    /**
     * Maps each incoming event id to the fan-out method of the same name, pulling the fields that
     * event kind uses; for example, a USER_LEFT event supplies getConfId and getLoginId and goes
     * to userLeft. An id with no case, such as any request id this class posts, falls out of the
     * switch and leaves the event unconsumed.
     */
    protected void dispatchConfEvent(ConfEvent evt)
    {
        switch (evt.getId()) {

            case ConfEvent.DATA_RECEIVED:
                dataReceived(evt.getConfId(), evt.getEncrypted(),
                             evt.getLoginId(), evt.getDataType(),
                             evt.getDataSubType(), evt.getData());
                // Consumed is set only after every listener has returned, so an exception thrown
                // by a listener leaves the event unconsumed.
                evt.setConsumed(true);
                return;

            case ConfEvent.TEXT_RECEIVED:
                textReceived(evt.getConfId(), evt.getEncrypted(),
                             evt.getLoginId(), evt.getText());
                evt.setConsumed(true);
                return;

            case ConfEvent.CONFERENCE_DESTROYED:
                conferenceDestroyed(evt.getConfId(), evt.getReason());
                evt.setConsumed(true);
                return;

            case ConfEvent.CONFERENCE_INTRUDED:
                conferenceIntruded(evt.getConfId(), evt.getUserInfo(), evt.getIntrudeCode());
                evt.setConsumed(true);
                return;

            case ConfEvent.CONFERENCE_DENIED:
                conferenceDenied(evt.getConfId(), evt.getReason());
                evt.setConsumed(true);
                return;

            // Participants are passed as the array stored in the event, not a copy.
            case ConfEvent.CONFERENCE_CREATED:
                conferenceCreated(evt.getConfId(), evt.getConfInfo(),
                                  evt.getEncLevel(), evt.getParticipants());
                evt.setConsumed(true);
                return;

            case ConfEvent.INVITATION_DECLINED:
                invitationDeclined(evt.getConfId(), evt.getUserInfo(), evt.getReason());
                evt.setConsumed(true);
                return;

            // The auto flag and invitation text from the event are forwarded with the conference
            // and inviter details.
            case ConfEvent.INVITED_TO_CONFERENCE:
                invitedToConference(
                    evt.getConfId(), evt.getConfInfo(), evt.getUserInfo(),
                    evt.getEncLevel(), evt.getAuto(), evt.getInvitation());
                evt.setConsumed(true);
                return;

            case ConfEvent.USER_LEFT:
                userLeft(evt.getConfId(), evt.getLoginId());
                evt.setConsumed(true);
                return;

            case ConfEvent.USER_ENTERED:
                userEntered(evt.getConfId(), evt.getUserInfo());
                evt.setConsumed(true);
                return;

            case ConfEvent.SERVICE_AVAILABLE:
                serviceAvailable();
                evt.setConsumed(true);
                return;

            case ConfEvent.SERVICE_UNAVAILABLE:
                serviceUnavailable();
                evt.setConsumed(true);
                return;
        }
    }

    /**
     * ConfEvents of any id go to dispatchConfEvent; every other STEvent gets the base class
     * handling.
     */
    public void processSTEvent(STEvent evt)
    {
        if (evt instanceof ConfEvent)
            dispatchConfEvent(((ConfEvent) evt));
        else
            super.processSTEvent(evt);
    }

    public void addConfListener(ConfListener l)
    {
        // Vector accepts duplicates, so a listener added twice receives every callback twice.
        listeners.addElement(l);
    }

    public void declineInvitation(Integer confId, int reason)
    {
        // Uses the confId/reason constructor, the same one that destroyConference uses.
        postEvent(new ConfEvent(this, ConfEvent.DECLINE_INVITATION, confId, reason));
    }

    public void joinToConference(Integer confId)
    {
        postEvent(new ConfEvent(this, ConfEvent.JOIN_TO_CONFERENCE, confId));
    }

    /**
     * removeElement drops only the first element equal to l, so a listener added twice must be
     * removed twice. Removing one that was never added does nothing.
     */
    public void removeConfListener(ConfListener l)
    {
        listeners.removeElement(l);
    }

    /**
     * Only logs; no listener or session state changes on start or stop.
     */
    public void start()
    {
        Debug.println(this + " Started");
    }

    public void sendData(Integer confId, boolean encrypted, int dataType,
                  int dataSubType, byte[] data)
    {
        postEvent(new ConfEvent(this, ConfEvent.SEND_DATA, confId,
                                encrypted, dataType, dataSubType, data));
    }

    public void destroyConference(Integer confId)
    {
        // The reason is fixed at 0, so callers cannot pass a reason when they destroy a
        // conference.
        postEvent(new ConfEvent(this, ConfEvent.DESTROY_CONFERENCE,
                                confId, 0));
    }

    public void conferenceIntruded(Integer confId, STUserInstance userInfo, short intrudeCode)
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).conferenceIntruded(confId, userInfo, intrudeCode);
        }
    }

    public void conferenceCreated(Integer confId, ConfInfo confInfo, EncLevel encLevel,
                           STUserInstance[] participants)
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).conferenceCreated(confId, confInfo, encLevel, participants);
        }
    }

    /**
     * Throws DuplicateObjectException as declared; the listener list starts empty.
     */
    public ConfComp(STSession session) throws DuplicateObjectException
    {
        // The component name comes from ConfService.COMP_NAME.
        super(COMP_NAME , session);
        this.sessionBridge = new SessionBridge(session);
        // Registration is the last step, so the bridge is already built when the session gets the
        // component under getName().
        session.registerComponent(getName(), this);
    }

    public void userEntered(Integer confId, STUserInstance userInfo)
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).userEntered(confId, userInfo);
        }
    }

    public void invitationDeclined(Integer confId, STUserInstance userInfo, int reason)
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).invitationDeclined(confId, userInfo, reason);
        }
    }

    public void conferenceDenied(Integer confId, int reason)
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).conferenceDenied(confId, reason);
        }
    }

    public void serviceUnavailable()
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).serviceUnavailable();
        }
    }

    /**
     * The auto flag tells listeners which of the two invite requests produced the invitation, if
     * the sender used the same flag.
     */
    public void invitedToConference(Integer confId, ConfInfo confInfo, STUserInstance userInfo,
                             EncLevel encLevel, boolean auto, String invitation)
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).invitedToConference(
                confId, confInfo, userInfo, encLevel, auto, invitation);
        }
    }

    public void inviteToConference(Integer confId, STId usrId, String usrName,
                            STLoginId loginId, String invitation)
    {
        // auto is false here; autoInviteToConference posts the same event with true.
        postEvent(new ConfEvent(this, ConfEvent.INVITE_TO_CONFERENCE, confId,
                                usrId, usrName, loginId, invitation, false));
    }

    /**
     * Takes no arguments because service availability is not tied to any one conference.
     */
    public void serviceAvailable()
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).serviceAvailable();
        }
    }

    /**
     * The user is identified by an STLoginId here, but userEntered passes a full STUserInstance.
     */
    public void userLeft(Integer confId, STLoginId usrId)
    {
        Enumeration el = listeners.elements();
        while (el.hasMoreElements()) {
            ((ConfListener) el.nextElement()).userLeft(confId, usrId);
        }
    }

    public void stop()
    {
        Debug.println(this + " Stopped");
    }

    /**
     * Same arguments and event as inviteToConference; only the auto flag differs, set to true.
     */
    public void autoInviteToConference(Integer confId, STId usrId, String usrName,
                                STLoginId loginId, String invitation)
    {
        postEvent(new ConfEvent(this, ConfEvent.INVITE_TO_CONFERENCE, confId,
                                usrId, usrName, loginId, invitation, true));
    }
}
