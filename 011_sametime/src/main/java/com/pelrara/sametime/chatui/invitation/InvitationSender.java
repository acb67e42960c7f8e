/*
 * Sends meeting invitations for a place and handles recipients that cannot take the normal
 * invitation. The constructor looks up the IM, community and chat components, creates an Inviter
 * with this object as its listener, can show an InviteDialog, and then registers for place events.
 * Invitations go out through Inviter.invite when the dialog's Send is clicked or when the place
 * attribute carrying the meeting id arrives. For an old client, a one-shot IM is opened, and
 * imOpened writes an NDR payload, sends it and closes the IM. Failures from either path reach the
 * chat factory's error display.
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
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceMemberEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class InvitationSender extends PlaceAdapter implements InviteDialogListener, ImListener, InviterListener
{
	/**
	 * Starts at -1 and changes only when attributeChanged reads it. invitationToOldClient refuses
	 * old clients while it is still -1.
	 */
	int meetingId;
	/**
	 * When true, the place is left as soon as the meeting id arrives, before the invite is sent.
	 */
	boolean leaveOnId;
	private STSession session;
	Inviter inviter;
	boolean autoInvite;
	MeetingInfo meetingInfo;
	Place place;
	ChatFactory chatFactory;
	String inviteText;
	STUser users[];
	STUserInstance myUser;
	InstantMessagingService imService;

	public void inviteDialogCanceled(InviteDialog invitedialog)
	{
	}

	/**
	 * Builds comma-separated text: fixed prefix, server name, 8081, meeting id, then the sender's
	 * display name followed directly by the meeting display name. For example, server "s1" and id
	 * 42 give "LJ01000001,s1,8081,42," plus both names.
	 */
	private String buildInvitePayload()
	{
		String s = ",";
		String s1 = "LJ01000001" + s;
		s1 = s1 + place.getServer().getName() + s;
		s1 = s1 + 8081 + s;
		s1 = s1 + meetingId + s;
		s1 = s1 + myUser.getDisplayName();
		s1 = s1 + meetingInfo.getDisplayName();
		return s1;
	}

	/**
	 * A send from the dialog always clears autoInvite and replaces the name, text and recipients
	 * before inviting.
	 */
	public void inviteDlgSendClicked(InviteDialog invitedialog, String s, String s1, STUser astuser[], EncLevel encLevel, Vector vector)
	{
		meetingInfo.setDisplayName(s);
		autoInvite = false;
		inviteText = s1;
		users = astuser;
		sendInvite();
	}

	public void dataReceived(ImEvent imevent)
	{
	}

	/**
	 * A failed IM to an old client is reported like a declined invitation, using the IM event's
	 * reason.
	 */
	public void openImFailed(ImEvent imevent)
	{
		Im im = imevent.getIm();
		invitationDeclined(inviter, im.getPartner(), imevent.getReason());
	}

	public void attributeChanged(PlaceMemberEvent placememberevent)
	{
		// Only attribute key 9010 is handled. Its value is NDR bytes whose first int is the
		// meeting id.
		if(placememberevent.getAttributeKey() == 9010)
		{
			byte abyte0[] = placememberevent.getAttribute().getValue();
			DataInputStream datainputstream = new NdrInputStream(abyte0);
			try
			{
				meetingId = datainputstream.readInt();
				if(leaveOnId)
					place.leave(0);
				// Runs each time this attribute changes, so every change sends another invite with
				// the current fields.
				sendInvite();
			}
			catch(IOException ioexception)
			{
				// If the read fails, meetingId keeps its earlier value and no invite is sent.
				ioexception.printStackTrace();
			}
		}
	}

	public void imClosed(ImEvent imevent)
	{
	}

	public void textReceived(ImEvent imevent)
	{
	}

	public void imOpened(ImEvent imevent)
	{
		Im im = imevent.getIm();
		String s = buildInvitePayload();
		boolean flag;
		// The flag is true only when the meeting's encryption level is not lower than
		// ENC_LEVEL_ALL.
		if(meetingInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL))
			flag = false;
		else
			flag = true;
		// Fields are written in this order: meeting name, payload, payload length, sender name,
		// sender id, invite text, encryption flag. A reader has to consume them in the same order.
		NdrOutputStream ndroutputstream = new NdrOutputStream();
		try
		{
			ndroutputstream.writeUTF(meetingInfo.getDisplayName());
			ndroutputstream.writeUTF(s);
			// Writes the payload's character count, not its encoded byte length.
			ndroutputstream.writeInt(s.length());
			ndroutputstream.writeUTF(myUser.getDisplayName());
			ndroutputstream.writeUTF(myUser.getId().getId());
			ndroutputstream.writeUTF(inviteText);
			ndroutputstream.writeBoolean(flag);
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
			// On a write error nothing is sent and the IM is left open.
			return;
		}
		// The IM carries this single message and is closed right after it is sent.
		im.sendData(false, 2, 0, ndroutputstream.toByteArray());
		im.close(0);
	}

	/**
	 * Uses the current fields, so meetingInfo, inviteText, users and autoInvite must be set before
	 * calling.
	 */
	void sendInvite()
	{
		inviter.invite(meetingInfo, inviteText, users, autoInvite);
	}

	public void invitationDeclined(Inviter inviter1, STUser stuser, int i)
	{
		// Only the reason code reaches the error display. The user and inviter arguments are not
		// used.
		chatFactory.displayErrorMessage(session, i, false);
	}

	public void invitationToOldClient(Inviter inviter1, STUser stuser)
	{
		// Old clients need the meeting id. Without it, the invitation fails with a fixed reason
		// code.
		if(meetingId == -1)
		{
			Debug.println("Meeting ID attribute doesn't exist.Can't invite old clients.");
			invitationDeclined(inviter1, stuser, -2130247680);
			return;
		}
		// Opens an unencrypted IM of type 3. Registering this object lets imOpened or openImFailed
		// continue the flow.
		Im im = imService.createIm(stuser, EncLevel.ENC_LEVEL_NONE, 3);
		im.addImListener(this);
		im.open();
	}

	/**
	 * flag shows the invite dialog, flag1 sets autoInvite and flag2 sets leaveOnId. The
	 * constructor itself sends nothing.
	 */
	public InvitationSender(MeetingInfo meetinginfo, Place place1, String s, STUser astuser[], boolean flag, boolean flag1, boolean flag2, STSession stsession)
	{
		meetingId = -1;
		session = stsession;
		meetingInfo = meetinginfo;
		autoInvite = flag1;
		place = place1;
		leaveOnId = flag2;
		users = astuser;
		inviteText = s;
		// The session must provide the "Instant Messaging", "STBase" and "CHAT Manager"
		// components, because their results are cast directly.
		imService = (InstantMessagingService)stsession.getCompApi("Instant Messaging");
		CommunityService communityservice = (CommunityService)stsession.getCompApi("STBase");
		myUser = communityservice.getLogin().getMyUserInstance();
		ChatUIComp chatuicomp = (ChatUIComp)stsession.getCompApi("CHAT Manager");
		inviter = chatuicomp.getInvitationManager().createInviter();
		inviter.setListener(this);
		chatFactory = chatuicomp.getChatFactory();
		if(flag)
		{
			Vector vector = ChatConstants.getActivities(meetinginfo.getType(), false);
			InviteDialog invitedialog = new InviteDialog(null, stsession, meetinginfo.getDisplayName(), s, meetinginfo.getEncLevel(), astuser, vector, false);
			invitedialog.setListener(this);
			invitedialog.setVisible(true);
		}
		// Registered last, after the Inviter and dialog are set up, so that place events arrive
		// only once those exist.
		place.addPlaceListener(this);
	}
}
