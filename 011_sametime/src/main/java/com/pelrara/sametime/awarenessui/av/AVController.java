/*
 * Extends the chat controller with meeting commands. Through an awareness watch list it watches
 * the logged-in server's attributes 9002 and 9003, setting audioAvailable and videoAvailable from
 * their changes and removals and clearing both on logout. These flags, together with a server
 * version check, decide which audio, video, share, collaborate and tools items the popup offers. A
 * chosen command either starts a meeting of the matching type with the selected users or opens a
 * ToolsDialog for them.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

public class AVController extends com.pelrara.sametime.awarenessui.ChatController {

	public AVController(AwarenessModel model) {

		super(model);
		videoAvailable = false;



		// Adds both keys to the service's attribute filter, then creates the watch list whose
		// events AVAttributeListener maps onto the flags.
		AwarenessService service = (AwarenessService) model.getSession().getCompApi("Awareness");

		service.addToAttrFilter(new int[]{9002, 9003});
		watchList = service.createWatchList();
		watchList.addAttrListener(new AVAttributeListener(this));

		communityService2 = (CommunityService) model.getSession().getCompApi("STBase");
		// Already logged in: watch the server now; otherwise onLogin adds it when the login
		// arrives.
		if (communityService2.isLoggedIn())
			watchList.addItem(communityService2.getLogin().getServer());
	}

	// Overrides
	protected void onLogin(LoginEvent e) {

		// Each login adds that login's server to the watch list before the base marks the
		// controller logged in.
		STServer server = communityService2.getLogin().getServer();
		watchList.addItem(server);
		super.onLogin(e);

	}

	protected void onAttributeRemoved(AttributeEvent e) {

		if (e.getAttributeKey() == 9002)
			audioAvailable = false;
		else if (e.getAttributeKey() == 9003)
			videoAvailable = false;

	}

	/**
	 * A list containing 9002 turns audio on and one containing 9003 turns video on; keys absent
	 * from the list leave the flags as they were, so only removal or logout turns them off.
	 */
	protected void onAttributeChanged(AttributeEvent e) {

		STExtendedAttribute[] attrList = e.getAttributeList();
		for (int i = 0; i < attrList.length; i++) {
			if (attrList[i].getKey() == 9002)
				audioAvailable = true;
			else if (attrList[i].getKey() == 9003)
				videoAvailable = true;
		}
	}

