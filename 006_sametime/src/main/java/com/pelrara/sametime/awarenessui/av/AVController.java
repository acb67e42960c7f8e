package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.awarenessui.ChatController;
import com.pelrara.sametime.chatui.AddToListListener;
import com.pelrara.sametime.chatui.ChatFactory;
import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObjectImpl;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.ImageResources;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.guiutils.misc.UbqDialog;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

/** 
 * This extension of ChatController overrides enablePopupItems,
 * actionPerformed, and others to provide additional menu items
 * related to the creation of conferences.
 * 
 * Presence attributes are used to determine which conference
 * types to enable.
 */
public class AVController extends ChatController
{
	// UI extensions
	protected MenuItem	audioBridgeItem;
	/**
	 * enablePopupItems calls setEnabled on every one of these items whether or not it was added to
	 * the menu, so they must exist before the menu is first built.
	 */
	protected MenuItem	audioItem;
	protected MenuItem	videoItem;
	protected MenuItem	shareItem;
	protected MenuItem	collaborateItem;
	private MenuItem	editMenuItem;
	private MenuItem	addToListMenuItem;
	protected MenuItem availableToolsItem;
	/**
	 * Looked up in the constructor; supplies the current login that watchCurrentServer reads.
	 */
	private	CommunityService	communityService;	
	
	/**
	 * Taken from chatUI at the end of the constructor; its AddToListListener, when present, drives
	 * the edit and add-to-list items.
	 */
	private ChatFactory		chatFactory;

    /**
     * Watches the current login's server; its attribute events reach this controller through
     * AVAttributeListener.
     */
    WatchList watchList;
    /**
     * Capability flags, one per watched key: 9029 hasAudioBridge, 9002 hasAudio, 9003 hasVideo,
     * 9001 canMeet, 9024 hasAppShare, 9025 hasCollaboration; onAttributeAdded sets them and
     * onAttributeRemoved clears them.
     */
    protected boolean hasCollaboration;
    protected boolean hasAppShare;
    protected boolean canMeet; 
    protected boolean hasVideo;
    /**
     * Set once in the constructor and true only when chatUI has both app share and whiteboard
     * enabled; later changes to those settings do not update it.
     */
    protected boolean bothShareEnabled;
    protected boolean hasAudio;
    /**
     * The audio bridge item is listed only while this flag and canMeet are both true.
     */
    protected boolean hasAudioBridge = false; // control display of menu item
    
    
    /**
     * Only users[0] is used; nothing happens for an empty array or when no AddToListListener
     * is registered.
     */
    protected void editUsers(STUser users[])
    {
    	// edit the nickname of the first given user,
    	// using the AddToListListener of chatFactory.getAddToListListener()
    	
    	AddToListListener listener = chatFactory.getAddToListListener();
    	if (listener != null && users.length > 0)
    		listener.editNickname(users[0]);
    }

    
    /**
     * Collects the selected nodes' users, asking getUsersFromNodes to include non-ST users and to
     * report their presence in nonStUsersBool. It then opens a ToolsDialog listing them with mic,
     * speaker and camera columns.
     */
    protected void showToolsDialog() {
    	STBoolean nonStUsersBool = new STBoolean(false);
        STUser[] users = model.getUsersFromNodes(selectedNodes, true, nonStUsersBool);
        if(nonStUsersBool.getValue()) {
        }
        ToolsDialog availableToolsDialog = new ToolsDialog(model.getSession(), users);
        availableToolsDialog.setVisible (true);
    }
    
