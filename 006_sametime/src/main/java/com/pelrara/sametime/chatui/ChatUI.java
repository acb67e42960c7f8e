/*
 * Declares the component interface through which callers open one-to-one, conference and meeting
 * chats, invite people to meetings, ask which media features are enabled, and set how chat windows
 * react to new messages and cascade. It only declares methods and constants; behaviour belongs to
 * implementing classes.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.places.Place;

import java.util.Vector;

/**
*The ChatUI class provides access to the Sametime chatting services.
*/

public interface ChatUI extends STCompApi {
	/**
	 * Component name and version, available as constants without an instance.
	 */
	public static final String COMP_NAME = "com.pelrara.sametime.chatui.ChatUIComp";
	public static final String COMP_VERSION = "2.0.0";
	/**
	 * Int codes for the two cascade directions; setCascadingDirection and getCascadingDirection
	 * take and return a plain int, so nothing here limits them to these values.
	 */
	public static final int CASCADE_LEFT = 0;
	public static final int CASCADE_RIGHT = 1;
	
	public void addMeetingListener(MeetingListener inListener);

	public void removeMeetingListener(MeetingListener inListener);

	public void createMeeting(MeetingTypes mtType, String meetingTitle,
					String categoryName, boolean useVoiceChat, STUser[] notifyUserArray);

	/**
	 * Overload keyed by chat name and a recipient Vector rather than a meeting type, taking an
	 * encryption level instead of a voice chat flag.
	 */
	public void createMeeting(String chatName, Vector recipientsVec,
					String htmlQuestion, STUser[] notifyUserArray, EncLevel encryptLevel);

	public void inviteToMeeting(MeetingInfo mInfo, Place confPlace,
 		 String chatName, STUser[] knownMembers, boolean listAllMembers,
		 boolean createAnonymousChat);

	public void createConferenceChat(String topic, String categoryName,
					boolean createPublic, STUser[] userArray);

	/**
	 * Two ways to open a one-to-one chat: by user id string or by a user object.
	 */
	public void create1On1Chat(String userID);

	public void create1On1ChatById(STUser user);

	public void addUrlClickListener(UrlClickListener listener);

	public void removeUrlClickListener(UrlClickListener listener);

	public boolean isVideoEnabled();

	public boolean isAudioBridgeEnabled();

	public boolean isAudioEnabled();

	public boolean isAppShareEnabled();

	public boolean isWhiteBoardEnabled();

	public boolean isMeetingEnabled();

	public String getMeetingURL();

	public int getSSLPort();

	public void setToFrontOnMessage(boolean toFront);

	public boolean getToFrontOnMessage();

	public void setBlinkOnMessage(boolean blink);

	public boolean getBlinkOnMessage();

	public void setBeepOnMessage(boolean beep);

	public boolean getBeepOnMessage();

	public void setCascadingDirection(int direction);

	public int getCascadingDirection();

	public ChatFactory getChatFactory();

	public void setChatFactory(ChatFactory chatFactory);

}
