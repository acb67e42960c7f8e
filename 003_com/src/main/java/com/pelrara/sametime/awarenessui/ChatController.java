/*
 * Turns awareness-tree and popup-menu actions into chats, announcements, file transfers and
 * phone-call requests. At construction it registers attribute keys 9014, 9009 and 9060 with the
 * awareness service and watches the logged-in server. Attribute updates and removals then set
 * announcementEnabled, fileTransferEnabled and chatTarget, and enablePopupItems reads these each
 * time the menu is rebuilt. Login adds the server to the watch list again, and logout resets the
 * list and clears chatTarget.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.announcementui.AnnouncementUI;
import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.ImageResources;
import com.pelrara.sametime.filetransferui.FileTransferUI;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Controller that handles chat, announcement, file transfer and phone call
 * actions for the awareness view.
 */
public class ChatController extends AwarenessViewController {
	
	private WatchList watchList;
	private CommunityService communityApi;
	protected STUser chatTarget = null;
	private STSession session;
	private InstantMessagingService imService;
	
	protected void onNodeActivated(TreeNode node) {
	}

	protected void onNodeSelected(TreeNode node) {
	}
	/**
	 * Creates a new ChatController with the specified model.
	 * @param model The AwarenessModel containing the data.
	 */
	public ChatController(AwarenessModel model) {
		super(model);
		session = model.getSession();
		communityApi = (CommunityService)session
			.getCompApi("com.pelrara.sametime.community.STBase");
			
		 AwarenessService awareness = (AwarenessService)
		 	model.getSession().getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
		 
		 // Each key is handled in onAttributeUpdate and onAttributeRemoved: 9014 toggles
		 // announcements, 9009 toggles file transfer, and 9060 sets the phone-call target.
		 int filter[] = new int[3];
		 filter[0] = 9014;
		 filter[1] = 9009;
		 filter[2] = 9060;
		 awareness.addToAttrFilter(filter);
		 
		 watchList = awareness.createWatchList();
		 watchList.addAttrListener(new AttributeHandler(this));
		 
		 imService = (InstantMessagingService)
		 	model.getSession().getCompApi("com.pelrara.sametime.im.ImComp");
		 
		 // Covers a login that happened before this controller existed; logins after construction
		 // add the server in onLogin.
		 if (communityApi.isLoggedIn())
			watchList.addItem(communityApi.getLogin().getServer());
	}
	
	/**
	 * Called to send an announcement.
	 */
	protected void createAnnouncement(Vector nodes) {
		// Passing true drops external users from the announcement recipients.
		Vector onlineNodes = collectOnlineNodes(nodes, true, new STBoolean(false));
		
		if (onlineNodes == null) return;

		Vector selected = new Vector();
		for(int i=0;i<onlineNodes.size();i++) {
			STUser user = (STUser)((AwarenessNode)onlineNodes.elementAt(i)).getKey();
			// Users whose status reports 128 in findUserStatus are left out of the recipients.
			if( !((AwarenessService)model.getSession().getCompApi("com.pelrara.sametime.awareness.AwarenessComp"))
					.findUserStatus(user).isStatus( (short) 128 ) ) {
				if(!selected.contains(onlineNodes.elementAt(i))) {
					selected.addElement(user);
				}
			}
		}
		
		// The chosen users are copied into an array, because sendAnnouncement takes STObject[].
		STObject users[] = new STObject[selected.size()];
		selected.copyInto(users);
		
		((AnnouncementUI)model.getSession().getCompApi("com.pelrara.sametime.announcementui.AnnouncementUIComp"))
			.sendAnnouncement(users);
	}