    protected void enablePopupItems(Vector v)
    {
    	// Enable/disable context menu items based on param, the
    	// selected nodes in the awareness list.
    	// This overrides the base class method in order to enable
        // various capabilities items according to the watched
        // capability attributes
        
 		int cnt = 0;
        // This ends up controlling fileTransferItem, not phoneCallItem; it is set only when
        // exactly one node is selected and that node is online and not an external user.
        boolean enablePhoneCall = false;
        
    	// The menu is rebuilt from scratch on every call, so the order of the add calls below is
    	// the order the user sees.
    	popupMenu.removeAll();
    	popupMenu.add(messageItem);
        
    	// phoneCallItem is shown only when phoneCall is set, and it is enabled for any non-empty
    	// selection regardless of online state.
    	if (phoneCall != null) {
            popupMenu.add(phoneCallItem);
            phoneCallItem.setEnabled(v.size() > 0);
        }
   
    	if (busy)
    	    popupMenu.add(announcementItem);
    	    
    	// Each of audio bridge, audio and video needs its own flag plus canMeet; for example,
    	// after attributes 9002 and 9001 arrive, audio is listed but video is not.
    	if (hasAudioBridge && canMeet)
    		  popupMenu.add(audioBridgeItem);
    	if (hasAudio && canMeet)
    		{
    		  popupMenu.add(audioItem);
    		}
    	if (hasVideo && canMeet)
    	    {
    		popupMenu.add(videoItem);
    	    }	
    		
    	// Share depends on chatUI's app share or whiteboard setting rather than on hasAppShare.
    	if ((chatUI.isAppShareEnabled() || chatUI.isWhiteBoardEnabled()) && canMeet)
            popupMenu.add(shareItem);
        // Collaborate and the tools item below use the same condition: canMeet together with audio
        // or video.
        if (canMeet && (hasVideo || hasAudio))
            popupMenu.add(collaborateItem);
        
        if (ready)
             {
            popupMenu.addSeparator(); 
            popupMenu.add(fileTransferItem);
            }
        
        if (canMeet && (hasVideo || hasAudio))
        {
        	popupMenu.addSeparator();
        	popupMenu.add(availableToolsItem);
        }
        
        if (chatFactory.getAddToListListener() != null) {
            popupMenu.addSeparator();
            popupMenu.add(editMenuItem);
            popupMenu.add(addToListMenuItem);
        }
        if (deleteEnabled) {
            popupMenu.add(separatorItem);
            popupMenu.add(removeItem);
        }
    	    
        // cnt becomes 1 at the first online node. For a selection of [offline, online], the loop
        // stops at the second node and the meeting items are enabled if chatAvailable is true.
        Enumeration i = v.elements();
        while (i.hasMoreElements()) {
        	AwarenessNode obj = (AwarenessNode)i.nextElement();
        	if (obj.isOnline()) {
        		cnt = 1;
        		break;
        	}
        }
        
        messageItem.setEnabled(cnt != 0 && chatAvailable);
        announcementItem.setEnabled(cnt != 0 && chatAvailable);

        // These calls enable items even when they are not in the menu; only the items added above
        // are visible.
        audioBridgeItem.setEnabled(cnt != 0 && chatAvailable);
        audioItem.setEnabled(cnt != 0 && chatAvailable);
        videoItem.setEnabled(cnt != 0 && chatAvailable);
        shareItem.setEnabled(cnt != 0 && chatAvailable);
        collaborateItem.setEnabled(cnt != 0 && chatAvailable);
        availableToolsItem.setEnabled(cnt != 0 && chatAvailable);

        removeItem.setEnabled(deleteEnabled);
        
        if (v.size() == 1) {
            AwarenessNode item = (AwarenessNode) v.elementAt(0);
            if (item.isOnline() && (!((STUser) item.getKey()).isExternalUser()))
                enablePhoneCall = true;
        }
        // This runs after the general enabling, so on Unix audio and video stay disabled whatever
        // the selection.
        if (StaticProps.m_bUnixOS) 
        {
            audioItem.setEnabled(false);
            videoItem.setEnabled(false);
        }
        fileTransferItem.setEnabled(enablePhoneCall);
    }

    /** Creates the menu items for the additional capabilities. */
    protected void createMenuItems() {
        // Base items are created first; the labels set here also serve as the AWT action commands
        // that actionPerformed matches against.
        super.createMenuItems();
        audioBridgeItem = new MenuItem(bundle.getString("MENU_AUDIOBRIDGE"));
        audioItem = new MenuItem(bundle.getString("MENU_AUDIO"));
        videoItem = new MenuItem(bundle.getString("MENU_VIDEO"));
        shareItem = new MenuItem(bundle.getString("MENU_SHARE"));
        collaborateItem = new MenuItem(bundle.getString("MENU_COLLABORATE"));
        availableToolsItem = new MenuItem(bundle.getString("AVAILABLE_TOOLS"));
        addToListMenuItem = new MenuItem(bundle.getString("MENU_ADD_TO_LIST"));
        editMenuItem = new MenuItem(bundle.getString("MENU_EDIT"));
    }

