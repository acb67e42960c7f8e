/*
 * Bridges a web page's script and one shared server connection for presence, instant messages,
 * group chat, places, directories and meetings. Page script calls the public methods, and these
 * become numbered messages sent through the active applet's STCommBase. Incoming messages reach
 * msgReceived, which updates state, queues script calls with JSExecute, and then forwards every
 * message to the Links, Im, NWayChat and Place objects this applet owns. Queued script is not run
 * here: it builds up in jsCommand until the page pulls and clears it through getCommand.
 * Credentials and user status are static, so every applet instance in the JVM shares them. After
 * an unexpected logout, the active applet retries login on a timer through ReconnectHandle.
 */
package com.pelrara.sametime.stlinks.client;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class STLinksApplet extends Applet
{
	/**
	 * Only written to the debug log when start runs.
	 */
	private final String STLINKS_APPLET_VERSION = "Sametime7.5.1";
	private final String LOGIN_NAME_PARAM = "loginName";
    private final String PASSWORD_PARAM = "password";
    private final String TOKEN_PARAM = "token";
    private final String ORGANIZATION_PARAM = "organization";
    
    /**
     * The -1 reason is also the one msgReceived handles before tryToReconnect: for the active
     * applet that has not just relogged in, it relogins at once without a timer.
     */
    private final long ST_DEFAULT_DESCONNECTION_REASON = -1;
    private final long ST_CONNECT_NET_DOWN = -2147483131; 
    private final long ST_CONNECT_SERVER_IS_FULL = -2147483125; 
    private final long ST_CONNECT_SERVER_NOT_RESPONDING = -2147483124; 
    private final long ST_CONNECT_CANNOT_VERIFY = -2147483116; 
    private final long ST_CONNECT_DNS_TRANSIENT_ERROR = -2147483106; 
    private final long ST_CONNECT_DNS_FATAL_ERROR = -2147483105; 
    private final long ST_CONNECT_BROKEN = -2147483103; 
    private final long ST_CONNECT_ABORTED = -2147483102; 
    private final long ST_CONNECT_REFUSED = -2147483101; 
    private final long ST_CONNECT_RESET = -2147483100; 
    private final long ST_CONNECT_TIMEDOUT = -2147483099; 
    private final long ST_CONNECT_CLOSED = -2147483098; 
    private final long ST_SERVER_SHUT_DOWN = -2147483089;    
    
	// 15 reasons to reconnect
	// -1,-2147483131,-2147483125,-2147483124,-2147483116,-2147483106,-2147483105,
	// -2147483103,-2147483102,-2147483101,-2147483100,-2147483099,-2147483098,-2147483089,
    // -2147483104
    private final long ST_CONNECT_SERVER_NAME_NOT_FOUND =  -2147483104;    
    
	// 20 attempts to reconnect
    private final short ST_REASONS_TO_RECONNECT_NUM = 15;
    /**
     * Upper bound on m_reconnectRetry; tryToReconnect refuses once the counter reaches 20, so at
     * most 20 timed attempts follow a single unexpected disconnect.
     */
    private final short ST_RECONNECT_NUM = 20;
    /**
     * Full wait, in seconds, before a timed relogin; tryToReconnect also uses 30 - 1 as the point
     * after which it fires at once.
     */
    private final short ST_RECONNECT_TIMER_SEC = 30; // 30 seconds

    // time of the last relogin attempt
    private Date m_lastReloginTime;
    
	// array that uses for storing of 15 different reconnection reasons
	private long m_allReasonsToReconnect[] = new long[ST_REASONS_TO_RECONNECT_NUM];    
	
	// number of reconnect attempts made so far
    private short m_reconnectRetry = 0;
    
	/**
	 * Created once in init and shared by every STTimer that tryToReconnect creates, so each timer
	 * calls back into the same ReconnectHandle.
	 */
	private STITimerListener  m_reconnectListener = null;
    
    /**
     * Replaced by a new STTimer on every reconnect attempt.
     */
    private STTimer m_reconnectTimer = null;
    
     // meetings variables
	private final short ST_CHAT_MEETING = 0;  
    /**
     * Type codes compared in launchMeeting; chat (0) matches none of its branches unless
     * fullscreen is set.
     */
    private final short ST_AUDIO_MEETING = 1;  
    private final short ST_COLLABORATION_MEETING = 3;  
    private final short ST_VIDEO_MEETING = 2; 
    private final short ST_SHARE_MEETING = 4; 
    /**
     * Audio and video sizes give a fixed window centred on the screen in launchMeeting.
     */
    private final short AUDIO_WIDTH = 250;   // the width of the media window, in pixels  
    private final short AUDIO_HEIGHT = 300;   // the height of the media window, in pixels  
    private final short VIDEO_WIDTH = 250;   // the width of the media window, in pixels  
    private final short VIDEO_HEIGHT = 480;   // the height of the media window, in pixels
    /**
     * For full-screen meetings both offsets are applied on both sides, so the window is inset by
     * 40 pixels left and right and 40 top and bottom.
     */
    private final short MRC_TOP_OFFSET = 40; //40 pixels top of screen  
	private final short MRC_LEFT_OFFSET = 40; // 40 pixels left of screen
	
    /**
     * Set once by startIm, which asserts it is still null; stop, sendText, setIsTyping,
     * inviteOthers and upgradeToMeeting all check it before using it.
     */
    private Im m_im = null;
    private NWayChat m_nwayChat = null;
    /**
     * Places keyed by title; enterPlace adds at most one Place per title and reuses it afterwards.
     */
    private Hashtable m_places = new Hashtable();
    private Links m_links = null;
    private STCommBase m_commBase;
    
    
    /**
     * Static, so every applet instance in the JVM sees the identity from the last EVT_LOGGED_IN
     * message.
     */
    public static String m_myUserId;
    public static String m_myDisplayName;
    
    /**
     * Set by login: true when the login key is empty. Reported to the page by anonymousAccessInfo.
     */
    private static boolean m_isAnonymous;
    
    /**
     * Static, so a port read by one instance is kept for later instances that have no port
     * parameter.
     */
    private static String m_port = null;
    public static short m_myStatusType;
    public static String m_myStatusDesc;
    /**
     * Set true by the logged-in message and false by the logged-out message; login, autoLogin and
     * ReconnectHandle branch on it.
     */
    public static boolean m_isLoggedIn = false;
    
    // key - userId, value - status type
    public static Hashtable m_userStatus = new Hashtable();
    public static Hashtable m_userStatusMsg = new Hashtable();

    /**
     * Filled by setDisplayName from page script; createIm falls back to the raw user id when no
     * entry exists.
     */
    public static Hashtable m_idToDisplayName = new Hashtable();

    private static boolean m_browseAllowed = false;
    private static boolean m_meetingsEnabled = false;
    private static boolean m_audioEnabled = false;
    private static boolean m_videoEnabled = false;

    /**
     * Start true and are only cleared, by messages 7006 and 6002; anonymousAccessInfo reports
     * them.
     */
    private static boolean m_anonCanBrowse = true;
    private static boolean m_anonCanResolve = true;

    /**
     * Set by resolve and cleared by the first 6001 result, so only one result per request reaches
     * the page.
     */
    private boolean m_resolveRequested = false;
    /**
     * Set by getDirectories; until then, directory results 7000 to 7004 are not passed to the
     * page.
     */
    private boolean m_directoriesRequested = false;
    
    /**
     * Guards the immediate relogin in the logged-out handler so it happens once; cleared by start
     * and by each logged-in message.
     */
    private boolean m_reloggedIn = false;    
    
    /**
     * The last credentials given to login; relogin after a user change and timed reconnects reuse
     * them.
     */
    private static String m_loginName = null;
    private static String m_loginKey = null;
    private static boolean m_isToken = false;
    private static String m_organization = null;
	/**
	 * Set when a logged-in session must log out for a different user; the next logout with return
	 * code 0 logs in with the stored credentials and clears it.
	 */
	private boolean m_reloginDifferentName = false;
	
    /**
     * Server host, from the STHost parameter or the code base host; combined with m_port unless a
     * reverse proxy is set.
     */
    public static String m_STHost;
    
    // reverse proxy name and port, if one is used
    public static String m_RProxy = null;

    // Local Machine
    private InetAddress m_localHost;

	/**
	 * Defaults replaced in init by the TAM_env and RacingTimeout parameters, then passed to the
	 * STCommBase constructor.
	 */
	private final boolean DEFAULT_IS_TAM_ENV = false; 	// tme login is disabled
	private final int DEFAULT_RACING_CONN_TIMEOUT = 500; // 500 msec
	
	/**
	 * Defaults to true; only the CaseSensitive parameter, compared case-insensitively with "true",
	 * changes it.
	 */
	private boolean m_caseSensitive = true;
	
	public boolean isCaseSensitive(){
		return m_caseSensitive;
	}
    public void init() {
        // An empty or missing parameter keeps the default; any value other than "true" sets false.
        String sCaseSensitive =  this.getParameter("CaseSensitive");
        if ((sCaseSensitive != null) && (sCaseSensitive.length() > 0)) {
        	m_caseSensitive = sCaseSensitive.equalsIgnoreCase("true");
        }
         com.pelrara.sametime.core.util.Debug.println(
        	    	3,"CaseSensitive: " + isCaseSensitive());        
        // runTimeout defaults to 10; a non-numeric value is logged and the default is kept.
        int timeout = 10;
        String runTimeoutString = this.getParameter("runTimeout");
        if (runTimeoutString != null && runTimeoutString.length() > 0) {
            try {
                timeout = Integer.parseInt(runTimeoutString);
            } catch (NumberFormatException e) {
                System.err.println("Bad format for parameter runTimeout");
            }
        }
        // Static setter, so the value applies to the STCommBase class and not to one connection.
        STCommBase.setRunTimeout(timeout);

        String port = getParameter("port");
        String host = getParameter("STHost");
        String rproxy = getParameter("RProxy");
        
        boolean isTAM_env = DEFAULT_IS_TAM_ENV; 
        String isTAME_envStr = getParameter("TAM_env");
        if( isTAME_envStr != null ){
        	com.pelrara.sametime.core.util.Debug.println(
        	    	0,"TAM_env value: " + isTAME_envStr);
        	// Any value other than "true" (any case) leaves TAM login off.
        	isTAM_env = isTAME_envStr.equalsIgnoreCase("true");
      	  com.pelrara.sametime.core.util.Debug.println(
       	    	3,"isTAM_env value: " + isTAM_env);
        }
        
        //
        // Initialize the racing connection timeout.
        //
        int racingConnTimeout = DEFAULT_RACING_CONN_TIMEOUT;
        String racingTimeoutStr = getParameter("RacingTimeout");
        if( racingTimeoutStr != null ){
        	com.pelrara.sametime.core.util.Debug.println(
        	    	0,"RacingTimeout value: " + racingTimeoutStr);
        	// RacingTimeout is in milliseconds, default 500.
        	racingConnTimeout = Integer.parseInt(racingTimeoutStr);
        	com.pelrara.sametime.core.util.Debug.println(
       	    	3,"racingConnTimeout value: " + racingConnTimeout);        	
        }
        // End of racing timeout 
        
        if (port != null) {
            // Order of precedence: port parameter, then a port kept from an earlier instance, then
            // "8082".
            m_port = port;
        } else if (m_port == null) {
            m_port = "8082";
        }
        
        if (host != null) {
            m_STHost = host;
        } else {
            // Without STHost, the host the applet was loaded from is used.
            m_STHost = getCodeBase().getHost();
        }

        // A reverse proxy, once set, stays in the static field for later instances, even if their
        // page has no RProxy parameter.
        if (rproxy != null) {
            m_RProxy = rproxy;
        }

        // With a proxy the connection goes to the proxy's name and port alone; otherwise to
        // host:port, for example "chat:8082".
        if (m_RProxy != null) {
            m_commBase = new STCommBase(m_RProxy, 49, true, 6, 3000, isTAM_env, racingConnTimeout);
        } else {
            m_commBase = new STCommBase(m_STHost + ":" + m_port, 49, true, 6, 3000, isTAM_env, racingConnTimeout);
        }

    	// 15 reasons to reconnect
    	m_allReasonsToReconnect[0] = ST_CONNECT_NET_DOWN;
    	// Fills all 15 slots; tryToReconnect scans this array, so reconnects only work after init
    	// has run.
    	m_allReasonsToReconnect[1] = ST_CONNECT_SERVER_IS_FULL;
    	m_allReasonsToReconnect[2] = ST_CONNECT_SERVER_NOT_RESPONDING;
    	m_allReasonsToReconnect[3] = ST_CONNECT_CANNOT_VERIFY;
    	m_allReasonsToReconnect[4] = ST_CONNECT_DNS_TRANSIENT_ERROR;
    	m_allReasonsToReconnect[5] = ST_CONNECT_DNS_FATAL_ERROR;
    	m_allReasonsToReconnect[6] = ST_CONNECT_BROKEN;
    	m_allReasonsToReconnect[7] = ST_CONNECT_ABORTED;
    	m_allReasonsToReconnect[8] = ST_CONNECT_REFUSED;
    	m_allReasonsToReconnect[9] = ST_CONNECT_RESET;
    	m_allReasonsToReconnect[10] = ST_CONNECT_TIMEDOUT;
    	m_allReasonsToReconnect[11] = ST_CONNECT_CLOSED;
    	m_allReasonsToReconnect[12] = ST_SERVER_SHUT_DOWN;   	
    	m_allReasonsToReconnect[13] = ST_CONNECT_SERVER_NAME_NOT_FOUND;
    	m_allReasonsToReconnect[14] = ST_DEFAULT_DESCONNECTION_REASON;

	   	// One listener for the applet's whole life; each timer fire calls its onTimerEvent.
	   	m_reconnectListener = new ReconnectHandle(this);
	   	m_lastReloginTime = null;
	   	
	   	// Local address lookup runs on its own thread so init does not block on name resolution.
	   	new LocalAddressThread(this).start();

    }

    public void destroy() {
    }

    public void start() {
       // Registration comes before connect because connect and the auto-away flag both depend on
       // which applet STLinksComm treats as active.
       com.pelrara.sametime.core.util.Debug.println(0, "The stlinks applet started, version " +
       				" is " + STLINKS_APPLET_VERSION);

        STLinksComm.getSTLinksComm().registerApplet(this);
        
        // Cleared so that the first default-reason logout after a restart may relogin at once
        // again.
        m_reloggedIn = false;

        connect();
        // Queued script only reaches the page when it next calls getCommand.
        JSExecute("appletStarted()");
        boolean isActiveApplet = false;
        if (STLinksComm.getSTLinksComm().getActiveApplet() == this) {
         isActiveApplet = true;
        }
            // Tells page script whether this instance is the active one, passed as a true or false
            // literal.
            JSExecute("internal_ActiveAutoAway(" + isActiveApplet + ")");
    }

    
    /**
     * Non-active applets never open a socket; their messages go through the active applet's
     * STCommBase in sendMsg.
     */
    public void connect() {
    	// connect only if this applet is active
    	if (STLinksComm.getSTLinksComm().getActiveApplet() == this) {
    		m_commBase.start();
    	}
    }


    
    /**
     * Does nothing unless a one-to-one chat was started with startIm.
     */
    public void chatMessageDisplayed(String userId){
    	if (m_im!= null){
    		m_im.chatMessageDisplayed(userId);
    	}
    }
    
    /**
     * Each owned component is told to stop before the applet unregisters, so they can still send
     * through STLinksComm while stopping.
     */
    public void stop() {
        if (m_links != null) {
            m_links.appletStop();
        }

        if (m_im != null) {
            m_im.appletStop();
        }

        if (m_nwayChat != null) {
            m_nwayChat.appletStop();
        }

        Enumeration e = m_places.elements();
        while (e.hasMoreElements()) {
            Place place = (Place) e.nextElement();
            place.appletStop();
        }

        STLinksComm.getSTLinksComm().unregisterApplet(this);

        // recovery lost messages from ST Server if stop currently open ChatWindow.
        if (m_im != null) {
        	// Runs after unregistering, and only when a one-to-one chat exists.
        	m_im.recoverLostMessages();
        }
    }

    /**
     * With no Im or NWayChat, only the first Place the Hashtable yields is checked, and Hashtable
     * gives no fixed order; with no places the result is false.
     */
    public boolean isChatApplet() {
        if(m_im != null || m_nwayChat != null) {
            return true;
        }

        Enumeration e = m_places.elements();
        if (!e.hasMoreElements()) {
            return false;
        } else {
            Place place = (Place) e.nextElement();
            return place.m_isPlaceWindow;
        }
    }

    /**
     * Message types handled here change applet state or queue script; whatever the switch does,
     * every message is then passed to Links, Im, NWayChat and each Place.
     */
    public void msgReceived(short type, String[] args) {
        Enumeration e;

        switch (type) {
        case 1001:
        	com.pelrara.sametime.core.util.Debug.println(5,
        			"(STLinksApplet.msgReceived): received message EVT_LOGGED_IN.");
        	m_reloggedIn = false;
            // args holds display name, user id, status type and status description, in that order.
            m_myDisplayName = new String(args[0]);
            m_myUserId = new String(args[1]);
            m_myStatusType = (short) Integer.parseInt(args[2]);
            m_myStatusDesc = new String(args[3]);
            m_isLoggedIn = true;
            // A successful login resets the retry counter and the last relogin time, so the next
            // disconnect starts a fresh cycle of 20 attempts with a full wait.
            m_reconnectRetry = 0;
            m_lastReloginTime = null;
            
            JSExecute("appletLoggedIn(" + escape(m_myUserId) + 
                    "," + escape(m_myDisplayName) + ")");
            break;

        case 1002:
        	com.pelrara.sametime.core.util.Debug.println(5,
        	"(STLinksApplet.msgReceived): received message EVT_LOGGED_OUT.");
            m_isLoggedIn = false;
            // The first argument is the logout return code; it is sent to the page in hex, for
            // example 0 becomes '0x0'.
            int retCode = Integer.parseInt(args[0]);

            if (m_links != null) {
                m_links.loggedOut();
            }

            Place.loggedOut();

            JSExecute("appletLoggedOut('0x" + Integer.toHexString(retCode) + "')");
            // Code 0 is an interactive logout: no reconnect. If login asked for a user change, the
            // stored new credentials are used to log in again here.
            if(retCode == 0 ) {
                // in this case no need of reconnect process - that's interactive logout    
                m_reconnectRetry = 0;
                
                if( m_reloginDifferentName ) {
               		// Relogin (to change user name).	
               		login(m_loginName, m_loginKey, m_isToken, m_organization);
               		m_reloginDifferentName = false;
                }
                
            } else if( (retCode == ST_DEFAULT_DESCONNECTION_REASON) && ((STLinksComm.getSTLinksComm().getActiveApplet() == this) && !m_reloggedIn) ) {

                    // Login with the Active Applet that's left.
                    m_reconnectRetry = 0;
                    // The default reason on the active applet gives one immediate relogin;
                    // m_reloggedIn stops a second default-reason logout from doing it again until
                    // the next login succeeds.
                    Debug.println("**** Relogin");

		    		// start to connect socket before login
		    		m_commBase.start();

	    			login(m_loginName, m_loginKey, m_isToken, m_organization);
                    m_reloggedIn = true;
            } else {
                // Any other code goes to the timed path; if tryToReconnect refuses (not active,
                // limit reached, or reason not listed), the counter resets for the next
                // disconnect.
                if (tryToReconnect(retCode) == false) {
                    m_reconnectRetry = 0;
				}            
            }
			break;

        case 1003:
            // Status updates carry type then description; these are what getStatusType and
            // getStatusDesc return.
            m_myStatusType = (short) Integer.parseInt(args[0]);
            m_myStatusDesc = new String(args[1]);
            break;

        case 2006:
            JSExecute("offlineAllLinks()");
            break;
            
            
        case 5002:
            m_meetingsEnabled = true;
            break;

        case 5003:
            m_audioEnabled = true;
            break;

        case 5004:
            m_videoEnabled = true;
            break;	      

        case 6001:
            // Results that arrive without a pending resolve request are dropped.
            if(m_resolveRequested) {
                JSExecute("resolved(" + escape(args[0]) +
                    "," + escape(args[1]) + "," + escape(args[2]) + ")");
                m_resolveRequested = false;
            }
            break;
            
        case 6002:
            m_anonCanResolve = false;
            break;
            
        case 7000:
            if(m_directoriesRequested) {
                String dirNames = "";
                // Multi-character separator unlikely to occur in a name; the page gets it as the
                // second argument so it can split the joined string.
                String separator = ",)(*&^}{,";
    
                // args[0] is the count and the names follow in args[1..n]. With 2 names "A" and
                // "B" the result is "A" + separator + "B"; with 0 it is an empty string.
                int numDirs = Integer.parseInt(args[0]);
                
                for(int i = 1; i <= numDirs; i++) {
                    dirNames = dirNames + args[i];
    
                    if(i < numDirs) {
                        // Add separator between directory names
                        dirNames = dirNames + separator;
                    }
                }
                
                JSExecute("receiveDirs(" + escape(dirNames) + ",'" + separator + "')");
            }

            break;

        case 7001:
            if(m_directoriesRequested) {
                // Entry fields arrive as display name, user id, node id and two flags in args[1]
                // to args[5]; the flags are "1" for true and anything else is false.
                String userId = args[2];
                String displayName = args[1];
                String nodeId = args[3];
                boolean isCalendar = args[4].equals("1");
                boolean isGroup = args[5].equals("1");

                JSExecute("dirEntries(" + escape(userId) + ","  +
                    escape(displayName) + ","  + escape(nodeId) + "," + isCalendar + "," + isGroup + ")");
            }
            break;
    
        case 7002:
        case 7004:
            if(m_directoriesRequested) {
                JSExecute("dirFailure()");
            }
            break;
    
        case 7003:
            m_browseAllowed = true;
            break;
            
        case 7006:
            m_anonCanBrowse = false;
            break;	    

        case 9001:
            // Failure status, sent to the page in hex.
            int status = Integer.parseInt(args[0]);
            JSExecute("AddToContactListFailed('0x" + Integer.toHexString(status) + "')");    			    
            break;
        
        case 9004:
            String id = args[0];
            // 1 tells the page the request succeeded; the 9005 case sends 0 with an error code.
            JSExecute("privateGroupsResult(1" + ", " + escape(id) + ")"); 
  	    break;
        
        /*
         * Unable to get the contact list or delete a contact list
         */
        case 9005:
        	// Last case of the switch, so no break is needed before forwarding.
        	int errorCode = Integer.parseInt(args[0]);
        	JSExecute("privateGroupsResult(0" + ", '0x" + Integer.toHexString(errorCode) 
        			+ "')");		
    	}
    	           
        if(m_links != null) {
            m_links.msgReceived(type, args);
        }        

        if(m_im != null) {
            m_im.msgReceived(type, args);
        }

        if(m_nwayChat != null) {
            m_nwayChat.msgReceived(type, args);
        }

        e = m_places.elements();
        while (e.hasMoreElements()) {
            Place place = (Place) e.nextElement();
            place.msgReceived(type, args);
        }
    }

    public STCommBase getCommBase() {
        return m_commBase;
    }

    /**
     * Always sends through the active applet's STCommBase, whichever instance is called; any
     * exception is caught and logged, and the log names which link in that chain was null.
     */
    public void sendMsg(short type, String[] args) {
    	try{
        	STLinksComm.getSTLinksComm().getActiveApplet().getCommBase().sendMsg(type, args);
    	} catch ( Exception e ) {
    		com.pelrara.sametime.core.util.Debug.println(
		    	0," STLinksApplet::sendMsg exception " + e.getMessage());
    		if( STLinksComm.getSTLinksComm() == null ){
    			com.pelrara.sametime.core.util.Debug.println(
    		    	0," STLinksApplet::sendMsg exception" +
    		    	" STLinksComm.getSTLinksComm()=" + STLinksComm.getSTLinksComm());
    		} else if ( STLinksComm.getSTLinksComm().getActiveApplet() == null) {
    			com.pelrara.sametime.core.util.Debug.println(
	    		    	0," STLinksApplet::sendMsg exception" +
	    		    	" STLinksComm.getSTLinksComm().getActiveApplet()=" +
	    		    	STLinksComm.getSTLinksComm().getActiveApplet());	        	    		    
    		} else if ( STLinksComm.getSTLinksComm().getActiveApplet().getCommBase() == null ){
    			com.pelrara.sametime.core.util.Debug.println(
	    		    	0," STLinksApplet::sendMsg exception" +
	    		    	" STLinksComm.getSTLinksComm().getActiveApplet().getCommBase()=" +
	    		    	STLinksComm.getSTLinksComm().getActiveApplet().getCommBase());
    		}
    	}
    }

    
    /**
     * Works out a window rectangle and asks the page to open the meeting window with it; nothing
     * is opened from Java.
     */
    public void launchMeeting( String placeId, short type, boolean fullscreen, boolean popup )
    {
    	int left = 0;
    	int top = 0;
    	int width = 0;
    	int height = 0;

		Toolkit toolKit = java.awt.Toolkit.getDefaultToolkit();
	    Dimension screenSize = toolKit.getScreenSize();


      	// On a 1024x768 screen the audio window gets left = (1024-250)/2 = 387 and top =
      	// (768-300)/2 = 234.
      	if( type == ST_AUDIO_MEETING && !fullscreen ) {

		    left =	(screenSize.width	- AUDIO_WIDTH)/2;
			top =	(screenSize.height - AUDIO_HEIGHT) / 2;

    		width = AUDIO_WIDTH;
    		height = AUDIO_HEIGHT;

        } else if ( type == ST_VIDEO_MEETING && !fullscreen ) {

		    left = (screenSize.width - VIDEO_WIDTH)/2;
			top = (screenSize.height - VIDEO_HEIGHT)/2;
   
     		width = VIDEO_WIDTH;       
     		height = VIDEO_HEIGHT;        
 	
        } else if ( type == ST_COLLABORATION_MEETING ||
        			type == ST_SHARE_MEETING || fullscreen ) {

			// Full screen on 1024x768 gives left 40, top 40, width 1024 - 80 = 944 and height 768
			// - 80 - 30 = 658. Any type with fullscreen set ends up here.
			left = MRC_LEFT_OFFSET;
			top = MRC_TOP_OFFSET;

    		width = screenSize.width - 2 * left;//definition of full screen
    		height = screenSize.height - 2 * top - 30;//taskbar, status bar...

        } else {
        	// Reached only by a chat type that is not fullscreen; all four values stay 0.
        	Debug.assert_(false);
     	} 
     
		String args = "left=" + left + ",top=" + top + ",width=" + width + ",height=" + height;
		

	    // The popup flag becomes the last argument, as a true or false literal.
	    String command = "openMeetingWin(" + escape(placeId) + "," + left + "," + top + "," + 
	                     width + "," + height + (popup ? ",true)" :  ",false)");
	                     
	    JSExecute(command);

    }
    
    public void notifyStatusChanged(String id, String name,
        String statusType, String statusDesc, String statusMsg) {
        // statusType is put in unquoted, so it must already be valid script; the other fields go
        // through escape.
        JSExecute("userStatusChanged(" +
            escape(id) + "," + 
            escape(name) + "," +
            statusType + "," + 
            escape(statusDesc) + "," +
            escape(statusMsg) + ")");           
    }

    /**
     * Script queued by JSExecute and waiting for the page to pull it; each call ends with ";".
     */
    private String jsCommand = "";

    /**
     * Page script polls this. It returns every queued call as one string and empties the queue, so
     * each call is handed over only once. A poll on the active applet also calls keepAlive.
     */
    public String getCommand() {
        if (STLinksComm.getSTLinksComm().getActiveApplet() == this) {
            STLinksComm.getSTLinksComm().keepAlive();
        }
        
        String command = jsCommand;
        jsCommand = "";
        if(command != "") {
            com.pelrara.sametime.core.util.Debug.println(" executing: " + command + " on: " + getParameter("partnerName"));
        }
        return command;
    }

    /**
     * Only appends; if the page stops polling getCommand the queue keeps growing.
     */
    public void JSExecute(String s) {
        com.pelrara.sametime.core.util.Debug.println(2, " queing: " + s + " on: " + getParameter("partnerName"));
        jsCommand += s + ";";
    }

    /**
     * loginName, loginKey and organization must be non-null. Name is compared case-insensitively,
     * organization exactly, and the token flag must also match. On the first call the stored name
     * is null, so this always counts as a different user.
     */
    public void login(String loginName, String loginKey, boolean isToken, String organization) {

    	// Check if userid are same or not
    	boolean isDifferentUser = !( ( loginName.equalsIgnoreCase(STLinksApplet.m_loginName) )	&&
    							   ( isToken ==STLinksApplet.m_isToken ) &&
    							   ( organization.equals(STLinksApplet.m_organization) ) );
    	
    	if( isDifferentUser ) {
    		STLinksApplet.m_loginName = loginName;
    		STLinksApplet.m_loginKey = loginKey;
    		STLinksApplet.m_isToken = isToken;
    		STLinksApplet.m_organization = organization;
    	} else {
    		// same user: only the login key is updated
    		STLinksApplet.m_loginKey = loginKey;
    	}
        if (m_isLoggedIn) {
            if( isDifferentUser ) {
            	// Logout and then relogin (as different user).
            	logout();
            	m_reloginDifferentName = true;
            } else {
        	JSExecute("appletLoggedIn(" + escape(m_myUserId) + 
                    "," + escape(m_myDisplayName) + ")");
        }
        } else {
           	// An empty key means anonymous login, whatever isToken says.
           	m_isAnonymous = ( loginKey.length() == 0 ) ? true : false;
    		String loginTypeString;
    		
    		if (m_isAnonymous) {
    		    loginTypeString ="anonymous";
    		} else {
    			if( isToken == true ) {
    			   	loginTypeString = "byToken";
    			} else {
    			   	loginTypeString = "byPassword";
    			}
    		}
    		com.pelrara.sametime.core.util.Debug.println("Logging in: " + loginName + "," + organization);
    		String ipAddress = "";
    		String locationName = "";
    		// Uses the cached address when present; otherwise it looks it up now. If the lookup
    		// fails, IP and location stay empty strings.
    		calcLocalAddress();
    		if (null != m_localHost) {
    			ipAddress = m_localHost.getHostAddress();
    			locationName = getDefaultLocationName(m_localHost);
    		}
            // Message 1 carries six fields: name, key, login type, organization, IP address and
            // location name.
            sendMsg((short) 1, 
	                new String[] { loginName, loginKey, loginTypeString, organization, ipAddress, locationName });
        }
    }
    
    /**
     * Gives the host name up to its first dot, so "alpha.beta" becomes "alpha". A name that starts
     * with a dot or has none is kept whole, and a null host gives an empty string.
     */
    private String getDefaultLocationName(InetAddress host) {
		String locationName = "";
		if (null != host) {
			String name = host.getHostName();
			if (null != name) {
				int dotpos = name.indexOf('.');
				if (dotpos > 0) {
					name = name.substring(0, dotpos);
				}
			}
			locationName = name;
		}
		return locationName;
	}
	
    /**
     * Looks up the local address once and caches it; after a failure the field stays null, so the
     * next call tries again.
     */
    final InetAddress calcLocalAddress() {
        if (null == m_localHost) {
            // Local Address
            try {
                m_localHost = InetAddress.getLocalHost();
                com.pelrara.sametime.core.util.Debug.println("Local Address is: " + m_localHost);
            } catch (Exception e) {
                com.pelrara.sametime.core.util.Debug.println(e.toString());
            }
    	}
    	return m_localHost;
    }
    
    /**
     * Logs in with the page's parameters. Without loginName it only tells the page about an
     * existing session. A password wins over a token; with neither, the key is empty and login
     * becomes anonymous.
     */
    public void autoLogin() {
        String loginName = getParameter(LOGIN_NAME_PARAM);
    	    	
		if (loginName == null) {
            if (m_isLoggedIn) {
                JSExecute("appletLoggedIn(" + escape(m_myUserId) + 
                        "," + escape(m_myDisplayName) + ")");
            }
			return;
        }
		        
        String organization = getParameter(ORGANIZATION_PARAM);
        if (organization == null) {
			organization = new String("");
        }
        String loginKey = "";
        boolean isToken = false;
    	
		String pwdString = getParameter(PASSWORD_PARAM);
		String tokenString = getParameter(TOKEN_PARAM);
    	
		if (pwdString != null) {
			loginKey = pwdString;
			isToken = false;
		} else if (tokenString != null) {
			loginKey = tokenString;
			isToken = true;
		}

		login(loginName, loginKey, isToken, organization);
    }

    public void logout() {
        // Message 2 with no arguments; the server's logged-out message then drives any relogin.
        sendMsg((short) 2, null);
    }

    public void setStatus(String statusType, String statusMsg) {
        // Both values are passed through as strings, without checks.
        sendMsg((short) 10, new String[] { statusType, statusMsg });
    }

    public int getStatusType() {
        return m_myStatusType;
    }

    public String getStatusDesc() {
        return m_myStatusDesc;
    }

    public String getDisplayName() {
        return m_myDisplayName;
    }
    
    public String getChatTopic(String sessionId) {
        // Topic comes from the shared SessionCreator, keyed by session id.
        return SessionCreator.getSessionCreator().getTopic(sessionId);    
    }

    /**
     * Links is created on first use by either watch method and kept for later calls.
     */
    public void watchUsers(String userIds, boolean canSubscribe) {
        if(m_links == null) {
            m_links = new Links(this);
        }
        m_links.addUsers(userIds, canSubscribe);
    }

    public void watchGroups(String groupIds) {
        if(m_links == null) {
            m_links = new Links(this);
        }

        m_links.addGroups(groupIds);
    }

    public void resetList() {
        if(m_links != null) {
            m_links.resetList();
        }
    }

    public void resolve(String searchString) {
        // The flag is set after sending, so a result is only passed on if it arrives after this
        // line has run.
        sendMsg((short) 17, new String[] { searchString });
        m_resolveRequested = true;
    }

    public boolean browseAllowed() {
        return m_browseAllowed;
    }

    public boolean meetingsEnabled() {
        return m_meetingsEnabled;
    }

    public boolean audioEnabled() {
        return m_audioEnabled;
    }

    public boolean videoEnabled() {
        return m_videoEnabled;
    }

    public void getDirectories()
    {
        // The flag is set before sending, so the first directory results are already passed to the
        // page.
        m_directoriesRequested = true;

        sendMsg((short) 20, null);
    }

    public void openDirectory(int jsDirIndex)
    {
        // Directory index as the page knows it, sent as a decimal string.
        sendMsg((short) 21, new String[] { Integer.toString(jsDirIndex) });
    }

    public void getDirEntries(int jsDirIndex)
    {
        sendMsg((short) 22, new String[] { Integer.toString(jsDirIndex) });
    }

    public void searchDir(String name)
    {
        sendMsg((short) 23, new String[] { name });
    }

    public void getPrivateGroups()
    {
    	  // Sent with an empty array, not null as logout and getDirectories do.
    	  sendMsg((short) 33, new String[] { });
    }
    
    public void addToPrivateGroup(String id, String user)
    {
        // Arguments go in the order user then id, the reverse of this method's parameters.
        sendMsg((short) 31, new String[] { user, id });
    }

    /**
     * Lower-case name delegates to startIm; the other lower-case methods below do the same.
     */
    public void startim(String title, String id, boolean chatInit) {
        startIm(title, id, chatInit);
    }
    
    public void startIm(String title, String id, boolean chatInit) {
        // At most one one-to-one chat per applet.
        Debug.assert_(m_im == null);
        m_im = new Im(this, title, id, chatInit);
    }

    public void startNWay(String title) {
        Debug.assert_(m_nwayChat == null);
        m_nwayChat = new NWayChat(this, title);
    }

    /**
     * Looks up the Place by title and creates it only if none exists, then enters it.
     */
    public void enterPlace(String title, boolean isPlaceWindow, boolean enterLink) {
        Place place = (Place)m_places.get(title);

        if(place == null) {
            place = new Place(this, title, isPlaceWindow, enterLink);
            m_places.put(title, place);
        }
        place.enterPlace();
    }

    public void startinvitation(String sessionId) {
        startInvitation(sessionId);
    }
    
    public void startInvitation(String sessionId) {
        String msg = SessionCreator.getSessionCreator().invitationWindowUp(sessionId);
	    // msg is inserted without escaping, so invitationWindowUp must return a ready script
	    // argument.
	    JSExecute("top.showInvite(" + msg + ")");
    }
    
    public void startAnnouncement(String sessionId) {
        String msg = SessionCreator.getSessionCreator().announcementWindowUp(sessionId);
        JSExecute("top.showAnnounce(" + msg + ")");    
        // Each announcement is removed from SessionCreator after being shown once.
        SessionCreator.getSessionCreator().removeAnnouncment(sessionId);
    }
    
    public void leavePlace(String title, boolean isPlaceWindow) {
        Place place = (Place)m_places.get(title);

        if(place != null) {
            place.leavePlace(isPlaceWindow);
        }
    }

    /**
     * Text goes to the one-to-one chat first, then to the group chat, and only then to the first
     * Place in the Hashtable.
     */
    public void sendText(String text) {
        if(m_im != null) {
            m_im.sendText(text);
        } else if (m_nwayChat != null) {
            m_nwayChat.sendText(text);
        } else {
        Enumeration e = m_places.elements();
        if (e.hasMoreElements()) {
            Place place = (Place) e.nextElement();
            place.sendText(text);
        }
    }
    }
    
    public static void debugprintln(String msg) {
        debugPrintln(msg);
    }

    public static void debugPrintln(String msg) {
        Debug.println(msg);
    }

    public void setistyping(boolean val) {
        setIsTyping(val);
    }

    /**
     * Unlike sendText this reaches both chats, plus the first Place only.
     */
    public void setIsTyping(boolean val) {
        if(m_im != null) {
            m_im.setIsTyping(val);
        }
        if (m_nwayChat != null) {
            m_nwayChat.setIsTyping(val);
        }
        Enumeration e = m_places.elements();
        if (e.hasMoreElements()) {
            Place place = (Place) e.nextElement();
            place.setIsTyping(val);
        }
    }

    public void createim(String userId) {
        createIm(userId);
    }
    
    /**
     * Maps the given id through Links when present, then reads the status from the shared table.
     * Status "0" gets a refusal sent to the page instead of a window. Any exception is logged and
     * dropped.
     */
    public void createIm(String userId) {
        try {
            String keyId;

            if(m_links == null) {
                keyId = userId;
            } else {
                keyId = m_links.getUserId(userId);
            }

            String statusType = (String) m_userStatus.get(keyId);
             
            if(keyId != null) {
                String displayName = (String) m_idToDisplayName.get(keyId);
                if(displayName == null) {
                    displayName = userId;
                }

                if(statusType.compareTo("0") == 0) {
                    JSExecute( "showSendDeniedMsg(0x80000006," + escape(displayName) +")");    

                } else {
                    SessionCreator.getSessionCreator().openImWindow(keyId, 
                                                displayName, 
                                                statusType, 
                                                true, 
                                                this, 
                                                "1",
                                                false);
                }
            } 
        } catch (Exception e) {
            com.pelrara.sametime.core.util.Debug.println(e.toString());    
        }
                
    }

    /**
     * Resolved users are sent as given, with flag "0". Otherwise each ";"-separated user is mapped
     * through Links: if all map, "a;b" becomes ";idA;idB" with flag "0"; if any fails, or there is
     * no Links, the original list goes with flag "1".
     */
    public void createMeeting(String users, 
                              String meetingType, 
                              String topic,
                              String title, 
                              boolean isResolved) {

        String multimedia = getActivities(meetingType);

        if (isResolved) {
            sendMsg((short) 35, new String[] { topic, title, multimedia, users, "0" });
        } else {
            String convertedUsers = new String("");
            boolean needsResolve = false;

            if(m_links == null) {
                needsResolve = true;
            } else {
                StringTokenizer tk = new StringTokenizer(users, ";");
                while (tk.hasMoreTokens()) {
                    String uid = tk.nextToken();
                    String keyId = m_links.getUserId(uid);
                    if(keyId == null) {
                        needsResolve = true;
                    } else {
                        convertedUsers += ";" + keyId;
                    }
                }
            }
                
            if(needsResolve) {
                sendMsg((short) 35, new String[] {topic, title, multimedia, users, "1" });
            } else {
                sendMsg((short) 35, new String[] {topic, title, multimedia, convertedUsers, "0" });
            }
        }
    }
    
    /**
     * Only a one-to-one or group chat can invite; with neither, the call does nothing.
     */
    public void inviteOthers(String inviterId,
                             String message,
                             String meetingType)
    {
        if(m_im != null) {
            m_im.inviteOthers(inviterId, message, meetingType);
        } else if (m_nwayChat != null) {
            m_nwayChat.inviteOthers(inviterId, message, meetingType);
        }
    }

    public void upgradeToMeeting(String meetingType, String title, String topic) {
        // Chat is always added. The one-to-one chat gets the type string as it stands, and the
        // group chat gets it turned into activity codes, for example "audio;chat" becomes
        // "9106;9103".
        meetingType += ";chat";

        if(m_im != null) {
            m_im.upgradeToMeeting(meetingType, title, topic);
        } else if (m_nwayChat != null) {
            meetingType = getActivities(meetingType);
            m_nwayChat.upgradeToMeeting(meetingType);
        }
        
        // Recorded in STLinksComm whichever branch ran, even when neither chat exists.
        STLinksComm.getSTLinksComm().setMtgUpgradeOriginator(this);
    }

    // js interface to get and set some state
    
    public void setDisplayName(String userId, String displayName) {
        m_idToDisplayName.put(userId, displayName);
    }

    public String getUserStatus(String userId) {
        return (String) m_userStatus.get(userId);
    }

    public String getUserStatusMsg(String userId) {
        return (String) m_userStatusMsg.get(userId);
    }

    public String anonymousaccessinfo() {
        return anonymousAccessInfo();
    }

    public String anonymousAccessInfo() {
    	// Example: an anonymous user who may resolve but not browse gives
    	// "&anonymous=1&anonResolve=1&anonBrowse=0".
    	return "&anonymous=" + ( m_isAnonymous ? "1" : "0" ) + 
    	"&anonResolve=" + ( m_anonCanResolve ? "1" : "0" ) +
    	 "&anonBrowse=" + ( m_anonCanBrowse ? "1" : "0" );    	
    }
    
    public void startCall(String placeId, boolean fullscreen ) {
   		// The full-screen flag goes to the server as "1" or "0".
   		String fullScreenString = new String( fullscreen ? "1" : "0" ); 
	    sendMsg((short) 37, new String[] {placeId, fullScreenString});	
    }


  /**
   * Makes a quoted script string literal. Line breaks become <BR> or <br>, backslashes are doubled
   * before quotes are escaped so the added backslashes are not doubled again, and the result is
   * wrapped in single quotes: a'b\c becomes 'a\'b\\c'.
   */
  public static String escape(String original) {
      System.out.println("escape : " + original);
    String escaped = new String(original);
    int index = 0;

	// Replace carriage return/linefeed with <BR> tag
    String crlf = "\r\n";
    index = 0;
    // Turns each CRLF into <BR> first, so the next pass only sees lone line feeds.
    while((index = escaped.indexOf(crlf, index)) >= 0) {
	escaped = escaped.substring(0, index) + "<BR>" + 
	    escaped.substring(index + 2, escaped.length());
        index += 1;
    }

    // Replace newline with <br> tag
    String newline = "\n";
    index = 0;
    while((index = escaped.indexOf(newline, index)) >= 0) {
        escaped = escaped.substring(0, index) + "<br>" + 
            escaped.substring(index + 1, escaped.length());
        index += 1;
    }
    String esc = "\\";
    index = 0;
    // Steps past both inserted backslashes so the same one is not doubled again.
    while((index = escaped.indexOf(esc, index)) >= 0) {
        escaped = escaped.substring(0, index) + "\\\\" + 
            escaped.substring(index + 1, escaped.length());
        index += 2;
    }


    // Escape single quotes to handle the case
    // where the userId contains a quote character.

    String quote = "\'";
    index = 0;
    // Steps past the inserted backslash and quote, so each quote is escaped once.
    while((index = escaped.indexOf(quote, index)) >= 0) {
        escaped = escaped.substring(0, index) + "\\'" +
            escaped.substring(index + 1, escaped.length());
        index += 2;
    } 

    System.out.println("escaped String : " + escaped);

    return "'" +escaped + "'";
}


  /**
   * Works by substring search, so order in the input does not matter and the codes always come in
   * a fixed order. Without chat the result starts with ";", for example "audio;video" gives
   * ";9103;9104".
   */
  public String getActivities(String meetingType) {
    String activities = "";

    if (meetingType.indexOf("chat") != -1) {
      activities = "9106";
    }
		
    if (meetingType.indexOf("whiteboard") != -1) {
      activities = activities + ";9101";
    }

    if (meetingType.indexOf("audio") != -1) {
      activities = activities + ";9103";
    }

    if (meetingType.indexOf("video") != -1) {
      activities = activities + ";9104";
    }

    if (meetingType.indexOf("share") != -1) {
      activities = activities + ";9102";
    }
		
    return activities;
  }
    
    /**
     * True once any reverse proxy name is set; since m_RProxy is static, this may come from an
     * earlier instance.
     */
    public boolean isUsingRProxy() {
        if( m_RProxy == null ) {
            return false;
        } else {
            return true;
        }
    }
    
    public String getRProxyNameAndPort() {
        return m_RProxy;
    }
    
    
    /**
     * 	Try to reestablish connection with the server. Try to 
     * make it immediately if there are 30 sec or more after last 
     * login attempt else waits until those 30 sec are expired to 
     * restart connection.
     */
    private boolean tryToReconnect(long reason) {
    	
    	// only the active applet reconnects, and only a limited number of times
		if ( ((STLinksComm.getSTLinksComm().getActiveApplet() != this) || 
			(m_reconnectRetry >= ST_RECONNECT_NUM))){
			com.pelrara.sametime.core.util.Debug.println(5,
    			"(STLinksApplet.tryToReconnect): skiping reconnect process. " +
    			"m_reconnectRetry="+ m_reconnectRetry);        
			return false;	    
		}

		com.pelrara.sametime.core.util.Debug.println(5,
			"(STLinksApplet.tryToReconnect): starting reconnect process. " +
			"m_reconnectRetry="+ m_reconnectRetry);
    	// check if disconnection occur with the reason we should reconnect
    	boolean rightRsn = false;
    	// Linear search of the 15 reasons filled in by init.
    	for( int i = 0;  i < m_allReasonsToReconnect.length; i++ ) {
    		if( m_allReasonsToReconnect[i] == reason ) {
    			rightRsn = true;
    			break;
    		}
    	}
    	if( rightRsn == false ) {
        		com.pelrara.sametime.core.util.Debug.println(5, "(STLinksApplet.tryToReconnect): " +
        			"skiping reconnect process. reason="+reason);    		
    		return false;
    	}
    	com.pelrara.sametime.core.util.Debug.println(5, "(STLinksApplet.tryToReconnect): " +
			"continue reconnect process. reason="+reason);
    	
    	// Start the process of reconnection 
    	m_reconnectRetry++;
    
	    
    	m_reconnectTimer = new STTimer( m_reconnectListener );
    	
    	// START THE TIMER.
    	if( m_lastReloginTime == null ) {
    		// first time after unexpected disconection => wait the full interval
    		m_reconnectTimer.startTimer( ST_RECONNECT_TIMER_SEC );
    	} else {
    		// check second difference between last login time and now
    		long delta = ((new Date().getTime())-m_lastReloginTime.getTime())/1000;
    		// delta is whole seconds, cut down by the division. After 12 s the timer waits 30 - 12
    		// = 18 s; from 29 s on, it fires at once.
    		if( delta >= ST_RECONNECT_TIMER_SEC - 1 ) {
    			// if time is over from last try to login to activate reconnect at once
    			m_reconnectTimer.startTimer(0);
    		} else {
    			// if time hasn't passed yet we should wait some time before next login
    			m_reconnectTimer.startTimer( ST_RECONNECT_TIMER_SEC - delta );
    		}
    	}
    	
		com.pelrara.sametime.core.util.Debug.println(5,
			"(STLinksApplet.tryToReconnect): timer was started.");
    	
    	return true;	    
    }
    
    /**
     * Timer callback that performs one relogin attempt per fire, using the applet's stored
     * credentials.
     */
    public class ReconnectHandle implements STITimerListener {
    	private STLinksApplet m_stLinksApplet = null;
    	
    	public ReconnectHandle( STLinksApplet applet  ) {
    		m_stLinksApplet = applet;
    	}

    	public void onTimerEvent() {
    		// The check avoids a second login when a login succeeded while the timer was waiting.
    		if( m_isLoggedIn ) {
    			   return; // if already LOGGED IN -> DON'T try to reconnect
    		}
	   	
		   	// Remember the time of login attempt
		   	m_lastReloginTime = new Date();
		   	   	
		   	// Start socket before login
		   	if (STLinksComm.getSTLinksComm().getActiveApplet() == m_stLinksApplet) {
		   		// Only the active applet restarts its socket; login still sends through the active
		   		// applet's connection in every case.
		   		m_commBase.start();
		   	} 
		   	
		   	// Login
		   	login(m_loginName, m_loginKey, m_isToken, m_organization);
		   	
		   	com.pelrara.sametime.core.util.Debug.println(5,
			"(ReconnectHandle.onTimerEvent): tried to relogin since automatic reconnect process.");
    	}
    }
    
    public void setTimeToSleepBeforeExit(int ttl) {
         // Static setter: the value applies to the STCommBase class, not only to this applet's
         // connection.
         STCommBase.setTimeToSleepBeforeExit(ttl);
    }

}
