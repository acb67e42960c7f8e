package com.pelrara.sametime.chat.invitation;

import com.pelrara.sametime.chat.MeetingInfo;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.post.Post;
import com.pelrara.sametime.post.PostEvent;
import com.pelrara.sametime.post.PostListener;
import com.pelrara.sametime.post.PostService;

import java.io.IOException;

public class Inviter 
{
    private PostService m_postService;
    private InviterListener m_listener;

    private MeetingInfo m_meetingInfo;
    private boolean m_autoJoin;
    private String m_inviteText;

	private Inviter m_inviter = null;

    Inviter(PostService postService)
    {
        m_postService = postService;
		m_inviter	= this;
    }
    
    public void setListener (InviterListener listener)
    {
        m_listener = listener;
    }

    public void invite(MeetingInfo meetingInfo,
                       String inviteText,
                       STUser[] toUsers,
                       boolean sendSync)
    {
        invite(meetingInfo, inviteText, toUsers, false, sendSync);
    }

    public void invite(MeetingInfo meetingInfo,
                       String inviteText,
                       STUser[] toUsers,
                       boolean autoJoin,
                       boolean sendSync)
    {
        m_meetingInfo = meetingInfo;
        m_autoJoin = autoJoin;
        m_inviteText = inviteText;
        
        boolean anonymous = (toUsers.length == 1);

        NdrOutputStream ndr = new NdrOutputStream();

        try
        {
            ndr.startMark();
            meetingInfo.dump(ndr, anonymous);
            ndr.writeBoolean(autoJoin);
            ndr.writeBoolean(false);
            ndr.writeUTF("");
            ndr.writeUTF("");
            ndr.writeUTF("");
            ndr.writeInt(0);
            ndr.writeUTF("");
            ndr.dumpMarks();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return;
        }

        Post post =
            m_postService.createPost
              (InvitationManager.POST_TYPE,
               meetingInfo.getDisplayName(),
               inviteText,
               InvitationManager.POST_DATA_TYPE,
               ndr.toByteArray(),
               toUsers,
               sendSync);
	
		post.addPostListener (new InviterPostListener());
        post.send();
    }

    public String getInviteText()
    {
        return m_inviteText;
    }

    public MeetingInfo getMeetingInfo()
    {
        return m_meetingInfo;
    }

    public boolean getAutoJoin()
    {
        return m_autoJoin;
    }

	class InviterPostListener
		implements PostListener
	{
		public void sendToUserFailed (PostEvent event)
		{	
			switch (event.getReason())
			{
				case 0:
					break;
				default:
					if (m_listener != null)
					{
						m_listener.invitationFailed (	m_inviter, 
														event.getPostedUser(), 
														event.getReason());
					}
			}
		}
		
		public void userResponded (PostEvent event)
		{
			if (event.getReason() == 0)
				m_listener.invitationAccepted (m_inviter, event.getPostedUser(), event.getReason());
			else
				m_listener.invitationDeclined (m_inviter, event.getPostedUser(), event.getReason());	
		}
	}	
}