    private void watchCurrentServer()
    {
        // Add the server of the current login to the presence
        // attribute watchlist, qualified by the community name
        // when there is one.

        Login com = communityService.getLogin();
        // Needs a current login; the constructor calls this only when isLoggedIn is true, and
        // handleLogin calls it again on each login.
        STObjectImpl server = com.getServer();
        String community = com.getMyUserInstance().getCommunityName();
        if(community.equals("")) {
            watchList.addItem(server);
        }
        else {
            // The qualified server keeps the original server's id, name and description but pairs
            // the id with the community name in a new STId.
            STServer vs = new STServer(new STId(server.getId().getId(), community),
                    server.getName(), server.getDesc());
            watchList.addItem(vs);
        }
    }

    /**
     * Dispatches on the action command, which for these items is the label set in createMenuItems;
     * any command matching none of them goes to super.actionPerformed.
     */
    protected void actionPerformed(ActionEvent event) {
		String which = event.getActionCommand();
		
		if (which == bundle.getString("MENU_AUDIOBRIDGE"))
		  startMeeting(MeetingTypes.ST_AUDIOBRIDGE_MEETING);
		else if (which == bundle.getString("MENU_AUDIO"))
		    startMeeting(MeetingTypes.ST_AUDIO_MEETING);
		else if (which == bundle.getString("MENU_VIDEO"))
		    startMeeting(MeetingTypes.ST_VIDEO_MEETING);
		else if (which == bundle.getString("MENU_SHARE"))
		    startMeeting(MeetingTypes.ST_SHARE_MEETING);
		else if (which == bundle.getString("MENU_COLLABORATE"))
		    startMeeting(MeetingTypes.ST_COLLABORATION_MEETING);
		else if (which == bundle.getString("AVAILABLE_TOOLS"))
			showToolsDialog();
		else if (which == bundle.getString("MENU_ADD_TO_LIST"))
            addUsersToList(model.getUsersFromNodes(selectedNodes));    
		else if (which == bundle.getString("MENU_EDIT"))
            editUsers(model.getUsersFromNodes(selectedNodes));    
        
		else super.actionPerformed(event);
	}
	
	protected void handleLogin(LoginEvent e)
	{
        // Each login may be to a different server, so the watch list is pointed at the current one
        // here; onLogout resets it.
        watchCurrentServer();
        super.handleLogin(e);
		
	}


