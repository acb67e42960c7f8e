/*
 * Callbacks through which a conference model pushes changes to its views: incoming messages,
 * people entering or leaving, per-user response notices, send enabling and failures, declined
 * invitations, a switch to a meeting, enabled tools, window requests and encryption changes.
 * ConfPanel implements it to drive its transcript, people list and send field.
 */
package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.chatui.ServerAttributes;
import com.pelrara.sametime.core.types.STUser;

public abstract interface ConfModelListener
{
  public abstract void messageReceived(ChatMessage message);

  public abstract void userEntered(STUser user);

  public abstract void userLeft(STUser user);

  public abstract void responseStarted(STUser user);

  public abstract void responseCleared(STUser user);

  public abstract void enableSendMessage(boolean enable);

  public abstract void invitationDeclined(STUser user, int reason);

  public abstract void switchToMeeting(MeetingInfo meetingInfo);

  public abstract void toolsEnabled(ServerAttributes toolsInfo);

  public abstract void toFront();

  public abstract void setVisible(boolean visible);

  public abstract void sendFailed(int reason);

  public abstract void encryptionModeChanged(boolean encrypted);
}
