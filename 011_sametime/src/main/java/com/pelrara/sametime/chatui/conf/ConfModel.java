/*
 * Defines what a conference chat view needs from its model. This covers the meeting info,
 * participants, transcript and place; sending messages and response started and cleared notices;
 * accepting or declining an invitation and inviting others; upgrading to a meeting; and which
 * audio, video, meeting and view features are enabled. Views register a ConfModelListener to
 * receive its updates. In ConfPanel, a null place selects a plain people list and a non-null place
 * selects a place-bound one.
 */
package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.places.Place;

import java.util.Vector;

public abstract interface ConfModel
{
  /**
   * Encryption level constant shared by conference implementations.
   */
  public static final EncLevel CONF_ENC_LEVEL = EncLevel.ENC_LEVEL_RC2_40;

  public abstract void removeConfModelListener(ConfModelListener listener);

  public abstract MeetingInfo getConfInfo();

  public abstract STUser[] getPeople();

  public abstract ChatMessage[] getChatTranscript();

  public abstract void addConfModelListener(ConfModelListener listener);

  public abstract void sendMessage(String message);

  public abstract void sendResponseStarted();

  public abstract void sendResponseCleared();

  public abstract void closeChat();

  public abstract void declineInvitation();

  public abstract void acceptInvitation();

  public abstract boolean isAudioEnabled();

  public abstract boolean isVideoEnabled();

  public abstract boolean isAudioBridgeEnabled();

  public abstract boolean isMeetingEnabled();

  public abstract boolean isViewEnabled();

  public abstract void requestToFront();

  public abstract void requestShowView(boolean show);

  public abstract void addToTranscript(ChatMessage[] messages);

  public abstract void upgradeToMeeting(Vector activities, boolean upgradeFlag);

  public abstract void autoInviteToConference(STUser user);

  public abstract void inviteToConference(STUser[] users, String inviteText);

  public abstract Place getPlace();

  public abstract boolean isEncrypted();

  public abstract STSession getSession();
}