    /**
     * Builds an invitation from the user's name and bundle texts, then starts a meeting of the
     * given type with the selected users, non-ST users included. The meeting is created only if at
     * least one user comes back. The non-ST alert below is shown independently of whether a
     * meeting was created.
     */
    protected void startMeeting(MeetingTypes conferenceType)
	{
        String userName = this.commService.getLogin().getMyUserInstance().getName();
        String announcement = this.bundle.getString("PLEASE_JOIN_THIS_MEETING");
        String chattitle = this.bundle.formatString("'S_MEETING", userName);
        STBoolean containsNonSTUsers = new STBoolean(false);
        STUser[] users = this.model.getUsersFromNodes(selectedNodes, true, containsNonSTUsers);
        if (users.length > 0) {
            chatUI.createMeeting(conferenceType, chattitle, announcement, true, users);
        }
        if(containsNonSTUsers.getValue()) {
            // Audio is the default message. For example, ST_VIDEO_MEETING picks
            // NON_ST_USERS_IN_VIDEO_MEETING, while ST_AUDIO_MEETING and any type not listed keep
            // the audio text.
            String formatString = "NON_ST_USERS_IN_AUDIO_MEETING";
            if(conferenceType.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING))
                formatString = "NON_ST_USERS_IN_AUDIOBRIDGE_MEETING";
            else if(conferenceType.equals(MeetingTypes.ST_VIDEO_MEETING))
                formatString = "NON_ST_USERS_IN_VIDEO_MEETING";
            else if(conferenceType.equals(MeetingTypes.ST_COLLABORATION_MEETING))
                formatString = "NON_ST_USERS_IN_COLLABORATION_MEETING";
            else if(conferenceType.equals(MeetingTypes.ST_SHARE_MEETING))
                formatString = "NON_ST_USERS_IN_APPSHARE_MEETING";
            Image bim = ImageResources.getInstance().getImage("images/alert.gif");
            UbqDialog infoDlg = new UbqDialog(getMainFrame(), this.bundle.getString("SAMETIME_TITLE"), this.bundle.formatStringArray(formatString), this.bundle.formatStringArray("BTN_LBL_OK"));
            infoDlg.setImage(bim);
            infoDlg.setVisible(true);
        }
    }

    public AVController(AwarenessModel m) {
        super(m);

        // All flags start false, so no meeting item shows until the matching attributes arrive.
        hasAudio = false;
        bothShareEnabled = false;
        hasVideo = false;
        canMeet = false;    
        hasAppShare = false;    
            
        hasCollaboration = false;
        AwarenessService awareness = (AwarenessService) m.getSession().getCompApi("com.pelrara.sametime.awareness.AwarenessComp");

        // Track the capability attributes that decide which meeting
        // items are offered.
        awareness.addToAttrFilter(
            new int[] { 9002,
                        9003, 
                        9001,
                        9024,
                        9025,
                        9024,
                        9025,
                        9029
                        });
        
        watchList = awareness.createWatchList();
        // The listener forwards attrChanged and attrRemoved to onAttributeAdded and
        // onAttributeRemoved, which is the only path shown that updates the capability flags.
        watchList.addAttrListener(new AVAttributeListener(this));
        communityService = (CommunityService)
                m.getSession().getCompApi("com.pelrara.sametime.community.STBase");
        // When already logged in, the server is watched now; otherwise handleLogin does it on the
        // next login.
        if (communityService.isLoggedIn())
          watchCurrentServer();  
        
       
        chatUI = (ChatUI) m.getSession().getCompApi("com.pelrara.sametime.chatui.ChatUIComp");   
        bothShareEnabled = chatUI.isAppShareEnabled() && chatUI.isWhiteBoardEnabled();
    	// chatFactory must be set before any menu is built, because enablePopupItems calls
    	// getAddToListListener on it.
    	this.chatFactory = chatUI.getChatFactory();
    }

    /**
     * Calls super first, then clears the flag for the single removed key; any other key changes
     * nothing here.
     */
    protected void onAttributeRemoved(AttributeEvent e) 
    {
        super.onAttributeRemoved(e);
        if (e.getAttributeKey() == 9029) 
            hasAudioBridge = false;
        else if (e.getAttributeKey() == 9002) 
            hasAudio = false;
        else if (e.getAttributeKey() == 9003) 
            hasVideo = false;
        else if (e.getAttributeKey() == 9001) 
            canMeet = false;
        else if (e.getAttributeKey() == 9024) 
            hasAppShare = false;
        else if (e.getAttributeKey() == 9025) 
            hasCollaboration = false;
    }

    /**
     * Unlike removal, an event here may carry several attributes, and each one with a tracked key
     * sets its flag. For example, a list holding 9001 and 9003 sets canMeet and hasVideo.
     */
    protected void onAttributeAdded(AttributeEvent e) 
    {
		super.onAttributeAdded(e);
		STExtendedAttribute[] attrs = e.getAttributeList();
		for (int i = 0; i < attrs.length; i++) 
            {
            if (attrs[i].getKey() == 9029)
                hasAudioBridge = true;  
		    else if (attrs[i].getKey() == 9002)
                hasAudio = true;
            else if (attrs[i].getKey() == 9003)
                hasVideo = true;
            else if (attrs[i].getKey() == 9001)
                canMeet = true;
            else if (attrs[i].getKey() == 9024)
                hasAppShare = true;
            else if (attrs[i].getKey() == 9025)
                hasCollaboration = true;
            }
    }
          
    /**
     * Clears the audio bridge, audio, video and canMeet flags and empties the watch list before
     * the base logout handling; handleLogin refills the list on the next login.
     */
    protected void onLogout(LoginEvent e) 
    {
        hasAudioBridge = false;
        hasAudio = false;
        hasVideo = false;        
        canMeet = false;
        watchList.reset();
        super.onLogout(e);
    }

	/**
	 * Does nothing when no AddToListListener is registered; actionPerformed passes in the users of
	 * the current selection.
	 */
	protected void addUsersToList(STUser[] users) {
		AddToListListener listener = chatFactory.getAddToListListener();
		if (listener != null) {
		    listener.addToList(users);
        }
    }
}
