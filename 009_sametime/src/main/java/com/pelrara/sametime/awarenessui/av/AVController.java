/*
 * Adds audio, video, share, collaboration and contact-list commands to the awareness popup menu,
 * and turns them on from the community attributes of the login server. The constructor widens the
 * attribute filter and creates a watch list whose listener forwards to attrChanged and
 * attrRemoved. If a login already exists, it watches the server at once; after that, loggedIn adds
 * the server and loggedOut resets the list and flags. enablePopupItems rebuilds the menu from
 * those flags on every call. actionPerformed routes the chosen item to createMeeting,
 * displayAvailableTools or the add-to-list listener taken from the chat factory.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.awareness.AttributeAdapter;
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
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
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

public class AVController extends ChatController {
    
    /**
     * These items are created in createMenuItems. enablePopupItems decides which of them appear
     * and which are enabled.
     */
    protected MenuItem m_audio, m_video, m_share, m_collaborate, m_audioCall, m_availableTools;
    /**
     * attrChanged sets each capability flag to true and attrRemoved sets it to false, according to
     * the attribute key. The flags start false, so no AV item shows until the server reports its
     * attributes.
     */
    protected boolean m_audioEnabled = false;
    protected boolean m_audioCallEnabled = false;
    protected boolean m_shareEnabled = false;
    protected boolean m_videoEnabled = false;
    protected boolean m_meetingEnabled = false;      // Video meetings, etc. are enabled
    protected boolean m_appShareEnabled = false;
    protected boolean m_wbEnabled = false;
    /**
     * addServerToWatchList adds the login server to this list, and loggedOut resets the list.
     */
    WatchList m_watchList;    // Watches the login server for community attributes
    private MenuItem m_addToList, m_editNickname;
    /**
     * Taken from the chat UI at the end of the constructor. Its add-to-list listener decides
     * whether the nickname and add-to-list items appear.
     */
    private ChatFactory m_factory;
    private CommunityService m_comm;
    
    public AVController( AwarenessModel model ) {
        
        super( model );
        
        AwarenessService awareSvc = ( AwarenessService )model.getSession().
            getCompApi( "com.pelrara.sametime.awareness.AwarenessComp" );

        // Listen for the AV-related community attributes
        awareSvc.addToAttrFilter( new int[] { 
            9002,
            9003,
            9001,
            9024,
            9025,
            9024,
            9025,
            9061,
            9029
        } );
        
        m_watchList = awareSvc.createWatchList();
        
        // Forward attribute changes of the watched server to this controller
        m_watchList.addAttrListener( new AttributeAdapter() {
            public void attrRemoved( AttributeEvent e ) { 
                AVController.this.attrRemoved( e ); 
            }
            public void attrChanged( AttributeEvent e ) { 
                AVController.this.attrChanged( e ); 
            }
        } );

        m_comm = ( CommunityService )model.getSession().getCompApi( "com.pelrara.sametime.community.STBase" );
        // When the controller is built after login, the server is watched at once; otherwise
        // loggedIn adds it when the login happens.
        if( m_comm.isLoggedIn() ) {
            addServerToWatchList();
        }

        m_chat = ( ChatUI )model.getSession().getCompApi( "com.pelrara.sametime.chatui.ChatUIComp" );
        // Share counts as available here only when both app sharing and whiteboard are enabled.
        // enablePopupItems asks the chat UI again, and there either one is enough.
        m_shareEnabled = m_chat.isAppShareEnabled() && m_chat.isWhiteBoardEnabled();
        
        m_factory = m_chat.getChatFactory();
    }

    
    /**
     * Needs an active login and a non-null community name, because equals is called on it. With an
     * empty community name the login server is watched as it is. Otherwise a new STServer is built
     * that keeps the server's id string, name and description but carries the user's community
     * name, so attributes are watched in that community.
     */
    private void addServerToWatchList() {
        
        Login login = m_comm.getLogin();
        STServer server = login.getServer();
        String communityName = login.getMyUserInstance().getCommunityName();
        
        if ( communityName.equals("") ) {
            m_watchList.addItem( server );        
        }
        else{
            STId serverId = server.getId();
            STServer newServer = new STServer(new STId(serverId.getId(), communityName), 
                                              server.getName(), server.getDesc());            
            m_watchList.addItem(newServer);
        }
        
    }

    
    /**
     * Calls the superclass first, then creates the AV items with labels from the resource bundle.
     * actionPerformed matches commands against these same label strings.
     */
    protected void createMenuItems() {
        
        super.createMenuItems();
        
        m_audio = new MenuItem( m_resource.getString( "MENU_AUDIO" ) );
        m_audioCall = new MenuItem( m_resource.getString( "MENU_AUDIO_CALL" ) );
        m_video = new MenuItem( m_resource.getString( "MENU_VIDEO" ) );
        m_share = new MenuItem( m_resource.getString( "MENU_SHARE" ) );
        m_collaborate = new MenuItem( m_resource.getString( "MENU_COLLABORATE" ) );
        m_availableTools = new MenuItem( m_resource.getString( "AVAILABLE_TOOLS" ) );
        
        m_addToList = new MenuItem( m_resource.getString( "MENU_ADD_TO_LIST") );
        m_editNickname = new MenuItem( m_resource.getString("MENU_EDIT") );
    }               

    
    /**
     * Clears the popup and re-adds items in a fixed order on every call, so any item whose flag
     * has turned off since the last call disappears.
     */
    protected void enablePopupItems( Vector selectedNodes ) {
        
        m_popup.removeAll();
        m_popup.add( m_message );
        
        // Audio call
        if( m_audioCallEnabled ) {
            m_popup.add( m_audioCall );
        }
        
        // Start phone call
        if( m_phoneServiceId != null ) {
            m_popup.add( m_startPhoneCall );    
            // The phone item needs at least one selected node.
            m_startPhoneCall.setEnabled(selectedNodes.size() > 0);
        }
    
        // Send announcement
        if( m_announcementEnabled ) {
            m_popup.add( m_announcement );
        }
        
        // Audio chat
        if( m_audioEnabled && m_meetingEnabled ) {
            m_popup.addSeparator();
            m_popup.add( m_audio );
        }
        
        // Video conference
        if( m_videoEnabled && m_meetingEnabled ) {
            m_popup.add( m_video );
        }
        
        // Share meeting
        if( ( m_chat.isAppShareEnabled() || m_chat.isWhiteBoardEnabled() ) && m_meetingEnabled ) {
            m_popup.add( m_share );
        }
        
        // Collaboration meeting
        if( m_meetingEnabled && ( m_videoEnabled || m_audioEnabled ) ) {
            m_popup.add( m_collaborate );
        }
        
        // File transfer
        if(m_fileTransferEnabled) {
            m_popup.addSeparator();
            m_popup.add( m_fileTransfer );
        }

        // Available Tools
        if( m_meetingEnabled && ( m_videoEnabled || m_audioEnabled ) ) {
            m_popup.addSeparator();
            m_popup.add( m_availableTools );
        }

        // The nickname and add-to-list items appear only when the chat factory has an add-to-list
        // listener, which is the same listener that handleAddToList and handleEditNickname look
        // up.
        if(m_factory.getAddToListListener() != null) {
            m_popup.addSeparator();
            m_popup.add(m_editNickname);
            m_popup.add(m_addToList);
        }

        if( m_deleteEnabled ) {
            m_popup.add( m_separator );
            m_popup.add( m_remove );
        }
        
        // Becomes true as soon as one selected node is online. An empty selection leaves it false,
        // which disables the message and meeting commands below.
        boolean online = false;
        Enumeration e = selectedNodes.elements();
        while( e.hasMoreElements() ) {
            AwarenessNode node = ( AwarenessNode )e.nextElement();
            if( node.isOnline() ) {
                online = true;
                break;
            }
        }

        // Set the state of the various commands
        m_message.setEnabled( online && m_messageEnabled );
        m_announcement.setEnabled( online && m_messageEnabled );
        m_audio.setEnabled( online && m_messageEnabled );
        m_video.setEnabled( online && m_messageEnabled );
        m_share.setEnabled( online && m_messageEnabled );     
        m_collaborate.setEnabled( online && m_messageEnabled );
        m_availableTools.setEnabled( online && m_messageEnabled );
        // Audio call depends on its attribute alone, whatever the online state of the selection,
        // and createMeeting handles it even with no users.
        m_audioCall.setEnabled( m_audioCallEnabled );
        m_remove.setEnabled( m_deleteEnabled );
        boolean fileTransfer = false;
        // File transfer needs exactly one selected node that is online and whose key, cast to
        // STUser, is not an external user. Two selected online users, for example, leave it
        // disabled.
        if( selectedNodes.size() == 1 ) {
            AwarenessNode node = ( AwarenessNode )selectedNodes.elementAt( 0 );
            if( node.isOnline() && !(( STUser )node.getKey()).isExternalUser()) {
                fileTransfer = true;
            }
        }

        // Runs after the general enabling above, so on Unix audio and video stay disabled even
        // when their items are shown.
        if(StaticProps.m_bUnixOS) {
            m_audio.setEnabled(false);
            m_video.setEnabled(false);
        }
        m_fileTransfer.setEnabled( fileTransfer ); 
    }

    
    /**
     *    Handle AV-specific commands.
     */
    protected void actionPerformed( ActionEvent event ) {
        
        // Each branch compares the command with the label made in createMenuItems from the same
        // resource key. Anything unmatched goes to the superclass.
        String cmd = event.getActionCommand();    
        if( cmd == m_resource.getString( "MENU_AUDIO" ) ) {
            createMeeting( MeetingTypes.ST_AUDIO_MEETING );
        }
        else if( cmd == m_resource.getString( "MENU_AUDIO_CALL" ) ) {
            createMeeting( MeetingTypes.ST_AUDIO_CALL );
        }
        else if( cmd == m_resource.getString( "MENU_VIDEO" ) ) {
            createMeeting( MeetingTypes.ST_VIDEO_MEETING );
        }
        else if( cmd == m_resource.getString( "MENU_SHARE" ) ) {
            createMeeting( MeetingTypes.ST_SHARE_MEETING );
        }
        else if( cmd == m_resource.getString( "MENU_COLLABORATE" ) ) {
            createMeeting( MeetingTypes.ST_COLLABORATION_MEETING );
        }
        else if( cmd == m_resource.getString( "AVAILABLE_TOOLS" ) ) {
            displayAvailableTools();
        }
        else if(cmd == m_resource.getString( "MENU_ADD_TO_LIST" ) ) {
            // Both list commands pass the users of the current selection.
            handleAddToList(m_model.getUsersFromNodes(m_selectedNodes));
        }
        else if(cmd == m_resource.getString( "MENU_EDIT" ) ) {
            handleEditNickname(m_model.getUsersFromNodes(m_selectedNodes));
        }
        else {
            super.actionPerformed( event );
        }
    }

    
    /**
     * Builds the topic from the logged-in user's name. getUsersFromNodes may set nonStUserFlag,
     * which triggers the warning dialog below.
     */
    protected void createMeeting( MeetingTypes type ) {

        String userName = m_commService.getLogin().getMyUserInstance().getName();
        String message =  m_resource.getString( "PLEASE_JOIN_THIS_MEETING" );
        String topic =  m_resource.formatString( "'S_MEETING", userName );
              
        STBoolean nonStUserFlag = new STBoolean( false );
        STUser[] users = m_model.getUsersFromNodes( m_selectedNodes, true, nonStUserFlag );
        
        // An audio call is created with no message and false as the fourth argument, even when the
        // user array is empty. Every other type is created only when at least one user is
        // returned.
        if( type == MeetingTypes.ST_AUDIO_CALL ) {
            // No message
            m_chat.createMeeting( type, topic, null, false, users );            
        }
        else if( users.length > 0 ) {
            m_chat.createMeeting( type, topic, message, true, users );            
        }
                
        // The warning is shown whether or not a meeting was created. Types not matched below, such
        // as the audio meeting and the audio call, keep the audio-meeting text.
        if( nonStUserFlag.getValue() ) {
            String warningStr = "NON_ST_USERS_IN_AUDIO_MEETING";
            if( type.equals( MeetingTypes.ST_AUDIOBRIDGE_MEETING ) ) {
                warningStr = "NON_ST_USERS_IN_AUDIOBRIDGE_MEETING";
            }
            else if( type.equals( MeetingTypes.ST_VIDEO_MEETING ) ) {
                warningStr = "NON_ST_USERS_IN_VIDEO_MEETING";
            }
            else if( type.equals( MeetingTypes.ST_COLLABORATION_MEETING ) ) {
                warningStr = "NON_ST_USERS_IN_COLLABORATION_MEETING";
            }        
            else if( type.equals( MeetingTypes.ST_SHARE_MEETING ) ) {
                warningStr = "NON_ST_USERS_IN_APPSHARE_MEETING";
            }        

            java.awt.Image infoImage = ImageResources.getInstance().getImage("images/alert.gif" );
            UbqDialog dlg = new UbqDialog( getMainFrame(),
                                           m_resource.getString("SAMETIME_TITLE"),
                                           m_resource.formatStringArray( warningStr ),
                                           m_resource.formatStringArray( "BTN_LBL_OK" ) );
            dlg.setImage( infoImage );
            dlg.setVisible( true );
        }
    }

    
    /**
     * Collects the selected users and opens a new ToolsDialog for them on every call.
     */
    protected void displayAvailableTools() {

        STBoolean nonStUserFlag = new STBoolean( false );
        STUser[] users = m_model.getUsersFromNodes( m_selectedNodes, true, nonStUserFlag );

        if( nonStUserFlag.getValue() ) {
        }

        ToolsDialog dlg = new ToolsDialog( m_model.getSession(), users );
        dlg.setVisible( true );
    }

    
    /**
     * Adds the server before the superclass handles the login.
     */
    protected void loggedIn( LoginEvent event ) {
        addServerToWatchList();
        super.loggedIn(event);
    }


    /**
     * Only the audio, video and meeting flags are cleared here; the audio call, app share and
     * whiteboard flags keep their values until attrRemoved changes them. Clearing m_meetingEnabled
     * alone hides every meeting item in enablePopupItems.
     */
    protected void loggedOut( LoginEvent event ) {
        // Make sure audio, video and meetings are disabled
        m_audioEnabled = false;
        m_videoEnabled = false;
        m_meetingEnabled = false;

        // Drops the watched server; loggedIn adds it again on the next login.
        m_watchList.reset();

        super.loggedOut( event );
    }
    
    
    /**
     * Each listed key turns its flag on. Attribute values are not read, so the presence of a key
     * alone enables a capability. Keys outside the six handled here are skipped.
     */
    protected void attrChanged( AttributeEvent event ) {
          
        super.attrChanged( event );
        
        STExtendedAttribute[] attrList = event.getAttributeList();

        for( int i = 0; i < attrList.length; i++ ) {
            
            if( attrList[i].getKey() == 9002 ) {
                m_audioEnabled = true;
            }
            else if( attrList[i].getKey() == 9003 ) {
                m_videoEnabled = true;
            }
            else if( attrList[i].getKey() == 9001 ) {
                m_meetingEnabled = true;
            }
            else if( attrList[i].getKey() == 9024 ) {
                m_appShareEnabled = true;
            }
            else if( attrList[i].getKey() == 9025 ) {
                m_wbEnabled = true;
            }
            else if( attrList[i].getKey() == 9061 ) {
                m_audioCallEnabled = true;
            }
        }    
    }
    
    
    /**
     * Each event carries a single key, and only the matching flag is turned off. Unknown keys
     * change nothing.
     */
    protected void attrRemoved( AttributeEvent event ) {
          
        super.attrRemoved( event );

        if( event.getAttributeKey() == 9002 ) {
            m_audioEnabled = false;
        }
        else if( event.getAttributeKey() == 9061 ) {
            m_audioCallEnabled = false;
        }
        else if( event.getAttributeKey() == 9003 ) {
            m_videoEnabled = false;
        }
        else if( event.getAttributeKey() == 9001 ) {
            m_meetingEnabled = false;
        }
        else if( event.getAttributeKey() == 9024 ) {
            m_appShareEnabled = false;
        }
        else if( event.getAttributeKey() == 9025 ) {
            m_wbEnabled = false;
        }    
    }
    
    
    //
    // Checks whether the server version is at least 30.25.
    // 
    protected boolean isWatsonServer( STSession session ) {
        
        CommunityService comm = ( CommunityService )session.getCompApi( 
                "com.pelrara.sametime.community.STBase" );
        
        Login login = comm.getLogin();
        // The major version sits in the high 16 bits and the minor version in the low 16 bits.
        // 0x001E0019 gives 30.25 and returns true, and 0x001E0018 gives 30.24 and returns false.
        // Any major version above 30 returns before the minor version is read.
        int serverVersion = login.getServerVersion();
        
        // Major version is high word
        short majorVersion = ( short ) ( serverVersion >> 16 );
        if( majorVersion > 30 ) {
            return true;
        }

        short minorVersion = ( short ) ( serverVersion & 0xFFFF ); 
        return ( majorVersion == 30 && minorVersion >= 25 );
    }
    
    
    /**
     * Does nothing when the chat factory has no add-to-list listener.
     */
    protected void handleAddToList(STUser[] users) {
        AddToListListener listener = m_factory.getAddToListListener();
        if(listener != null) {
            listener.addToList(users);
        }
    }
    

    protected void handleEditNickname(STUser[] users) {
        AddToListListener listener = m_factory.getAddToListListener();
        if(listener != null && users.length > 0) {
            // Only the first user is edited. An empty array is ignored.
            listener.editNickname(users[0]);
        }
    }
}
