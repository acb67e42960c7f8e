package com.pelrara.sametime.chatui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.token.Token;
import com.pelrara.sametime.token.TokenEvent;
import com.pelrara.sametime.token.TokenService;
import com.pelrara.sametime.token.TokenServiceListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates a single use token and launches the
 * meeting.
 *
 */
public class MeetingLauncher implements TokenServiceListener
{
    // reference to the meeting that was just created
    MeetingInfo m_meetingInfo;

    // a reference to all you meeting listeners
    Vector m_listeners;
    
    boolean m_oldInvite;
    boolean m_initiator ;
            
    // object that we can generate tokens from
    TokenService m_tokenService;

/**
 * Constructor that takes the meeting information and notifies the listeners
 * with the URL of the meeting to launch.
 * <p>
 * @param meeting Information describing the meeting to be launched
 * @param listeners Vector of <code>MeetingListeners</code> to be notified the outcome of the creation attempt.
 */
    public MeetingLauncher( STSession session, MeetingInfo meeting,
			    Vector listeners, 
           boolean oldInvite,
           boolean initiator)
    {
        m_meetingInfo = meeting;
        m_listeners = listeners;
        m_oldInvite = oldInvite;
        m_initiator = initiator;
        CommunityService cs = (CommunityService) 
                            session.getCompApi( "com.pelrara.sametime.community.STBase" );
        // We don't need tokens from an Anonymous user
        if ( cs.getLogin().getMyUserInstance().isAnon() ) {
            // Anonymous users get no token. Listeners are notified from inside this constructor,
            // so the vector must already hold them.
            URL url = prepareUrl( "Anonymous", "" );
            notifyListeners( url );
        }
        else { 
            // launch the meeting using a single-use token
            m_tokenService = (TokenService)
            session.getCompApi( "com.pelrara.sametime.token.TokenComp" );
            m_tokenService.addTokenServiceListener( this );
            m_tokenService.generateToken();
        }
    }
    /**
* Invoked on the TokenServiceListener interface
* <p>
* A callback that indicates the attempt to get a token has completed successfully.
* <p>
* @param event The TokenService event arguments.
*/
    public void tokenGenerated( TokenEvent event )
    {  
        Token token = event.getToken();
        URL url = prepareUrl( token.getLoginName(),
        token.getTokenString() );
        notifyListeners( url );
        // The listener is removed after the first result, so each launcher handles exactly one
        // token outcome.
        m_tokenService.removeTokenServiceListener( this );
    }
/**
* Invoked on the TokenServiceListener interface
* <p>
* A callback that indicates the attempt to generate a token has failed.
* <p>
* @param event The TokenService event arguments.
*/
    public void generateTokenFailed( TokenEvent event )
    {
        if ( m_logger.isLoggable( Level.FINER ) ) {
            m_logger.logp( Level.FINER,
            getClass().getName(), "generateTokenFailed",
            "LAUNCHER: Failed to get token" );
        }
        // notify our listeners
        Enumeration en = m_listeners.elements();
        while ( en.hasMoreElements() ) {
            MeetingListener mc = (MeetingListener)en.nextElement();
            mc.meetingCreationFailed( m_meetingInfo,
            -2147482362 );
        }
        // Every listener gets the same fixed failure code.
        m_tokenService.removeTokenServiceListener( this );
    }
/**
* Invoked on the TokenServiceListener interface
* <p>
* A callback that indicates triggered when the service becomes available.
* <p>
* @param event The TokenService event arguments.
*/
    public void serviceAvailable( TokenEvent event )
    {
    // we dont care about this one do nothing
    }

    //
    // Private Methods
    //

