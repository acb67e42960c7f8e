/*
 * Supplies do-nothing bodies for conference model listener callbacks, so a subclass overrides only
 * the events it handles. ConfSendFailedRelay, for example, overrides just sendFailed and lets
 * every other event pass silently.
 */
package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.core.types.STUser;

public class ConfModelAdapter
  implements ConfModelListener
{
  public void switchToMeeting()
  {
  }

  public void userLeft(STUser user)
  {
  }

  public void toFront()
  {
  }

  public void setVisible(boolean visible)
  {
  }

  public void encryptionModeChanged(boolean encrypted)
  {
  }

  public void messageReceived(ChatMessage message)
  {
  }

  public void sendFailed(int reason)
  {
  }

  public void userEntered(STUser user)
  {
  }

  public void enableSendMessage(boolean enable)
  {
  }

  public void invitationDeclined(STUser user, int reason)
  {
  }

  public void responseCleared(STUser user)
  {
  }

  public void responseStarted(STUser user)
  {
  }
}
