package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.constants.MeetingTypes;

import java.util.Vector;

/**
 * Maps meeting types to the place activities (Integer ids) they need, and back.
 */
public class ChatConstants {

    /**
     * Activity ids, put into the vectors as Integers; getMeetingType matches them by equals.
     */
    static final int CHAT = 37126;
    static final int AUDIO = 37123;
    static final int VIDEO = 37124;
    static final int SHARE = 37122;
    static final int WHITEBOARD = 37121;
    static final int QUESTIONS = 37130;
    static final int URL_PUSH = 37129;
    static final int AUDIO_BRIDGE = 38101;

    /**
     * The activities of a meeting type; with withChat the chat activity comes first even for
     * a meeting that is not a chat.
     */
    public static Vector getActivities(MeetingTypes type, boolean withChat) {
        Vector v = new Vector();
        // For example, ST_VIDEO_MEETING with withChat false gives [AUDIO, VIDEO], which is [37123,
        // 37124].
        if (withChat || type.equals(MeetingTypes.ST_CHAT_MEETING))
            v.addElement(new Integer(CHAT));
        if (type.equals(MeetingTypes.ST_AUDIO_MEETING) || type.equals(MeetingTypes.ST_AUDIO_CALL)
                || type.equals(MeetingTypes.ST_VIDEO_MEETING))
            v.addElement(new Integer(AUDIO));
        if (type.equals(MeetingTypes.ST_VIDEO_MEETING))
            v.addElement(new Integer(VIDEO));
        if (type.equals(MeetingTypes.ST_SHARE_MEETING) || type.equals(MeetingTypes.ST_COLLABORATION_MEETING))
            v.addElement(new Integer(SHARE));
        if (type.equals(MeetingTypes.ST_COLLABORATION_MEETING))
            v.addElement(new Integer(WHITEBOARD));
        // A collaboration meeting gives [SHARE, WHITEBOARD, QUESTIONS, URL_PUSH]; add withChat and
        // CHAT leads the list.
        if (type.equals(MeetingTypes.ST_SHARE_MEETING) || type.equals(MeetingTypes.ST_COLLABORATION_MEETING)) {
            v.addElement(new Integer(QUESTIONS));
            v.addElement(new Integer(URL_PUSH));
        }
        if (type.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING))
            v.addElement(new Integer(AUDIO_BRIDGE));
        return v;
    }

    /**
     * The meeting type that holds all the given activities: the audio bridge, then whiteboard
     * (collaboration), sharing, video and audio; a chat when none of them is asked for.
     */
    public static MeetingTypes getMeetingType(Vector activities) {
        // A null list is a chat, the same as a list holding none of the ids checked below.
        if (activities == null)
            return MeetingTypes.ST_CHAT_MEETING;
        // The first match wins, so [AUDIO, VIDEO] gives a video meeting. An audio call's [AUDIO]
        // comes back as ST_AUDIO_MEETING, not ST_AUDIO_CALL.
        if (activities.contains(new Integer(AUDIO_BRIDGE)))
            return MeetingTypes.ST_AUDIOBRIDGE_MEETING;
        if (activities.contains(new Integer(WHITEBOARD)))
            return MeetingTypes.ST_COLLABORATION_MEETING;
        if (activities.contains(new Integer(SHARE)))
            return MeetingTypes.ST_SHARE_MEETING;
        if (activities.contains(new Integer(VIDEO)))
            return MeetingTypes.ST_VIDEO_MEETING;
        if (activities.contains(new Integer(AUDIO)))
            return MeetingTypes.ST_AUDIO_MEETING;
        return MeetingTypes.ST_CHAT_MEETING;
    }
}
