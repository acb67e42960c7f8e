package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.conf.ConfAdapter;
import com.pelrara.sametime.conf.ConfInfo;
import com.pelrara.sametime.conf.ConfService;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImAdapter;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.post.Post;
import com.pelrara.sametime.post.PostEvent;
import com.pelrara.sametime.post.PostService;
import com.pelrara.sametime.post.PostServiceListener;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The InvitationManager class lets clients to:
 * <ul>
 * 	<li> Create {@link Inviter}s that can post meeting invitations;
 * 	<li> Receive from others meeting invitations;
 * </ul>
 *
 */
public class InvitationManager implements PostServiceListener, ImServiceListener, LoginListener, STEventListener
{
	/** Post Type for Meeting or Share invitations. */
	final static int POST_TYPE = 25;
	/**
	 * Details type written by Inviter and checked in posted(). Both sides must agree.
	 */
	final static int POST_DATA_TYPE = 0;
	
	/** Type of IM data sent by Shared meeting invitation. */
	final static int SHARE_DATA_TYPE = 2;
	/** Sub-type of IM data sent by Shared meeting invitation. */
	final static int SHARE_DATA_SUBTYPE = 0;
	
	private PostService						m_postService;
	private ConfService						m_confService;
	private CommunityService				m_community;
	/** Instant message service handle. */
	InstantMessagingService					m_imService = null;
	private STUser							m_loggedInUser;
	private InvitationListener				m_listener;

	
	/** ========================= CONSTRUCTORS ========================= */
	public InvitationManager(STSession session)
	{
		// Add this invitation manager as a listener of session events.
		session.getDispatcher().addSTEventListener(this);
		
		// Get loaded services (may be null, because may not be loaded yet).
		m_postService = (PostService)session.getCompApi("com.pelrara.sametime.post.PostComp");
		m_confService = (ConfService)session.getCompApi("com.pelrara.sametime.conf.ConfComp");
		// If we could get them now, then add listeners to them. 
		if (null != m_postService) {
			// componentLoaded repeats these same two steps for a service loaded later. Keep both
			// places in step.
			m_postService.registerPostType(POST_TYPE);
			m_postService.addPostServiceListener(this);
		}
		
		if (null != m_confService) {
			addConfListener();
		}
		
		// If Community service is loaded, then add Login Listener to it.
		m_community = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
		if (null != m_community) {
			addCommunityListener();
		}

		// If IM service is loaded, then add listeners to it.
		m_imService = (InstantMessagingService)session.getCompApi("com.pelrara.sametime.im.ImComp");
        if (null != m_imService) {
        	m_imService.addImServiceListener(this);
        	// Must stay equal to the type checked in imReceived. Otherwise share invitations never
        	// get a data listener.
        	m_imService.registerImType(3);
        }
	}

	/**
	 * Sets the listener, which is notified on arrival of an invitation.
	 */
	public void setListener(InvitationListener listener)
	{
		m_listener = listener;
	}

	/**
	 * Create an {@link Inviter} object. It will be used to send invitations.
	 */
	public Inviter createInviter()
	{
		// The inviter keeps the post service held at this moment. A service loaded later is not
		// passed to inviters already created.
		return new Inviter(m_postService);
	}
	