	/**
	 * Called to send a message.
	 */
	protected void createMessage(Vector nodes) {
	
		// This first pass keeps external users, so the "not online" alert appears only when no
		// selected user is online at all.
		Vector onlineNodes = getOnlineNodes(nodes);
		
		// If no selected user is online show an alert.
		if( onlineNodes == null || onlineNodes.size() == 0 ) {
			ResourceLoaderService loader = (ResourceLoaderService)
				model.getSession().getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
			 
			STBundle bundle = loader.getBundle("properties/chatui");
			
			Image image = ImageResources.getInstance().getImage("images/alert.gif");				
			UbqDialog dialog = new UbqDialog(getMainFrame(),
					   bundle.getString("ALERT_TITLE"),
					   bundle.formatStringArray("USER_NOT_ONLINE"),
					   bundle.formatStringArray("BTN_LBL_OK"));
			dialog.setImage(image);
			dialog.setVisible(true);
			return;
		}
		
		// If only one user is online then start a 1-1 chat.
		if(onlineNodes.size() == 1) {
			// With exactly one online user, even an external one, a 1-1 chat opens directly.
			STUser user2 = (STUser)((AwarenessNode)onlineNodes.firstElement()).getKey();
			//fire off a message 
			chatUI.create1On1ChatById(user2);
		} else {
			if (onlineNodes.size() > 1){
				//more than 1 user is online; collect them without external users
				STBoolean hasStatus = new STBoolean(false);
				// Second pass without external users. For example, if two users are online and one
				// is external, the list has size 1, so a 1-1 chat opens and then the alert shows;
				// if both are external, no chat opens and only the alert shows.
				Vector conferenceUsers = collectOnlineNodes(nodes, true, hasStatus);
				if (conferenceUsers.size() == 1){
					STUser user2 = (STUser)((AwarenessNode)conferenceUsers.firstElement()).getKey();
					chatUI.create1On1ChatById(user2);
				}
				else if (conferenceUsers.size() > 1){
					openConferenceChat(conferenceUsers);
				}
				//display an alert dialog if there were external users
				if (hasStatus.getValue()){
					// This alert uses the controller's awarenessui bundle, while the "not online"
					// alert above loads the chatui bundle.
					Image image = ImageResources.getInstance().getImage("images/alert.gif");
					
					UbqDialog dialog = new UbqDialog(getMainFrame(),
							bundle.getString("SAMETIME_TITLE"),
							bundle.formatStringArray("NON_ST_USERS_IN_CHAT"),
							bundle.formatStringArray("BTN_LBL_OK"));
					
					dialog.setImage(image);
					dialog.setVisible(true);
				}	
			}
		}
	}
	
	/**
	 * Used to launch and initiate a conference chat
	 * @param selectedNodes - the selected nodes in the tree
	 */
	protected void openConferenceChat(Vector selectedNodes) {
			String chatTopic;
			String inviteStr;
			// Get the username to use when making the string for our chat title
			String userName = communityService.getLogin().getMyUserInstance().getName();

			// Get the resource bundle and get the appropriate string for the
			// chat title and the invite message.
			inviteStr = (String)bundle.getString("PLEASE_JOIN_THIS_CHAT");
			// The chat title is formatted from the logged-in user's own name.
			chatTopic = bundle.formatString("'S_CONFERENCE", userName);
			// Variable to hold flag from getUsersFromNodes having non-sametime users
			STBoolean chatHasStatus = new STBoolean(false);
			// Call createConferenceChat with our title, invite message and user list.
			STUser[] users = model.getUsersFromNodes(selectedNodes, true, chatHasStatus);
			chatUI.createConferenceChat(chatTopic, inviteStr, true, users);
			
			if (chatHasStatus.getValue()){
				Image image = ImageResources.getInstance().getImage("images/alert.gif");
					
				UbqDialog dialog = new UbqDialog(getMainFrame(),
						bundle.getString("SAMETIME_TITLE"),
						bundle.formatStringArray("NON_ST_USERS_IN_CHAT"),
						bundle.formatStringArray("BTN_LBL_OK"));
					
				dialog.setImage(image);
				dialog.setVisible(true);
			}
	}

