/*
 * Carries the result of one conferencing request back to the client: a type code from the
 * constants below, optional error code and text, and whichever payload fields the producer fills
 * in. The producer creates it with a type, sets payload through setters, then calls deliver, which
 * switches on the type and invokes the matching ConferenceResponseHandler callback with this same
 * object. The handler reads the payload back through the getters, so only fields set before
 * deliver are visible to it.
 */
package com.ibm.telephony.conferencing.event;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.PropertyContainer;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.User;

import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class ConferenceResponse {

	private static Logger logger = Logger.getLogger(ConferenceResponse.class.getName());
	/**
	 * Type codes are set by the creator and switched on in deliver; the values are not contiguous,
	 * and GET_TURN_AUTH_TOKEN_EVENT (20) is declared after 21.
	 */
	public static final int REGISTER_USER_EVENT = 1;
	public static final int UNREGISTER_USER_EVENT = 2;
	public static final int DISCONNECT_USER_EVENT = 3;
	public static final int VALIDATE_CONFERENCE_EVENT = 4;
	public static final int CREATE_CONFERENCE_EVENT = 5;
	public static final int EDIT_CONFERENCE_EVENT = 6;
	public static final int CANCEL_CONFERENCE_EVENT = 8;
	public static final int START_CONFERENCE_CONTROL_EVENT = 9;
	public static final int STOP_CONFERENCE_CONTROL_EVENT = 10;
	public static final int DIAL_EVENT = 12;
	public static final int ASSOCIATE_EVENT = 13;
	public static final int SET_PROPERTY_EVENT = 14;
	public static final int REQUEST_FAILED_EVENT = 15;
	public static final int GET_CONFIGURATION_EVENT = 16;
	public static final int GET_SERVICE_PROVIDERS_EVENT = 17;
	/**
	 * DIAL_EXTENDED_EVENT and MEDIA_CONTROL_EVENT have no case in deliver, so a response of either
	 * type reaches no handler method.
	 */
	public static final int DIAL_EXTENDED_EVENT = 18;
	public static final int MEDIA_CONTROL_EVENT = 19;
	public static final int GET_VIDEO_ROOMS_EVENT = 21;
	public static final int GET_TURN_AUTH_TOKEN_EVENT = 20;
	
	/**
	 * Set only at construction; no setter exists, so deliver always dispatches on the
	 * constructor's value.
	 */
	private int type = 0;	
	/**
	 * Both error fields stay null unless the three-argument constructor supplies them.
	 */
	private String errorCode = null;
	private String errorText = null;
	/**
	 * Payload fields start null or zero; each setter stores the given reference as is, and the
	 * matching getter returns it unchanged.
	 */
	private User user = null;
	private String userName = null;
	private String userRole = null;
	private String userPin = null;
	private Conference conference = null;
	private SipConference sipConference = null;
	private String conferenceId = null;
	private String conferenceDocument = null;
	private PropertyContainer propertyContainer = null;
	private Property property = null;
	private String dialEndpoint = null;
	private String videoEndpoint = null;
	/**
	 * Both flags stay 0 until setControlFlag or setMediaFlag is called.
	 */
	private int mediaControlFlag = 0;
	private int mediaFlag = 0;
	private Properties configuration = null;
	private List serviceProviderIds = null;

	/**
	 * Backs getTurnAuthToken and setTurnAuthToken.
	 */
	private Properties turnAuthTokan = null;
	
	/**
	 * Backs setUserRoomList and getUserRoomList; stays null until set.
	 */
	private String roomList;
	
	public ConferenceResponse(int type)
	{
		this.type = type;
	}
	
	/**
	 * Chains to the one-argument constructor so the type is set the same way, then adds the error
	 * details, either of which may be null.
	 */
	public ConferenceResponse(int type, String errorCode, String errorText)
	{
		this(type);
		this.errorCode = errorCode;
		this.errorText = errorText;
	}
	
	public String getErrorCode()
	{
		return this.errorCode;
	}
	
	public String getErrorText()
	{
		return this.errorText;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public String getUserRole()
	{
		return userRole;
	}
	
	public String getUserPin()
	{
		return userPin;
	}
	
	public String getConferenceId()
	{
		return conferenceId;
	}
	
	public Conference getConference()
	{
		return conference;
	}
	
	public SipConference getSipConference()
	{
		return sipConference;
	}
	
	public String getConferenceDocument()
	{
		return conferenceDocument;
	}
	
	public PropertyContainer getPropertyContainer()
	{
		return propertyContainer;
	}
	
	public void setPropertyContainer(PropertyContainer pc)
	{
		propertyContainer = pc;
	}
	
	public Property getProperty()
	{
		return property;
	}
	
	public User getUser()
	{
		return user;
	}

	public void setUser(User newUser)
	{
		user = newUser;
	}
	
	public void setConferenceId(String id)
	{
		conferenceId = id;
	}
	
	public void setConferenceDocument(String doc)
	{
		conferenceDocument = doc;
	}
	
	public void setConference(Conference con)
	{
		conference = con;
	}
	
	public void setSipConference(SipConference con)
	{
		sipConference = con;
	}
	
	public void setProperty(Property prop)
	{
		property = prop;
	}
	
	public void setUserName(String name)
	{
		userName = name;
	}
	
	public void setUserRole(String role)
	{
		userRole = role;
	}
	
	public void setUserPin(String pin)
	{
		userPin = pin;
	}
	
	public String getDialEndpoint()
	{
		return dialEndpoint;
	}
	
	
	public void setDialEndpoint(String endpoint)
	{
		dialEndpoint = endpoint;
	}
	
	public String getVideoEndpoint()
	{
		return videoEndpoint;
	}
	
	
	public void setVideoEndpoint(String endpoint)
	{
		videoEndpoint = endpoint;
	}

	public Properties getConfiguration()
	{
		return configuration;
	}
	
	
	public void setConfiguration(Properties config)
	{
		configuration = config;
	}
	
	public List getServiceProviderIds()
	{
		return serviceProviderIds;
	}
	
	
	public void setServiceProviderIds(List providers)
	{
		serviceProviderIds = providers;
	}
	
	public Properties getTurnAuthToken()
	{
		return turnAuthTokan;
	}
	
	
	public void setTurnAuthToken(Properties turnAuthTokan)
	{
		this.turnAuthTokan = turnAuthTokan;
	}
	
	public int getControlFlag()
	{
		return mediaControlFlag;
	}
	
	public void setControlFlag( int control )
	{
		mediaControlFlag = control;
	}
	
	public int getMediaFlag()
	{
		return mediaFlag;
	}
	
	public void setMediaFlag( int epFlag )
	{
		mediaFlag = epFlag;
	}
	
	/**
	 * Deliver the response to the listener.
	 */
	public void deliver(ConferenceResponseHandler handler)
	{
		// Exactly one handler callback runs per call, picked by type; for example, a response
		// built with type 15 calls requestFailed. The handler must be non-null for any listed
		// type, or the call throws NullPointerException.
		switch (getType())
		{
			case REGISTER_USER_EVENT :
				handler.registerUser(this);
				break;			
			case UNREGISTER_USER_EVENT :
				handler.unregisterUser(this);
				break;			
			case DISCONNECT_USER_EVENT :
				handler.disconnectUser(this);
				break;			
			case VALIDATE_CONFERENCE_EVENT :
				handler.validateConference(this);
				break;			
			case CREATE_CONFERENCE_EVENT :
				handler.createConference(this);
				break;			
			case EDIT_CONFERENCE_EVENT :
				handler.editConference(this);
				break;			
			case CANCEL_CONFERENCE_EVENT :
				handler.cancelConference(this);
				break;			
			case START_CONFERENCE_CONTROL_EVENT :
				handler.startConferenceControl(this);
				break;			
			case STOP_CONFERENCE_CONTROL_EVENT :
				handler.stopConferenceControl(this);
				break;			
			case DIAL_EVENT :
				handler.dial(this);
				break;			
			case ASSOCIATE_EVENT :
				handler.associate(this);
				break;			
			case SET_PROPERTY_EVENT :
				handler.setProperty(this);
				break;			
			case REQUEST_FAILED_EVENT :
				handler.requestFailed(this);
				break;
			case GET_CONFIGURATION_EVENT :
				handler.getConfiguration(this);
				break;
			case GET_SERVICE_PROVIDERS_EVENT :
				handler.getServiceProviders(this);
				break;
			case GET_TURN_AUTH_TOKEN_EVENT :
				handler.getTurnAuthToken(this);
				break;
			case GET_VIDEO_ROOMS_EVENT :
				handler.getVideoRooms(this);
				break;
			// Types 18, 19 and any unknown code end up here and are dropped silently, with no log
			// entry.
			default:
				break;
		}	
	}
	
	/**
	 * Get a string representation of this response object.
	 */
	public String toString()
	{
		// Null error fields print as the text null, so new ConferenceResponse(5) gives " Type: 5
		// Code: null Text: null".
		return " Type: " + getType()
			+ " Code: " + getErrorCode()
			+ " Text: " + getErrorText();
	}
	
	public void setUserRoomList(String roomList)
	{
		// Logs the whole list at FINE level before storing it; this is the only use of the class
		// logger.
		logger.fine("Conference Response . Room List : " + roomList);
		this.roomList = roomList;
	}
	public String getUserRoomList()
	{
		return roomList;
	}
}