	/** ========================= POST SERVICES ========================= */
	/**
	 * A new meeting invitation Post has been posted by someone else
	 * and has been received here. The client's listener is notified.
	 */
	public void posted(PostEvent evt)
	{
		Post post = evt.getPost();
		// Only posts whose details type is POST_DATA_TYPE carry the invitation layout parsed
		// below. Any other type is ignored.
		if( post.getDetailsType() != POST_DATA_TYPE )
			return;
		STUser senderDetails = post.getSenderDetails();
		// Ignore our own post.
		if (senderDetails.equals(m_loggedInUser))
			return;

		NdrInputStream in = new NdrInputStream(post.getDetails());
		int         localSSLPort = 0;
		String      localUrl = "";
		MeetingInfo localMeetingInfo; 
		String      localSenderName;
		String      localSenderComm;	//empty string if not present 
		String      localSenderId;		//empty string if not present
		boolean     localCanRespond;
		boolean     localSenderIsETUser;
        try {
			// The read order below must match the write order in Inviter.invite: MeetingInfo,
			// auto-invite flag, ET flag, three sender strings, SSL port, URL. loadMark and
			// skipMarks pair with startMark and dumpMarks there.
			in.loadMark();
			localMeetingInfo = new MeetingInfo(in);
			localCanRespond  = in.readBoolean();
			localSenderIsETUser = in.readBoolean();
			localSenderName = in.readUTF();
			localSenderComm = in.readUTF();
			localSenderId   = in.readUTF();
			//SSL port # & general purpose URL are optional;
			//do not do anything if they are not present
			if (in.available() != 0)
				localSSLPort = in.readInt();
			if (in.available() != 0)
				localUrl = in.readUTF();
			in.skipMarks();
        } 
		catch (IOException e) {
        	// Malformed payload: the invitation is dropped and the listener is not called.
        	e.printStackTrace();
			return;
		}

		// For an ET sender the post's own sender details are replaced by the identity carried in
		// the payload. Inviter always writes false here.
		if (localSenderIsETUser) {
			STId senderId = new STId(localSenderId, localSenderComm); 
			senderDetails = new STUser(senderId, localSenderName, "");
		}
		//Use the title of the post as the display name.
		localMeetingInfo.setDisplayName(post.getTitle());
		localMeetingInfo.setSSLPort(localSSLPort);
		localMeetingInfo.setURL(localUrl);

        Invitation invitation = new Invitation(post,
		            2,
					senderDetails,localMeetingInfo,post.getMessage());
		// setListener must have been called before any invitation arrives. There is no null check
		// here or in the other handlers.
		m_listener.invitedToMeeting(invitation, localCanRespond);
	}

	
	/** ========================= CONF SERVICES ========================= */
	public void invitedToConference(Integer id,
								    ConfInfo info,
								    STUserInstance sender,
								    EncLevel encLevel,
								    boolean needResponse,
								    String message)
	{
		// Do not process invitations sent by ourself.
		if (sender.equals(m_loggedInUser))
			return;

		MeetingInfo localMeetingInfo =
			new MeetingInfo(MeetingTypes.ST_CHAT_MEETING,
							info.getName(),
							info.getDisplayName(),
							encLevel,
							sender.getId().getCommunityName(),
							id);

        Invitation invitation = new Invitation(null,
		            1,
					sender,localMeetingInfo,message);

		m_listener.invitedToMeeting(invitation, needResponse);
	}
	
	
	/** ========================= IM SERVICES ========================= */
	/**
	 * Data received from IM indicates a Sharing invitation.
	 * @param evt ImEvent
	 */
	private void dataReceived(ImEvent evt)
	{
		// Is (hopefully) a sharing invitation?
		if (evt.getDataType() != SHARE_DATA_TYPE || evt.getDataSubType() != SHARE_DATA_SUBTYPE)
			return;

		NdrInputStream in = new NdrInputStream(evt.getData());
		String name;
		String addrURL;
		String senderName;
		String senderId;
		String message;
		boolean encrypted;
		try {
			// Field order is fixed by the sender. The int after the URL is read only to keep the
			// stream aligned.
			name = in.readUTF();
			addrURL = in.readUTF();
			in.readInt(); // unused int field
			senderName = in.readUTF();
			senderId = in.readUTF();
			message = in.readUTF();
			encrypted = in.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Only two levels are possible here: RC2 40-bit when the flag is set, otherwise none.
		EncLevel encLevel = (encrypted
				   			?EncLevel.ENC_LEVEL_RC2_40
							:EncLevel.ENC_LEVEL_NONE);
		// addrURL is a comma-separated handle. For "a,srv,b,42" the server is "srv" and the
		// meeting id is 42.
		String serverName = getServerNameFromHandle(addrURL);
		int meetingId = getMeetingIdFromHandle(addrURL);
		
		// The sender id has an empty community name, because the payload carries none.
		STUser sender = new STUser(new STId(senderId, ""), senderName, "");
		
		MeetingInfo localMeetingInfo =
			new MeetingInfo(MeetingTypes.ST_SHARE_MEETING,
							name, name, encLevel, serverName, new Integer(meetingId));

        Invitation invitation = new Invitation(null,
		            3,
					sender,localMeetingInfo,message);

		// Share invitations never ask the user for a response.
		m_listener.invitedToMeeting(invitation, /*needResponse*/false);
	}
	
	
	/** ========================= COMMUMITY SERVICES ========================= */
	public void loggedIn(LoginEvent e)
	{
		// Kept current so that posted() and invitedToConference() can drop our own invitations.
		m_loggedInUser = m_community.getLogin().getMyUserInstance();
	}

	public void loggedOut(LoginEvent e)
	{
		m_loggedInUser = null;
	}
	
	
	/**
	 * Installs a listener to the IM, to intercept its shared invitations.
	 * @param evt ImEvent
	 */
	public void imReceived(ImEvent evt)
	{
		// One data listener is added per matching IM, for that IM's lifetime.
		Im im = evt.getIm();
		// Intercept data-transfer Ims only, otherwise exit.
		if (im.getType() != 3)
			return;
		// Add data listener to this IM.
		im.addImListener(new ImAdapter()
		{
			/** Data received. */
			public void dataReceived(ImEvent evt)
			{
				InvitationManager.this.dataReceived(evt);
			}
		});
	}
	
	
	/** ========================= PRIVATE METHODS ========================= */
	/**
	 * Adds listeners to the Conf service for invitations
	 */
	protected void addConfListener()
	{
		// Register with the conf services, to intercept invitations.
		m_confService.addConfListener(new ConfAdapter()
		{
			/** Invitation received. */
			public void invitedToConference(Integer id, ConfInfo info, STUserInstance sender,
				EncLevel encLevel, boolean needResponse, String message)
			{
				InvitationManager.this.invitedToConference(id, info,
					sender, encLevel, needResponse, message);
			}
		});
	}
	    
	/**
	 * We have community service loaded,
	 * so add ourselves as a Login Listener to handle Login and Logout.
	 */
	private void addCommunityListener()
	{
		// Login may already have happened before this service was adopted, so the current user is
		// read now. getLogin may return null.
		m_community.addLoginListener(this);
		Login login = m_community.getLogin();
		if(null != login){
 			m_loggedInUser = login.getMyUserInstance();
 		}
	}
	/**
	 * Extracts server name from the Server and Meeting info.
	 * The Server and Meeting info is a coma-separated list with
	 * Server name second.
	 */
	private String getServerNameFromHandle(String serverAndMeetingInfo)
	{
		// Server name is the text between the first and second comma. "a,srv,b" gives "srv".
		int serverNameStart = serverAndMeetingInfo.indexOf(",") + 1;
		String serverName = serverAndMeetingInfo.substring(serverNameStart,
				serverAndMeetingInfo.indexOf(",", serverNameStart));
		return serverName;
	}
	
	/**
	 * Extracts meeting ID from the Server and Meeting info.
	 * The Server and Meeting info is a coma-separated list with
	 * Meeting ID fourth. Returns -1 if it is missing or not a number.
	 */
	private int getMeetingIdFromHandle(String serverAndMeetingInfo)
	{
		StringTokenizer tokenizer = new StringTokenizer(serverAndMeetingInfo, ",");
		// StringTokenizer merges adjacent commas, so an empty field is not counted. "a,,b,c" has
		// three tokens and gives -1.
		if(tokenizer.countTokens() < 4)
			return -1;
		tokenizer.nextToken(); //skip first
		tokenizer.nextToken(); //skip second
		tokenizer.nextToken(); //skip third
		String idStr = tokenizer.nextToken(); //save fourth
		
		try{
			// A non-numeric fourth field, such as "x", yields -1 rather than an exception.
			return Integer.parseInt(idStr);
		} catch (NumberFormatException e){}
		return -1;
	}

	/**
	 * A new component being loaded. If it's a service needed here, save it
	 * and add our listeners, in case we need to.
	 */
	public void componentLoaded(STCompApi newComp)
	{
		// Handle possible new-loading of Post services.
		if (null == m_postService) {
			// Each service is adopted only once. The first matching component wins and later ones
			// are ignored.
			if (newComp instanceof PostService) {
				m_postService = (PostService)newComp;
				m_postService.registerPostType(POST_TYPE);
				m_postService.addPostServiceListener(this);
			}
		}
		// Handle possible new-loading of Conference services.
		if (null == m_confService) {
			if (newComp instanceof ConfService){
				m_confService = (ConfService)newComp;
				addConfListener();
			}
		}
		// Handle possible new-loading of Community services.
		if (null == m_community) {
			if (newComp instanceof CommunityService) {
				m_community = (CommunityService) newComp;
				addCommunityListener();
			}
		}
		// Handle possible new-loading of IM services.
		if (null == m_imService) {
			if (newComp instanceof InstantMessagingService) {
				m_imService = (InstantMessagingService) newComp;
                m_imService.addImServiceListener(this);
                m_imService.registerImType(3);
 			}
		}
	}

	/**
	 * We can ignore Session events.
	 */
	public void processSTEvent(STEvent evt)
	{
		// do nothing
	}
}
