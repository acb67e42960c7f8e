/*
 * Represents one conference participant. It keeps a name, PIN, URI, delegate and client version,
 * stores its state as inherited properties, and forwards dial, disconnect, media control and
 * similar operations to the AbstractConferenceService it was built with. The one-argument
 * setProperty override enforces state rules: a Talking=true update is dropped unless the user is
 * connected, unmuted and unsilenced, and mute, silence or disconnect updates reset Talking and
 * related properties through recursive calls. A Connected update notifies a DefaultConference
 * owner. A static recording-server prefix set before construction makes matching users hide
 * property events.
 */
package com.ibm.telephony.conferencing.spi;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of a conferencing user.
 */
public final class DefaultUser extends AbstractPropertyContainer implements User {
	private static Logger logger = Logger.getLogger(DefaultUser.class.getName());
	private static String CNAME = DefaultUser.class.getName();
	/**
	 * This value is shared by all instances and read only in the constructor, so a change affects
	 * only users created afterwards. Null turns the check off.
	 */
	private static String RECORDER_PREFIX = null;
	
	private String name = null;
	private String pin = null;
	private String uri = null;
	private Conference conference = null;
	private AbstractConferenceService service = null;
	private Object delegate = null;
	
	private int clientVersion = 0;
	private String clientVersionString = null; 

	private String logId = null;

	private boolean sipTrunkingEndpoint = false;

