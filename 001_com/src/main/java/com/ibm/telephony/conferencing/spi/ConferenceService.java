package com.ibm.telephony.conferencing.spi;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import com.ibm.telephony.conferencing.spi.event.ConferenceServiceListener;

import java.util.List;
import java.util.Properties;

/**
 * The interface of the main operations performed against a Conference Service implementation. 
 */

public interface ConferenceService {

    /**
     * audio media
     */
    int MEDIA_AUDIO                   = 0x01;

    /**
     * video media
     */
    int MEDIA_VIDEO                   = 0x02;

    /**
     * Dial flag for audio only call
     */
    int MEDIA_FLAG_VALUE_AUDIO_ONLY   = 0x01;
    
    /**
     * Dial flag for video only call
     */
    int MEDIA_FLAG_VALUE_VIDEO_ONLY   = 0x02;
    
    /**
     * Dial flag for audio and video call
     */
    int MEDIA_FLAG_VALUE_AUDIO_VIDEO  = 0x03;
    
    /**
     * stop the media
     */
    int MEDIA_CONTROL_STOP            = 0x01;
    
    /**
     * start the media
     */
    int MEDIA_CONTROL_START           = 0x02;
    
    /**
	 * Configuration property holding the total number of users that can be in any one conference. 
     */
    String MAX_CONFERENCE_USERS_PROPERTY = "MaximumConferenceUsers";

    /**
     * Configuration property holding the number of only audio users that can be in any one conference.
     */
    String MAX_AUDIO_CONFERENCE_USERS_PROPERTY = "MaximumAudioConferenceUsers";

    /**
     * Configuration property holding the number of video users that can be in any one conference.
     */
    String MAX_VIDEO_CONFERENCE_USERS_PROPERTY = "MaximumVideoConferenceUsers";

    /**
     * This method is called during initialization. 
     * 
     * @param context A ConferenceServiceContext object to be used to access conference services
     * services made available by the underlying environment. 
     * @param config Configuration properties to be used by the implementation of this interface.
     */
    void init(ConferenceServiceContext context, Properties config);

    /**
     * This method is called during the startup. 
     */
    void start();
    
    /**
     * This method is called during the shutdown.
     */
    void stop();

    /**
     * Returns true when conference services are available.
     * 
     * @return returns whether conferencing is available
     */
    boolean isAvailable();

	/**
	 * Method getConfiguration
	 * 
	 * @param responseHandler ConferenceResponseHandler
	 */
	public void getConfiguration(ConferenceResponseHandler responseHandler);

	/**
	 * Method validateConference.
	 * 
	 * @param login Contains the information needed for server login and user authentication
	 * @param place_id Conference place ID to validate
	 * @param responseHandler ConferenceResponseHandler
	 */
	public void validateConference(Login login, String place_id, ConferenceResponseHandler responseHandler);
	
	/**
	 * Method createConference.
	 * 
	 * @param login Contains the information needed for server login and user authentication
	 * @param place_id the place id for which to create a conference
	 * @param responseHandler ConferenceResponseHandler
	 */
	public void createConference(final Login login, String place_id, ConferenceResponseHandler responseHandler);
	
	/**
	 * Method deleteConference.
	 *
	 * @param login
	 * @param place_id
	 * @param responseHandler
	 */
	public void deleteConference(Login login, String place_id, ConferenceResponseHandler responseHandler);

	/**
	 * Method editConference.
	 *
	 * @param place_id Unique conference place ID
	 * @param description Conference description
	 * @param responseHandler ConferenceResponseHandler
	 */
	public void editConference(Login login, String place_id, String description, ConferenceResponseHandler responseHandler);
	
	/**
	 * Registers a user with the given place ID.
	 * @param place_id Conference place ID
	 * @param userName Name of the user to register
	 */
	public void registerUser(Login login, String place_id, String userName, String pin, String registrationURL, ConferenceResponseHandler responseHandler);

    /**
     * Removes the user with the given name out of a conference.
     * 
     * @param login
     * @param place_id Conference place ID
     * @param userName Name of the registered user
     */
    public void unregisterUser(Login login, String place_id, String userName, ConferenceResponseHandler responseHandler);
    
    /**
     * Method startConferenceControl.
     */
    public void startConferenceControl(Login login, String place_id, List valid_participants, ConferenceResponseHandler responseHandler);

    /**
     * Method stopConferenceControl.
     */
    public void stopConferenceControl(Conference conference, ConferenceResponseHandler responseHandler);
    
    /**
     * Set a property associated with a conference.
     */
    public void setConferenceProperty(Conference conference, Property property, ConferenceResponseHandler responseHandler);

    /**
     * Makes the server dial the given dialString and connects this newly created User object with this connection.
     * @param user The User object that is making to the ConferenceServer
     * @param dialString The string to dial.
     */
    public void dial(User user, String dialString, String supplementaryDialString, ConferenceResponseHandler responseHandler);

    /**
     * Makes the server dial the given dialString and connects this newly created User object with this connection.
     * @param user The User object that is making to the ConferenceServer
     * @param dialString The address to dial.
     * @param script to be sent to the IVR.
     * @param mediaFlags Indicate the type of connection that should be established.
     */
    public void dialExtended(User user, String dialString, String script, int mediaFlags, ConferenceResponseHandler responseHandler);

    /**
     * Associates a user object with another user object.
     * @param user
     * @param associatedUser the user to associate with
     */
    public void associate(User user, User associatedUser, ConferenceResponseHandler responseHandler);


    /**
     * Disconnect a user
     * @param user The user to disconnect.
     */
    public void disconnectUser(User user, ConferenceResponseHandler responseHandler);


    /**
     * Set a property associated with a user
     * @param user
     * @param property
     */
    public void setUserProperty(User user, Property property, ConferenceResponseHandler responseHandler);

	/**
	 * Method mediaControl.
	 */
	public void mediaControl(User user, int mediaType, int control, ConferenceResponseHandler responseHandler);
    
    // Conference Service event handling.
    public void addConferenceServiceListener(ConferenceServiceListener l);
    /**
     * Audio and video are separate bits, so an audio and video dial flag is the OR of the two:
     * 0x01 | 0x02 = 0x03. MEDIA_AUDIO and MEDIA_VIDEO give the media type for mediaControl, and
     * the MEDIA_CONTROL values say whether that media is stopped or started. The three
     * MaximumConferenceUsers, MaximumAudioConferenceUsers and MaximumVideoConferenceUsers keys are
     * read from the config given to init. A service gets init once with its context and config,
     * then start, then stop. Every request returns its outcome through a
     * ConferenceResponseHandler, so callers must not treat the return from a call as completion.
     */
    public void removeConferenceServiceListener(ConferenceServiceListener l);
}
