/*
 * Watches a places section and, whenever users enter it, passes those users to the meeting
 * handler's leaveOnConflict method; other section events are ignored.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.places.SectionAdapter;
import com.pelrara.sametime.places.SectionEvent;

class MeetingSectionListener extends SectionAdapter
{
  final MeetingHandler meetingHandler;

  public void usersEntered(SectionEvent event)
  {
    this.meetingHandler.leaveOnConflict(event.getUsers());
  }

  MeetingSectionListener(MeetingHandler meetingHandler)
  {
    this.meetingHandler = meetingHandler;
  }
}