	public DefaultUser(DefaultConference conference, String name, String role, String pin, String uri, Object delegate, AbstractConferenceService service) {
		logger.finer("DefaultUser");
		this.conference = conference;
		this.name = name;
		this.pin = pin;
		this.uri = uri;
		this.delegate = delegate;
		this.service = service;
		// The conference argument must be non-null here because its log id is read. After
		// construction, setConference and the null checks in setProperty do allow a null
		// conference.
		logId = conference.getLogId();
		
		// Users of the recording server do not publish property events
		if (RECORDER_PREFIX != null && name.startsWith(RECORDER_PREFIX)) {
			// This is set before the Role property is stored, so a recorder user's first property
			// change also fires no event.
			setHidePropertyEvents(true);
		}
		// This passes through this class's setProperty override. Since no Role exists yet, the
		// base stores this Property without a previous state. getRole depends on this line having
		// run.
		setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
				"com.ibm.telephony.conferencing.property.Role", role, false));
	}
	
	public static String getRecordingServerUserPrefix() {
		return RECORDER_PREFIX;
	}
	
	public static void setRecordingServerUserPrefix(String prefix) {
		RECORDER_PREFIX = prefix;
	}
	
	/**
	 * @see User
	 */
	public String getName() {
		return name;
	}
	/**
	 * @see User
	 */
	public String getPin() {
		return pin;
	}

	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	/**
	 * @see User
	 */
	public Conference getConference() {
		return conference;
	}

    public String getLogId() {
    	return logId;
    }

	public void setConference(Conference c) {
		conference = c;
	}

    // Convenience methods.
	public boolean isTalking() {
		boolean ret = false;
		if (getProperty("com.ibm.telephony.conferencing.property.Talking", false) != null) {
			ret = getProperty("com.ibm.telephony.conferencing.property.Talking", false).getBooleanValue();
		}
		return ret;
	}

	public boolean isMuted() {
		boolean ret = false;
		if (getProperty("com.ibm.telephony.conferencing.property.Muted", false) != null) {
			// No Muted property counts as unmuted. Any stored value other than the exact UnMuted
			// string counts as muted.
			if (getProperty("com.ibm.telephony.conferencing.property.Muted", false).getValue().equals("com.ibm.telephony.conferencing.property.Muted.UnMuted") == false) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean isSilenced() {
		boolean ret = false;
		if (getProperty("com.ibm.telephony.conferencing.property.Silenced", false) != null) {
			// This compares against the Muted.Unsilenced string, which is the same value the
			// disconnect reset in setProperty writes.
			if (getProperty("com.ibm.telephony.conferencing.property.Silenced", false).getValue().equals("com.ibm.telephony.conferencing.property.Muted.Unsilenced") == false) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean isConnected() {
		boolean ret = false;
		if (getProperty("com.ibm.telephony.conferencing.property.Connection", false) != null) {
			// The match is case-insensitive, unlike the mute and silence checks. isConnecting
			// reads the same property, so at most one of the two returns true.
			ret = getProperty("com.ibm.telephony.conferencing.property.Connection", false).getValue().equalsIgnoreCase("com.ibm.telephony.conferencing.property.Connection.Connected");
		}
		return ret;
	}

	public boolean isConnecting() {
		boolean ret = false;
		if (getProperty("com.ibm.telephony.conferencing.property.Connection", false) != null) {
			ret = getProperty("com.ibm.telephony.conferencing.property.Connection", false).getValue().equalsIgnoreCase("com.ibm.telephony.conferencing.property.Connection.Connecting");
		}
		return ret;
	}

	public float getVoiceLevel() {
		// The default is 0.5 when no VoiceLevel is stored. A stored value that is not a number
		// makes Float.parseFloat throw NumberFormatException.
		float ret = 0.5f;
		if (getProperty("com.ibm.telephony.conferencing.property.VoiceLevel", false) != null) {
			ret = Float.parseFloat(getProperty("com.ibm.telephony.conferencing.property.VoiceLevel", false).getValue());
		}
		return ret;
	}

	/**
	 * @see User
	 */
	public String getRole() {
		// There is no null check because the constructor always stores a Role property, and
		// nothing in this class removes it.
		return getProperty("com.ibm.telephony.conferencing.property.Role", false).getValue();
	}
	
	protected AbstractConferenceService getService() {
		return service;
	}
	protected void setService(AbstractConferenceService service) {
		this.service = service;
	}
	
	public void associate(DefaultUser user) {		
		// Takes over the other user's delegate, then copies each of its properties through
		// setProperty. Each copy fires events and passes the Talking and Connection rules below.
		delegate = user.getDelegate();
		setProperties(user);
	}
	/******************* User ******************/

	public void unregister(ConferenceResponseHandler responseHandler) throws ConferenceException {
		// The conference is cast to DefaultConference to reach the login. A conference of another
		// type set through setConference throws ClassCastException here, and a null one throws
		// NullPointerException.
		service.unregisterUser(((DefaultConference)getConference()).getLogin(), getConference().getId(), getName(), responseHandler);
	}

	public void dial(String dialString, String supplementaryDialString, ConferenceResponseHandler responseHandler) throws ConferenceException {
		service.dial(this, dialString, supplementaryDialString, responseHandler);
	}

	public void dial(String dialString, String supplementaryDialString, int mediaFlags, ConferenceResponseHandler responseHandler) throws ConferenceException {
		// The media-flag overload routes to dialExtended and passes supplementaryDialString as the
		// script argument.
		service.dialExtended(this, dialString, supplementaryDialString, mediaFlags, responseHandler);
	}

	public void mediaControl(int mediaType, int control, ConferenceResponseHandler responseHandler) throws ConferenceException {
		service.mediaControl(this, mediaType, control, responseHandler);
	}

	public void disconnect(ConferenceResponseHandler responseHandler) throws ConferenceException {
		service.disconnectUser(this, responseHandler);
	}

	public void associate(User associatedUser, ConferenceResponseHandler responseHandler) {
		service.associate(this, associatedUser, responseHandler);
	}
	
	public void setProperty(Property property, ConferenceResponseHandler responseHandler) {
		// This overload asks the service to change the property. The one-argument overload below
		// stores the value in this container and notifies listeners.
		service.setUserProperty(this, property, responseHandler);
	}

	public void setProperty(Property property) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CNAME, "setProperty", "For user with name " + getName() + ", setProperty called for " + property.getName() + "=" + property.getValue());
		}
		
		// A user only starts talking while connected and neither muted nor silenced.
		if (property.getName().equals("com.ibm.telephony.conferencing.property.Talking") && property.getBooleanValue()) {
			// The check runs against the state already stored, so a Talking=true that arrives
			// before Connected is discarded rather than kept for later.
			if (!isMuted() && !isSilenced() && isConnected()) {
				super.setProperty(property);
			}
		} else {
		    super.setProperty(property);
		    if (property.getName().equals("com.ibm.telephony.conferencing.property.Connection") && "com.ibm.telephony.conferencing.property.Connection.Connected".equals(property.getValue())) {
		        // This runs only after super.setProperty has stored the Connected value and
		        // notified listeners.
		        if(conference != null && conference instanceof DefaultConference){
		            ((DefaultConference)conference).aUserConnected();
		        }
		    } else if (property.getName().equals("com.ibm.telephony.conferencing.property.ConnectionVideo") && "com.ibm.telephony.conferencing.property.Connection.Connected".equals(property.getValue()) && conference != null) {
		    	if(conference instanceof DefaultConference){
		    		((DefaultConference)conference).setIsVideo();
		    	}
		    }
		}
		
		// Set the Talking property to false in the following conditions
		if ((property.getName().equals("com.ibm.telephony.conferencing.property.Muted") && property.getValue().equals("com.ibm.telephony.conferencing.property.Muted.UnMuted") == false) || 
		    (property.getName().equals("com.ibm.telephony.conferencing.property.Silenced") && property.getValue().equals("com.ibm.telephony.conferencing.property.Muted.Unsilenced") == false)) {
			// The recursion ends after one step: Talking=false matches none of the conditions
			// above or below, so it is stored directly. For example, Muted set to anything but
			// UnMuted stores Muted and then Talking=false.
			setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType", "com.ibm.telephony.conferencing.property.Talking", "false", true));
		} else if (property.getName().equals("com.ibm.telephony.conferencing.property.Connection") && property.getValue().equals("com.ibm.telephony.conferencing.property.Connection.Disconnected")) {
			// When disconnected, reset talking, mute and silence state.
			setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType", "com.ibm.telephony.conferencing.property.Talking", "false", true));
			// Each reset value set here is the neutral one, so none of these calls triggers a
			// further reset. The disconnect cascade ends after these five calls.
			setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType", "com.ibm.telephony.conferencing.property.Muted", "com.ibm.telephony.conferencing.property.Muted.UnMuted"));
			setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType", "com.ibm.telephony.conferencing.property.Silenced", "com.ibm.telephony.conferencing.property.Muted.Unsilenced"));
			// Video
			setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType", "com.ibm.telephony.conferencing.property.SilencedVideo", "com.ibm.telephony.conferencing.property.Muted.Unsilenced"));
			setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType", "com.ibm.telephony.conferencing.property.ParticipantDialFailure", "false"));
		} 
	}
	
	/**
	 * @return the delegate object of this user
	 */
	public Object getDelegate() {
		return delegate;
	}

	/**
	 * @param object the delegate object of this user
	 */
	public void setDelegate(Object object) {
		delegate = object;
	}

	public int getClientVersion() {
		return clientVersion;
	}
	
	public void setClientVersion(int clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getClientVersionString() {
		return clientVersionString;
	}
	
	public void setClientVersionString(String clientVersionString) {
		this.clientVersionString = clientVersionString;
	}
	
	public boolean isSipTrunkingEndpoint()
	{
		return sipTrunkingEndpoint;
	}
	
	public void setSipTrunkingEndpoint(boolean sipTrunkingEndpoint)
	{
		this.sipTrunkingEndpoint = sipTrunkingEndpoint;
	}
}
