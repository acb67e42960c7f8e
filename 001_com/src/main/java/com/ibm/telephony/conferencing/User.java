package com.ibm.telephony.conferencing;

import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;

/**
 * The User interface represents a user in the Conferencing sense.
 * A user, in Conferencing, is not the same thing as a participant
 * in a call.  A user represents a remote member or connection for 
 * a conference.
 *
 */
public interface User extends PropertyContainer
{

	/**
	 * Key of the connection-state property; the four state values below are built by appending a
	 * suffix to it.
	 */
	public static final String CONNECTION_PROPERTY = "com.ibm.telephony.conferencing.property.Connection";

	/**
	 * Each state value is the property key plus a suffix, e.g. CONNECTION_PROPERTY + ".Connected".
	 */
	public static final String DISCONNECTED = CONNECTION_PROPERTY + ".Disconnected";
	public static final String CONNECTING = CONNECTION_PROPERTY + ".Connecting";
	public static final String WAITING = CONNECTION_PROPERTY + ".Waiting";
	public static final String CONNECTED = CONNECTION_PROPERTY + ".Connected";
	
	// User properties
	public static final String CONNECTION_VIDEO_PROPERTY = "com.ibm.telephony.conferencing.property.ConnectionVideo";
	/**
	 * Key of the mute property; UNMUTED and SELF_MUTED are its values.
	 */
	public static final String MUTED_PROPERTY = "com.ibm.telephony.conferencing.property.Muted";
	public static final String UNMUTED = MUTED_PROPERTY + ".UnMuted";
	public static final String SELF_MUTED = MUTED_PROPERTY + ".SelfMuted";
	public static final String SILENCED_PROPERTY = "com.ibm.telephony.conferencing.property.Silenced";
	/**
	 * Unlike the silenced property key, UNSILENCED and SILENCED are built on MUTED_PROPERTY, so
	 * their strings start with the mute key, not the silenced key.
	 */
	public static final String UNSILENCED = MUTED_PROPERTY + ".Unsilenced";
	public static final String SILENCED = MUTED_PROPERTY + ".Silenced";
	
	/**
	 * Video counterparts of the mute and silence keys; they are separate properties from the audio
	 * ones.
	 */
	public static final String MUTED_VIDEO_PROPERTY = "com.ibm.telephony.conferencing.property.MutedVideo";
	public static final String SILENCED_VIDEO_PROPERTY = "com.ibm.telephony.conferencing.property.SilencedVideo";
	/**
	 * Key for the level that getVoiceLevel reports as a float.
	 */
	public static final String VOICE_LEVEL_PROPERTY = "com.ibm.telephony.conferencing.property.VoiceLevel";
	public static final String TALKING_PROPERTY = "com.ibm.telephony.conferencing.property.Talking";
	/**
	 * Key whose value is one of the three user role strings below.
	 */
	public static final String ROLE_PROPERTY = "com.ibm.telephony.conferencing.property.Role";

	/**
	 * Role values are full keys in their own right and are not built from ROLE_PROPERTY.
	 */
	public static final String MODERATOR_USER_ROLE = "com.ibm.telephony.conferencing.property.ModeratorUserRole";
    public static final String PARTICIPANT_USER_ROLE = "com.ibm.telephony.conferencing.property.ParticipantUserRole";
    public static final String LISTEN_ONLY_USER_ROLE = "com.ibm.telephony.conferencing.property.ListenOnlyUserRole";
    
