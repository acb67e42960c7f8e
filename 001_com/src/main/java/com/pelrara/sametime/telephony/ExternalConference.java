/*
 * Turns an incoming external SIP call into a two-party conference hosted in a newly created place.
 * The constructor checks the URIs, rewrites a request host that matches the proxy's IP address,
 * picks a server session, generates the conference name and the caller's user id, and schedules a
 * repeating inactivity timer. create() registers a places-admin listener and asks for a persistent
 * place. The placeCreated event then requests the telephony activity, and conference controller
 * events build the conference document and hand it to that activity. Once both the Available
 * property and the conference document have arrived, processCallReady rewrites the target URI and
 * sends the telephony invite. Teardown goes through cleanup(), which is reached from place
 * failures and from the inactivity timer; a CANCEL from the caller goes through doCancel instead.
 */
package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.ibm.telephony.conferencing.util.ConferenceDocument;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.placessa.PlacesAdminAdapter;
import com.pelrara.sametime.placessa.PlacesAdminEvent;
import com.pelrara.sametime.placessa.PlacesAdminService;
import com.pelrara.sametime.telephony.remote.controller.event.ConferenceControllerEvent;
import com.pelrara.sametime.telephony.remote.controller.event.ConferenceControllerListener;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import com.pelrara.sametime.telephony.sipfocus.ConferenceState;
import com.pelrara.sametime.telephony.sipfocus.SdpContent;
import com.pelrara.sametime.telephony.sipfocus.StateMediaNegotiationComplete;
import com.pelrara.sametime.telephony.sipfocus.StateTelephonyInviteMessagePending;
import com.pelrara.sametime.telephony.sipfocus.UAContext;
import com.pelrara.sametime.telephony.strings.LogMessages;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

import org.eclipse.osgi.util.NLS;

/*
 * Handles an incoming external SIP call by creating a place with a telephony
 * activity for it and connecting the caller to the resulting conference.
 */

public class ExternalConference implements TimerListener {
	
    /**
     * Many messages are written twice: once to the class logger, and once to the shared
     * "TelephonyConferencing" logger, where ConferenceLog.formatArg tags the entry with the
     * conference name.
     */
    private final static Logger logger = Logger.getLogger(ExternalConference.class.getName());
    private final static Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
    private final static String CNAME = ExternalConference.class.getName();
    
    /**
     * Milliseconds between timer firings. timerExpired converts the period back to seconds, so
     * each firing adds 10 to secondsWithNotEnoughUsers.
     */
    private final static long TIMER_INTERVAL = 10000;
    /**
     * Compared against the accumulated seconds. With 10-second ticks, the conference is torn down
     * on the 18th consecutive tick that finds fewer than two users.
     */
    private final static int INACTIVE_CLEANUP_INTERVAL = 180;  // If external conference inactive in all but incomplete place for 3 minutes, cleanup
    
    private final static String PLACE_ORGANIZATION_NAME = "";    
    /**
     * Body of the MESSAGE that sendMessageToCancel sends as message/sipfrag, telling the callee
     * that the pending invite was terminated.
     */
    public final static String TELEPHONY_INVITE_REQUEST_TERMINATED = "SIP/2.0 487 Request Terminated";
    
    private static final String s_nl = System.getProperty("line.separator");  
    /**
     * An instance field, so each conference formats with its own SimpleDateFormat. The pattern has
     * second resolution and ends with the time zone.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss_z");  
    /**
     * Leading part of every generated place name, which createTitleAndName follows with the
     * formatted time and a running counter.
     */
    public final static String NAME_PREFIX = "ExtConf_";
	/**
	 * Leading part of the caller's generated user id, which createOriginatingUser follows with the
	 * current time in milliseconds.
	 */
	public final static String EXTERNAL_CONFERENCE_USER_PREFIX = "$xn$EXTSIP$";

	/**
	 * Media values are bit flags, so audio plus video combine to 1 | 2 = 3.
	 */
	public static final int MEDIA_AUDIO = 1;
    public static final int MEDIA_VIDEO = 2;
    public static final int MEDIA_FLAG_VALUE_AUDIO_ONLY = MEDIA_AUDIO;
    public static final int MEDIA_FLAG_VALUE_VIDEO_ONLY = MEDIA_VIDEO;
    public static final int MEDIA_FLAG_VALUE_AUDIO_VIDEO =  MEDIA_AUDIO | MEDIA_VIDEO;
    
    /**
     * Guards the shared name counter and user id generation, which run in whichever thread
     * constructs a conference.
     */
    private static final Object s_lock = new Object();
    private static long s_nameCounter = 0;
    /**
     * Static proxy settings shared by every instance. They are filled by setSipProxyUri and
     * setUserNameMapping, and read by the constructor, processCallReady and mapUri.
     */
    private static URI s_sipProxyUri = null;
    private static String s_sipProxyIp4Address = null;
    private static String s_sipProxyIp6Address = null;
    private static Properties s_userNameMapping = null;
    
    /**
     * Scheduled in the constructor. cleanup() and timerExpired cancel it and set it to null.
     */
    private Timer timer;
	/**
	 * Seconds in a row during which the conference or its place had fewer than two users. It is
	 * reset to 0 as soon as both have at least two.
	 */
	private int secondsWithNotEnoughUsers = 0;

    /**
     * Host of the community server whose session was picked in the constructor; it is substituted
     * into the conference document.
     */
    private String communityServerHost;
	private STSession session;
	
	private String title;
	private String name;
	private String moderator;
	/**
	 * The constructor may replace its host with the proxy's host name, so this can differ from the
	 * URI that was passed in.
	 */
	private SipURI requestUri;
	/**
	 * fromUri supplies the caller's display name and the moderator URI. toUri is the target of the
	 * cancel MESSAGE.
	 */
	private String fromUri;
	private String toUri;
	private String originatingUserId = null;
	private String originatingUserDisplayName = null;
	/**
	 * Template text loaded from the classpath on first use and reused for every later document of
	 * this instance.
	 */
	private String conferenceDocumentText = null;
	private String originatingCallId = null;
	private ConferenceDocument conferenceDocument = null;
	private PlacesAdminService placesAdminService = null;
	/**
	 * The same listener object must be passed to removePlacesAdminListener, so it is kept for the
	 * whole teardown.
	 */
	private PlacesAdminHandler placesAdminListener = null;
	/**
	 * Set through setOriginatingRequest. processCallReady reads its content length and body, so it
	 * must be set before the call becomes ready.
	 */
	private SipServletRequest originatingRequest = null;
	/**
	 * Set when Available=true arrives before the conference document. processConferenceDocument
	 * then starts the call once the document is in.
	 */
	private boolean callWaitingOnDocument = false;
	private boolean documentReceived = false;
	/**
	 * placeCreated and activityAdded record how far setup has got, so that cleanup() undoes only
	 * the steps that happened.
	 */
	private boolean placeCreated = false;
	private boolean activityAdded = false;
	/**
	 * cleaningUp makes cleanup() run only once. It also allows processActivityRemoved to destroy
	 * the place as the second step of teardown.
	 */
	private boolean cleaningUp = false;
	/**
	 * Makes the CANCEL teardown in doCancel happen only once. A repeated CANCEL still gets its 200
	 * OK.
	 */
	private boolean cancelled = false;
	
    /**
     * The session's places administration reports every place to every listener; each external
     * conference acts only on the events of its own place.
     */
    class PlacesAdminHandler extends PlacesAdminAdapter {

        public void placeCreated(PlacesAdminEvent e) {
            if (name.equals(e.getPlaceName())) processPlaceCreated(e);
        }
        
        public void placeDestroyed(PlacesAdminEvent e) {
        	if (name.equals(e.getPlaceName())) processPlaceDestroyed(e);
        }
        
        /**
         * The place was never created, so both setup flags are still false and cleanup() only
         * removes the listener and unregisters.
         */
        public void createPersistentPlaceFailed(PlacesAdminEvent e) {
        	if (!name.equals(e.getPlaceName())) return;
        	logger.logp(Level.SEVERE, 
        	        CNAME, 
        	        "createPersistentPlaceFailed", 
        	        NLS.bind(LogMessages.err_ext_place_creation_failed, new Object[] {name, toUri, Integer.toHexString(e.getReason())}));
        	conferenceLogger.logp(Level.SEVERE,
        			CNAME, 
        	        "createPersistentPlaceFailed", 
        	        NLS.bind(LogMessages.err_ext_place_creation_failed, new Object[] {name, toUri, Integer.toHexString(e.getReason())}),
        	        ConferenceLog.formatArg(getName()));

        	cleanup();
        }

        public void activityAdded(PlacesAdminEvent e) {
        	if (name.equals(e.getPlaceName())) processActivityAdded(e);
        }

        public void activityRemoved(PlacesAdminEvent e) {
        	if (name.equals(e.getPlaceName())) processActivityRemoved(e);
        }
        
