package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.post.Post;
import com.pelrara.sametime.post.PostEvent;
import com.pelrara.sametime.post.PostListener;
import com.pelrara.sametime.post.PostService;

import java.io.IOException;

/**
 *The Inviter class allows a client to:
<ul>
	<li>Send an invitation to meet to several users
	</li>
	<li>Be notified when using old client versions
	</li>
	<li>Be notified when a user declines the invitation
	</li>
</ul>
The inviter is able to send invitations, which can be either Meeting
invitation or Share invitation; it mainly depends on the Meeting info used.
 * <p>
 * See Also:
 * Invitation
 * InvitationManager
 * InviterListener
 */
public class Inviter implements PostListener
{
	private Integer m_requestId;
	private PostService m_postService;
	private InviterListener m_listener;

	private MeetingInfo m_meetingInfo;
	private boolean m_autoInvite;
	private String m_inviteText;

	/**	========================= CONSTRUCTORS =========================	  */	
	protected Inviter(PostService postService)
	{
		m_postService = postService;
	}
	
	public void setListener(InviterListener listener)
	{
		m_listener = listener;
	}
	/**	======================= PUBLIC METHODS =======================	  */
	/**
	 * Sends an invitation to meet.
	 */
	public void invite(MeetingInfo meetingInfo,
							String inviteText,
							STUser[] receivingUsers,
							boolean autoInvite,
							boolean acceptInDist)
	{
		//save a ref to the meeting info
		m_meetingInfo = meetingInfo;
		m_autoInvite = autoInvite;
		m_inviteText = inviteText;

		//wrap MeetingInfo, caller, and autoInvite into a stream
        NdrOutputStream out = new NdrOutputStream();
		try {
        	// Must mirror the read order in InvitationManager.posted.
        	out.startMark();
			// The flag is true only when exactly one user is invited.
			meetingInfo.dump(out, receivingUsers.length == 1);
			out.writeBoolean(autoInvite);
			// Always false, so receivers keep the post's own sender details. The three empty
			// strings only fill the fixed layout.
			out.writeBoolean(false); //was the inviting user an ET user?
			out.writeUTF("");        //sender details, empty when not an ET user
			out.writeUTF("");
			out.writeUTF("");
			// Written last because readers treat port and URL as optional trailing fields.
			out.writeInt(m_meetingInfo.getSSLPort());
			out.writeUTF(m_meetingInfo.getURL());
	        out.dumpMarks();
		} catch (IOException e) {	e.printStackTrace();  return;	}
        byte[] wrappedData = out.toByteArray();

		//Create the post
   		Post post = m_postService.createPost(InvitationManager.POST_TYPE,
   										meetingInfo.getDisplayName(),
										inviteText,
										InvitationManager.POST_DATA_TYPE,
										wrappedData, //invitation data
   										receivingUsers,
   										acceptInDist);
		// The listener is attached before send() so that a failure report for this post always has
		// a listener.
		post.addPostListener(this);
		post.send();
	}
	/**
	 * The post failed for this user. This may be because the receiver
	 * did not meet any of the conditions in acceptInDist
	 * or the receiver is using an old client and that is why the 
	 * acceptInDist could not run. So we generate a "declined invitation"
	 * or an "old client invitation" event as appropriate.
	 */
	public void sendToUserFailed(PostEvent evt)
	{
		// Reason 0 is ignored. The one listed code reports an old client. Any other reason is
		// passed on as a decline. A listener must be set before invite.
		switch (evt.getReason())
		{
		case 0: //benign
			return;
		case -2147471355: //receiver does not support the post
			m_listener.invitationToOldClient(this, evt.getPostedUser());
			break;
		default:
			m_listener.invitationDeclined
					(this, evt.getPostedUser(), evt.getReason());
		}
	}

	/**
	 * The post was accepted for this user. We can ignore the event.
	 */
	public void userResponded(PostEvent evt)
	{
		return; // A user responded
	}

	public String       getInviteText()  {return m_inviteText;}
	public MeetingInfo  getMeetingInfo() {return m_meetingInfo;}
	public boolean      getAutoInvite()  {return m_autoInvite;}
}