	/**
	 * Further user property keys, each a fixed name under the same property prefix.
	 */
	public static final String DIAL_ENABLED_PROPERTY = "com.ibm.telephony.conferencing.property.DialEnabled";
	public static final String VIDEO_LAYOUT_TYPE_PROPERTY = "com.ibm.telephony.conferencing.property.VideoLayoutType";
	public static final String VIDEO_LAYOUT_ARRANGEMENT_PROPERTY = "com.ibm.telephony.conferencing.property.VideoLayoutArrangement";
	public static final String VIDEO_SHOW_ALWAYS_PROPERTY = "com.ibm.telephony.conferencing.property.VideoShowAlways";
	public static final String APPLICATION_PRESENCE_PROPERTY = "com.ibm.telephony.conferencing.property.ApplicationPresence";
	public static final String AUDIO_SOURCE_IDENTIFIER_PROPERTY = "com.ibm.telephony.conferencing.property.AudioSourceIdentifier";
	public static final String VIDEO_SOURCE_IDENTIFIER_PROPERTY = "com.ibm.telephony.conferencing.property.VideoSourceIdentifier";
	public static final String LOCALE_PROPERTY = "com.ibm.telephony.conferencing.property.Locale";
	public static final String MEDIA_CHANGE_PROPERTY = "com.ibm.telephony.conferencing.property.MediaChange";
	public static final String CLIENT_VERSION = "com.ibm.telephony.conferencing.property.ClientVersion";

	/**
	 * These four keys carry no "_PROPERTY" suffix, but they are property names all the same.
	 */
	public static final String ENDPOINT_IS_COMPUTER = "com.ibm.telephony.conferencing.property.EndpointIsComputer";
	public static final String PARTICIPANT_DIAL_FAILURE = "com.ibm.telephony.conferencing.property.ParticipantDialFailure";
	public static final String PARTICIPANT_DISPLAY_NAME = "com.ibm.telephony.conferencing.property.ParticipantDisplayName";
	public static final String PARTICIPANT_ASSOCIATED_ID = "com.ibm.telephony.conferencing.property.ParticipantAssociatedId";

    /**
     * Pause key; PARTICIPANT_PAUSED and PARTICIPANT_RESUMED are its two values, built by suffix.
     */
    public static final String PARTICIPANT_PAUSE_PROPERTY 	= "com.ibm.telephony.conferencing.property.Pause";
    public static final String PARTICIPANT_PAUSED 			= PARTICIPANT_PAUSE_PROPERTY + ".Paused";
    public static final String PARTICIPANT_RESUMED 			= PARTICIPANT_PAUSE_PROPERTY + ".Resumed";

	/**
	 * Basic user identity and the conference that owns the user.
	 */
	public String getName();

	public String getPin();
    
    public String getRole();

	public Conference getConference();

	/**
	 * Asynchronous requests: the outcome comes back through the given handler, not as a return
	 * value.
	 */
	public void unregister(ConferenceResponseHandler handler)
		throws ConferenceException;

	/**
	 * Dial the user at the specified telephony endpoint. The endpoint is normally
	 * a phone number. The request will be rejected if the user is not a moderator.
	 * @param videoEndpoint can be null.
	 */
	public void dial(String endpoint, String videoEndpoint, ConferenceResponseHandler handler)
		throws ConferenceException;
	
	/**
	 * Dial the user at the specified telephony endpoint. The endpoint is normally
	 * a phone number. The request will be rejected if the user is not a moderator.
	 * @param videoEndpoint can be null.
	 */
	public void dial(String endpoint, String videoEndpoint, int mediaFlag, ConferenceResponseHandler handler)
		throws ConferenceException;

	/**
	 * Disconnect this user from the conference.
	 */
	public void disconnect(ConferenceResponseHandler handler)
		throws ConferenceException;

	/**
	 * Associate this user with another. The request will be rejected if the user is not a
	 * listen-only user or we are not using the companies solution.
	 */
	public void associate(User otherUser, ConferenceResponseHandler handler)
		throws ConferenceException;
		
	/**
	 * Return true is this user is currently connected to
	 * the conference.
	 */
	public boolean isConnected();

	/**
	 * Return true is this user is in the process of
	 * connecting to the conference.
	 */
	public boolean isConnecting();

	/**
	 * Return true is this user is currently talking.
	 */
	public boolean isTalking();

	/**
	 * Return true is this user is currently muted.
	 */
	public boolean isMuted();
	
	/**
	 * Returns true if this user is currently silenced.
	 */
	public boolean isSilenced();

	/**
	 * Return the current voice level of this user.
	 */
	public float getVoiceLevel();
}
