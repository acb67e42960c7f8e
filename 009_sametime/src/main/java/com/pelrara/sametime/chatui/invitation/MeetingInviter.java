/*
 * Sends invitations to a meeting that is held in a Place. The constructor collects the IM service,
 * the user's own instance, an Inviter and a ChatFactory from the session, and can show an
 * InviteDialog whose Send button calls invite() straight away. It also listens on the Place, and
 * when the meeting id attribute arrives it stores the id, can close the place, and calls invite().
 * The Inviter reports each invitee it flags as an old client; for those, an IM is opened and, once
 * it opens, one data message with the meeting details is sent before the IM is closed. Shared
 * state lives in the m_ fields, and m_meetingId stays -1 until the attribute is read.
 */
package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.chatui.ChatConstants;
import com.pelrara.sametime.chatui.ChatFactory;
import com.pelrara.sametime.chatui.ChatUIComp;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceMemberEvent;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MeetingInviter extends PlaceAdapter implements InviterListener,
		ImListener, InviteDialogListener {

	/**
	 * showDialog picks whether the dialog is shown, and direct becomes the auto-invite flag for
	 * attribute-driven invites. leavePlace closes the place once the meeting id is known.
	 */
	public MeetingInviter(MeetingInfo info, Place place, String message, STUser[] usersList, boolean showDialog, boolean direct, boolean leavePlace, 
					STSession session) {
		m_session = session;
		m_meetingInfo = info;
		m_autoInvite = direct;
		m_place = place;
		m_leavePlace = leavePlace;
		m_invitees = usersList;
		m_inviteText = message;
		m_imService = (InstantMessagingService)m_session.getCompApi("com.pelrara.sametime.im.ImComp");
		CommunityService community = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");
		m_myInfo = community.getLogin().getMyUserInstance();
		ChatUIComp ui = (ChatUIComp)m_session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
		m_inviter = ui.getInvitationManager().createInviter();
		// Registering here makes the Inviter report back through invitationToOldClient and
		// invitationDeclined on this object.
		m_inviter.setListener(this);
		m_factory = ui.getChatFactory();
		
		if (showDialog) {
			Vector activities = ChatConstants.getActivities(info.getType(), false);
			/* Show invite dialog */
			Frame mainFrame = (Frame)m_session.getSessionProperty("mainFrame");
			if (mainFrame == null) {
				/* Not set by the client */
				mainFrame = new Frame();
			}
			InviteDialog dialog = new InviteDialog(mainFrame, session, info.getDisplayName(), message, info.getEncLevel(), usersList, activities, false);
			dialog.setListener(this);
			dialog.setVisible(true);
	    }
	    
	    // The place listener is added after the dialog is handled, so the attribute-driven invite
	    // path is armed last.
	    m_place.addPlaceListener(this);
	}

	  // === PlaceAdapter interface implementation ========================================
    public void attributeChanged(PlaceMemberEvent event) {
		// 9010 is the meeting id attribute
		if (event.getAttributeKey() == 9010) {
			byte[] value = event.getAttribute().getValue();
			// The meeting id is the first int decoded from the attribute's bytes, and it is stored
			// before invite() runs so the old-client path can use it.
			NdrInputStream stream = new NdrInputStream(value);
			try {
				m_meetingId = stream.readInt();
				if (m_leavePlace) {
					m_place.close();
				}
				invite();
			}
			catch (IOException e) {
				// On a decode failure no invite is sent and m_meetingId keeps its previous value.
				e.printStackTrace();
			}
		}
    }

    // === InviterListener interface implementation ========================================
    void invite() {
		// The same auto-invite flag is passed for both boolean arguments.
		m_inviter.invite(m_meetingInfo, m_inviteText, m_invitees, m_autoInvite, m_autoInvite);
    }
    
    public void invitationToOldClient(Inviter src, STUser invitee) {
		// No meeting id means the old-client message cannot be built, so the invitee is routed
		// through the normal decline display instead.
		if (m_meetingId == -1) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "invitationToOldClient", "Meeting ID attribute doesn't exist. Can't invite old clients.");
			}
			invitationDeclined(src, invitee, -2130247680);
		}
		else {
            // The listener is added before open() so that imOpened or openImFailed reaches this
            // object.
            Im im = m_imService.createIm(invitee, EncLevel.ENC_LEVEL_NONE, 3);
            im.addImListener(this);
            im.open();
		}
    }
    
    public void invitationDeclined(Inviter src, STUser invitee, int reason) {
    	m_factory.displayErrorMessage(m_session, reason, false);
    }

    // === InviteDialogListener interface implementation ========================================
    public void inviteDlgSendClicked(Dialog dialog, String meetingName, String message, STUser[] users, EncLevel enc, Vector activities) {
		// Values from the dialog replace the constructor's, and auto-invite is forced off. This
		// path invites at once, without waiting for the meeting id attribute.
		m_meetingInfo.setDisplayName(meetingName);
		m_autoInvite = false;
		m_inviteText = message;
		m_invitees = users;
		invite();
    }

    public void inviteDialogCanceled(Dialog dialog) {
    }

    // === ImListener interface implementation ========================================
    public void imOpened(ImEvent event) {	
		Im im = event.getIm();
		// Send meeting credentials;
		// get handle
		String handle = constructMeetingHandle();
		// encrypted is true unless the meeting's level is lower than ENC_LEVEL_ALL.
		boolean encrypted =  ! m_meetingInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL);
        //  meeting name, handle, handle length, inviter name, inviter id, invite text, encrypted
		NdrOutputStream stream = new NdrOutputStream();
		// The stream carries no field tags, so a reader has to take the fields in exactly this
		// order.
		try {
			stream.writeUTF(m_meetingInfo.getDisplayName());
			stream.writeUTF(handle);
			// This is the handle's length in chars, not the byte length of its encoded form.
			stream.writeInt(handle.length());
			stream.writeUTF(m_myInfo.getDisplayName());
			stream.writeUTF(m_myInfo.getId().getId());
			stream.writeUTF(m_inviteText);
			stream.writeBoolean(encrypted);
		} catch (IOException e) {
			e.printStackTrace();
			// On a write failure nothing is sent and the IM is left open.
			return;
		}
		im.sendData(false, 2, 0, stream.toByteArray());
		// Close im
		im.close(0);				
    }

    public void textReceived(ImEvent event) {
    }
    
    public void dataReceived(ImEvent event) {
    }

    public void openImFailed(ImEvent event) {
    	Im im = event.getIm();
    	// A failed IM open is shown like a decline, using the partner of that IM and the event's
    	// reason.
    	invitationDeclined(m_inviter, im.getPartner(), event.getReason());
    }

    public void imClosed(ImEvent event) {
    	
    }
    
    /**
     * Example: server name "srv", meeting id 42, inviter "Ann" and meeting "Plan" give
     * "LJ01000001,srv,8081,42,AnnPlan". This is reached only through imOpened, after
     * invitationToOldClient has checked that m_meetingId is not -1.
     */
    private String constructMeetingHandle() {
		// Create a handle
		// Handle is hub identifier, meeting service name, port and meeting id separated by commas,
		// followed by the inviter name and the meeting name
		String hubIdentifier = "LJ01000001";
		String delimiter = ",";
		String handle = hubIdentifier + delimiter;
		
		String meetingServiceName = m_place.getServer().getName();
		handle += meetingServiceName +  delimiter;
		
		int serverPort = 8081;
		handle += serverPort + delimiter;
		handle += m_meetingId + delimiter;
		handle += m_myInfo.getDisplayName();
		
		String xml = m_meetingInfo.getDisplayName();
		handle += xml;		
		
		return handle;	
	}


// === Instance variables ========================================
	ChatFactory m_factory;
	InstantMessagingService m_imService;
	Inviter m_inviter;
	Place m_place;
	boolean m_leavePlace;
	/**
	 * -1 means no meeting id attribute has been read yet.
	 */
	int m_meetingId = -1;
	STUser m_invitees[];
	String m_inviteText;
	MeetingInfo m_meetingInfo;
	STUserInstance m_myInfo;
	boolean m_autoInvite;
	private STSession m_session;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chatui.invitation");

}
