/*
 * Turns incoming posts of one registered type into Invitation objects and hands them to a single
 * listener. The constructor looks up the post and community components from the session. If the
 * community component is not available yet, the component listener wires it up when it loads.
 * Login events keep the current user in m_loggedInUser so that the post handler can drop the
 * user's own posts. The post handler decodes meeting info, an auto-join flag and optional sender
 * details from the post's details stream.
 */
package com.pelrara.sametime.chat.invitation;

import com.pelrara.sametime.chat.MeetingInfo;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.ComponentListener;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.post.Post;
import com.pelrara.sametime.post.PostEvent;
import com.pelrara.sametime.post.PostService;
import com.pelrara.sametime.post.PostServiceListener;

import java.io.IOException;

public class InvitationManager
{
    /**
     * Post type registered with the post service in the constructor.
     */
    static final int POST_TYPE = 0x19;
    /**
     * Only posts whose details type equals this value are decoded in posted; any other value
     * returns early.
     */
    static final int POST_DATA_TYPE = 0;

    private PostService m_postService;

    private CommunityService m_community;
    private STUser           m_loggedInUser;

    private InvitationListener m_listener;

    public InvitationManager(STSession session)
    {
        // Lets a community service that loads after construction still be picked up in
        // componentLoaded.
        session.addComponentListener(new InvitationManagerComponentListener());

        m_postService =
            (PostService)
                session.getCompApi ("com.pelrara.sametime.post.PostComp");

        // Without the post component, no post type is registered and no post listener is added.
        if (m_postService!= null)
        {
            m_postService.registerPostType (InvitationManager.POST_TYPE);

            m_postService.
                addPostServiceListener(new InvitationManagerPostServiceListener());
        }

        m_community =
            (CommunityService)session.getCompApi ("com.pelrara.sametime.community.STBase");

        if (null != m_community)
            addCommunityListener();
    }

    public void setListener (InvitationListener listener)
    {
        m_listener = listener;
    }

    public Inviter createInviter()
    {
        return  new Inviter (m_postService);
    }

    private void addCommunityListener()
    {
        m_community.addLoginListener (new InvitationManagerLoginListener());

        // Sets the user right away when the session is already logged in, without waiting for a
        // loggedIn event.
        Login l = m_community.getLogin();
        if (null != l)
            m_loggedInUser = l.getMyUserInstance();
    }

    class InvitationManagerLoginListener
        implements LoginListener
    {
        public void loggedIn (LoginEvent e)
        {
            STUserInstance user =
                    m_community.getLogin().getMyUserInstance();

            m_loggedInUser = user;
        }

        public void loggedOut (LoginEvent e)
        {
            m_loggedInUser = null;
        }
    }

    class InvitationManagerComponentListener
        implements ComponentListener
    {
        public void componentLoaded (STCompApi compApi)
        {
            // Only the first community service is taken; once m_community is set, later components
            // are ignored.
            if (null == m_community)
            {
                if (compApi instanceof CommunityService)
                {
                    m_community = (CommunityService)compApi;
                    addCommunityListener();
                }
            }
        }
    }

    class InvitationManagerPostServiceListener
        implements PostServiceListener
    {
        public void posted (PostEvent event)
        {
            Post post = event.getPost();

            switch (post.getDetailsType())
            {
                case InvitationManager.POST_DATA_TYPE:
                    break;
                default:
                    return;
            }

            STUser senderDetails = post.getSenderDetails();

            // Drops posts whose sender equals the logged-in user; while logged out, the comparison
            // is against null.
            if (senderDetails.equals (m_loggedInUser))
                return;

            MeetingInfo invInfo = null;
            boolean autoJoin = false;
            boolean senderDetailsSupplied;
			String senderName, senderIdName, senderIdCommunity;

            NdrInputStream ndr = new NdrInputStream(post.getDetails());
            try
            {
                // The field order is fixed: MeetingInfo, auto-join flag, details-supplied flag,
                // then sender name, id name and id community as UTF strings. Reordering these
                // reads breaks decoding.
                ndr.loadMark();
                invInfo = new MeetingInfo (ndr);
                autoJoin = ndr.readBoolean();
            
                senderDetailsSupplied = ndr.readBoolean();
                senderName = ndr.readUTF();
                senderIdName = ndr.readUTF();
                senderIdCommunity = ndr.readUTF();
            
                ndr.skipMarks();
            }
            catch (IOException e)
            {
                // On a read failure the trace is printed and no invitation is raised.
                e.printStackTrace();
                return;
            }

            // Sender details carried in the payload replace those reported by the post; the new
            // STUser gets an empty third argument.
            if (senderDetailsSupplied)
            {
                STId senderId =
                        new STId (senderIdName, senderIdCommunity);

                senderDetails =
                    new STUser(senderId, senderName, "");
            }

            // The meeting's display name comes from the post title, not from the payload.
            invInfo.setDisplayName(post.getTitle());
            
            Invitation ivt =
               new Invitation(post,
                              2,
                              senderDetails,
                              invInfo,
                              post.getMessage(),
                              autoJoin);

            // setListener must have been called before a matching post arrives.
            m_listener.invitedToMeeting (ivt);
        }
    }
}