    /**
* Prepares the URL for the browser launch.
* <p>
* @param userName the user name added to the url
* @param tokenString the token used to prepare the url
* @return a java.net.URL representing the URL to launch,
* or null if prepare was unsuccessful.
*/
    private URL prepareUrl( String userName, String tokenString )
    {
        
        int port = m_meetingInfo.getSSLPort();
        String url = m_meetingInfo.getURL();
        String url2 = "";

        // Audio calls always use the joinCTD form and ignore any URL in the meeting info. Other
        // meetings build a join URL only when none was given.
        if(m_meetingInfo.getType().equals(MeetingTypes.ST_AUDIO_CALL))
        {
           if(port != 0)
               url2 = "https://" + m_meetingInfo.getServerName() + ":" 
                      + port;
           else
               url2 = "http://" + m_meetingInfo.getServerName(); 
                  // The else has no braces, so this suffix is appended for both the https and the
                  // http base.
                  url2 += "/stsrc.nsf/joinCTD" +"?OpenForm"
         ;

          url = url2;
        }
           
        else  if (url.equals("")) {
            if(port != 0)
                url2 = "https://" + m_meetingInfo.getServerName() + ":" 
                      + port;
            else
                url2 = "http://" + m_meetingInfo.getServerName();
                        // As above, the suffix applies whether or not a port is set. A port of 0
                        // means plain http with no port in the URL.
                        url2 += "/stsrc.nsf/join" +"?OpenForm";

            url = url2;
        }
        
        // create the launch url by adding the conf id and token
        if (m_oldInvite) {
            // conf ids are in the cid field
            url2 = url+"&cid="+encode( m_meetingInfo.getConfId().toString() );
            } else {
            // new invites deal with encoded place names
            url2 = url+"&mid="+encode( m_meetingInfo.getPlaceName() );
        }
        url2 += "&toktype=1" + "&tok=";
        // add the token portion
        // need to strip off the parens from the token (shouldnt be there)
        if (m_oldInvite && tokenString.length() != 0) {
            // Drops the first and the last character, whatever the last one is. For example,
            // "(abc)" becomes "abc". This applies only to old invites with a non-empty token.
            if (tokenString.charAt( 0 ) == '(') { 
                tokenString = tokenString.substring( 1, tokenString.length()-1 );
            }
        }
        url2 += tokenString;
        // add the port
        url2 += "&port=" + 8081;
	String cts= "1";
        if(!m_initiator)
          cts = "0";
	// "1" only when this client is the initiator.
	url2 += "&ismgr=" + cts;
        url2 += "&uname=" + encodeUnicodeString(userName);
        url2 += "&recorded=" + (m_meetingInfo.isRecorded() ? "1" : "0");
        URL launch = null;
        try {
            launch = new URL( url2 );
            } catch ( MalformedURLException mue ) {
            // A malformed URL yields null, and listeners then receive null.
            launch = null;
        }
        return launch;
    }
/**
* Notifies all meeting listeners of the URL to launch.
* <p>
* @param launch The <code>java.net.URL</code> that needs to be launched.
*/
    private void notifyListeners( URL launch )
    {
        Enumeration listeners = m_listeners.elements();
        while ( listeners.hasMoreElements() ) {
            MeetingListener ml = (MeetingListener)listeners.nextElement();
            ml.launchMeeting( m_meetingInfo, launch );
        }
    }
    
    private String encode(String s) {
        String encodedString;
        
        // URLEncoder turns spaces into '+', and this loop rewrites each '+' as "%20". A literal
        // '+' in the input was already encoded as %2B, so it is unaffected. For example, "a b"
        // becomes "a%20b". Each '+' is its own token, so every space is kept and "" gives "".
        encodedString = URLEncoder.encode(s);

        StringTokenizer st = new StringTokenizer(encodedString,"+",true);
        encodedString = "";
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            encodedString += tok.equals("+") ? "%20" : tok;
        }
       return encodedString;    
    }
    /**
    * 
    * Method returns the name that follows the XML standard i.e. It is an ASCII String
    *
    */
   private String encodeUnicodeString(String name)
   {
        // Null and "" are returned unchanged.
        if(null == name || name.length() == 0)
            return name;
        if ( m_logger.isLoggable( Level.FINEST ) )
        {
            m_logger.logp( Level.FINEST,
                getClass().getName(), "encodeUnicodeString",
                "Meeting Launcher String to encode: " + name);        
        }
        int namelength = name.length();
        StringBuffer returnBuffer = new StringBuffer();
        char asciiChar[] = new char[namelength];
        name.getChars(0,asciiChar.length,asciiChar,0);
       
        for(int i=0 ;i<asciiChar.length;i++){
            int int_ch =(int) asciiChar[i];
            /* If the character is in the [a-zA-Z0-9] inclusive range, append it
             * as it is, else append its decimal value as an URL-encoded
             * numeric character reference.
             */
            if((asciiChar[i] >= 'a' && asciiChar[i] <= 'z') || 
            (asciiChar[i] >= 'A' && asciiChar[i] <= 'Z') || 
            (asciiChar[i] >= '0' && asciiChar[i] <= '9'))
                returnBuffer.append(asciiChar[i] );
            else{
                // Each character outside [a-zA-Z0-9] becomes a URL-encoded "&#n;" with its decimal
                // UTF-16 value. For example, a space gives "%26%2332%3B" and é gives
                // "%26%23233%3B". A supplementary character yields two references, one per
                // surrogate.
                returnBuffer.append("%26%23");
                returnBuffer.append(Integer.toString(int_ch));
                returnBuffer.append("%3B");
            }
        }//end for
            
        if ( m_logger.isLoggable( Level.FINEST ) )
        {
            m_logger.logp( Level.FINEST,
                getClass().getName(), "encodeUnicodeString",
                "Meeting Launcher Encoded String: " + returnBuffer.toString());
        }
        return returnBuffer.toString();    
    }
        
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chatui");
    
}
