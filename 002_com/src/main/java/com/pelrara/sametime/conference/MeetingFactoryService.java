package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.MeetingFactoryListener;
import com.pelrara.sametime.util.pac.PACService;

/**
  ** This interface represents the core service
  ** object to clients of Conference Services.  Clients register
  ** MeetingFactoryListener objects with it to be told about meetings.
  */
public interface MeetingFactoryService 
{
  // -- The component name for a MeetingFactoryComp object -- 
  public static final String COMP_NAME = new String("Sametime Meeting Service");
  // -- Meeting moderator value --
  public static final int MEETING_MODERATOR = 9005;
  
  // -- Remove the specified MeetingFactoryListener from the event sink list --
  public abstract void removeMeetingFactoryListener (MeetingFactoryListener l);
  // -- Register the specified MeetingFactoryListener with the event sink list --
    public abstract void addMeetingFactoryListener (MeetingFactoryListener l);

  // -- Get the PAC Support Object -- 
  public abstract PACService getPacSupport();
  // -- Get the Namespace string -- 
  public abstract String getResourceNamespace();
  // -- Get the Resource Path String --
  public abstract String getResourcePath();


}
