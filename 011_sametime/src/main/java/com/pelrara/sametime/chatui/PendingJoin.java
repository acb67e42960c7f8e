/*
 * Bundles a meeting's info, a user and a join listener into one object whose package-visible
 * fields are filled by the constructor.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.types.STUser;

class PendingJoin
{
  STUser user;
  JoinMeetingListener listener;
  MeetingInfo meetingInfo;

  public PendingJoin(MeetingInfo meetingInfo, STUser user, JoinMeetingListener listener)
  {
    this.user = user;
    this.listener = listener;
    this.meetingInfo = meetingInfo;
  }
}