        /**
         * The place exists but has no activity, so cleanup() goes straight to destroying the
         * place.
         */
        public void addActivityFailed(PlacesAdminEvent e) {
        	if (!name.equals(e.getPlaceName())) return;
        	logger.logp(Level.SEVERE, 
        	        CNAME, 
        	        "addActivityFailed", 
        	        NLS.bind(LogMessages.err_ext_activity_addition_failed, toUri, Integer.toHexString(e.getReason())));
        	conferenceLogger.logp(Level.SEVERE,
        			CNAME, 
        	        "addActivityFailed", 
        	        NLS.bind(LogMessages.err_ext_activity_addition_failed, toUri, Integer.toHexString(e.getReason())),
        	        ConferenceLog.formatArg(getName()));
        	cleanup();
        }
    }
    
    /**
     * Forwards conference controller events to the process methods of the enclosing conference.
     * config, connected and disconnected are ignored.
     */
    class ConferenceControllerHandler implements ConferenceControllerListener {

    	// Conference control events
    	public void config(ConferenceControllerEvent e){}

    	public void connected(ConferenceControllerEvent e){}

    	public void disconnected(ConferenceControllerEvent e){}

    	public void conferenceReady(ConferenceControllerEvent e) {
            processConferenceReady();
        }

    	public void serviceError(ConferenceControllerEvent e) {
    		processServiceError(e.getErrorCode(),e.getErrorMessage(), e.getUserName());
    	}

    	public void userPropertyChange(ConferenceControllerEvent e) {
            processUserPropertyChanged(e.getUserName(),e.getPropertyKey(),e.getPropertyValue());
        }

        public void conferencePropertyChange(ConferenceControllerEvent e) {
        	processConferencePropertyChanged(e.getPropertyKey(),e.getPropertyValue());
        }

    	public void userEntered(ConferenceControllerEvent e) {
            processUserEntered(e.getUserName(), e.getDisplayName());
        }

    	public void userLeft(ConferenceControllerEvent e) {
            processUserLeft(e.getUserName());
        }

    	public void userRenamed(ConferenceControllerEvent e) {
    		
    		processUserRenamed(e.getUserId(),e.getUserName());
    	}

    	public void errorMessage(ConferenceControllerEvent e) {
    		
    		// Three dial error codes go to their own busy, not-answering and declined handlers.
    		// Every other code goes to processErrorMessage.
    		if ("com.ibm.telephony.conferencing.error.DialNumberBusy".equals(e.getErrorCode())) {
				processUserBusy(e.getUserId());
    		} else if ("com.ibm.telephony.conferencing.error.DialNumberNotAnswering".equals(e.getErrorCode())) {
    			processUserNotAnswering(e.getUserId());
    		} else if ("com.ibm.telephony.conferencing.error.DialNumberDeclined".equals(e.getErrorCode())) {
    			processUserDeclined(e.getUserId());
    		} else {
    			processErrorMessage(e.getErrorCode(), e.getErrorMessage(), e.getUserId());
    		}
    		
    	}
    }

