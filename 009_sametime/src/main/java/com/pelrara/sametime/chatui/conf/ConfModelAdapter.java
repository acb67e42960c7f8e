/*
 * Gives each ConfModelListener callback an empty body, covering message, membership, encryption,
 * visibility and tool events. A listener can extend it and override only the callbacks it handles;
 * any event it does not override is accepted and ignored.
 */
package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.chatui.ServerAttributes;
import com.pelrara.sametime.core.types.STUser;

/**
 * Empty implementation of ConfModelListener; subclasses override only the events they need
 */
public class ConfModelAdapter implements ConfModelListener {
	
	public void messageReceived(ChatMessage msg) {};
	
	public void responseStarted(STUser user) {};

	public void responseCleared(STUser user) {};

	public void userEntered(STUser user) {};

	public void userLeft(STUser user) {};

	public void encryptionModeChanged(boolean isEncrypted) {};
	
	public void sendFailed(int code) {};
	
	/**
	 * setVisible and toFront receive the model's requests to show, hide or raise the chat window.
	 */
	public void setVisible(boolean b) {};
	
	public void toFront() {};
	
	public void invitationDeclined(STUser user, int reason) {};
	
	public void enableSendMessage(boolean b) {};
  
    public void switchToMeeting(MeetingInfo meetInfo) {};
    
    public void toolsEnabled(ServerAttributes toolsInfo) {};
}
