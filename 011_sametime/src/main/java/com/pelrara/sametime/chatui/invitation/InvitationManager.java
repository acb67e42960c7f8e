/*
 * Turns meeting invitations arriving over three channels into Invitation objects and hands each to
 * the listener set through setListener: post-service posts of type 25, instant messages of type 3,
 * and conference invitations through invitedToConference. The constructor binds any services the
 * session already has and registers with the dispatcher so that componentLoaded can bind services
 * loaded later. Each binding happens at most once, guarded by its null field. Login events keep
 * currentUser up to date, and the post and conference paths use it to drop invitations sent by the
 * local user. The listener field is used without a null check, so setListener must be called
 * before any invitation arrives.
 */
package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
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
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.post.Post;
import com.pelrara.sametime.post.PostEvent;
import com.pelrara.sametime.post.PostService;
import com.pelrara.sametime.post.PostServiceListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**  
* Meeting Invitation manager, tied to the live session, and 
* directly involved in handling outgoing and incoming invitations.
* We need to consider both types of invitations (Posts and Conferencing)  
*/
public class InvitationManager 
    implements STEventListener, 
               LoginListener,
			   ImServiceListener,
               PostServiceListener
{
    /** the instance of the Post service */
    private PostService postService;

    /** the instance of the Conference service */
    private ConfService confService;
    
    /** the instance of the CommunityService service */
    private CommunityService communityService;
    
    /**
     * Set in the constructor or in componentLoaded; imReceived only receives messages after this
     * service has been bound.
     */
    InstantMessagingService imService;
    
    /** listener for incoming meeting invitations */
    private InvitationListener listener;

    /**
     * Null until a login is seen and again after logout; compared against senders so the user's
     * own invitations are skipped.
     */
    private STUser currentUser;


    /**
     * Splits on commas and returns the fourth token as an int, or -1 when there are fewer than
     * four tokens or it is not numeric. For example "a,b,c,42" gives 42. StringTokenizer skips
     * empty tokens, so "a,,c,42" counts three tokens and gives -1.
     */
    private int parseMeetingCode(String meetingCode)
    {
        StringTokenizer st=new StringTokenizer(meetingCode,",");
        if (st.countTokens()<4)
            return -1;
        // the numeric id is the fourth token
        st.nextToken();
        // The first three tokens are read only to advance the tokenizer to the fourth.
        st.nextToken();
        st.nextToken();
        String strId=st.nextToken();
        int reqID=-1;
        try
        {
            reqID = Integer.parseInt(strId);            
        }
        catch(NumberFormatException nfe)
        {}
        return reqID;
    }

  
    /**
     * Decodes an invitation carried in the data of an IM. Only data type 2, subtype 0 is handled;
     * any other data is ignored.
     */
    void handleImInvitation(ImEvent imEvent)
    {
        if (imEvent.getDataType()==2 && 
            imEvent.getDataSubType() == 0)
        {
            DataInputStream din = new NdrInputStream(imEvent.getData());
            String meetingName;
            String meetingCode;
            String senderName;
            String senderID;
            String invitationMsg;
            boolean encrypted;
            try 
            {
                // The fields must be read in exactly this order, because each read consumes the
                // next item of the stream.
                meetingName = din.readUTF();
                meetingCode = din.readUTF();
                // This int is read and discarded only to keep the following fields aligned.
                din.readInt();
                senderName = din.readUTF();
                senderID = din.readUTF();
                invitationMsg = din.readUTF();
                encrypted = din.readBoolean();
            }
            catch (IOException e) 
            {
                // A truncated or malformed payload drops the invitation after printing the trace.
                e.printStackTrace();
                return;
            }

            // The single flag maps to RC2 40-bit encryption when true, or to no encryption when
            // false.
            EncLevel encryption = encrypted ? EncLevel.ENC_LEVEL_RC2_40
                    : EncLevel.ENC_LEVEL_NONE;

            String communityName = extractCommunityName(meetingCode);
            // Is -1 when the code has no numeric fourth field, and that value then goes into the
            // MeetingInfo.
            int conf_id = parseMeetingCode(meetingCode);

            STUser sender = new STUser(new STId(senderID, communityName),
                    senderName, "");
            
            
            MeetingInfo meetingInfo = new MeetingInfo(
                    MeetingTypes.ST_SHARE_MEETING, meetingName, meetingName,
                    encryption, communityName, new Integer(conf_id));
  
            
            // Marks the IM channel; the post path passes 2 and the conference path passes 1.
            int type=3;


			Invitation invitation = new Invitation(null, type, sender,meetingInfo,invitationMsg);
            listener.invitedToMeeting(invitation,false);
        }
    
    }	

	/**
	 * Binds the post, conference, community and instant messaging services
	 * when they are loaded after this manager was created.
	 */
	 public void componentLoaded(STCompApi compApi) {
        // Each null check lets a service bind only once, whether it was found in the constructor
        // or announced here.
        if (postService == null && compApi instanceof PostService) {
           postService = (PostService)compApi;
           postService.registerPostType(25);
           postService.addPostServiceListener(this);
		}
		if (confService == null && compApi instanceof ConfService) {
           confService=(ConfService)compApi;
           bindConfService();
		}
        if (communityService == null && compApi instanceof CommunityService) {
           communityService=(CommunityService)compApi;
           bindCommunityService();
		}
        if (imService == null && compApi instanceof InstantMessagingService) {
           imService = (InstantMessagingService) compApi;
		   imService.addImServiceListener(this);
		   // The type registered here is the one imReceived filters on.
		   imService.registerImType(3);
		}
    }


   public void imReceived(ImEvent e)
   {
		 Im newIm = e.getIm();
         // Messages of any other type get no listener and so never produce an invitation.
         if (newIm.getType() != 3) {
				return;
		 } else {
			// attach listener to the Im to receive events with Im data
			newIm.addImListener(new InvitationImListener(this));
		}
	}


   public void processSTEvent(STEvent event)
   {
   		// do nothing
   }
    
    /**  
    * Listens to login events and initializes user information for current user
    */
    private void bindCommunityService()
    {
        communityService.addLoginListener(this);
        // Before login, getLogin may return null, and currentUser then waits for loggedIn.
        Login login=communityService.getLogin();
        if (login!=null)
            currentUser=login.getMyUserInstance();
    }

    /**  
    * Subscribes to listen to the conference service
    */
    protected void bindConfService() {
        InvitationConfListener invitationConfListener =  new InvitationConfListener(this);
        confService.addConfListener(invitationConfListener);
    }

    /**
    *	Sets this InvitationMgr listener.
    *   @param listener A listener.
    */
    public void setListener(InvitationListener listener) {
           this.listener = listener; 
    }

    /**  
    * Notifies the contained listener that a new invitation has been sent by
    * a user to the current user
    *@param postEvent The event
    */
    public void posted(PostEvent postEvent) {

        Post post=null;
			post = postEvent.getPost();
            // Only posts whose details type is 0 are decoded; all others are ignored.
            if (post.getDetailsType() != 0) {
                return;
            }

            final STUser sender=post.getSenderDetails();
            // Skips posts sent by the local user.
            if (sender.equals(currentUser)) {
                return;
            }


            NdrInputStream din = new NdrInputStream(post.getDetails());
            int sslPort=0;
            MeetingInfo meetingInfo;
            boolean isMeetingPost;
            boolean hasSenderDetails;
            String senderDisplayName;
            String senderId;
            String communityName;
            try
            {
                // The MeetingInfo constructor consumes its own fields first, then the fixed fields
                // follow. The SSL port is optional: it is read only when bytes remain, otherwise
                // it stays 0.
                din.loadMark();
                meetingInfo=new MeetingInfo(din);    
                isMeetingPost=din.readBoolean();
                hasSenderDetails=din.readBoolean();            
                senderDisplayName=din.readUTF();
                senderId=din.readUTF();
                communityName=din.readUTF();
                if (din.available()!=0)
                {
                    sslPort=din.readInt();
                }
                din.skipMarks();
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                return;
            }
            // Uses the post's sender unless the payload carries its own sender identity, which
            // then replaces it.
            STUser senderUser=sender;
            if (hasSenderDetails)
            {
                STId id=new STId(senderId, communityName);
                senderUser=new STUser(id, senderDisplayName, "");
            }
            
            // The post title overrides whatever display name the payload carried.
            meetingInfo.setDisplayName(post.getTitle());
            meetingInfo.setSSLPort(sslPort);

            Invitation invitation = new Invitation(post, 2, senderUser, meetingInfo,post.getMessage());

            listener.invitedToMeeting(invitation, isMeetingPost );
    }

    /**
    *	Creates an inviter that sends invitations through the Post service.
    */
    public Inviter createInviter() {
  		// postService is null if the Post component has not been loaded yet.
  		return new Inviter(postService);
	}
	



    /**
     * Returns the text between the first and second commas, for example "x,comm,y,42" gives
     * "comm". The input needs at least two commas; with none after the first, endIdx is -1 and
     * substring throws.
     */
    private String extractCommunityName(String meetingCode)
    {
        int startIdx = meetingCode.indexOf(",") + 1;
        int endIdx = meetingCode.indexOf(",", startIdx);
        return meetingCode.substring(startIdx, endIdx);
    }
    /** 
    * LoginListener implementation
    */
    public void loggedIn(LoginEvent event) {
        // Refreshes currentUser so the self-invite checks match the newly logged-in user.
        STUserInstance usrInst=communityService.getLogin().getMyUserInstance();
        currentUser=usrInst;
    }

    /** 
    * LoginListener implementation
    */
    public void loggedOut(LoginEvent event) {
        // Clears currentUser, so that until the next login no sender matches the local user.
        currentUser=null;
    }

    /**
    * Constructor.
    * @param session The LiveSession
    */
    public InvitationManager(STSession session)
    {  
		// Registering first lets componentLoaded catch services that are not present during this
		// constructor.
		session.getDispatcher().addSTEventListener(this);
       
        // getCompApi returns null for components not yet loaded; those are bound later in
        // componentLoaded.
        postService = (PostService)session.getCompApi("Post");
        confService = (ConfService)session.getCompApi("Conference");
        
        if (postService != null) 
        {
           postService.registerPostType(25);
           postService.addPostServiceListener(this);  
        }    
        if (confService != null) 
        {
           bindConfService();   
        }    
        communityService=(CommunityService)session.getCompApi("STBase");
        if (communityService!=null)
        {
           bindCommunityService();
        }    
        imService= (InstantMessagingService)session.getCompApi("Instant Messaging");
        if (imService != null) {
            imService.addImServiceListener(this);
            imService.registerImType(3);		
        }
    }




    
    
    /** Called when the local user is invited to a conference */
    public void invitedToConference(Integer conference_id, ConfInfo confInfo, 
            STUserInstance inviter, EncLevel encoding, boolean tool_ids_present, String message)
    {
        // Ignores invitations from the local user.
        if (inviter.equals(currentUser))
        {
            return;
        }
        // Conference invitations always become chat meetings, with the community taken from the
        // inviter's id.
        MeetingInfo meetingInfo = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING,
                confInfo.getName(), confInfo.getDisplayName(),encoding, 
                inviter.getId().getCommunityName(), conference_id);                
        Invitation invitation = new Invitation(null,1, inviter, meetingInfo,message);
        listener.invitedToMeeting(invitation,tool_ids_present);
    }
}
