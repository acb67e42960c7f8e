/*
 * Packs a meeting invitation into an NDR byte block and posts it to a set of users through
 * PostService. It reports per-user delivery failures to an InviterListener, which must be set
 * before a failure arrives. invite also stores the meeting, text and auto flag so the getters can
 * return what was last sent.
 */
package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.post.Post;
import com.pelrara.sametime.post.PostEvent;
import com.pelrara.sametime.post.PostListener;
import com.pelrara.sametime.post.PostService;

import java.io.IOException;

public class Inviter implements PostListener
{
	public void setListener(InviterListener inviterListener)
	{
		listener = inviterListener;
	}

	public String getInviteText()
	{
		return inviteText;
	}

	public MeetingInfo getMeetingInfo()
	{
		return meetingInfo;
	}

	public boolean getAutoInvite()
	{
		return autoInvite;
	}

	public void invite(MeetingInfo meetinginfo1, String s, STUser astuser[], boolean flag)
	{
		meetingInfo = meetinginfo1;
		autoInvite = flag;
		inviteText = s;
		// The single-recipient flag, true only for exactly one user, is passed to
		// MeetingInfo.dump.
		boolean flag1 = astuser.length == 1;
		NdrOutputStream ndroutputstream = new NdrOutputStream();
		try
		{
			// startMark and dumpMarks enclose every field, so both calls must stay paired around
			// all writes.
			ndroutputstream.startMark();
			meetinginfo1.dump(ndroutputstream, flag1);
			ndroutputstream.writeBoolean(flag);
			// These four values are fixed. Keep their positions so that the SSL port is always
			// written last.
			ndroutputstream.writeBoolean(false);
			ndroutputstream.writeUTF("");
			ndroutputstream.writeUTF("");
			ndroutputstream.writeUTF("");
			ndroutputstream.writeInt(meetingInfo.getSSLPort());
			ndroutputstream.dumpMarks();
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
			// On a write error no post is created.
			return;
		}
		// One post of kind 25 goes to all users, with the meeting name and text. This Inviter
		// listens for per-user results.
		Post post = postService.createPost(25, meetinginfo1.getDisplayName(), s, 0, ndroutputstream.toByteArray(), astuser);
		post.addPostListener(this);
		post.send();
	}

	protected Inviter(PostService postservice)
	{
		postService = postservice;
	}

	public void sendToUserFailed(PostEvent postevent)
	{
		// Reason -2147471355 is routed to invitationToOldClient, reason 0 is ignored, and any
		// other reason is reported as declined.
		switch(postevent.getReason())
		{
		case -2147471355: 
			listener.invitationToOldClient(this, postevent.getPostedUser());
			break;

		case 0:
			break;

		default:
			listener.invitationDeclined(this, postevent.getPostedUser(), postevent.getReason());
			break;
		}
	}

	public void userResponded(PostEvent postevent)
	{
	}

	private boolean autoInvite;
	private String inviteText;
	private MeetingInfo meetingInfo;
	private InviterListener listener;
	private PostService postService;
}
