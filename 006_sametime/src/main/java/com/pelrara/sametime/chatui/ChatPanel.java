/*
 * Wraps one chat view in an AWT panel that holds either a one-to-one IM view or a conference view,
 * and forwards editing, clipboard, sending and listener calls to whichever view is active, as
 * chosen by the inConference flag. The two constructors pick the starting view and register this
 * panel with the chat model. switchToConference moves from the IM view to a new conference view,
 * carries over the text modifier, the edit listeners read back from the IM view and the chat area
 * listeners kept here, then lays the panel out again.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.conf.ConfPanel;
import com.pelrara.sametime.chatui.im.ImPanel;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.guiutils.chat.ChatSendField;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.util.Vector;

public class ChatPanel extends Panel implements ChatModelListener {
	/**
	 * Selects which cast the forwarding methods apply to activePanel: true means ConfPanel, false
	 * means ImPanel, so it must change together with activePanel.
	 */
	private boolean inConference = false;
	private Panel activePanel = null;
	private ChatModel chatModel = null;
	/**
	 * Kept so a conference view created later gets the same modifier; stays null until
	 * setTextModifier is called.
	 */
	private TextModifier textModifier = null;
	/**
	 * Local record of chat area listeners, needed because switchToConference builds a fresh view
	 * and must attach them again; edit listeners are not kept here but read back from the IM view.
	 */
	private Vector chatAreaListeners = new Vector();

	public void switchToMeeting(MeetingInfo meetingInfo) {
	}
	
	public void switchToConference() {
		// The listeners must be read before activePanel is replaced, and the cast means this works
		// only while the IM view is active.
		Vector chatEditListeners = ((ImPanel)activePanel).getChatEditListeners();
		// Flag and panel are both updated before addChatEditListener runs below, so those calls
		// reach the new ConfPanel.
		inConference = true;
		activePanel = new ConfPanel(chatModel);
		((ConfPanel)(activePanel)).setTextModifier(textModifier);
		for(int i=0; i < chatEditListeners.size(); i++)
			addChatEditListener(((ChatEditListener)chatEditListeners.elementAt(i)));

		for(int i=0; i < chatAreaListeners.size(); i++)
		{
			ChatAreaListener tempListener = (ChatAreaListener)(chatAreaListeners.elementAt(i));
			((ConfPanel)(activePanel)).addChatAreaListener(tempListener);
		}
		rebuildLayout();
	}

	public void setVisible(boolean flag) {
		if(inConference)
			((ConfPanel)(activePanel)).setVisible(flag);
		else
			((ImPanel)(activePanel)).setVisible(flag);
	}
	
	public void requestFocus() {
		activePanel.requestFocus();
	}
	/**
	 * Replaces whatever child is shown with activePanel in the centre of a BorderLayout; validate
	 * lays the container out again so the new view appears.
	 */
	private void rebuildLayout(){
		this.removeAll();
		this.setLayout(new BorderLayout());
		this.add(activePanel, BorderLayout.CENTER);
		this.validate();
	}

	public void addChatAreaListener(ChatAreaListener chatAreaListener)
	{
		if(inConference)
			((ConfPanel)activePanel).addChatAreaListener(chatAreaListener);
		else
			((ImPanel)activePanel).addChatAreaListener(chatAreaListener);

		// Vector allows duplicates, so adding the same listener twice stores it twice, and
		// removeElement drops only the first occurrence.
		chatAreaListeners.addElement(chatAreaListener);
	}

	public void removeChatAreaListener(ChatAreaListener chatAreaListener)
	{
		if(inConference)
			((ConfPanel)activePanel).removeChatAreaListener(chatAreaListener);
		else
			((ImPanel)activePanel).removeChatAreaListener(chatAreaListener);

		chatAreaListeners.removeElement(chatAreaListener);
	}

	public ChatSendField getChatSendField() {
		if(inConference)
			return((ConfPanel)activePanel).getChatSendField();
		else
			return((ImPanel)activePanel).getChatSendField();
	}

	public void addChatEditListener(ChatEditListener chatEditListener) {
		if(inConference)
			((ConfPanel)activePanel).addChatEditListener(chatEditListener);
		else
			((ImPanel)activePanel).addChatEditListener(chatEditListener);
	}
	public void removeChatEditListener(ChatEditListener chatEditListener) {
		if(inConference)
			((ConfPanel)activePanel).removeChatEditListener(chatEditListener);
		else
			((ImPanel)activePanel).removeChatEditListener(chatEditListener);
	}
	public void clearAll() {
		if(inConference)
			((ConfPanel)activePanel).clearAll();
		else
			((ImPanel)activePanel).clearAll();
	}
	public void copy() {
		if(inConference)
			((ConfPanel)activePanel).copy();
		else
			((ImPanel)activePanel).copy();
	}
	public void paste() {
		if(inConference)
			((ConfPanel)activePanel).paste();
		else
			((ImPanel)activePanel).paste();
	}
	public void cut() {
		if(inConference)
			((ConfPanel)activePanel).cut();
		else
			((ImPanel)activePanel).cut();
	}
	public void setTextModifier(TextModifier textModifier) {
		this.textModifier = textModifier;
		if(inConference)
			((ConfPanel)activePanel).setTextModifier(textModifier);
		else
			((ImPanel)activePanel).setTextModifier(textModifier);
	}

	public void sendAllText() {
		if(inConference)
			((ConfPanel)activePanel).sendAllText();
		else
			((ImPanel)activePanel).sendAllText();
	}

	/**
	 * Passes a throwaway flag, so callers of this form keep external users and cannot learn
	 * whether any were present.
	 */
	public STUser[] getSelectedUsers() {
		return(getSelectedUsers(false, new STBoolean(false)));
	}

	public STUser[] getSelectedUsers(boolean ignoreExternalUsers, STBoolean externalUsersExist) {
	  STUser[] users = null;
		if(inConference) {
			users = ((ConfPanel)activePanel).getSelectedUsers();
			// Example: three selected users with one external give a two-element array and set
			// externalUsersExist to true; the flag is only ever set, so the caller's starting
			// value remains when none are external.
			if(ignoreExternalUsers) {
				// then reassemble users from non-external guys...
				Vector tempUsers = new Vector();
				for(int i=0; i < users.length; i++) {
					if(!(users[i].isExternalUser()))
						tempUsers.addElement(users[i]);
					else //say the external users exist
						externalUsersExist.setValue(true);
				}
				users = new STUser[tempUsers.size()];
				tempUsers.copyInto(users);
			}
		}
		else {
			// In IM mode the only user is the chat model's partner, and both arguments are
			// ignored.
			users = new STUser[1];
			users[0] = chatModel.getPartner();
		}
		return(users);
	}

	public ChatPanel(ChatModel chatModel, boolean useScrollablePane, String fontName)
	{
		// create ImPanel...
		inConference = false;
		activePanel = new ImPanel(chatModel, useScrollablePane, fontName);
		this.chatModel = chatModel;
		chatModel.addChatModelListener(this);
		rebuildLayout();
	}

	public ChatPanel(ChatModel chatModel)
	{
		// create ConfPanel...
		inConference = true;
		// Starts directly in conference mode, with no scrolling or font options and no text
		// modifier.
		activePanel = new ConfPanel(chatModel);
		this.chatModel = chatModel;
		chatModel.addChatModelListener(this);
		rebuildLayout();
	}
}
