package com.pelrara.sametime.token;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * TokenCompImpl implements the server communication of the TokenComp: it
 * opens the token channel, sends token requests and posts the resulting
 * TokenEvents.
 */
class TokenCompImpl extends STCompImpl
    implements ChannelListener
{
    /**
     * True from sending a request until a response, an open failure or a close. While it is set,
     * requestToken ignores calls, so overlapping generateToken calls yield one request and one
     * result event.
     */
    private boolean tokenRequested = false;
    
    private ChannelService channelService;
    private Channel channel;
    
    /** Message type of a token response */
    public static final short MSG_TYPE_TOKEN = (short) 1;
    /** Message type of a token request */
    public static final short MSG_TYPE_REQUEST = (short) 0;
    /** The default flags */
    public static final int DEFAULT_FLAGS = 0x00000000;

    /**
     * Used only when a token response carries no user id.
     */
    private String getMyUserId()
    {
        CommunityService cs = (CommunityService) getSession().getCompApi("com.pelrara.sametime.community.STBase");
        String id = cs.getLogin().getMyUserInstance().getId().getId();
    
        return id;
    }
    
    public void bindChannelService( STEventListener ev ) {
         // Keeps the first ChannelService only. The constructor already sets one from the session,
         // so this takes effect only when that lookup gave null.
         if ( channelService == null && ev instanceof ChannelService )
             channelService = (ChannelService) ev;
    }
    
    public void 
    channelMsgReceived(ChannelEvent ev)
    {
        // Make sure we got the type we want
        if (ev.getMessageType() != MSG_TYPE_TOKEN) return;
        // Cleared before parsing, so even an unreadable response lets a new request through.
        tokenRequested = false;

        DataInputStream kstrm;
        
    	int succ  = 0;
    	String tt = null;
        String id = null;
        // Response layout: int status, UTF token text, then an optional UTF user id.
        try { 
    	    kstrm = new NdrInputStream( ev.getData() );
        	succ = kstrm.readInt();
        	tt   = kstrm.readUTF();
        	 
        	try 
            {
        	    // A response that ends after the token text falls back to the logged-in user's id.
        	    id   = kstrm.readUTF();
    	    }
    	    catch (IOException ie) 
	        {
        	    id = getMyUserId();
    	    }
    	}
    	catch(IOException e) {;}		 					

        TokenEvent ev2 = null;
        
        // If reading fails before the token text, tt stays null. A failure is then posted with
        // whatever status was read, or 0 if none.
        if (tt == null || !STError.VpkSucceeded(succ)) {
            ev2 = new TokenEvent(this, TokenEvent.GENERATE_TOKEN_FAILED, succ);
        }
        else {
            Token tok = new Token( id, tt );
            ev2 = new TokenEvent(this, TokenEvent.TOKEN_GENERATED, tok);
        }
        
        postEvent(ev2);
    }
    
    public void 
    channelOpenFailed(ChannelEvent ev)
    {
        TokenEvent ev2 = new TokenEvent(this, TokenEvent.GENERATE_TOKEN_FAILED,
                                        ev.getReason() );
        postEvent(ev2);
        tokenRequested = false;
        // Dropping the channel makes the next requestToken create a new one.
        channel = null;
    }

    // javadoc inherited
    public void
    processSTEvent(STEvent ev)
    {
        if (ev instanceof TokenEvent) {
            switch (ev.getId())
            {
                // Only the request ID is handled. Result events posted by this part are neither
                // acted on nor passed to the base class.
                case 1: // token request
                    requestToken();
            }
        }
        else {
            super.processSTEvent(ev);
        }
    }

    // javadoc inherited
    public void
    start()
    {
        Debug.println(this + ": Start Called.");
    }
    
    public void 
    channelClosed(ChannelEvent ev)
    {
        tokenRequested = false;
        // Resetting both lets the next requestToken open a new channel.
        channel = null;
    }

    public void 
    channelOpened(ChannelEvent ev)
    {
        // Sends the request that requestToken could not send while the channel was still opening.
        sendTokenRequest();
    }

    /**
     * Constructor called by TokenComp.
     *
     * @param session The STSession to which this part belongs.
     *
     * @exception DuplicateObjectException Only one of these may exist per
     * STSession instance.
     */
    public TokenCompImpl(STSession session)
           throws DuplicateObjectException
    {
        super(TokenService.COMP_NAME, session);
        channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase") ;
    }

    /**
     * Requests a token from the server, opening the token channel if needed.
     */
    public void requestToken() 
    {
        if (tokenRequested) return;
        
        // The channel is created once and reused until it closes or fails to open.
        if (channel == null) {    
            channel = channelService.createChannel(-2147483603, 
                                    36,
									DEFAULT_FLAGS,
									EncLevel.ENC_LEVEL_RC2_40,
									null, null);
            channel.addChannelListener(this);
    		channel.open();
        }
        
		//If the channel is already open, just send a message
		if (channel.isOpen()) {
		    // A channel created just above is not open yet, so the send happens later in
		    // channelOpened.
		    sendTokenRequest();
		}    
    }
    
    private void sendTokenRequest() {
        Debug.assert_(channel != null && channel.isOpen());
        // Set before sending, so the flag is already up by the time a response can arrive.
        tokenRequested = true;
		// The request has no body; the message type alone asks for a token.
		channel.sendMsg( MSG_TYPE_REQUEST, null, false );
    }
    
    // javadoc inherited
    public void stop()
    {
        Debug.println(this + ": Stop Called.");
    }
}
