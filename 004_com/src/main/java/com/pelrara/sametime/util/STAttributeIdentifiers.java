package com.pelrara.sametime.util;

/**
    This interface define the static final int objects which represent the ids
    for the meeting, member and activity attributes.
**/
public interface STAttributeIdentifiers
{

    /**
        Attribute Ids for STEnhancedMeeting.
    **/
    public static final int MEETING_NAME = 9001;
    public static final int REQUESTED_ACTIVITIES = 9002;
    public static final int MEETING_STARTUP_MODE = 9004;
    public static final int MEETING_MODERATOR = 9005;
    public static final int VISIBLE_DATA_ACTIVITY = 9007;
    public static final int MEETING_STATE = 9012;
    public static final int IS_MEETING_MODERATED = 9014;



    /**
        Attribute Ids for STEnhancedMeetingMember.
    **/
    public static final int DATA_PERMISSIONS = 1;
    public static final int AV_PERMISSIONS = 2;
    public static final int IS_MODERATOR = 3;
    public static final int IS_SOURCING_APPSHARE = 4;
    public static final int CURRENT_APPSHARE_POOL = 5;
    public static final int AUDIO_RECORDER_STATE = 6;
    public static final int AUDIO_PLAYER_STATE = 7;
    public static final int VIDEO_RECORDER_STATE = 8;
    public static final int VIDEO_PLAYER_STATE = 9;
    public static final int SPEAKER_STATE = 10;
    public static final int USER_CONNECTION_SERVER = 12;
    public static final int USER_MEETING_CONNECTION = 13;
    public static final int CURRENT_APPSHARE_CONTROL_STATE = 15;
    public static final int IS_HAND_RAISED = 16;
    public static final int IS_POTENTIAL_MODERATOR = 17;
    public static final int AUDIO_CONNECTION_STATE = 19;
    public static final int AUDIO_MIC_MUTE_STATE = 20;
    /**
     * Equal to AUDIO_CONNECTION_STATE (19), so these two cannot be told apart by id.
     */
    public static final int BREAKOUT_SESSION_PERMISSIONS = 19;



    /**
        Attribute Ids for STDataActivity
    **/
    public static final int T120_RESOURCE = 1;
    public static final int ACTIVITY_VERSION = 5;

    /**
        Attribute Ids for STAudioActivity
    **/
    public static final int AUDIO_PREROLL_DELAY = 2;
    public static final int AUDIO_FRAMES_PER_PACKET = 3;
    public static final int AUDIO_LOOPBACK = 4;

    /**
        Attribute Ids for STVideoActivity
    **/
    public static final int VIDEO_PREROLL_DELAY = 2;
    public static final int VIDEO_BIT_RATE = 3;


    /**
        Attribute Ids for STWhiteboardActivity
    **/
    public static final int WHITEBOARD_POINTER_ENABLED = 10;
    public static final int WHITEBOARD_SAVE_ENABLED = 11;

    /**
        Attribute Ids for STLatitudeActivity
    **/
    public static final int LATITUDE_CALL_NUMBER = 1;
    public static final int LATITUDE_MEETING_ID = 2;
    public static final int LATITUDE_MEETING_PASSWORD = 3;


    /**
        Meeting StartUp Mode Constants
    **/
    public static final int MEETING_STARTUP_MODE_INSTANT = 1;
    public static final int MEETING_STARTUP_MODE_SCHEDULED =2;


    /**
        STSpeaker State Constants
    **/
    public static final int SPEAKER_STATE_NOT_SPEAKING 	=1;
    public static final int SPEAKER_STATE_SPEAKING	   	=2;
    public static final int SPEAKER_STATE_QUEUED_TO_SPEAK 	=3;


    /**
        Meeting State Attribute Enumeration
    **/
    public static final int MEETING_FINISHED =3;

    /**
        Audio Channel Connectivity Attribute Enumeration
    **/
    public static final int AUDIO_CONNECTION_DISCONNECTED = 0;
    public static final int AUDIO_CONNECTION_CONNECTING = 1;
    public static final int AUDIO_CONNECTION_CONNECTED = 2;

    /**
        Audio Mute Attribute Enumeration
    **/
    public static final int AUDIO_MUTED = 0;
    public static final int AUDIO_UNMUTED = 1;
}