    /**
     * Validation failures throw ExternalConferenceException with code 1 for a missing From or To
     * URI, 2 for a request URI that is not a SipURI, and 3 when no server session is available.
     * The name is generated before the session lookup because the log calls after it use
     * getName().
     */
    public ExternalConference(URI requestUri, String fromUri, String toUri, String originatingCallId) 
        throws ExternalConferenceException
    {    	
    	if (logger.isLoggable(Level.FINER)){
    		logger.entering(CNAME, "ctor", " fromUri=" + fromUri + ", toUri=" + toUri);
    	}
    	
    	if (fromUri == null || toUri == null) {
    		throw new ExternalConferenceException(1,
                    "Missing From or To URI for External Conference");    		
    	}
	    if (requestUri == null || !(requestUri instanceof SipURI)) {
            throw new ExternalConferenceException(2,
                    "RequestURI is not a valid SIP URI");
        }
	    this.requestUri = (SipURI)requestUri;
        this.originatingCallId = originatingCallId;
        
    	// Check if its the proxy host address
	    String hostAddress = this.requestUri.getHost();
	    if (hostAddress.length() > 0) {
	    	boolean matchesProxy = false;
	    	if (Character.isDigit(hostAddress.charAt(0))) {
	    		if (s_sipProxyIp4Address != null && s_sipProxyIp4Address.equals(hostAddress)) {
	    			matchesProxy = true;
	    		} else if (s_sipProxyIp6Address != null && s_sipProxyIp6Address.equals(hostAddress)) {
	    			matchesProxy = true;
	    		}
	    	} 
	    	if (matchesProxy) {
	    		String hostName = ((SipURI)s_sipProxyUri).getHost();
				this.requestUri.setHost(hostName);
				if (logger.isLoggable(Level.FINER)){
		        	logger.entering(CNAME, "ctor","Found RequestUri hostAddress=" + hostAddress + ". Replaced with SIP Proxy/Registrar host name. RequestUri now " + this.requestUri);
		    	}
	    	}
	    }    	
        this.fromUri = fromUri;
        this.toUri = toUri;
        createTitleAndName();
        if (logger.isLoggable(Level.FINE)){
        	logger.logp(Level.FINE, CNAME, "ctor", "Conference title is " + title + ", Conference name is" + name);
        	conferenceLogger.logp(Level.FINE, CNAME, "ctor", "Conference title is " + title + ", Conference name is" + name , ConferenceLog.formatArg(getName()));
        }
        
        // A session is taken from the first available server/session pair the telephony service
        // offers. If there is no service or no pair, session stays null and construction fails.
        session = null;
        TelephonyService telephonyService =
            ConferenceManager.getTelephonyService();
        if (telephonyService != null) {
	    	TelephonyService.ServerSessionPair serverSessionPair =
	    		telephonyService.getAvailableSession();
	    	if (serverSessionPair != null) {
	    		communityServerHost = serverSessionPair.getServerHost();
	    		session = serverSessionPair.getSession();
                if (logger.isLoggable(Level.FINE)){
                	logger.logp(Level.FINE, CNAME, "ctor", "communityServerHost=" + communityServerHost + ", session=" + session);
                	conferenceLogger.logp(Level.FINE, CNAME, "ctor", "communityServerHost=" + communityServerHost + ", session=" + session 
                			, ConferenceLog.formatArg(getName()));
                }
	    	}
	    }	    
	    
        if (session == null) {
            throw new ExternalConferenceException(3,
                "No STSession Available for creation of External Conference");
        }
        if (logger.isLoggable(Level.FINE)){
        	logger.logp(Level.FINE, CNAME, "ctor", "Calling createOriginatingUser");
        	conferenceLogger.logp(Level.FINE, CNAME, "ctor", "Calling createOriginatingUser", ConferenceLog.formatArg(getName()));
        }
        // The caller's generated user id also becomes the moderator that createConferenceDocument
        // writes into the document.
        createOriginatingUser();
        this.moderator = originatingUserId;
        // The first firing comes 10 s after construction and repeats every 10 s. If scheduling
        // fails, it is only logged and the conference has no inactivity timer.
        try {
            TimerManager manager = ConferenceManager.getInstance().getTimerManager();
            
            if (manager != null) {
            	timer = manager.schedule(this, TIMER_INTERVAL, TIMER_INTERVAL);
            }
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CNAME, "ConferenceInstance", e.getMessage(), e);
            conferenceLogger.logp(Level.SEVERE, CNAME, "ConferenceInstance", e.getMessage(), ConferenceLog.formatThrowable(getName(), e));
        }

        
    	if (logger.isLoggable(Level.FINER)){
    		logger.exiting(CNAME, "ctor");
    	}
    }

    /**
     * The mapping is shared by every instance. mapUri looks up the user part of the request URI in
     * it.
     */
    public static void setUserNameMapping(Properties mapping) {
    	s_userNameMapping = mapping;
    }

	/**
	 * The host is classified without a lookup when it is literal. A digit first with a colon means
	 * IPv6, a digit first without one means IPv4, and a leading colon (as in ::1) means IPv6. Any
	 * other host is resolved through DNS, and the last IPv4 and last IPv6 address returned are
	 * kept for the host comparison in the constructor.
	 */
	public static void setSipProxyUri(URI sipProxyUri) {
		s_sipProxyUri = sipProxyUri;
		if (sipProxyUri != null) {
	    	String hostAddress = ((SipURI)s_sipProxyUri).getHost();
			if (hostAddress.length() > 0) {
				char firstChar = hostAddress.charAt(0);
				if (Character.isDigit(firstChar)) {
		    		if (hostAddress.indexOf(':') >= 0) {
		    			s_sipProxyIp6Address = hostAddress;		        		
		    		} else {
		    			s_sipProxyIp4Address = hostAddress;
		    		}
		    	} else if (firstChar == ':') {
		    			s_sipProxyIp6Address = hostAddress;
		    	} else {
		    		// Resolve the addresses of the host name
					try {
						InetAddress[] addresses = InetAddress.getAllByName(hostAddress);
			    		for (int i=0; i<addresses.length; i++) {
			        		if (addresses[i] instanceof Inet4Address) {
			        			s_sipProxyIp4Address = addresses[i].getHostAddress();		        			
			        		    if (logger.isLoggable(Level.FINER)) {
			        		    	logger.logp(Level.FINER, CNAME, "setSipProxyUri", "SIP Proxy/Registrar IP4 address is " + s_sipProxyIp4Address);
			        			}
			        		} else if (addresses[i] instanceof Inet6Address) {
			        			s_sipProxyIp6Address = addresses[i].getHostAddress();
			        		    if (logger.isLoggable(Level.FINER)) {
			        		    	logger.logp(Level.FINER, CNAME, "setSipProxyUri", "SIP Proxy/Registrar IP6 address is " + s_sipProxyIp6Address);
			        			}
			        		}			        		
			        	}
					} catch (Exception ex) {
						logger.logp(Level.SEVERE, CNAME, "setSipProxyUri", ex.getMessage(), ex);
					}		    		
		    	}				
			}
		}		
	}
	
	/**
	 * Also tags the request's SIP application session with an "STConferenceInfo" attribute naming
	 * this conference. A null request, session or application session skips the tagging.
	 */
	public void setOriginatingRequest(SipServletRequest originatingRequest) {
		this.originatingRequest = originatingRequest;		
		if (originatingRequest != null) {
			SipSession originatingSipSession = originatingRequest.getSession();
			if (originatingSipSession != null) {
				SipApplicationSession originatingSipApplicationSession = originatingSipSession.getApplicationSession();
				if (originatingSipApplicationSession != null) {
					originatingSipApplicationSession.setAttribute("STConferenceInfo", "ExternalConference: " + getName());
				}
			}
		}		
	}
	
    /**
     * @return Returns the fromUri.
     */
    public String getFromUri() {
        return fromUri;
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getOriginatingCallIdId() {
        return originatingCallId;
    }

    public String getOriginatingUserId() {
        return originatingUserId;
    }

    public void setOriginatingUserId(String originatingUserId) {
        this.originatingUserId = originatingUserId;
    }

    /**
     * @return Returns the originatingUserDisplayName.
     */
    public String getOriginatingUserDisplayName(){
        return originatingUserDisplayName;
    }

    /**
     * @param originatingUserDisplayName The originatingUserDisplayName to set.
     */
    public void setOriginatingUserDisplayName(String originatingUserDisplayName){
        this.originatingUserDisplayName = originatingUserDisplayName;
    }

    /**
     * Walks request, then SIP session, then application session, and returns null at the first
     * link that is missing.
     */
    public SipApplicationSession getOriginatingSipApplicationSession() {
        SipApplicationSession sipApplicationSession = null;
        if (originatingRequest != null) {
            SipSession sipSession = originatingRequest.getSession();
            if (sipSession != null) {
            	sipApplicationSession = sipSession.getApplicationSession();
            }
        }
        return sipApplicationSession;
    }
    
    /**
     * @return Returns the cancelled.
     */
    public boolean getCancelled(){
        return cancelled;
    }
    
    /**
     * The listener is registered before the place is requested, so the asynchronous placeCreated
     * or createPersistentPlaceFailed event for this name reaches processPlaceCreated or cleanup.
     * Any exception here is only logged.
     */
    public void create() {
    	if (logger.isLoggable(Level.FINER)){
    		logger.entering(CNAME, "create", 
    				"requestUri=" + requestUri + ",fromUri=" + fromUri + ", toUri=" + toUri);
    	}
    	
        try {
        	placesAdminService = ConferenceManager.
        	            getTelephonyService().getPlacesAdminService(session);
        	placesAdminListener = new PlacesAdminHandler();
            placesAdminService.addPlacesAdminListener(placesAdminListener);
            if (logger.isLoggable(Level.FINE)){
            	logger.logp(Level.FINE, CNAME, "create", 
            			"Creating place with name " + name);
            }

            placesAdminService.createPersistentPlace(
                    name, PLACE_ORGANIZATION_NAME,
                    name, 
                    0,
                    "", EncLevel.ENC_LEVEL_DONT_CARE);
            
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CNAME, "create", e.getMessage(), e);
        }
        
    	if (logger.isLoggable(Level.FINER)){
    		logger.exiting(CNAME, "create");
    	}        
    }
	
	protected void createOriginatingUser() {
		String normalizedUri = fromUri;
		int index = fromUri.indexOf(':');
		if (index > 0) {
			normalizedUri = fromUri.substring(index + 1);
		}
		index = normalizedUri.indexOf('@');
		if (index > 0) {
			normalizedUri = normalizedUri.substring(0, index);
		} else {
			int portColonIndex = normalizedUri.indexOf(':');
			if (portColonIndex > 0) {
				normalizedUri = normalizedUri.substring(0, portColonIndex);
			}			
			int semicolonIndex = normalizedUri.indexOf(';');
			if (semicolonIndex > 0) {
				normalizedUri = normalizedUri.substring(0, semicolonIndex);
			}
		}		
		originatingUserDisplayName = normalizedUri;
		synchronized(s_lock) {
			originatingUserId = EXTERNAL_CONFERENCE_USER_PREFIX + Long.toString(System.currentTimeMillis());
		}
        if (logger.isLoggable(Level.FINE)){
        	logger.logp(Level.FINE, CNAME, "createOriginatingUser", 
        			"For external call from " + fromUri + " and to " + toUri + ", originating userName=" + originatingUserId + ", displayName=" + originatingUserDisplayName);
        }		
	}
    	
    
    /**
     * Title and name are the same string. Because the counter is static, the seventh conference
     * created since class load gets a name ending in "_7", whatever its timestamp.
     */
    protected void createTitleAndName() {
    	StringBuffer sb = new StringBuffer();
        sb.append(NAME_PREFIX);
    	// The date pattern has no milliseconds, so a running counter is appended to keep calls in
    	// the same second apart.
    	sb.append(DATE_FORMAT.format(new Date()));
    	synchronized(s_lock) {
    		sb.append('_').append(++s_nameCounter);
    	}
    	 title = name = sb.toString();
    }
    
    /**
     * The placeCreated flag makes a repeated event for the same place do nothing. The conference
     * is registered with the telephony service under its name, which cleanup() later removes, and
     * then the activity is requested. The result of that request arrives as activityAdded or
     * addActivityFailed.
     */
    protected void processPlaceCreated(PlacesAdminEvent e) {
    	if (!placeCreated) {
            if (logger.isLoggable(Level.FINE)){
            	logger.logp(Level.FINE, CNAME, "processPlaceCreated", 
            			"For external call from " + fromUri + " and to " + toUri + ", place with name " + e.getPlaceName() + " created");            	
            	conferenceLogger.logp(Level.FINE, CNAME, "processPlaceCreated", 
            			"For external call from " + fromUri + " and to " + toUri + ", place with name " + e.getPlaceName() + " created",
            			ConferenceLog.formatArg(getName()));
            }        		
    		placeCreated = true;
	        try {
	        	ConferenceManager.getTelephonyService().addExternalConferencePlace(name, this);
	            if (logger.isLoggable(Level.FINE)){
	            	logger.logp(Level.FINE, CNAME, "processPlaceCreated", 
	            			"For external call from " + fromUri + " and to " + toUri + ", place with name " + e.getPlaceName() + " adding Activity");
	            	conferenceLogger.logp(Level.FINE, CNAME, "processPlaceCreated", 
	            			"For external call from " + fromUri + " and to " + toUri + ", place with name " + e.getPlaceName() + " adding Activity",
	            			ConferenceLog.formatArg(getName()));
	            }
	        	// The arguments 0, "" and 38101 must stay the same as in removeActivity in
	        	// cleanup(), or the activity that is removed would not be the one added here.
	        	placesAdminService.addActivity(name, 0,
	                    "", 38101, null);
	            
	            
	        } catch (Exception ex){
	            logger.logp(Level.SEVERE, CNAME, "processPlaceCreated", ex.getMessage(), ex);
	            conferenceLogger.logp(Level.SEVERE, CNAME, "processPlaceCreated", ex.getMessage(), 
	            		ConferenceLog.formatThrowable(getName(), ex));
	            
	        }	        
    	}	        	
    }
    
    /**
     * Only records that the activity exists, so that cleanup() removes it first. A repeated event
     * changes nothing.
     */
    public void processActivityAdded(PlacesAdminEvent e) {
    	if (!activityAdded) {
            if (logger.isLoggable(Level.FINE)){
            	logger.logp(Level.FINE, CNAME, "processActivityAdded", 
            			"For external call from " + fromUri + " and to " + toUri + ", activity added");    
            	conferenceLogger.logp(Level.FINE, CNAME, "processActivityAdded", 
            			"For external call from " + fromUri + " and to " + toUri + ", activity added", 
            			ConferenceLog.formatArg(getName()));
            }            		
	    	activityAdded = true;		
    	}
    }
    
    /**
     * Second step of teardown: once cleanup() has removed the activity, its removal event destroys
     * the place. Activity removals outside cleanup are ignored.
     */
    public void processActivityRemoved(PlacesAdminEvent e) {
    	if (cleaningUp && placeCreated) {
            if (logger.isLoggable(Level.FINE)){
            	logger.logp(Level.FINE, CNAME, "processActivityRemoved", 
            			"For external call from " + fromUri + " and to " + toUri + ", destroying place with name " + name);           
            	conferenceLogger.logp(Level.FINE, CNAME, "processActivityRemoved", 
            			"For external call from " + fromUri + " and to " + toUri + ", destroying place with name " + name, 
            			ConferenceLog.formatArg(getName()));
            }
	    	placesAdminService.destroyPlace(name, PLACE_ORGANIZATION_NAME, 
	                0);
	    	// Cleared so that a later pass cannot issue a second destroyPlace for the same name.
	    	placeCreated = false;
    	}
    }
    
    /**
     * Last step of teardown. After the listener is removed, this object receives no more place
     * events.
     */
    public void processPlaceDestroyed(PlacesAdminEvent e) {
        if (logger.isLoggable(Level.FINE)){
        	logger.logp(Level.FINE, CNAME, "processPlaceDestroyed", 
        			"For external call from " + fromUri + " and to " + toUri + ", place with name " + e.getPlaceName() + " destroyed");
        	conferenceLogger.logp(Level.FINE, CNAME, "processPlaceDestroyed", 
        			"For external call from " + fromUri + " and to " + toUri + ", place with name " + e.getPlaceName() + " destroyed",
        			ConferenceLog.formatArg(getName()));
        }		        	
    	placesAdminService.removePlacesAdminListener(placesAdminListener);  

    }
    
    /**
     * Teardown starts at the furthest setup step reached. With an activity, only removeActivity is
     * called, and processActivityRemoved then destroys the place. With only a place, it is
     * destroyed, and processPlaceDestroyed then removes the listener. With neither, the listener
     * is removed at once. The log line comes before the cleaningUp check, so a repeated call still
     * logs but does nothing else.
     */
    public void cleanup() {
    	if (logger.isLoggable(Level.FINE)){
        	logger.logp(Level.FINE, CNAME, "cleanup", 
        			"For external call from " + fromUri + " and to " + toUri + " cleaning up ExternalConference");
        	conferenceLogger.logp(Level.FINE, CNAME, "cleanup", 
        			"For external call from " + fromUri + " and to " + toUri + " cleaning up ExternalConference",
        			ConferenceLog.formatArg(getName()));
        }
    	if (cleaningUp) {
    		return;
    	}
    	cleaningUp = true;
    	try {
	    	if (activityAdded) {
	            if (logger.isLoggable(Level.FINE)){
	            	logger.logp(Level.FINE, CNAME, "cleanup", 
	            			"For external call from " + fromUri + " and to " + toUri + ", removing activity");
	            	conferenceLogger.logp(Level.FINE, CNAME, "cleanup", 
	            			"For external call from " + fromUri + " and to " + toUri + ", removing activity",
	            			ConferenceLog.formatArg(getName()));
	            }
	    		placesAdminService.removeActivity(name, 0,
	                    "", 38101);
	    		activityAdded = false;
	    	} else if (placeCreated) {
	            if (logger.isLoggable(Level.FINE)){
	            	logger.logp(Level.FINE, CNAME, "cleanup", 
	            			"For external call from " + fromUri + " and to " + toUri + ", destroying place with name " + name);
	            	conferenceLogger.logp(Level.FINE, CNAME, "cleanup", 
	            			"For external call from " + fromUri + " and to " + toUri + ", destroying place with name " + name, 
	            			ConferenceLog.formatArg(getName()));
	            }
		    	placesAdminService.destroyPlace(name, PLACE_ORGANIZATION_NAME, 
		                0);
		    	placeCreated = false;
	    	} else {
		    	placesAdminService.removePlacesAdminListener(placesAdminListener);
	    	}
    	} catch (Exception ex) {
            logger.logp(Level.SEVERE, CNAME, "cleanup", ex.getMessage(), ex);
            conferenceLogger.logp(Level.SEVERE, CNAME, "cleanup",
            		ex.getMessage(), 
            		ConferenceLog.formatThrowable(getName(), ex));
            
    	}
    	
    	// Cancel the timer
    	if (this.timer != null) {
    		this.timer.cancel();
    		this.timer = null;
    	}
    	
    	ConferenceManager.getTelephonyService().
    	   removeExternalConferencePlace(getName());
    }
    
    /**
     * Builds the conference document from the template and wraps it in a ConfInfo that names the
     * caller in its first two fields. It then passes the ConfInfo to the telephony activity of
     * this place. If no activity is found, the event is only logged.
     */
    protected void processConferenceReady(){
        try {
            String conferenceDocument = createConferenceDocument();
                        
            if (logger.isLoggable(Level.FINEST)){
            	logger.logp(Level.FINEST, CNAME, "processConferenceReady", 
            			"For external conference " + getName() + ", starting conference with following conference document\n" + conferenceDocument); 
            	conferenceLogger.logp(Level.FINEST, CNAME, "processConferenceReady", 
            			"For external conference " + getName() + 
            			", starting conference with following conference document\n" + conferenceDocument, 
            			ConferenceLog.formatArg(getName()));
            }
            ConfInfo conferenceInfo = new ConfInfo(getOriginatingUserId(), getOriginatingUserId(), "", null, conferenceDocument);

	        TelephonyService telephonyService = ConferenceManager.getTelephonyService();
	        TelephonyActivity telephonyActivity = 
	        	telephonyService.getTelephonyActivityForPlace(name);
	        
		
	        if (telephonyActivity != null) {
	        	UserManager userManager = telephonyService.getUserManagerForPlace(getName());
	        	
	            if (logger.isLoggable(Level.FINER)){
	            	logger.logp(Level.FINER, CNAME, "processConferenceReady", "For external conference " + getName() + ", UserManager is " + userManager +  (userManager != null ? ", setting externalConference" : ""));
	            	conferenceLogger.logp(Level.FINE, CNAME, "processConferenceReady", "For external conference " + getName() + ", UserManager is " + userManager +  (userManager != null ? ", setting externalConference" : ""),
	            			ConferenceLog.formatArg(getName()));
	            }
	        	if (userManager != null) {
	        		// Links the place's user manager back to this conference before the activity
	        		// processes the conference information.
	        		userManager.setExternalConference(this);
	        	}
	            if (logger.isLoggable(Level.FINE)){
	            	logger.logp(Level.FINE, CNAME, "processConferenceReady", "For external conference " + getName() + ", found TelephonyActivity. Calling processConferenceInfo");        	
	            	conferenceLogger.logp(Level.FINE, CNAME, "processConferenceReady", "For external conference " + getName() + ", found TelephonyActivity. Calling processConferenceInfo",
	            			ConferenceLog.formatArg(getName()));
	            }
	            telephonyActivity.processConferenceInfo(conferenceInfo);	            
	        } else {
	            if (logger.isLoggable(Level.FINE)){
	            	logger.logp(Level.FINE, CNAME, "processConferenceReady", "For external conference " + getName() + ", unable to find associated TelephonyActivity");
	            	conferenceLogger.logp(Level.FINE, CNAME, "processConferenceReady", "For external conference " + getName() + ", unable to find associated TelephonyActivity",
	            			ConferenceLog.formatArg(getName()));
	            }
	        }                
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CNAME, "processConferenceReady", e.getMessage(), e);
        }
    }
    
    protected void processCallReady(){
    	if (logger.isLoggable(Level.FINE)){
    		logger.logp(Level.FINE, CNAME, "processCallReady", "For external conference " + getName() + ", call is now ready");    		
    		conferenceLogger.logp(Level.FINE, CNAME, "processCallReady", "For external conference " + getName() + ", call is now ready",
    				ConferenceLog.formatArg(getName()));
    	}
    	TelephonyService telephonyService = ConferenceManager.getTelephonyService();
        if (telephonyService != null) {
        	UserManager userManager = 
        		telephonyService.getUserManagerForPlace(getName());		            
            if (logger.isLoggable(Level.FINER)){
            	logger.logp(Level.FINER, CNAME, "processCallReady", "For external conference " + getName() + ", UserManager is " + userManager);
            	conferenceLogger.logp(Level.FINE, CNAME, "processCallReady", "For external conference " + getName() + ", UserManager is " + userManager,
            			ConferenceLog.formatArg(getName()));
            }
            if (userManager != null) {
            	String uristring = requestUri.toString();
		    	// s_sipProxyUri is dereferenced without a null check, so setSipProxyUri must have
		    	// been called with a proxy URI before any call reaches this point.
		    	String clientUri = mapUri(uristring);		    	
		    	String allowedScheme = s_sipProxyUri.getScheme();
		    	// Forces the proxy's scheme. "sip:x@h" becomes "sips:x@h" under a sips proxy, and
		    	// a URI with no colon gets the scheme and a colon in front.
		    	if (!clientUri.startsWith(allowedScheme + ':')) {
		    		int index = clientUri.indexOf(':');
		    		if (index > 0) {
		    			clientUri = allowedScheme + clientUri.substring(index);
		    		} else {
		    			clientUri = allowedScheme + ':' + clientUri;
		    		}		    		
		    	}
		    	// A proxy URI without a port counts as 5060.
		    	int allowedPort = ((SipURI)s_sipProxyUri).getPort();
		    	if (allowedPort <= 0) {
		    		allowedPort = 5060;
		    	}
		    	
		    	// Finds a port colon after the scheme colon. An existing port is replaced by the
		    	// proxy's port, or dropped when that port is 5060, and any ';' parameters after it
		    	// are kept.
		    	int index = clientUri.indexOf(':', clientUri.indexOf(':') + 1);
		    	if (index > 0) {
		    		StringBuffer sb = new StringBuffer();
		    		int semicolonIndex = clientUri.indexOf(';', index + 1);
		    		if (allowedPort != 5060) {
		    			sb.append(clientUri.substring(0, index + 1));
		    			sb.append(allowedPort);		    				
		    		} else {
		    			sb.append(clientUri.substring(0, index));
		    		}
		    		if (semicolonIndex > index) {
		    			sb.append(clientUri.substring(semicolonIndex));
		    		}
		    		clientUri = sb.toString();
		    	} else if (allowedPort != 5060) {
		    		index = clientUri.indexOf(';');
		    		if (index > 0) {
		    			StringBuffer sb = new StringBuffer();
		    			sb.append(clientUri.substring(0, index));
		    			sb.append(':');
		    			sb.append(allowedPort);
		    			sb.append(clientUri.substring(index));
		    			clientUri = sb.toString();
		    		} else {
		    			clientUri = clientUri + ':' + allowedPort;
		    		}
		    	}		    	
		    	// Add transport
				String defaultTransport = null;
		    	if (allowedScheme.equalsIgnoreCase("sips")) {
		    		defaultTransport = "TLS";
		    	} else {
		    		defaultTransport = "UDP";
		    	}
		    	String transport = ((SipURI)s_sipProxyUri).getTransportParam();
				if (transport == null) {
					transport = defaultTransport;
				}
				if (!transport.equalsIgnoreCase(defaultTransport)) {
					clientUri = clientUri + ";transport=" + transport;
				}
				// If the user part (before the first '@') contains the encoding string configured
				// for '@' in user names, its first occurrence is replaced with "%40".
				String atEncoding = ConferenceInstance.getUserNameAtEncoding();
				if (atEncoding != null) {
					int atIndex = clientUri.indexOf(atEncoding);
					int finalIndex = clientUri.indexOf('@');
					if (atIndex > 0 && atIndex < finalIndex) {
						String oldClientUri = clientUri;
						clientUri = clientUri.substring(0, atIndex) + "%40" + clientUri.substring(atIndex + atEncoding.length());
						if (logger.isLoggable(Level.FINE)){
							logger.logp(Level.FINE, CNAME, "processCallReady", "Replaced @ encoding by changing " + oldClientUri + " to " + clientUri);
							conferenceLogger.logp(Level.FINE, CNAME, "processCallReady", "Replaced @ encoding by changing " + oldClientUri + " to " + clientUri,
									ConferenceLog.formatArg(getName()));
						}
					}
				}				
				if (logger.isLoggable(Level.FINE)){
					if (!uristring.equals(clientUri)) {
						logger.logp(Level.FINE, CNAME, "processCallReady", "For external conference " + getName() 
								+ ", old target URI " + uristring + " replaced with " + clientUri);
						conferenceLogger.logp(Level.FINE, CNAME, "processCallReady", "For external conference " + getName() 
								+ ", old target URI " + uristring + " replaced with " + clientUri,
								ConferenceLog.formatArg(getName()));
					}
				}		    	

		    	ConferenceInstance conferenceInstance = ConferenceManager.getInstance().getInstanceForPlaceId(getName());
		    	if (conferenceInstance != null) {
		    		boolean firstUser = false;
	        		// When setMediaNegotiationStarted returns true, this call is the first user.
	        		// The media flag then comes from the SDP in the original INVITE body, or is
	        		// audio when there is no body, and the caller becomes moderator.
	        		if (conferenceInstance.setMediaNegotiationStarted()) {
	        			firstUser = true;
	        			if (originatingRequest.getContentLength() > 0) {
	        				try {
	        					SdpContent sdpContent = new SdpContent(originatingRequest.getRawContent(), originatingRequest.getContentType());
	        					int aggregateMediaFlag = sdpContent.getActiveMediaFlag();
	        					logger.logp(Level.FINE, CNAME, "processCallReady", "Setting media flag for External Conference " + conferenceInstance.getId() + " to " + aggregateMediaFlag);
	        					conferenceLogger.logp(Level.FINE, CNAME, "processCallReady", "Setting media flag for External Conference " + conferenceInstance.getId() + " to " + aggregateMediaFlag,
	        							ConferenceLog.formatArg(conferenceInstance));
	        					conferenceInstance.setMediaFlag(aggregateMediaFlag);        					        					
	        				} catch (Exception e) {
	        					logger.logp(Level.SEVERE, CNAME, "processCallReady", e.getMessage(), e);
	        				}
	        			} else {
	        				// Default of audio
	        				conferenceInstance.setMediaFlag(MEDIA_AUDIO);
	        			}
	        			conferenceInstance.setModeratorName(getOriginatingUserId());
	        			conferenceInstance.setModeratorUri(getFromUri());
	        		}
	        		// The instance is linked to this conference whether or not this is the first
	        		// user, and the invite uses the "Prompt" dial mode.
	        		conferenceInstance.setExternalConference(this);
	        		sendInitialMessageForExternalConference(conferenceInstance, getOriginatingUserId(), getOriginatingUserDisplayName(), fromUri, clientUri, 
	        				"com.ibm.telephony.conferencing.dialmode.Prompt", 
	                        conferenceInstance.getMediaFlag(), firstUser, originatingRequest);
	        	} else {
	        		if (logger.isLoggable(Level.FINE)){
	        			logger.logp(Level.FINE, CNAME, "processCallReady", "External call for user " + getOriginatingUserId() + ", no ConferenceInstance");
	        			conferenceLogger.logp(Level.FINE, CNAME, "processCallReady", "External call for user " + getOriginatingUserId() + ", no ConferenceInstance",
	        					ConferenceLog.formatArg(getName()));
	        		}		      		    		
	        	}
            }
        }    	
    }

    /**
     * Handles a CANCEL of the caller's call. On the first CANCEL, the conference leg with the same
     * call id is stopped according to its state, and the matching conference user is disconnected
     * and removed. Every CANCEL, including repeats, is answered with 200 OK.
     */
    public void doCancel(SipServletRequest request) {
    	String callId = request.getCallId();
    	
    	if (logger.isLoggable(Level.FINE)){
			logger.logp(Level.FINE, CNAME, "doCancel", "Received CANCEL from " + request.getFrom().getURI() + "<<<<\n" + request);
			conferenceLogger.logp(Level.FINE, CNAME, "doCancel", "Received CANCEL from " + request.getFrom().getURI() + "<<<<\n" + request,
					ConferenceLog.formatArg(getName()));
		}

		if (!cancelled) {
			cancelled = true;

			ConferenceInstance conferenceInstance =	ConferenceManager.getInstance().getInstanceForPlaceId(getName());
			if (conferenceInstance != null) {
				// Only the first client context for the call id is examined.
				Collection clientContexts = conferenceInstance.getClientContexts(callId);
				if (clientContexts != null) {
					Iterator it = clientContexts.iterator();
					if (it.hasNext()) {
						UAContext clientContext = (UAContext)it.next();
						ConferenceState state = clientContext.getClientState();
						// A completed media negotiation is ended with a BYE. A pending request is
						// cancelled. Otherwise a MESSAGE carrying the 487 sipfrag is sent to
						// toUri.
						if (state instanceof StateMediaNegotiationComplete) {
							if (logger.isLoggable(Level.FINE)){
								logger.logp(Level.FINE, CNAME, "doCancel", "Going to send BYE to client " + clientContext.getUri());
								conferenceLogger.logp(Level.FINE, CNAME, "doCancel", "Going to send BYE to client " + clientContext.getUri(),
										ConferenceLog.formatArg(getName()));
							}			 
							state.sendByeWithReason(clientContext, "Call Canceled");
						} else if (clientContext.getClientPendingRequest() != null) {
							if (logger.isLoggable(Level.FINE)){
								logger.logp(Level.FINE, CNAME, "doCancel", "Going to send CANCEL to client " + clientContext.getUri() + " in state " + clientContext.getClientState());
								conferenceLogger.logp(Level.FINE, CNAME, "doCancel", "Going to send CANCEL to client " + clientContext.getUri() +
										" in state " + clientContext.getClientState(),
										ConferenceLog.formatArg(getName()));
							}		            
							// in case of INVITE transaction in progress 
							state.sendCancel(clientContext, clientContext.getClientPendingRequest());
						} else {
							if (logger.isLoggable(Level.FINE)){
								logger.logp(Level.FINE, CNAME, "doCancel", "Going to send MESSAGE to cancel to client " + clientContext.getUri() + " in state " + clientContext.getClientState());
								conferenceLogger.logp(Level.FINE, CNAME, "doCancel", "Going to send MESSAGE to cancel to client " + clientContext.getUri() + " in state " + clientContext.getClientState(), 
										ConferenceLog.formatArg(getName()));
							}	
							sendMessageToCancel(conferenceInstance, toUri);
						}
					} else {
						if (logger.isLoggable(Level.FINE)){
							logger.logp(Level.FINE, CNAME, "doCancel", "No SIP Message to send CANCEL to due to CANCEL from other side");
							conferenceLogger.logp(Level.FINE, CNAME, "doCancel", "No SIP Message to send CANCEL to due to CANCEL from other side",
									ConferenceLog.formatArg(getName()));
						}		        					            					
					}
				}						

				// The context's URI is preferred over the CANCEL's From URI when looking up the
				// conference user to disconnect.
				String userUri = request.getFrom().getURI().toString();
				UAContext clientContext = 
					conferenceInstance.getContextForClientCallId(callId);
				if (clientContext != null) {
					userUri = clientContext.getUri();
				}
				
				if (logger.isLoggable(Level.FINER)){
					logger.logp(Level.FINER, CNAME, "doCancel", "For CANCEL from " + request.getFrom().getURI() + ", found UAContext " + clientContext);
					conferenceLogger.logp(Level.FINER, CNAME, "doCancel", "For CANCEL from " + request.getFrom().getURI() + ", found UAContext " + clientContext,
							ConferenceLog.formatArg(getName()));								
				}
				
				DefaultConference conference = (DefaultConference)conferenceInstance.getConference();
				DefaultUser user = conference.getUserWithUri(userUri);
				if (user != null) {
					try {
						// A failure to disconnect is logged, and the user is removed from the
						// conference anyway.
						user.disconnect(new ConferenceResponseAdapter());
					} catch (Throwable t) {
						logger.logp(Level.SEVERE, CNAME, "doCancel", t.getMessage(), t);
						conferenceLogger.logp(Level.SEVERE, CNAME, "doCancel", t.getMessage(),
								ConferenceLog.formatThrowable(getName(), t));

					}
					conference.removeUser(user);				
				}
				if (logger.isLoggable(Level.INFO)){
					logger.logp(Level.INFO, CNAME, "doCancel", 
							NLS.bind(LogMessages.info_leave_due_to_cancel, userUri, conferenceInstance.getTitle()));
					conferenceLogger.logp(Level.INFO, CNAME, "doCancel", 
							NLS.bind(LogMessages.info_leave_due_to_cancel, userUri, conferenceInstance.getTitle()),
							ConferenceLog.formatArg(getName()));
				}
				// Also removes the conference instance's user entry under the CANCEL's call id.
				conferenceInstance.removeUser(request.getCallId());
			}
		}

		// The container may already have answered the CANCEL, in which case createResponse or send
		// throws IllegalStateException, which is logged only at FINE.
		try {
			SipServletResponse response = request.createResponse(SipServletResponse.SC_OK); 
			response.send();
			if (logger.isLoggable(Level.FINE)){
				logger.logp(Level.FINE, CNAME, "doCancel", "For CANCEL from " + request.getFrom().getURI() + ", sending OK\n>>>>\n" + response.toString());
				conferenceLogger.logp(Level.FINE, CNAME, "doCancel", "For CANCEL from " + request.getFrom().getURI() + ", sending OK\n>>>>\n" + response.toString(),
						ConferenceLog.formatArg(getName()));
			}	
		} catch (IllegalStateException ex) {
			logger.logp(Level.FINE, CNAME, "doCancel", "IllegalStateException trying to send OK response to CANCEL from " + request.getFrom().getURI() + 
					". SIP Container probably handled it for us");
			conferenceLogger.logp(Level.FINE, CNAME, "doCancel", "IllegalStateException trying to send OK response to CANCEL from " + request.getFrom().getURI() + 
					". SIP Container probably handled it for us",
					ConferenceLog.formatArg(getName()));				
		} catch (Throwable t) {
			logger.logp(Level.SEVERE, CNAME,"doCancel", t.getMessage(), t);
			conferenceLogger.logp(Level.SEVERE, CNAME,"doCancel", t.getMessage(),
					ConferenceLog.formatThrowable(getName(), t));

		}
    }

    /**
     * When the instance is point-to-point or client-hosted with a move to server pending, it is
     * switched to server hosting and invites go to the other users first. For the first user, the
     * media flag and the original request are stored as the hosting offer. Then the telephony
     * invite is created and tracked in a new UAContext under the invite's call id, with a
     * StateTelephonyInviteMessagePending state. Any exception along the way is only logged.
     */
    protected void sendInitialMessageForExternalConference(ConferenceInstance conferenceInstance, String userName, String userDisplayName, String fromUri, 
    		String clientUri, String dialMode, int mediaFlag, boolean firstUser, SipServletRequest originalRequest) {
		if (logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CNAME, "sendInitialMessageForExternalConference", "Entered with " + "userName=" + userName + ", userDisplayName=" + userDisplayName +
					", fromUri=" + fromUri + 
					", sipUri=" + clientUri + ", dialMode=" + dialMode + ", mediaFlag=" + mediaFlag + ", firstUser=" + firstUser);
			conferenceLogger.logp(Level.FINEST, CNAME, "sendInitialMessageForExternalConference", "Entered with " + "userName=" + userName + ", userDisplayName=" + userDisplayName +
					", fromUri=" + fromUri + 
					", sipUri=" + clientUri + ", dialMode=" + dialMode + ", mediaFlag=" + mediaFlag + ", firstUser=" + firstUser,
					ConferenceLog.formatArg(getName()));
		}
	
		try {
            String conferenceId = conferenceInstance.getId();
            if (logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "ConferenceInstance for External Conference " + conferenceId + " is " + conferenceInstance);
                conferenceLogger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "ConferenceInstance for External Conference " + conferenceId + " is " + conferenceInstance,
                		ConferenceLog.formatArg(conferenceInstance));
            }                        
	
	        SipApplicationSession sipApplicationSession = conferenceInstance.getSipApplicationSession();
	    	if (logger.isLoggable(Level.FINE)){
	    		logger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "SipApplicationSession for External Conference " + conferenceId + " is " + sipApplicationSession);
	    		conferenceLogger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "SipApplicationSession for ExternalConference " + conferenceId + " is " + sipApplicationSession,
	    				ConferenceLog.formatArg(conferenceInstance));
	    	}
	    	if ((conferenceInstance.getPointToPoint() || conferenceInstance.getClientHosted()) &&
	            	conferenceInstance.getMoveToServerPending() ) {
	
	            conferenceInstance.setPointToPoint(false);
	            conferenceInstance.setClientHosted(false);
	           if (logger.isLoggable(Level.FINE)){
	                logger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "Going to move to server hosted for conference with id  " + conferenceId);
	                conferenceLogger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "Going to move to server hosted for conference with id  " + conferenceId,
	                		ConferenceLog.formatArg(conferenceInstance));
	            }
	           if (logger.isLoggable(Level.FINE)){
	        	    logger.logp(Level.FINE, CNAME, "doSuccessResponse", 
	        	    		"for user " + userName + " sending invite to other users");	
	        		conferenceLogger.logp(Level.FINE, CNAME, "doSuccessResponse", 
		        	    		"for user " + userName + " sending invite to other users",
		        	    		ConferenceLog.formatArg(conferenceInstance));
	             }
	        	conferenceInstance.sendInviteToOtherUsers(null, null);	        		
	
	    	}
	    	if (firstUser) {
	    		conferenceInstance.setMediaFlag(mediaFlag);
	    		conferenceInstance.setHostingOffer(originalRequest);	    		
	    	}
	        if (logger.isLoggable(Level.FINER)){
	            logger.logp(Level.FINER, CNAME, "sendInitialMessageForExternalConference", "For client URI " + clientUri + " pt-pt is " + conferenceInstance.getPointToPoint() + ", firstUser is " + firstUser +
	            		", originalRequest is " + (originalRequest == null ? "null" : "non-null"));
	            conferenceLogger.logp(Level.FINER, CNAME, "sendInitialMessageForExternalConference", "For client URI " + clientUri + " pt-pt is " + conferenceInstance.getPointToPoint() + ", firstUser is " + firstUser +
	            		", originalRequest is " + (originalRequest == null ? "null" : "non-null"),
	            		ConferenceLog.formatArg(conferenceInstance));
	        }
	
	        // The request is created here but not sent until its context and client state exist.
	        SipServletRequest telephonyInviteRequest =
	            conferenceInstance.sendTelephonyInviteMessage(userDisplayName, clientUri);
	        SipSession clientSession = telephonyInviteRequest.getSession();
	        UAContext context = conferenceInstance.createContextForUser(userName, fromUri, telephonyInviteRequest.getCallId());
	        context.setClientSession(clientSession);
	        StateTelephonyInviteMessagePending clientState =
	        	new StateTelephonyInviteMessagePending(conferenceInstance, clientSession, userName, clientUri);
	        clientState.setOriginalRequest(originalRequest);
	        clientState.setFirstUser(firstUser);
	        context.setClientState(clientState);
	        // Sent only now that its state is in place, so that a quick answer finds it.
	        telephonyInviteRequest.send();
	       
			if (logger.isLoggable(Level.FINE)){
				logger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "ConferenceInstance with Id " + conferenceInstance.getId() + " sending TelephonyInvite message to " + clientUri + ">>>\n" + telephonyInviteRequest.toString());
				conferenceLogger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "ConferenceInstance with Id " + conferenceInstance.getId() + " sending TelephonyInvite message to " + clientUri + ">>>\n" + telephonyInviteRequest.toString(),
						ConferenceLog.formatArg(conferenceInstance));
			}
			if (logger.isLoggable(Level.FINEST)){
				logger.logp(Level.FINEST, CNAME, "sendInitialMessageForExternalConference", "UAContext for " + clientUri + " created under CallId " + telephonyInviteRequest.getCallId());
				conferenceLogger.logp(Level.FINEST, CNAME, "sendInitialMessageForExternalConference", "UAContext for " + clientUri + " created under CallId " + telephonyInviteRequest.getCallId(),
						ConferenceLog.formatArg(conferenceInstance));
			}
			if (logger.isLoggable(Level.FINE)){
				logger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "Client state " + clientUri + " set to " + clientState.getStateName());
				conferenceLogger.logp(Level.FINE, CNAME, "sendInitialMessageForExternalConference", "Client state " + clientUri + " set to " + clientState.getStateName(),
						ConferenceLog.formatArg(conferenceInstance));
			}		
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME,
					"sendInitialMessageForExternalConference", e.getMessage(), e);
		}    	
    }

    /**
     * Sends a MESSAGE from the conference URI, with its client conference parameters, to the given
     * URI. The body is the 487 status line as message/sipfrag, which tells the callee that the
     * pending invite ended. Failures are logged and not rethrown.
     */
    protected void sendMessageToCancel(ConferenceInstance conferenceInstance, String uris) {
		if (logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CNAME, "sendMessageToCancel", "Entered with sipUri=" + uris);
			conferenceLogger.logp(Level.FINEST, CNAME, "sendMessageToCancel", "Entered with sipUri=" + uris,
					ConferenceLog.formatArg(getName()));
		}
	
		try {
            String conferenceId = conferenceInstance.getId();
            if (logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CNAME, "sendMessageToCancel", "ConferenceInstance for External Conference " + conferenceId + " is " + conferenceInstance);
                conferenceLogger.logp(Level.FINE, CNAME, "sendMessageToCancel", "ConferenceInstance for External Conference " + conferenceId + " is " + conferenceInstance,
                		ConferenceLog.formatArg(conferenceInstance));
            }                        
	
	        SipApplicationSession sipApplicationSession = conferenceInstance.getSipApplicationSession();
	    	if (logger.isLoggable(Level.FINE)){
	    		logger.logp(Level.FINE, CNAME, "sendMessageToCancel", "SipApplicationSession for External Conference " + conferenceId + " is " + sipApplicationSession);
	    		conferenceLogger.logp(Level.FINE, CNAME, "sendMessageToCancel", "SipApplicationSession for ExternalConference " + conferenceId + " is " + sipApplicationSession,
	    				ConferenceLog.formatArg(conferenceInstance));
	    	}
	    	try {
				 ConferenceManager.getInstance().getSipFactory();		        
				 SipServletRequest telephonyMessageCanceledRequest = 
						ConferenceInstance.createSipRequest(sipApplicationSession, 
												"MESSAGE",
												"<" + conferenceInstance.getUriWithSchemePortTransport() + conferenceInstance.getUriConferenceParametersClient() + ">", uris);    
				 telephonyMessageCanceledRequest.setContent(TELEPHONY_INVITE_REQUEST_TERMINATED, "message/sipfrag");				
				 telephonyMessageCanceledRequest.send();
				 	
	    	} catch (Exception ex) {
	    		logger.logp(Level.SEVERE, CNAME,"sendMessageToCancel", ex.getMessage(), ex);
				conferenceLogger.logp(Level.SEVERE, CNAME,"sendMessageToCancel", ex.getMessage(),
						ConferenceLog.formatThrowable(conferenceInstance, ex));

	    	}

		    } catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME,
					"sendMessageToCancel", e.getMessage(), e);
		}    	
    }

    
    /**
     * processCallReady needs both Available=true (compared case-insensitively) and the conference
     * document, and whichever arrives second starts it. If Available comes first,
     * callWaitingOnDocument is set and processConferenceDocument starts the call later. Available
     * with any other value is ignored.
     */
    protected void processConferencePropertyChanged(String key, String value) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processConferencePropertyChanged", "For external conference " + getName() + ", Conference Property Change: " + key + "=" + value);
            conferenceLogger.logp(Level.FINER, CNAME, "processConferencePropertyChanged", "For external conference " + getName() + ", Conference Property Change: " + key + "=" + value,
                    ConferenceLog.formatArg(getName()));
        }         	 
        if(key.equals("com.ibm.telephony.conferencing.property.Available")) {
        	if (value.equalsIgnoreCase("true")) {
	            if (documentReceived) {
	            	if (logger.isLoggable(Level.FINE)) {
	            		logger.logp(Level.FINE, CNAME, "processConferencePropertyChanged", "calling processCallReady");
	            		conferenceLogger.logp(Level.FINE, CNAME, "processConferencePropertyChanged", "calling processCallReady",
	            				ConferenceLog.formatArg(getName()));
	            	}        
	                processCallReady();
	            	
	            } else {
	            	if (logger.isLoggable(Level.FINE)) {
	                	logger.logp(Level.FINE, CNAME, "processConferencePropertyChanged", "Waiting for conference document before calling processCallReady");	            		
	                	conferenceLogger.logp(Level.FINE, CNAME, "processConferencePropertyChanged", "Waiting for conference document before calling processCallReady",
	                			ConferenceLog.formatArg(getName()));
	            	}        	            	
	            	callWaitingOnDocument = true;
	        	}
        	} 
        } else if (key.equals("com.ibm.telephony.conferencing.property.ConferenceDocument")) {
        	processConferenceDocument(value);
        }
    }
    
    protected void processUserPropertyChanged(String userName, String key, String value) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processUserPropertyChanged", "For external conference " + getName() + ", User Property Change for User " + 
            		userName + ": " + key + "=" + value);
            conferenceLogger.logp(Level.FINER, CNAME, "processUserPropertyChanged", "For external conference " + getName() + ", User Property Change for User " + 
            		userName + ": " + key + "=" + value, ConferenceLog.formatArg(getName()));
        }         
        if(key.equals("com.ibm.telephony.conferencing.property.Connection")
        		&& userName != null 
        		&& !userName.equals(moderator)) {
 
        }
    }

    /**
     * processUserEntered and the handlers down to processErrorMessage only trace their event at
     * FINER and change no state.
     */
    protected void processUserEntered(String userId, String displayName) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processUserEntered", "For external conference " + getName() + ", User entered with userId " + 
            		userId + " and display name " + displayName);
            conferenceLogger.logp(Level.FINER, CNAME, "processUserEntered", "For external conference " + getName() + ", User entered with userId " + 
            		userId + " and display name " + displayName, ConferenceLog.formatArg(getName()));
        }         	
        
    }
    
    protected void processUserLeft(String userId) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processUserLeft", "For external conference " + getName() + ", User left with userId " + 
            		userId);
            conferenceLogger.logp(Level.FINER, CNAME, "processUserLeft", "For external conference " + getName() + ", User left with userId " + 
            		userId, ConferenceLog.formatArg(getName()));
        }         	
    }
    
    protected void processUserBusy(String userId) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processUserBusy", "For external conference " + getName() + ", User returned busy with userId " + 
            		userId);
            conferenceLogger.logp(Level.FINER, CNAME, "processUserBusy", "For external conference " + getName() + ", User returned busy with userId " + 
            		userId, ConferenceLog.formatArg(getName()));
        }         	
    }
        
    protected void processUserNotAnswering(String userId) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processUserNotAnswering", "For external conference " + getName() + ", User not answering with userId " + 
            		userId);
            conferenceLogger.logp(Level.FINER, CNAME, "processUserNotAnswering", "For external conference " + getName() + ", User not answering with userId " + 
            		userId, ConferenceLog.formatArg(getName()));
        }         	
    }

    protected void processUserDeclined(String userId) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processUserDeclined", "For external conference " + getName() + ", User declined call with userId " + 
            		userId);
            conferenceLogger.logp(Level.FINER, CNAME, "processUserDeclined", "For external conference " + getName() + ", User declined call with userId " + 
            		userId, ConferenceLog.formatArg(getName()));
        }         	
    }
    
    protected void processUserRenamed(String userId, String newUserName) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processUserRenamed", "For external conference " + getName() + ", User with userId " + userId +
            		" renamed to " + newUserName);
            conferenceLogger.logp(Level.FINER, CNAME, "processUserRenamed", "For external conference " + getName() + ", User with userId " + userId +
            		" renamed to " + newUserName, ConferenceLog.formatArg(getName()));
        }         	
    }   
        
    protected void processErrorMessage(String errorCode, String errorMessage, String userId) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processErrorMessage", "For external conference " + getName() + ", errorCode=" + errorCode +
            		", errorMessage=" + errorMessage + ", userId=" + userId);
            conferenceLogger.logp(Level.FINER, CNAME, "processErrorMessage", "For external conference " + getName() + ", errorCode=" + errorCode +
            		", errorMessage=" + errorMessage + ", userId=" + userId, ConferenceLog.formatArg(getName()));
        }         	
    }
    
    /**
     * Stores the parsed document and marks it received. If Available=true came earlier, the
     * waiting flag is cleared before processCallReady runs, so a later document does not start the
     * call again.
     */
    protected void processConferenceDocument(String value) {
    	conferenceDocument = new ConferenceDocument(value);
        documentReceived = true;
        if (callWaitingOnDocument) {        	
            callWaitingOnDocument = false;
        	if (logger.isLoggable(Level.FINE)) {
        		logger.logp(Level.FINE, CNAME, "processConferenceDocument", "calling processCallReady");
        		conferenceLogger.logp(Level.FINE, CNAME, "processConferenceDocument", "calling processCallReady",
        				ConferenceLog.formatArg(getName()));
        	}            
            processCallReady();
        }
    }
    
    protected void processServiceError(String errorCode,String errorMessage, String userName) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CNAME, "processServiceError", "Service error for userId=" + userName + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage);
            conferenceLogger.logp(Level.FINER, CNAME, "processServiceError", "Service error for userId=" + userName + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage, 
                    ConferenceLog.formatArg(getName()));
        }          
    }
    
    /**
     * The arguments fill placeholders {0} to {8} of the template in this order: title, moderator,
     * maximum users "2", maximum place users "2", an empty duration, place name, community server
     * host, internal service provider id, and an empty abort string. The template is a
     * MessageFormat pattern, so literal braces and single quotes in it must be quoted.
     */
    protected String createConferenceDocument() {
        String maxUsers = Integer.toString(2);
        String maxUsersInPLace = Integer.toString(2);
        String maxDurationInMinutes = "";
        String placeName = name;
        String key = ConferenceInstance.getServiceManager().getInternalServiceProviderId();
        String abortString = "";
        
        Object args[] = new Object[] { 
        		title, 
        		moderator, 
        		maxUsers, 
                maxUsersInPLace, 
                maxDurationInMinutes, 
                placeName,
                communityServerHost, 
                key,
                abortString };
        
        return MessageFormat.format(getConferenceDocumentText(), args);
    }

    /**
     * Reads the "ExternalConference.template" resource next to this class and ends each line,
     * including the last, with the platform line separator. After an IOException, whatever was
     * read so far is cached and used.
     */
    protected String getConferenceDocumentText() {
        if (conferenceDocumentText == null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("ExternalConference.template")));
            StringBuffer sb = new StringBuffer();
            try {
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    sb.append(s_nl);
                    line = reader.readLine();
                }
            } catch (IOException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, LogMessages.err_missing_external_conference_template, e);
                }
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
            }
            conferenceDocumentText = sb.toString();
        }
        return conferenceDocumentText;
    }

    /**
     * Swaps the user part between the first ':' and the '@' for its entry in the user name
     * mapping. For example, "sip:1234@host" with the entry 1234=desk becomes "sip:desk@host". The
     * URI comes back unchanged when there is no colon, no '@' after it, no mapping, or no entry.
     */
    protected String mapUri(String sipUri) {
    	String mappedUri = sipUri;
    	int index = sipUri.indexOf(':');
    	if (index > 0) {
    		int atIndex = sipUri.indexOf('@');
    		if (atIndex > index) {
    			String key = sipUri.substring(index + 1,atIndex);
    			String newName = null;
    			if (s_userNameMapping != null) {
    				newName = s_userNameMapping.getProperty(key);
    			}
    			if (newName != null) {
    				StringBuffer sb = new StringBuffer();
    				sb.append(sipUri.substring(0, index + 1));
    				sb.append(newName);
    				sb.append(sipUri.substring(atIndex));
    				mappedUri = sb.toString();
    			}    			
    		}
    	}
    	return mappedUri;
    }
    
    /**
     * Returns 0 when no conference instance exists for this place.
     */
    private int getCurrentUserCount() {
    	int currentUserCount = 0;
    	ConferenceInstance confInstance = 
    		ConferenceManager.getInstance().getInstanceForPlaceId(getName());
    	if (confInstance != null) {
    		currentUserCount= confInstance.getCurrentUsers();
    	}
    	return currentUserCount;
    }
    
	/**
	 * Adds the timer period in seconds whenever the conference instance or the place has fewer
	 * than two users, and resets to 0 only when both have at least two. With 10-second ticks,
	 * FINEST progress is logged at 60, 120 and 180 seconds. At 180 the timer is cancelled and the
	 * conference is torn down.
	 */
	public void timerExpired(Timer timer) {
        int seconds = (int)(timer.getPeriod()/1000);	
    	int currentUserCount = getCurrentUserCount();
		int placeUserCount = 0;
		UserManager userManager = ConferenceManager.getTelephonyService().getUserManagerForPlace(getName());
		if (userManager != null) {
			placeUserCount = userManager.getPlaceUserCount();
		} 
        if (currentUserCount >= 2 && placeUserCount >= 2) {
            secondsWithNotEnoughUsers= 0;
        } else {
            secondsWithNotEnoughUsers += seconds;

        	if (logger.isLoggable(Level.FINEST)) {
        		if ((secondsWithNotEnoughUsers % 60) == 0) {
        			logger.logp(Level.FINEST, CNAME, "timerExpired", "External Conference with name " + getName() + 
        					" received timer alert, seconds with insufficient users is " + secondsWithNotEnoughUsers + 
        					". Number of users is " + currentUserCount + ". Number of place users is " + placeUserCount);
        			conferenceLogger.logp(Level.FINEST, CNAME, "timerExpired", "Conference with name " + getName() + 
        					" received timer alert, seconds with insufficient users is " + secondsWithNotEnoughUsers + 
        					". Number of users is " + currentUserCount + ". Number of place users is " + placeUserCount,
        					ConferenceLog.formatArg(getName()));        			
        		}
        	}

            if (secondsWithNotEnoughUsers >= INACTIVE_CLEANUP_INTERVAL) {
            	// Terminate it.
            	if (logger.isLoggable(Level.INFO)){
            		String formattedFromUri = fromUri;
            		if (formattedFromUri != null) {
            			formattedFromUri = DefaultConference.normalizeUri(formattedFromUri);            			
            		}
            		String formattedToUri = toUri;
            		if (formattedToUri != null) {
            			formattedToUri = DefaultConference.normalizeUri(formattedToUri);
            		}
            		logger.logp(Level.INFO, CNAME, "timerExpired", 
							NLS.bind(LogMessages.info_external_conference_end_due_to_inactivity, formattedFromUri, formattedToUri));
					conferenceLogger.logp(Level.INFO, CNAME, "timerExpired", 
							NLS.bind(LogMessages.info_external_conference_end_due_to_inactivity, formattedFromUri, formattedToUri),
							ConferenceLog.formatArg(getName()));
            	}
            	this.timer.cancel();
            	this.timer = null;
        		ConferenceInstance conferenceInstance = ConferenceManager.getInstance().getInstanceForPlaceId(getName());
        		if (conferenceInstance != null) {
        			String conferenceId = conferenceInstance.getId();
        			ExternalConference conference = conferenceInstance.getExternalConference();
        			if (logger.isLoggable(Level.FINE)) {
        				logger.logp(Level.FINE, CNAME, "timerExpired", "cleaning up conference with id " + conferenceId);                    	 		
        				conferenceLogger.logp(Level.FINE, CNAME, "timerExpired", "cleaning up conference with id " + conferenceId,
        						ConferenceLog.formatArg(getName()));
        			}
        			// Cleanup telephony conference.
        			conferenceInstance.cleanupConference(true);
        			// After cleanupConference, cleanup() is called here only when the instance is
        			// linked to an ExternalConference other than this one, or to none. The
        			// instance is then disposed of in either case.
        			if (conference != this) {
        				cleanup();
        			}
                    if (logger.isLoggable(Level.FINE)) {
                    	logger.logp(Level.FINE, CNAME, "timerExpired", "disposing conference with id " + conferenceId + " completely");                    	 		
                    	conferenceLogger.logp(Level.FINE, CNAME, "timerExpired", "disposing conference with id " + conferenceId + " completely",
                    			ConferenceLog.formatArg(getName()));
                    }
                    ConferenceManager.getInstance().disposeConference(conferenceId, conferenceInstance.getPlaceId(), true);
        		} else {
        			// Without a conference instance, cleanup() undoes the place and activity
        			// directly.
        			cleanup();
        		}
        	}
        }
		
	}
}
