/*
 * Collects meeting invitations from three sources and turns each into an Invitation for a single
 * InvitationListener: posts of type 25, IMs of type 3 and conference invitations. The constructor
 * fetches the post, conference, community and IM components from the session and registers
 * listeners on them, and componentLoaded does the same for any component that was missing at that
 * time. Login events keep myUser current so that invitations sent by the local user are dropped.
 * setListener must be called before any invitation arrives, because listener is used without a
 * null check.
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

import java.io.IOException;
import java.util.StringTokenizer;

public class InvitationManager implements STEventListener , LoginListener , ImServiceListener , PostServiceListener
{
	private PostService postService;
	
	private ConfService confService;
	
	private CommunityService communityService;
	
	InstantMessagingService imService;
	
	private InvitationListener listener;
	
	/**
	 * Set from the login at startup and on each loggedIn, and cleared on loggedOut; posted and
	 * invitedToConference compare senders against it to skip the local user's own invitations.
	 */
	private STUser myUser;
	
	/** Returns the text between the first and the second comma. */
	private String extractSecondField( String s ) {
		
		// For "a,host,b,80", first is 2 (just past the first comma) and second is 6, which gives
		// "host".
		int first = s.indexOf( "," ) + 1 ;
		int second = s.indexOf( "," , first );		
		return s.substring( first, second );
	}

	/**
	 * Each service is taken only while its field is still null, so a component the constructor
	 * already found is not registered twice; the registration steps match those in the
	 * constructor.
	 */
	public void componentLoaded(STCompApi comp) {
		if( postService == null ) {
			if( comp instanceof PostService ) {
				postService = ( PostService ) comp;
				postService.registerPostType( 25 );
				postService.addPostServiceListener( this );
			}
		}
		
		if( confService == null ) {
			if( comp instanceof ConfService ) {
				confService = ( ConfService ) comp;
				registerConfListener();
			}
		}
		
		if( communityService == null ) {
			if( comp instanceof CommunityService ) {
				communityService = ( CommunityService) comp;
				initCommunity();
			}
		}
		
		if( imService == null ) {
			if( comp instanceof InstantMessagingService ) {
				imService = ( InstantMessagingService ) comp;
				imService.addImServiceListener( this );
				imService.registerImType( 3 );
			}
		}

	}

	void handleImEvent(ImEvent event) {
		EncLevel level = EncLevel.ENC_LEVEL_NONE;
        
		String fTitle = null,
        	   fStdTitle = null,	
        	   fInvitingDisplayName = null,
        	   fInvitingName = null,
        	   fInviteMessage = null;
        
        
        boolean fRequireEncryption = false;
        
		// Only data type 2 with subtype 0 carries a share invitation; every other event is
		// ignored.
		if( event.getDataType() != 2  || event.getDataSubType() != 0 ) return;

		NdrInputStream ndr = new NdrInputStream( event.getData() );
		
		// Fields are read in wire order, and the int after the standard title is read only to skip
		// past it; any read failure drops the invitation.
		try {
			fTitle = ndr.readUTF();
			fStdTitle = ndr.readUTF();
			ndr.readInt();
			fInvitingDisplayName = ndr.readUTF();
			fInvitingName = ndr.readUTF();
			fInviteMessage = ndr.readUTF();
			fRequireEncryption = ndr.readBoolean();
		} catch( IOException e ) {
			e.printStackTrace();
			return;
		}

		if( fRequireEncryption ) {
			level = EncLevel.ENC_LEVEL_RC2_40;
		}
		
		// Host and port both come from the standard title: the host is its second comma field and
		// the port its fourth, so "a,host,b,80" gives host "host" and port 80.
		String sInfo = fStdTitle;
		String host = extractSecondField( sInfo );
		
		int port = parsePort( sInfo );
	
        STId id = new STId( fInvitingName , "" );
        
        STUser user = new STUser( id , fInvitingDisplayName , "" );

	
		MeetingInfo info = new MeetingInfo( MeetingTypes.ST_SHARE_MEETING , fTitle , fTitle , level, host , new Integer( port ) );
	 	          
        // No post is attached, so accept and decline on this invitation send nothing.
        Invitation i = new Invitation( null , Invitation.SHARE_INVITE , user, info , fInviteMessage );

		listener.invitedToMeeting( i , false );

	
	}

	/** Parses the fourth comma-separated field as a port; -1 if missing or not a number. */
	private int parsePort( String s ) {
		int port = -1;
		StringTokenizer t = new StringTokenizer( s , ",");
		
		// StringTokenizer skips empty fields, so ",,a,b" counts only two tokens and returns -1.
		if( t.countTokens() < 4 ) return -1;
		try {
			t.nextToken();
			t.nextToken();
			t.nextToken();
			
			String p = t.nextToken();
			port = Integer.parseInt( p );
			return port;
		} catch( NumberFormatException e ) {
			return -1;
		}
	}
	
	public void imReceived(ImEvent event) {
        Im im = event.getIm();
        
        // Other IM types are ignored here; each matching IM gets a ResponseReader, built with this
        // manager, to handle its data.
        if( im.getType() != 3 ) return;
        
        im.addImListener( new ResponseReader( this ) );
		
	}

	public void processSTEvent(STEvent event) {

	}
	
	private void initCommunity() {
		communityService.addLoginListener( this );
		
		// A null login leaves myUser unset until loggedIn fills it.
		Login login = communityService.getLogin();
		if( login != null ) myUser = login.getMyUserInstance();
	}
	
	protected void registerConfListener() {
		confService.addConfListener( new PipeInputStream( this ) );
	}
	
	public void setListener( InvitationListener list ) {
		listener = list;
	}
	
	public void posted( PostEvent event ) {
		Post post = event.getPost();
		// Only details type 0 is parsed, and the sender check skips invitations posted by this
		// user.
		if( post.getDetailsType() != 0 ) return;

		STUser sender = post.getSenderDetails();
		if( sender.equals( myUser ) ) return;
	
		NdrInputStream in = new NdrInputStream( post.getDetails() );
		
		MeetingInfo info;
		boolean autoJoin;
		boolean sameComm;
		String displayName = "";
		String userName = "";
		String community = "";
		int sslPort = 0;
		String urlString = "";
		 
		try {
			// The payload holds a MeetingInfo, then two flags and three strings. The SSL port and
			// the URL are optional trailing fields, read only while bytes remain, so payloads
			// without them keep the defaults 0 and "".
			in.loadMark();
			info = new MeetingInfo( in );
			autoJoin = in.readBoolean();
			sameComm = in.readBoolean();
			displayName = in.readUTF();
			userName = in.readUTF();
			community = in.readUTF();
			if(  in.available() != 0 ) sslPort = in.readInt();
			if( in.available() != 0 ) urlString = in.readUTF();
			in.skipMarks();
		} catch( IOException e ) {
			e.printStackTrace();
			return;
		}
		
		// When sameComm is set, the sender is rebuilt from the name and community carried in the
		// payload instead of the post's sender details.
		if( sameComm == true ) {
			STId id = new STId( userName , community );
			sender = new STUser( id , displayName , "" );
		}
		
	
		// The post title replaces the display name that was read with the meeting info.
		info.setDisplayName( post.getTitle() );
		info.setSSLPort( sslPort );
		info.setURL( urlString );
		// The post is kept so that accept and decline reply to it.
		Invitation invite = new Invitation( post, Invitation.PLACES_INVITE, sender, info, post.getMessage() );
		listener.invitedToMeeting( invite , autoJoin );
	}
	
	public Inviter createInviter() {
		return new Inviter( postService );
	}

	public void loggedIn(LoginEvent event) {
		myUser = communityService.getLogin().getMyUserInstance();
	}
	
	/**
	 * Any component missing at construction is picked up later in componentLoaded.
	 */
	public InvitationManager( STSession session ) {
		session.getDispatcher().addSTEventListener( this );
	
		postService = ( PostService ) session.getCompApi( "com.pelrara.sametime.post.PostComp" );
		confService = ( ConfService ) session.getCompApi( "com.pelrara.sametime.conf.ConfComp" );

		if( postService != null ) {
			postService.registerPostType( 25 );
			postService.addPostServiceListener( this );
		}
		
		if( confService != null ) registerConfListener();
		
		communityService = ( CommunityService ) session.getCompApi( "com.pelrara.sametime.community.STBase" );
		if( communityService != null ) initCommunity();
		
		imService = ( InstantMessagingService ) session.getCompApi( "com.pelrara.sametime.im.ImComp" );
		if( imService != null ) {
			imService.addImServiceListener( this );
			imService.registerImType( 3 );
		}

	}
	
	public void loggedOut(LoginEvent event) {
		myUser = null;
	}

	public void invitedToConference(Integer confId, ConfInfo confInfo, STUserInstance inviter , EncLevel encLevel, boolean autoJoin, String message) {
		// Invitations sent by the local user are dropped.
		if( inviter.equals( myUser ) ) return;
		// The inviter's community name and the conference id go in the positions where
		// handleImEvent passes the host and the port.
		MeetingInfo info = new MeetingInfo( 
				                       MeetingTypes.ST_CHAT_MEETING,
				                       confInfo.getName(),
				                       confInfo.getDisplayName(),
				                       encLevel,
				                       inviter.getId().getCommunityName(),
				                       confId );
		
		Invitation i = new Invitation( null , Invitation.CONF_INVITE , inviter, 
				                          info , message );
		
		
		listener.invitedToMeeting( i , autoJoin );
	}

}
