/*
 * Keeps one conference participant's two sides in step: the telephony User from the conferencing
 * API and the UserInPlace member of a place. Either side can be bound or unbound at any time. The
 * binding therefore caches volume, mute, silence, talking, connection, dial-enabled, locale, role
 * and PIN in fields and replays them when the matching side arrives. Property writes aimed at the
 * User are queued in pendingProperties while no User is bound, and bindUser flushes them.
 * Conferencing-side changes come in through the process methods, which update the cached state and
 * push it onto the place member as STAttribute values.
 */
package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;
import com.ibm.telephony.conferencing.spi.DefaultUser;
import com.ibm.telephony.conferencing.util.CommandDispatcher;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.placessa.Place;
import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserBinding
{
	
	private static final String CNAME = UserBinding.class.getName();
    /**
     * Each log call below writes to both loggers; the conferencing logger also receives the place
     * id as a formatted argument.
     */
    private static Logger diagnostics = Logger.getLogger(CNAME);
    private static final Logger conferenceLogger = Logger.getLogger("TelephonyConferencing");
    
    /**
     * Matches what getClientVersionNumber derives from the string below: "8.5.2" gives 8*100 +
     * 5*10 + 2 = 852. RegisterResponseHandler stamps both values onto external SIP users.
     */
    private static final int GENERATED_CLIENT_VERSION = 852;
    private static final String GENERATED_CLIENT_VERSION_STRING = "8.5.2,External_SIP_Endpoint";
    
    private String name=null;
    private String displayName=null;
    private User user=null;
    private UserInPlace placeUser=null;
    private Place place=null;
    /**
     * Ranges from 0.0 to 1.0; the starting 0.5 maps to place volume state 0 in
     * setPlaceUserVolumeState.
     */
    private float volume = 0.5f;
    private boolean muted = false;
    private boolean silenced = false;
    /**
     * Uses the codes listed in setPlaceUserTalkingState's comment, so a new binding starts idle.
     */
    private int talkingState = 3;
    /**
     * Compared by exact string in setPlaceUserConnectivityState and processConnection. Starting as
     * Disconnected means a new internal member reports state 3 and an external one reports state
     * 2.
     */
    private String connection = "com.ibm.telephony.conferencing.property.Connection.Disconnected";
    private boolean dialEnabled = false;
    private PropertyManager propertyManager = null;
    private String locale=null;
    private String role=null;
    private String pin=null;
    private Conference conference = null;
    private CommandDispatcher commandDispatcher=null;
    private int clientVersion=0;
    private String clientVersionString=null;
    private String sipUri=null;
    private String placeId = null;
    private boolean dialStarted = false;
	/**
	 * Holds User property writes made before a User is bound. Entries are keyed by property name,
	 * so a later write to the same name replaces an earlier one; all access synchronizes on the
	 * map itself.
	 */
	private Map<String, String> pendingProperties = new HashMap<String, String>();
    
	public UserBinding(String name, String role, String pin, Place place, Conference conference, CommandDispatcher dispatcher)
	{
		// Order matters here: name, pin and conference are stored before setRole, because setRole
		// calls register, which reads all three. No User is bound yet, so setDisplayName's
		// property lands in pendingProperties. sipUri is still null, so a registration started
		// from the constructor always takes the plain registerUser path. placeId is assigned last,
		// so log records from these setters carry a null place id.
		this.place=place;
		this.commandDispatcher = dispatcher;
		setName(name);
		setPin(pin);
		setConference(conference);
		setRole(role);
		setDisplayName(name);
		if (this.place != null) {
			placeId = place.getName();
		}
	}
	
    /**
     * Called when the User instance in the Conferencing API matching this
     * UserBinding instance is bound.  Note that both User and UserInPlace 
     * instances will be matched up in this UserBinding class.
     */
    public void bindUser(User _user) {
    	if (diagnostics.isLoggable(Level.FINE)) {
    		diagnostics.logp(Level.FINE, CNAME, "bindUser", "Bind user " + _user.getName());
    		conferenceLogger.logp(Level.FINE, CNAME, "bindUser", "Bind user " + _user.getName(), ConferenceLog.formatArg(placeId));
    	}
        user = _user;
        // Hands the new User to the lazily created PropertyManager as its property container
        // before any cached state is replayed.
        getPropertyManager().setPropertyContainer(user);
        // Replays cached state onto the new User. setUserRole re-runs register whenever a role is
        // set, and setClientVersionInfo fills in only version values the User lacks.
        setUserApplicationPresent();
        setUserLocale();
        setUserRole();
        setPlaceUserPINState();
        setClientVersionInfo();
        // Queued entries are resent as plain name/value Property objects with no response handler,
        // so a property type given in the original call is not carried over. An example is the
        // public type from setDisplayName. Iteration and clear share one lock, so no put from
        // setProperty can land between them and be dropped unsent.
        synchronized (pendingProperties) {
        	for (String key : pendingProperties.keySet()) {
            	user.setProperty(new Property(key, pendingProperties.get(key)), null);
        	}
        	pendingProperties.clear();
        }
    }

    public void unbindUser() {
        // The cached connection string is left unchanged. A bound place member is set to not
        // talking (a silent member stays silent), and its connectivity attribute is recomputed
        // from the last connection value.
        user = null;
        getPropertyManager().setPropertyContainer(null);
        if (placeUser!=null)
        {
        	processTalking(false);
        	setPlaceUserConnectivityState();
        }
    }

    /**
     * Called when the UserInPlace instance matching this
     * UserBinding instance is bound.  Note that both User and UserInPlace 
     * instances will be matched up in this UserBinding class.
     */

	public void bindPlaceUser(UserInPlace _placeUser) {
    	if (diagnostics.isLoggable(Level.FINE)) {
    		diagnostics.logp(Level.FINE, CNAME, "bindPlaceUser", "Bind place user " + _placeUser.getName());
    		conferenceLogger.logp(Level.FINE, CNAME, "bindPlaceUser", "Bind place user " + _placeUser.getName(), ConferenceLog.formatArg(placeId));
    	}
        placeUser = _placeUser;
        // The place member's name becomes the display name, which sends or queues a
        // ParticipantDisplayName property. Every cached state is then written to the new member,
        // so it reflects changes received while no member was bound.
        setDisplayName(_placeUser.getName());
        getPropertyManager().setPlaceMember(_placeUser);
        setPlaceUserTalkingState();
        setPlaceUserConnectivityState();
        setPlaceUserVolumeState();
        setPlaceUserDialEnabledState();
        setPlaceUserPINState();
        setUserApplicationPresent();
    }

    public void unbindPlaceUser() 
    {
    	// With no member bound, nothing happens, so a second call does nothing.
    	if (getPlaceUser()!=null)
    	{
        	if (diagnostics.isLoggable(Level.FINE)) {
        		diagnostics.logp(Level.FINE, CNAME, "unbindPlaceUser", "Unbind UserInPlace " + placeUser.getName());
        		conferenceLogger.logp(Level.FINE, CNAME, "unbindPlaceUser", "Unbind UserInPlace " + placeUser.getName(), ConferenceLog.formatArg(placeId));
        	}
    		placeUser = null;
    		getPropertyManager().setPlaceMember(null);
    		if ( getUser()!=null )
    		{
    			// The User stays bound but is marked as having no application present, the reverse
    			// of setUserApplicationPresent.
    			getUser().setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPresence", "false"), null);
    		}
    	}
    }
    
    /**
	 * Associate the user of this UserBinding with the user of another UserBinding.
	 * @param associateFrom The UserBinding that receives the activity response
	 * @param associateTo The UserBinding whose user is associated
	 */
	public void associate(UserBinding associateFrom, UserBinding associateTo) {
		// The association runs on this binding's User; associateFrom only receives the activity
		// response. A ConferenceException is logged, not rethrown, and in that case the
		// setUserRole re-registration is skipped.
		try
		{
			getUser().associate(associateTo.getUser(), new TelephonyActivityResponseAdapter(associateFrom));
			setUserRole();
		}
		catch(ConferenceException e)
		{
			diagnostics.log(Level.SEVERE, "associate", e);
			conferenceLogger.log(Level.SEVERE, "associate", ConferenceLog.formatThrowable(placeId, e));
		}
	}

	/**
	 * Indicates if the User who this UserBinding instance represents
	 * is an external user.
	 *
     * @return <code>true</code> if this UserBinding represents an external
     * user.
     */
    public boolean isExternal() {
    	// Returns false while no place member is bound, so an unbound binding counts as internal.
    	boolean result = false;
    	if ( getPlaceUser()!=null )
    	{
    		result = getPlaceUser().isExternalUser();
    	}
    	return result;
    }    	

    /**
     * The Place under which this UserBinding is created
     */
    public Place getPlace()
    {
    	return place;
    }
	
    /**
     * Returns the UserInPlace instance represented by this UserBinding.
     *
     * @return the UserInPlace instance represented by this UserBinding.
     */
    public UserInPlace getPlaceUser() {
        return placeUser;
    }	

    /**
     * Returns the User instance represented by this UserBinding.
     *
     * @return the User instance represented by this UserBinding.
     */
    public User getUser() {
        return user;
    }	

    /**
     * Returns the name of the UserInPlace/User instance represented 
     * by this UserBinding.
     *
     * @return the name the UserInPlace/User instance represented 
     * by this UserBinding.
     */
	public String getName() {
		return name;
	}

	/**
	 * Set the name field for this UserBinding.  Can be different from the display name for the user
	 * and may be set before either the user or the placeUser are constructed
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
    	if (diagnostics.isLoggable(Level.FINE)) {
    		diagnostics.logp(Level.FINE, CNAME, "setDisplayName", "For user with name "+this.name+", setting displayName to "+displayName);
    		conferenceLogger.logp(Level.FINE, CNAME, "setDisplayName", "For user with name "+this.name+", setting displayName to "+displayName, ConferenceLog.formatArg(placeId));
    	}
		this.displayName = displayName;
		// Written as a public application property named ParticipantDisplayName, and queued in
		// pendingProperties when no User is bound.
		setProperty(this, new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
				"com.ibm.telephony.conferencing.property.ParticipantDisplayName", displayName));
	}
	
	public String getSipUri() {
		return sipUri;
	}

	public void setSipUri(String sipUri) {
		this.sipUri = sipUri;
	}

	public int getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(int clientVersion) {
		this.clientVersion = clientVersion;
	}
	
	public boolean getDialStarted() {
		return dialStarted;
	}
	
	public void setDialStarted(boolean dialStarted) {
		this.dialStarted = dialStarted;
	}

	public String getClientVersionString() {
		return clientVersionString;
	}

	public void setClientVersionString(String clientVersionString) {
		this.clientVersionString = clientVersionString;
	}
	
    protected void setUserApplicationPresent() {
		// Needs both sides bound and an internal member. Because bindUser and bindPlaceUser both
		// call this, whichever side binds second sets the property. External members never get it
		// set to true.
		if (placeUser != null && !placeUser.isExternalUser() && getUser()!=null) {
			getUser().setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPresence", "true"), null);
		}
    }

    /**
     * Obtain the state of the connection to the user that this UserBinding
     * represents.
     *
     * @return the state of the connection to the user that this UserBinding
     * represents.
     */
    protected String getConnectionState() {
        return connection;
    }	

    public boolean isConnected() {
    	boolean result = false;
    	// Asks the bound User rather than the cached connection string, so the result is false
    	// while no User is bound.
    	if ( getUser()!=null && getUser().isConnected() )
    	{
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Disconnects the caller represented by this UserBinding.
     * @param activityResponseHandler UserBinding
     * to receive the answer.
     */
    public void disconnect(UserBinding activityResponseHandler) {
  		// Without a bound User nothing is sent and the handler gets no response.
  		if ( getUser()!=null )
  		{
			try
			{
		  		getUser().disconnect(new TelephonyActivityResponseAdapter(activityResponseHandler));
			}
			catch(ConferenceException e)
			{
				diagnostics.logp(Level.SEVERE, CNAME, "disconnect", "disconnect "+getUser().getName(), e);
	    		conferenceLogger.logp(Level.SEVERE, CNAME, "disconnect", "disconnect "+getUser().getName(),  ConferenceLog.formatThrowable(placeId, e));
			}
  		}
    }
	
	/**
	 * Increment voice level property for this UserBinding.
	 */
    public void increaseVoiceLevel(UserBinding activityResponseHandler) {
    	// Steps up by 0.1 and clamps at 1.0; at the limit nothing is sent. Only the local field
    	// and the VoiceLevel property change here; the place volume attribute is updated through
    	// processVolume. Example: 0.5 becomes about 0.6 and is sent as its float text.
    	if (volume < 1.0f) {
    		volume += 0.1;
    		if (volume > 1.0f) {
    			volume = 1.0f;
    		}
    		setProperty(activityResponseHandler, "com.ibm.telephony.conferencing.property.VoiceLevel", ""+volume);
    	}
    }
    
	/**
	 * Decrement voice level property for this UserBinding.
	 */
    public void decreaseVoiceLevel(UserBinding activityResponseHandler) {
    	// Mirror of increaseVoiceLevel: steps down by 0.1 and clamps at 0.0, and sends nothing
    	// once volume is already 0.0.
    	if (volume > 0.0f) {
    		volume -= 0.1;
    		if (volume < 0.0f) {
    			volume = 0.0f;
    		}
    		setProperty(activityResponseHandler, "com.ibm.telephony.conferencing.property.VoiceLevel", ""+volume);
    	}
    }

    
   
    
    protected void setProperty(UserBinding activityResponseHandler, String name, String value) {
    	// Wraps the pair in a two-argument Property; the Property overload decides between sending
    	// and queuing.
    	setProperty(activityResponseHandler, new Property(name, value));
    }
    
    public void setProperty(UserBinding activityResponseHandler,  Property property)
    {
    	if (diagnostics.isLoggable(Level.FINE)) {
			diagnostics.logp(Level.FINE, CNAME, "setProperty", "Property: " + property.getName() + "=" + property.getValue());
    		conferenceLogger.logp(Level.FINE, CNAME, "setProperty", "Property: " + property.getName() + "=" + property.getValue(),  ConferenceLog.formatArg(placeId));
		}
		
		// A ClientVersion property is also parsed and cached locally, so setClientVersionInfo can
		// hand the values to a User bound later. Example: " 8.5.2,External_SIP_Endpoint " is
		// trimmed, stored as the string and parsed to 852.
		if ( property.getName().equals("com.ibm.telephony.conferencing.property.ClientVersion") )
		{
			String version = property.getValue().trim();
			int clientVersionNumber = getClientVersionNumber(version);
			setClientVersion(clientVersionNumber);
			setClientVersionString(version);
	    	if (diagnostics.isLoggable(Level.FINE)) {
	    		diagnostics.logp(Level.FINE, CNAME, "setProperty", "Client Version for "+getDisplayName()+" is "+version+", numeric value="+clientVersionNumber);
	    		conferenceLogger.logp(Level.FINE, CNAME, "setProperty", "Client Version for "+getDisplayName()+" is "+version+", numeric value="+clientVersionNumber,  ConferenceLog.formatArg(placeId));
	    	}
		}
		
		// A local copy ensures the null check and the call use the same User, even if unbindUser
		// clears the field in between.
		User user = getUser();
		if (user != null) {
			user.setProperty(property, new TelephonyActivityResponseAdapter(activityResponseHandler));
		} else {
	    	if (diagnostics.isLoggable(Level.FINE)) {
	    		diagnostics.logp(Level.FINE, CNAME, "setProperty", "" + getName() + " user not bound yet, adding property: " + property.getName() + "=" + property.getValue() + " to pending properties");
	    		conferenceLogger.logp(Level.FINE, CNAME, "setProperty", "" + getName() + " user not bound yet, adding property: " + property.getName() + "=" + property.getValue() + " to pending properties", ConferenceLog.formatArg(placeId));
	    	}
	    	// In the unbound case the response handler is not kept, so it never gets a response
	    	// for the queued property.
	    	synchronized (pendingProperties) {
	    		pendingProperties.put(property.getName(), property.getValue());
	    	}
		}
    }
    
    /**
     * Request a new mute state for this user binding by setting its Silenced property.
     */
    public void muteRequest(UserBinding activityResponseHandler, boolean mute)
    {
	    // Mute is requested through the Silenced property with a Silenced or Unsilenced value, not
	    // through the Muted property.
	    if (mute) {
	    	setProperty(activityResponseHandler, "com.ibm.telephony.conferencing.property.Silenced", "com.ibm.telephony.conferencing.property.Muted.Silenced");
	    } else {
	    	setProperty(activityResponseHandler, "com.ibm.telephony.conferencing.property.Silenced", "com.ibm.telephony.conferencing.property.Muted.Unsilenced");
	    }
    }

    /**
     * Returns the live map, not a copy; this class guards it by synchronizing on the map itself.
     */
    protected Map<String, String> getPendingProperties() {
		return pendingProperties;
	}

    protected void addPendingProperties(Map<String, String> properties) {
    	// Locks the source map first and then pendingProperties, so putAll copies the source while
    	// neither map can change.
    	synchronized (properties)
    	{
    		synchronized (pendingProperties) {
    			pendingProperties.putAll(properties);
    		}
    	}
	}

	protected void setPlaceUserVolumeState() {
		if (placeUser != null) {
			// Maps 0.0..1.0 onto -5..+5: 0.0 gives -5, 0.5 gives 0 and 1.0 gives 5. The int cast
			// truncates toward zero.
			int volumeState = (int) ((volume * 10.0) - 5.0);	// Range from -5 to +5 
	    	if (diagnostics.isLoggable(Level.FINER)) {
	    		diagnostics.logp(Level.FINER, CNAME, "setPlaceUserVolumeState", "Set volume state " + volumeState + " for " + placeUser.getName());
	    		conferenceLogger.logp(Level.FINER, CNAME, "setPlaceUserVolumeState", "Set volume state " + volumeState + " for " + placeUser.getName(),  ConferenceLog.formatArg(placeId));
	    	}
			STAttribute a = new STAttribute(23, "" + volumeState);
			placeUser.putAttribute(a);
		}
	}
	
    /**
     * Set the "Talking" Place Attribute state to reflect the current state of talking
     * for this UserBinding.  Internally, the talking state is represented by the 
     * <tt>UserBinding.talkingState</tt> field: 1 for talking, 2 for silent and
     * 3 for idle.
     * 
     * If the UserInPlace represented by this UserBinding is not known, we do nothing.
     */
	protected void setPlaceUserTalkingState() {
		if (placeUser != null) {
	    	if (diagnostics.isLoggable(Level.FINER)) {
	    		diagnostics.logp(Level.FINER, CNAME, "setPlaceUserTalkingState", "Set talking state " + talkingState + " for " + placeUser.getName());
	    		conferenceLogger.logp(Level.FINER, CNAME, "setPlaceUserTalkingState", "Set talking state " + talkingState + " for " + placeUser.getName(),  ConferenceLog.formatArg(placeId));
	    	}
			STAttribute a = new STAttribute(21, talkingState);
			placeUser.putAttribute(a);
		}
	}

	protected void setPlaceUserDialEnabledState() {
		if (placeUser != null) {
	    	if (diagnostics.isLoggable(Level.FINER)) {
	    		diagnostics.logp(Level.FINER, CNAME, "setPlaceUserDialEnabledState", "Set dial enabled state " + dialEnabled + " for " + placeUser.getName());
	    		conferenceLogger.logp(Level.FINER, CNAME, "setPlaceUserDialEnabledState", "Set dial enabled state " + dialEnabled + " for " + placeUser.getName(),  ConferenceLog.formatArg(placeId));
	    	}
			STAttribute a = new STAttribute(1624, dialEnabled);
			placeUser.putAttribute(a);
		}
	}	

	protected void setPlaceUserConnectivityState() {
		if (placeUser != null) {
			// Example: an internal member gets 1 when Connected, 5 when Connecting and 3
			// otherwise. External members get 5 while Connecting and 2 otherwise, so they never
			// report 1.
			int state = 2;
			if (placeUser.isExternalUser()) {
				if (connection.equals("com.ibm.telephony.conferencing.property.Connection.Connecting")) {
					state = 5;
				} else {
					state = 2;
				}
			} else {
				if (connection.equals("com.ibm.telephony.conferencing.property.Connection.Connecting")) {
					state = 5;
				} else if (connection.equals("com.ibm.telephony.conferencing.property.Connection.Connected")) {
					state = 1;
				} else {
					state = 3;
				}
			}
	    	if (diagnostics.isLoggable(Level.FINER)) {
	    		diagnostics.logp(Level.FINER, CNAME, "setPlaceUserConnectivityState", "Set connection state " + connection + ":" + state + " for " + placeUser.getName());
	    		conferenceLogger.logp(Level.FINER, CNAME, "setPlaceUserConnectivityState", "Set connection state " + connection + ":" + state + " for " + placeUser.getName(),  ConferenceLog.formatArg(placeId));
	    	}
			placeUser.putAttribute(new STAttribute(22, state));
		} else {
	    	// With no member bound there is nothing to update, so the call is only logged.
	    	if (diagnostics.isLoggable(Level.FINE)) {
	    		diagnostics.logp(Level.FINE, CNAME, "setPlaceUserConnectivityState", "Set connectivity state for null UserInPlace");
	    		conferenceLogger.logp(Level.FINE, CNAME, "setPlaceUserConnectivityState", "Set connectivity state for null UserInPlace",  ConferenceLog.formatArg(placeId));
	    	}
		}
	}	
    
    public void processConnection(String connection) {
		// Only a changed value is stored and pushed, so repeated identical notifications cause no
		// attribute update.
		if (!this.connection.equals(connection)) {
			if (diagnostics.isLoggable(Level.FINER)) {
				diagnostics.logp(Level.FINER, CNAME, "processConnection", "Connection property change for " + getName() + " " + connection);
				conferenceLogger.logp(Level.FINER, CNAME, "processConnection", "Connection property change for " + getName() + " " + connection,  ConferenceLog.formatArg(placeId));
			}
			this.connection = connection;
			setPlaceUserConnectivityState();
		}
    }

    protected void processVolume(float volume) {
		// Unlike increaseVoiceLevel, this stores the value as given, with no clamping, and always
		// updates the place attribute.
		this.volume = volume;
		setPlaceUserVolumeState();
    }

    protected void processMute(String mute) {
		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "processMute", "Mute property change for " + getName() + " " + mute);
			conferenceLogger.logp(Level.FINER, CNAME, "processMute", "Mute property change for " + getName() + " " + mute,  ConferenceLog.formatArg(placeId));
		}
		// Any value other than UnMuted counts as muted.
		muted = !mute.equals("com.ibm.telephony.conferencing.property.Muted.UnMuted");
		checkMuteState();
    }

    protected void processSilence(String silence) {
		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "processSilence", "Silenced property change for " + getName() + " " + silence);
			conferenceLogger.logp(Level.FINER, CNAME, "processSilence", "Silenced property change for " + getName() + " " + silence,  ConferenceLog.formatArg(placeId));
		}
		// Any value other than Unsilenced counts as silenced. Mute and silence are tracked
		// separately and combined in checkMuteState.
		silenced = !silence.equals("com.ibm.telephony.conferencing.property.Muted.Unsilenced");
		checkMuteState();
    }

    protected void checkMuteState() {
		// Either flag makes the member silent (2); only when both are clear does it return to idle
		// (3). A talking state of 1 is overwritten either way.
		if (muted || silenced) {
			talkingState = 2; 			
		} else {
			talkingState = 3; 			
		}
		setPlaceUserTalkingState();
    }

    protected void processTalking(boolean talk) {
		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "processTalking", "Talking property change for " + getName() + " " + talk);
			conferenceLogger.logp(Level.FINER, CNAME, "processTalking", "Talking property change for " + getName() + " " + talk,  ConferenceLog.formatArg(placeId));
		}
		// Talking (1) is set even while muted or silenced.
		if (talk) {
			talkingState = 1; 			
		} else {
			if (talkingState != 2) {
				// A silent user stays silent when talking stops; otherwise the state returns to idle.
				talkingState = 3; 			
			}
		}
		setPlaceUserTalkingState();
    }

    protected void processDialEnabled(boolean dialEnabled) {
		if (diagnostics.isLoggable(Level.FINER)) {
			diagnostics.logp(Level.FINER, CNAME, "processDialEnabled", "Dial enabled property change for " + getName() + " " + dialEnabled);
			conferenceLogger.logp(Level.FINER, CNAME, "processDialEnabled", "Dial enabled property change for " + getName() + " " + dialEnabled,  ConferenceLog.formatArg(placeId));
		}
		this.dialEnabled = dialEnabled;
		setPlaceUserDialEnabledState();
    }

    /**
     * Send a Place Member Attribute Changed notification for the PIN of the bound
     * User.  This method does nothing if the UserBinding's UserInPlace or User is
     * null, or if the User's PIN is null.
     */
    public void setPlaceUserPINState() 
    {
		// Takes the PIN from the bound User, not the pin field given to the constructor, so it
		// needs both sides bound. That is why bindUser and bindPlaceUser both call it.
		if ( (placeUser != null) && ( user != null) && (user.getPin()!=null) )
		{
	    	if (diagnostics.isLoggable(Level.FINER)) {
	    		diagnostics.logp(Level.FINER, CNAME, "setPlaceUserPINState", "Set PIN for " + placeUser.getName());
	    		conferenceLogger.logp(Level.FINER, CNAME, "setPlaceUserPINState", "Set PIN for " + placeUser.getName(),  ConferenceLog.formatArg(placeId));
	    	}
			placeUser.putAttribute(new STAttribute(1621, user.getPin()));
		}
    }

    public void setLocale(String locale) {
    	// Stored first so that a User bound later receives it from setUserLocale in bindUser.
    	this.locale=locale;
    	setUserLocale();
    }

    public String getLocale() {
    	return locale;
    }

    protected void setUserLocale() 
    {
    	// Sent straight to the User with no response handler, bypassing setProperty, so it is
    	// neither queued nor ClientVersion-checked.
    	if (getUser()!=null && locale!=null )
    	{
    		getUser().setProperty(
    				new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType", 
    						"com.ibm.telephony.conferencing.property.Locale", locale, false), null);
    	}
    }
    
    
    public void setRole(String role) {
		// Each call with a non-null role triggers a new registration, as do the constructor and
		// bindUser through setUserRole.
		this.role = role;
		setUserRole();
    }
    
    protected void setUserRole() {
    	if ( role!=null)
    	{
			register();
    	}
    }

	protected void register() {
		// Register a user with the telephony conferencing capability under this Place.
		Conference conference = getConference();
		if (conference != null) {
        	if (diagnostics.isLoggable(Level.FINER)) {
        		diagnostics.logp(Level.FINER, CNAME, "register", "UserBinding doing register for name " + getName() + " for Conference " + conference + " with ID " +conference.getId());
        		conferenceLogger.logp(Level.FINER, CNAME, "register", "UserBinding doing register for name " + getName() + " for Conference " + conference + " with ID " +conference.getId(),  ConferenceLog.formatArg(placeId));
        	}
        	if (sipUri != null && conference instanceof SipConference) {
        		((SipConference)conference).registerUserSip( getName(), getRole(), getPin(), sipUri, new RegisterResponseHandler());  
        	} else {
        		conference.registerUser( getName(),  getRole(), getPin(), null);
        	}
		}
	}
	
	protected PropertyManager getPropertyManager() {
		// Created lazily with the constructor's dispatcher; later calls return the same instance.
		if (propertyManager == null) {
			propertyManager = new PropertyManager(commandDispatcher);
		}
		return propertyManager;
		
	}
	protected Conference getConference() {
		return conference;
	}
	protected void setConference(Conference conference) {
		this.conference = conference;
	}
	
	protected String getPin() {
		return pin;
	}
	
	protected void setPin(String pin) {
		this.pin = pin;
	}
	
	protected String getRole() {
		return role;
	}
	
	protected void setClientVersionInfo() {
		// Only a DefaultUser takes version data, and values already on the User win. A version of
		// 0 or less, or a null string, is replaced with what this binding cached from a
		// ClientVersion property, which may itself still be 0 or null.
		if (this.user != null && this.user instanceof DefaultUser) {
			DefaultUser myUser = (DefaultUser)user;
			if (myUser.getClientVersion() <= 0) {
				myUser.setClientVersion(getClientVersion());
			}
			if (myUser.getClientVersionString() == null) {
				myUser.setClientVersionString(getClientVersionString());
			}
	    	if (diagnostics.isLoggable(Level.FINER)) {
	    		diagnostics.logp(Level.FINER, CNAME, "setClientVersionInfo", "For user with URI "+myUser.getUri()+" clientVersion="+myUser.getClientVersion()+" clientVersionString="+myUser.getClientVersionString());
	    		conferenceLogger.logp(Level.FINER, CNAME, "setClientVersionInfo", "For user with URI "+myUser.getUri()+" clientVersion="+myUser.getClientVersion()+" clientVersionString="+myUser.getClientVersionString(),  ConferenceLog.formatArg(placeId));
	    	}
		}
	}
	
	private int getClientVersionNumber(String clientVersionString) {
		int versionNumber = 0;
		int[] clientVersionParts = {0, 0, 0};
		int versionIndex = 0;
		boolean exitLoop = false;
		
		if (clientVersionString != null) {
			int pos = clientVersionString.indexOf(',');
			if (pos > 0) {
				String versionString = clientVersionString.substring(0, pos);
				StringTokenizer tokenizer = new StringTokenizer(versionString, ".");
				try {
					String token = tokenizer.nextToken();
					// Ends after three parts, at the last token, or at a token not starting with a
					// digit; unfilled parts stay 0.
					while (!exitLoop && token != null && versionIndex < 3) {
						if (token.length() > 0) {
							if (Character.isDigit(token.charAt(0))) {
								clientVersionParts[versionIndex++] = Integer.parseInt(token);
								if (tokenizer.hasMoreTokens()) {
									token = tokenizer.nextToken();
								} else {
									exitLoop = true;
								}
							} else {
								exitLoop = true;
							}
						}
					}
					// Calculate integer value.  The fields represent major, minor and
					// build levels.  E.g. 8.5.2 is represented as 852
					versionNumber = (clientVersionParts[0] * 100) + (clientVersionParts[1] * 10) + clientVersionParts[2]; 
				} catch (Throwable t) {
					// Unparsable version string: report 0
					versionNumber = 0;
				}
			}
		}
		return versionNumber;
	}
	 
	/**
	 * Non-static inner class, so it reads placeId from the enclosing binding.
	 */
	class RegisterResponseHandler extends ConferenceResponseAdapter
	{
		
		public RegisterResponseHandler()
		{
			super();
		}
		
		@Override
		public void registerUser(ConferenceResponse response)
		{
			User user = response.getUser();
			// Set generated client version information for external SIP users
			if (user != null && user instanceof DefaultUser) {
				// Only user names with this prefix are handled. For them, the user's URI is added
				// to the place's ConferenceInstance when one exists. The generated version values
				// are then set unconditionally, so setClientVersionInfo will not replace them
				// later.
				if (user.getName().startsWith("$xn$EXTSIP$")) {
					DefaultUser externalSipUser = (DefaultUser)user;
					ConferenceInstance ci = ConferenceManager.getInstance().getInstanceForPlaceId(placeId);
					if (ci != null) {
						ci.addSipTrunkingUri(externalSipUser.getUri());
					}
					externalSipUser.setClientVersion(UserBinding.GENERATED_CLIENT_VERSION);
					externalSipUser.setClientVersionString(UserBinding.GENERATED_CLIENT_VERSION_STRING);
				}
			}
		}
	}
}
