/*
 * Chat-only controller: the popup offers a message item and, when delete is enabled, a separator
 * and a remove item. A message to one node opens a one-on-one chat through ChatUI; a message to
 * any other number of nodes opens a conference.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.core.types.STUser;

import java.util.Enumeration;
import java.util.Vector;

public class ChatController extends AwarenessViewController {

	/**
	 * Message stays enabled only when every selected node is online and a chat component exists; a
	 * single offline node disables it.
	 */
	protected void enablePopupItems(Vector nodes) {

		boolean nodeOffline = false;

		Enumeration enu = nodes.elements();
		while (enu.hasMoreElements()){
			AwarenessNode node = (AwarenessNode) enu.nextElement();
			if (!node.isOnline()) {
				nodeOffline = true;
				break;
		}
	}
	popupMenu.removeAll();
	popupMenu.add(messageItem);

	if (deleteEnabled) {
		popupMenu.add(separatorItem);
		popupMenu.add(removeItem);
	}

	messageItem.setEnabled(!nodeOffline && chatAvailable);
  }

protected void removeSelectedNodes(Vector nodes) {

		STUser[] users = model.getUsersFromNodes(nodes);
		model.removeUsers(users);
	}

/**
 * The topic is formatted from the local user's name, and the invitation goes to the users of all
 * given nodes without filtering by online state.
 */
protected void createConference(Vector nodes) {

		String name = communityService.getLogin().getMyUserInstance().getName();
		String textInvite = bundle.getString("PLEASE_JOIN_THIS_CHAT");
		String topic = bundle.formatString("'S_CONFERENCE", name);
		STUser[] members = model.getUsersFromNodes(nodes);
		chatUI.createConferenceChat(topic, textInvite, true, members);
  }

/**
 * Any size other than one, including an empty list, goes to createConference.
 */
protected void createMessage(Vector nodes) {

		if (nodes.size() == 1) {
			AwarenessNode node = (AwarenessNode) nodes.firstElement();
			if (!node.isOnline())
				return; // Message not allowed to offline partners


			STUser partner = (STUser) node.getKey();
			chatUI.create1On1ChatById(partner);

		}
		else
			createConference(nodes);
	}

public ChatController(AwarenessModel model) {
	super(model);
}

}
