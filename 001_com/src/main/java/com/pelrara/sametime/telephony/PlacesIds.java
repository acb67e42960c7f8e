package com.pelrara.sametime.telephony;

//
// CONSTANTS //
//
public interface PlacesIds {


    /** Used for putting/getting STAttributes on/from the place */
    int CONFERENCE_ACTIVITY = 38101;

    // the attributes supported on the place
    int CONFERENCE_INFO_ATTRIBUTE             = 23123;
    /**
     * Shares the value 23124 with CONFERENCE_TOLL_NUMBERS_ATTRIBUTE, so an attribute id alone does
     * not say which of the two meanings applies.
     */
    int CONFERENCE_INFO_STATE_ATTRIBUTE       = 23124;
    int CONFERENCE_DOCUMENT_ATTRIBUTE         = 23125;
    int CONFERENCE_INITIAL_ROSTER_ATTRIBUTE   = 23126;
    int CONFERENCE_INFO_EX_ATTRIBUTE          = 23127;

    /** Possible values for the CONFERENCE_INFO_STATE_ATTRIBUTE */
    int CONFERENCE_INFO_STATE_VALID        = 0;
    /**
     * Values run 0 to 5 with no gaps; a new state needs the next free number so existing values
     * keep their meaning.
     */
    int CONFERENCE_INFO_STATE_PROCESSING   = 1;
    int CONFERENCE_INFO_STATE_INVALID      = 2;
    int CONFERENCE_INFO_STATE_EMPTY        = 3;
    int CONFERENCE_INFO_STATE_LOOKUP_FAILED= 4;
    int CONFERENCE_INFO_STATE_VALID_EX = 5;

    /** The current config info */
    int CONFIG_ATTRIBUTE = CONFERENCE_INFO_ATTRIBUTE;
    /** The Conferences */
    int CONFERENCE_TOLL_NUMBERS_ATTRIBUTE               = 23124;
    /**
     * Ids 23124 to 23127 overlap the conference info attributes above; ids from 23128 onward do
     * not overlap them.
     */
    int CONFERENCE_TOLL_FREE_NUMBERS_ATTRIBUTE          = 23125;
    int CONFERENCE_PARTICIPANT_PASSCODE_ATTRIBUTE       = 23126;
    int CONFERENCE_MODERATOR_PASSCODE_ATTRIBUTE         = 23127;
    int CONFERENCE_CONNECTION_STATE_ATTRIBUTE           = 23128;
    int CONFERENCE_MUTE_STATE_ATTRIBUTE                 = 23129;
    int CONFERENCE_LOCK_STATE_ATTRIBUTE                 = 23130;
    int CONFERENCE_PARTICIPANT_COUNT_ATTRIBUTE          = 23131;
    int CONFERENCE_BIND_STATE_ATTRIBUTE                 = 23132;
    int CONFERENCE_FEATURES_ATTRIBUTES                  = 23133;
    int CONFERENCE_AUX_NUMBERS_ATTRIBUTE                = 23134;
    /**
     * Version of the activity
     */
    int ACTIVITY_VERSION = 23135;
    
    /** Attribute value constant for CONFERENCE_BIND_STATE_ATTRIBUTE */
    int CONFERENCE_BIND_STATE_BOUND   = 0;
    int CONFERENCE_BIND_STATE_UNBOUND = 1;

    // the messages supported for members
    int MUTE_USER_MESSAGE                   = 500;
    /**
     * Message ids run in sequence from 500; responses share the same range as requests.
     */
    int ASSOCIATE_EXTERNAL_USER_MESSAGE     = 501;
    int RENAME_EXTERNAL_USER_MESSAGE        = 502;
    int DIAL_USER_MESSAGE                   = 503;
    int HANGUP_USER_MESSAGE                 = 504;
    int DIAL_ME_MESSAGE                     = 505;
    int DIAL_USER_RESPONSE                  = 506;
    int DIAL_ME_RESPONSE                    = 507;
    int MUTE_ALL_USERS_MESSAGE              = 508;
    int INCREASE_USER_VOICE_LEVEL_MESSAGE   = 509;
    int DECREASE_USER_VOICE_LEVEL_MESSAGE   = 510;
    int LOCK_CONFERENCE_MESSAGE             = 511;
    int DIAL_REGISTERED_USER_MESSAGE        = 512;
    int SET_CONFERENCE_PROPERTY_MESSAGE     = 513;
    int SET_USER_PROPERTY_MESSAGE           = 514;
    int DIAL_REGISTERED_USER_EXTENDED_MESSAGE = 515;
    /**
     * Version string that travels with message 515; it is kept separate from the message id so the
     * payload format can change without a new id.
     */
    String DIAL_REGISTERED_USER_EXTENDED_MESSAGE_VERSION = "1.0";
    int MEDIA_CONTROL_MESSAGE = 516;
    String MEDIA_CONTROL_MESSAGE_VERSION = "1.0";
    //
    /** Constant for the Moderator role */
    int MODERATOR = 3;
    /**
     * Per-user attribute ids, separate from the place attribute range.
     */
    int USER_PIN_ATTRIBUTE = 1621;
    int USER_PHONE_NUMBERS = 1622;
    int USER_LOCALE        = 1623;
    int USER_DIAL_ENABLED  = 1624;

    //
    // Conference Member Attributes
    //
    int TALKING_STATE_ATTRIBUTE = 21;
    /**
     * Member attribute ids are small numbers, distinct from the place attribute ids.
     */
    int CONNECTION_STATE_ATTRIBUTE = 22;
    int VOICE_LEVEL_ATTRIBUTE = 23;
    // talking state

    int TALKING_STATE_TALKING = 1;
    int TALKING_STATE_MUTED = 2;
    int TALKING_STATE_NOTTALKING = 3;

    // connection state
    int CONNECTION_STATE_MATCHED = 1;
    /**
     * Connection state values run 1 to 5; zero is not used.
     */
    int CONNECTION_STATE_BRIDGE_ONLY = 2;
    int CONNECTION_STATE_MRC_ONLY = 3;
    int CONNECTION_STATE_UNKNOWN = 4;
    int CONNECTION_STATE_CONNECTING = 5;

    // starting id for the property attributes created by the PropertyManager
    int START_PROPERTIES_ATTRIBUTE_ID = 0xFF00;

    // message type used to send response errors to a place user
    int RESPONSE_ERROR_MESSAGE = 737373;
}