	/**
	 * Called to send a file.
	 */
	protected void sendFile2(Vector nodes) {
				
		// A file is sent only when exactly one online non-external user results; zero or several
		// users do nothing.
		Vector onlineNodes = collectOnlineNodes(nodes, true, new STBoolean(false));
	
		if (onlineNodes.size() == 1) {
			STUser user = (STUser) ((AwarenessNode) onlineNodes.firstElement()).getKey();
			((FileTransferUI) model.getSession().getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp")).sendFile(user);
		}
		return;
	}

	/**
	 * Enables the apropriate menu items.
	 */
	protected void enablePopupItems(Vector nodes) {
		
		// File transfer is only allowed to a single online non-external user.
		boolean onlySingleOnlineUser = false;
			
		//check for online users that are non-ST users
		boolean hasOnlineUser = false;
		// The loop stops at the first online external user, and hasOnlineUser is already true by
		// then.
		boolean hasNonStUser = false;
		Enumeration elements = nodes.elements();
		while(elements.hasMoreElements()) {
			AwarenessNode node = (AwarenessNode)elements.nextElement();
			if (node.isOnline()) {
				hasOnlineUser = true;
				STUser user = (STUser)node.getKey();
				if (user.isExternalUser()) {
					hasNonStUser = true;
					break;
				}
			}
		}
			
		// The menu is rebuilt on every call, so items for features whose attribute was removed
		// drop out; the base showPopupMenu then disables items further when logged out or
		// suspended.
		popupMenu.removeAll();
		
		popupMenu.add(messageItem);
		// The phone item appears only while a 9060 attribute has supplied chatTarget.
		if (chatTarget != null) {
			popupMenu.add(phoneCallItem);
			phoneCallItem.setEnabled( nodes.size() > 0 );
		}

		if (announcementEnabled) {
			popupMenu.add(announcementItem);
		}
		if (fileTransferEnabled) {
			popupMenu.addSeparator();
			popupMenu.add(fileTransferItem);
		}
		if(deleteEnabled) {
			popupMenu.add(separatorItem);
			popupMenu.add(removeItem);
		}

		// Message needs at least one online node and a ChatUI component; announcement also needs
		// the 9014 flag.
		messageItem.setEnabled(hasOnlineUser && chatAvailable);
		announcementItem.setEnabled(hasOnlineUser && announcementEnabled);

		// File transfer is enabled only for exactly one selected node that is online and not
		// external.
		if (nodes.size() == 1) {
			AwarenessNode node = (AwarenessNode) nodes.elementAt(0);
			
			if (node.isOnline() && !((STUser) node.getKey()).isExternalUser()) {
				onlySingleOnlineUser = true;
			}
		}
		
		fileTransferItem.setEnabled(onlySingleOnlineUser);

	}
	
	/**
	 * For each attribute in the update, a matching key switches the related feature on.
	 */
	protected void onAttributeUpdate(AttributeEvent event) {
		com.pelrara.sametime.core.types.STExtendedAttribute[] attributes = event.getAttributeList();
		
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].getKey() == 9014) {
				
				announcementEnabled = true;
			} else if (attributes[i].getKey() == 9009) {
				// Key 9009 enables file transfer only when the file-transfer UI component is
				// present in the session.
				if ( ((FileTransferUI) session.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp"))
						!= null) {
					fileTransferEnabled = true;
				}
			} else if (attributes[i].getKey() == 9060) {
				
				// The phone-call target is an STUser whose id is the attribute's string value,
				// with empty strings for the other constructor arguments.
				chatTarget = new STUser(new STId(attributes[i].getString(),
						""), "",
						"");

			}
				
		}
	}
	
	/**
	 * Removing an attribute switches off only the feature tied to that key.
	 */
	protected void onAttributeRemoved(AttributeEvent event) {
		if (event.getAttributeKey() == 9014) {
				announcementEnabled = false;
		} else if (event.getAttributeKey() == 9009) {
			fileTransferEnabled = false;
		} else if (event.getAttributeKey() == 9060) {
				chatTarget = null;				
			}
	}

	protected void onLogin(LoginEvent event) {
	
		// The server is added to the watch list before the base class marks the controller logged
		// in.
		STServer server = communityApi.getLogin().getServer();
		watchList.addItem(server);
		
		super.onLogin(event);
	}
	
	protected void onLogout(LoginEvent event) {
		// Resetting the watch list means the attributes must arrive again after the next login;
		// chatTarget is cleared here directly.
		watchList.reset();
		chatTarget = null;
		super.onLogout(event);
	}
	
	protected void removeSelectedNodes(Vector selectedNodes) {
		STUser[] users = model.getUsersFromNodes(selectedNodes);
		model.removeUsers(users);		
	}
	
	/**
	 * collectUsers expands groups, so each individual user gets one user element holding the id,
	 * mobile flag and external flag.
	 */
	private String buildCallRequestXml( Vector selectedNodes ){
		StringBuffer xmlBuf = new StringBuffer();
		Vector users = collectUsers(selectedNodes);
		Enumeration elements = users.elements();
		
		xmlBuf.append("<call_request_info>\n");
		
		while(elements.hasMoreElements()) {
			STUser user = (STUser)elements.nextElement();
			xmlBuf.append("<user>\n");
			xmlBuf.append("<user_id>");
			xmlBuf.append(user.getId().getId());
			xmlBuf.append("</user_id>\n");
			xmlBuf.append("<user_on_mobile_device>");
			if ( user instanceof STWatchedUser){
				// The mobile flag is 1 when status bit 0x200 is set; for example, 0x220 gives 1,
				// and 0x020 gives 0. Users that are not STWatchedUser always get 0.
				int status = ((STWatchedUser)user).getStatus().getStatusType();
				xmlBuf.append( (status & 0x200) > 0 ? "1" : "0" );
			} else {
				xmlBuf.append("0");
			}
			xmlBuf.append("</user_on_mobile_device>\n");
			xmlBuf.append("<external_user>");
			xmlBuf.append( user.isExternalUser() ? "1" : "0" );
			xmlBuf.append("</external_user>\n");
			xmlBuf.append("</user>\n");
		}
		xmlBuf.append("</call_request_info>\n");
		return xmlBuf.toString();
	}
	
	/**
	 * The XML is handed to CallRequestHandler instead of being sent here, and the IM to chatTarget
	 * is opened with type 9060 and ENC_LEVEL_ALL.
	 */
	protected void startPhoneCall( Vector selectedNodes ){
		String imText = buildCallRequestXml( selectedNodes );
		
		Im im = imService.createIm( chatTarget, EncLevel.ENC_LEVEL_ALL, 9060 );
		im.addImListener( new CallRequestHandler( this, imText ) );
		im.open();
	}

}