protected void onLogout(LoginEvent e) {

		audioAvailable = false;
		videoAvailable =false;
		// Clears both flags and resets the watch list; the next onLogin adds the server again.
		watchList.reset();
		super.onLogout(e);
	}


	/**
	 * Opens a new ToolsDialog each time, listing the users of the current selection.
	 */
	protected void showTools() {

		STUser[] users = model.getUsersFromNodes(selection);
		ToolsDialog ad = new ToolsDialog(model.getSession(), users);
		ad.setVisible(true);

   }

	/**
	 * Unlike ChatController, items are enabled when at least one selected node is online. Example:
	 * with only audio reported, a supported server and delete off, the menu reads message, audio,
	 * share, collaborate, separator, tools. All six meeting items follow one enable rule even when
	 * not added, and remove follows deleteEnabled.
	 */
	protected void enablePopupItems(Vector nodes) {

		boolean nodeOnline = false;

		popupMenu.removeAll();
		popupMenu.add(messageItem);
		if (audioAvailable)
			popupMenu.add(audioItem);
		if (videoAvailable)
			popupMenu.add(videoItem);
		if (isSupportedServer(model.getSession()))
			popupMenu.add(shareItem);
		if (videoAvailable || audioAvailable) {
			popupMenu.add(collaborateItem);
			popupMenu.addSeparator();
			popupMenu.add(toolsItem);
		}
		if (deleteEnabled) {
			popupMenu.add(separatorItem);
			popupMenu.add(removeItem);
		}

		Enumeration enu = nodes.elements();
		while (enu.hasMoreElements()){
			AwarenessNode node = (AwarenessNode) enu.nextElement();
			if (node.isOnline()) {
				nodeOnline = true;
				break;
			}
		}

		messageItem.setEnabled(nodeOnline && chatAvailable);
		audioItem.setEnabled(nodeOnline && chatAvailable);
		videoItem.setEnabled(nodeOnline && chatAvailable);
		shareItem.setEnabled(nodeOnline && chatAvailable);
		collaborateItem.setEnabled(nodeOnline && chatAvailable);
		toolsItem.setEnabled(nodeOnline && chatAvailable);
		removeItem.setEnabled(deleteEnabled);

	  }

	 /**
	  * Runs from the base constructor before this class's constructor body and field initializers,
	  * so it may rely only on bundle, which the base sets first. These item fields have no
	  * initializers, so the values stored here are kept.
	  */
	 protected void createMenuItems() {
		super.createMenuItems();
		audioItem = new java.awt.MenuItem(bundle.getString("MENU_AUDIO"));
		videoItem = new java.awt.MenuItem(bundle.getString("MENU_VIDEO"));
		shareItem = new java.awt.MenuItem(bundle.getString("MENU_SHARE"));
		collaborateItem =   new java.awt.MenuItem(bundle.getString("MENU_COLLABORATE"));
		toolsItem = new java.awt.MenuItem(bundle.getString("AVAILABLE_TOOLS"));
	  }

	/**
	 * Splits the version into its upper and lower 16 bits and rejects any pair below 30 and 25.
	 * Example: 0x001E0019 gives 30 and 25 and passes; 0x001E0018 gives 30 and 24 and fails; any
	 * upper value from 31 up passes.
	 */
	protected boolean isSupportedServer(STSession session){
		CommunityService service = (CommunityService) session.getCompApi("STBase");
		int version = service.getLogin().getServerVersion();
		short serBuildVersion = (short) (version >> 16);
		short serminVersion = (short) (version & 0x0FFFF);
		if ((serBuildVersion <= 30) && ((serBuildVersion != 30) || (serminVersion < 25)))
		return false;
		else
	 	  return true;
	}


	/**
	 * Meeting commands are matched without checking the event source; anything else goes to the
	 * base, which handles message and remove only for events from the popup menu.
	 */
	protected void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		 if (cmd == bundle.getString("MENU_AUDIO"))
			startMeeting(MeetingTypes.ST_AUDIO_MEETING);

		 else if (cmd == bundle.getString("MENU_VIDEO"))
			startMeeting(MeetingTypes.ST_VIDEO_MEETING);

		  else if (cmd ==  bundle.getString("MENU_SHARE"))
			startMeeting(MeetingTypes.ST_SHARE_MEETING);

		  else if (cmd == bundle.getString("MENU_COLLABORATE"))
			startMeeting(MeetingTypes.ST_COLLABORATION_MEETING);

		  else if (cmd == bundle.getString("AVAILABLE_TOOLS"))
			 showTools();

		else
		super.actionPerformed(e);
	  }


	/**
	 * Same pattern as createConference: the topic comes from the local user's name, the invitation
	 * text from the bundle and the members from the current selection, while the chosen item gives
	 * the meeting type.
	 */
	protected void startMeeting(MeetingTypes type) {

		String name = communityService.getLogin().getMyUserInstance().getName();
		String textInvite = bundle.getString("PLEASE_JOIN_THIS_MEETING");
		String topic = bundle.formatString("'S_MEETING",name);
		STUser[] members = model.getUsersFromNodes(selection);

		chatUI.createMeeting(type,topic, textInvite, true, members);

	}



/**
 * Written by attribute events, the constructor and logout; read only when the popup is built.
 */
protected boolean audioAvailable = false;
protected boolean videoAvailable ;

WatchList watchList;
private CommunityService communityService2 ;

protected java.awt.MenuItem audioItem;
protected java.awt.MenuItem videoItem;
protected java.awt.MenuItem shareItem;
protected java.awt.MenuItem collaborateItem;
protected java.awt.MenuItem toolsItem;

}
