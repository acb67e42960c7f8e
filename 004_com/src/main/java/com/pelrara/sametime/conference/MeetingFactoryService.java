/*
 * Declares the component name the meeting factory registers under, a MEETING_MODERATOR constant,
 * and methods for resource settings, the applet instance and factory listeners.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.MeetingFactoryListener;

public interface MeetingFactoryService {
    public static final String COMP_NAME = new String("Sametime Meeting Service");
    public static final int    MEETING_MODERATOR = 9005;

    public String getResourcePath();
    public String getResourceNamespace();
    public Object getAppletInstance();

    public void addMeetingFactoryListener(MeetingFactoryListener listener);
    public void removeMeetingFactoryListener(MeetingFactoryListener listener);
}
