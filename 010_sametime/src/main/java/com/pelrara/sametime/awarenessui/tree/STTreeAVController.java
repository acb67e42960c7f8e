package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.announcementui.AnnouncementUI;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.awarenessui.av.AVController;
import com.pelrara.sametime.awarenessui.av.ToolsDialog;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.ImageResources;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeNode;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <code>STTreeAVController</code>
 *
 * Controller Implementation of the Awareness Tree component.
 */
public class STTreeAVController extends AVController
{
    //boolean flags that enable/disable menu items.
    protected boolean m_isChatMenuEnabled         = false;
    protected boolean m_isAnnouncementMenuEnabled = false;
    protected boolean m_isAudioBridgeMenuEnabled  = false;
    protected boolean m_isAudioMenuEnabled        = false;
    protected boolean m_isVideoMenuEnabled        = false;
    protected boolean m_isShareMenuEnabled        = false;
    protected boolean m_isCollaborateMenuEnabled  = false;
    protected boolean m_isAudioCallMenuEnabled    = false;
    protected boolean m_isAvailableToolsMenuEnabled = false;
    protected boolean m_isFileTransferMenuEnabled = false;
    protected boolean m_isStartPhoneCallMenuEnabled = false;

    // indicates if there is an online user in the tree.
    protected boolean onlineUser = false;

    /**
     * @param model Tree model object is passed; it is used as an STTreeModel.
     */
    public STTreeAVController( AwarenessModel model )
    {
        super( model );
        // These are static fields, so every STTreeControllerUtil call uses the model and resources
        // of the most recently constructed controller.
        STTreeControllerUtil.m_model    = (STTreeModel)model;
        STTreeControllerUtil.m_resource = m_resource;
    }

    /**
     * On Tree node expanded.<p>
     * Map expanded state in model.
     * @param tnode the expanded node.
     */
    protected void handleNodeExpanded( TreeNode tnode )
    {
        STTreeControllerUtil.nodeExpanded( tnode );
    }

    /**
     * On Tree node collapsed.<p>
     * Map expanded state in model.
     * @param tnode the collapsed node.
     */
    protected void handleNodeCollapsed( TreeNode tnode )
    {
        STTreeControllerUtil.nodeCollapsed( tnode );
    }

    /**
     * Perform a default action for the double-clicked node.
     * Conditions:
     * -Double Clicking on Group means go ahead & ignore.
     * -Double Clicking on User means perform Create 1on1 Message.
     *
     * @param tnode this is the TreeNode that was double-clicked.
     */
    public void nodeDoubleClicked( TreeNode tnode )
    {
        // Double-clicking a group does nothing. Double-clicking a user opens a chat with that
        // single user.
        if( m_model.isGroup( (ModelNode)tnode ) )
           return;

        Vector nodes = new Vector();
        nodes.addElement( tnode );
        createMessage( nodes );
    }

    /**
     * Removes selected nodes when Delete key pressed.
     *
     * @param selectedNodes  the currently selected nodes.
     */
    public void deletePressed( Vector selectedNodes )
    {
        STTreeControllerUtil.deletePressed( selectedNodes, m_deleteEnabled );
    }

    /**
     * Create Message given the STUser.
     *
     * @param user the user to chat with; ignored when null.
     */
    public void createMessage( STUser user )
    {
        // A null user is ignored.
        if( user == null )
            return;

        m_chat.create1On1ChatById( user );
    }

    /**
     * Create Announcement from the AnnounceUI component.
     *
     * @param selectedNodes  the currently selected nodes.
     */
    public void createAnnouncement( Vector selectedNodes )
    {
        // Collect selected USERS
        Vector sendRecipients = new Vector();

        // Check for any GROUPS & Shortcuts within groups.
        STTreeGroup[] groups = ( (STTreeModel)m_model ).getSelectedGroups( selectedNodes );
        for( int i = 0; i < groups.length; i++ )
        {
            STTreeGroup group = groups[i];
            // A shortcut group is passed to the announcement as the group object itself instead of
            // being expanded into its members, so its members' status is not checked here.
            if( group.isShortcut() )
                    sendRecipients.addElement( group );
            else
            {
                STUser[] groupUsers = ( (STTreeModel)m_model ).getUsersInGroup( group );
                for( int j = 0; j < groupUsers.length; j++ )
                {
                    STUserStatus status = ( (STWatchedUser)groupUsers[j] ).getStatus();
                    // This is the same filter applied to directly selected users below: users with
                    // status 0 or 128 and external users are skipped. The contains check stops a
                    // user who appears in several selected groups, or is also selected directly,
                    // from being announced to twice.
                    if( !status.isStatus( (short)0 )
                        && !status.isStatus( (short)128 )
                        && ! groupUsers[j].isExternalUser()
                          && !sendRecipients.contains( groupUsers[j] ) )
                        sendRecipients.addElement( groupUsers[j] );
                }
            }
        }


        // Check for any USERS not within groups.
        STWatchedUser users[] = ( (STTreeModel)m_model ).getSelectedUsers( selectedNodes );
        for( int i = 0; i < users.length; i++ )
        {
            // Users with status 0 or 128 and external users are skipped.
            STUserStatus status = users[i].getStatus();
            if( !status.isStatus( (short)0 )
                  && !status.isStatus( (short)128 )
                  && ! users[i].isExternalUser()
                    && !sendRecipients.contains( users[i] ) )
                sendRecipients.addElement( users[i] );

        }


        // Now Create Announcement
        STObject[] stObjects = new STObject[sendRecipients.size()];
        // Recipients keep their collection order: shortcut groups and group members first, then
        // directly selected users.
        sendRecipients.copyInto( stObjects );
        ( (AnnouncementUI)m_model.getSession().getCompApi( "com.pelrara.sametime.announcementui.AnnouncementUIComp" ) )
                .sendAnnouncement( stObjects );
    }

    /**
     * Removes selected nodes on Model when Delete Pressed.
     *
     * @param selectedNodes  the currently selected nodes.
     */
    public void removeSelectedNodes( Vector selectedNodes )
    {
        STTreeControllerUtil.removeSelectedNodes( selectedNodes );
    }

    /**
    * Enables/Disables Menu Items for Chat, Announcement, Audio
    * Conferencing, Audio, Video, Share w/ BDrop, Collaborate Chat Session
    * based on the selection.
    * Overrites the method in AVController class.
    *
    * @param selectedNodes  the currently selected set of nodes.
    */
     protected void enablePopupItems( Vector selectedNodes )
     {
          // The menu is rebuilt from scratch on every call, so items are never added twice across
          // repeated popups.
          m_popup.removeAll();

         if( m_messageEnabled )
             m_popup.add( m_message );
         if ( m_audioCallEnabled )
             m_popup.add( m_audioCall );
         // The phone call item only appears when a phone service id is set. Its enabled state
         // comes from the last selection change.
         if (m_phoneServiceId != null) {
             m_popup.add( m_startPhoneCall );
             m_startPhoneCall.setEnabled( m_isStartPhoneCallMenuEnabled );
         }
         if( m_announcementEnabled )
             m_popup.add( m_announcement );

         // Audio, video, share and collaborate only appear when meetings are enabled.
         if( m_audioEnabled && m_meetingEnabled )
         {
             m_popup.addSeparator();
             m_popup.add( m_audio );
         }

         if( m_videoEnabled && m_meetingEnabled )
             m_popup.add( m_video );

         if( (m_chat.isAppShareEnabled() || m_chat.isWhiteBoardEnabled()) && m_meetingEnabled )
             m_popup.add( m_share );

         if( m_meetingEnabled  && (m_videoEnabled || m_audioEnabled) )
             m_popup.add( m_collaborate );


         if( m_fileTransferEnabled )
         {
             m_popup.addSeparator();
             m_popup.add( m_fileTransfer );
         }

         // Add the Tools Tab
         if( m_meetingEnabled  && (m_videoEnabled || m_audioEnabled) )
         {
             m_popup.addSeparator();
             m_popup.add( m_availableTools );
         }
	 
         // enable/disable depending on the selection.
         m_message.setEnabled( m_isChatMenuEnabled );
         m_announcement.setEnabled( m_isAnnouncementMenuEnabled );
         m_audio.setEnabled( m_isAudioMenuEnabled );
         m_video.setEnabled( m_isVideoMenuEnabled );
         m_share.setEnabled( m_isShareMenuEnabled);
         m_collaborate.setEnabled( m_isCollaborateMenuEnabled );
         m_audioCall.setEnabled( m_isAudioCallMenuEnabled );
         m_availableTools.setEnabled( m_isAvailableToolsMenuEnabled );
         m_fileTransfer.setEnabled(m_isFileTransferMenuEnabled);
    }

   /**
    * Enables/Disables Menu Items for Chat, Audio
    * Conferencing, Audio, Video, Share w/ BDrop, Collaborate Chat Session
    * based on the selection.
    *
    * @param selectedNodes  the currently selected set of nodes.
    */
   protected void handleSelectionChanged( Vector selectedNodes )
   {
       // Every flag is cleared before recounting so that a previous selection can never leave an
       // item enabled.
       m_isChatMenuEnabled = false;
       m_isAnnouncementMenuEnabled = false;
       m_isAudioBridgeMenuEnabled = false;
       m_isAudioMenuEnabled = false;
       m_isVideoMenuEnabled = false;
       m_isShareMenuEnabled = false;
       m_isCollaborateMenuEnabled = false;
       m_isAvailableToolsMenuEnabled =false;
       m_isFileTransferMenuEnabled = false;
       m_isStartPhoneCallMenuEnabled = false;
       onlineUser = false;

       int numOfOnlineUsers = 0; // pure ST users + external users
       int numOfExternalUsers = 0;
       Enumeration itr = selectedNodes.elements();
       while( itr.hasMoreElements() )
       {
           AwarenessNode awnode = (AwarenessNode) itr.nextElement();
           // if group
           if( m_model.isGroup( awnode ) )
           {
               numOfOnlineUsers     += STTreeControllerUtil.numOfOnlineUsersInGroup( awnode );
               numOfExternalUsers   += STTreeControllerUtil.numOfOnlineExternalUsersInGroup( awnode );
               // A group enables the phone call item only if it has at least one child, whether or
               // not that child is online.
               if ( (m_phoneServiceId != null) && (awnode.getChilds().size() > 0) )
                   m_isStartPhoneCallMenuEnabled = true;
        }
        else // if user
        {
            // A selected user enables the phone call item even when offline.
            if ( m_phoneServiceId != null )
                m_isStartPhoneCallMenuEnabled = true;
            if( awnode.isOnline() )
            {
                numOfOnlineUsers++;
                if( ((STUser)awnode.getKey()).isExternalUser() )
                    numOfExternalUsers++;
            }
        }
     }
     // The counts include external users, so the internal count is the difference. For example, 3
     // online with 1 external gives 2 internal.
     int numOfInternalUsers = numOfOnlineUsers - numOfExternalUsers;
     // Chat, audio and video need at least one internal online user or exactly one external user.
     // Two externals alone give 0 internal and 2 external, which disables them.
     m_isChatMenuEnabled = m_messageEnabled && (numOfInternalUsers > 0 || numOfExternalUsers  == 1);
     m_isAudioMenuEnabled = m_messageEnabled && m_meetingEnabled && (numOfInternalUsers > 0 || numOfExternalUsers == 1);
     m_isVideoMenuEnabled = m_messageEnabled && m_meetingEnabled && (numOfInternalUsers > 0 || numOfExternalUsers == 1);
     // Announcement, share, collaborate and tools ignore external users entirely and need at least
     // one internal online user.
     m_isAnnouncementMenuEnabled  = m_messageEnabled && numOfInternalUsers > 0;
     m_isShareMenuEnabled = m_messageEnabled && m_meetingEnabled && numOfInternalUsers > 0;
     m_isCollaborateMenuEnabled = m_messageEnabled && m_meetingEnabled && numOfInternalUsers > 0;
     m_isAvailableToolsMenuEnabled = m_messageEnabled && m_meetingEnabled && numOfInternalUsers > 0;
     // The audio call item does not depend on the selection.
     m_isAudioCallMenuEnabled = m_audioCallEnabled;

     // file transfer is enabled only when there is one single user and that user is online
     if (selectedNodes.size() == 1)
     {
         AwarenessNode selectedNode = (AwarenessNode)selectedNodes.elementAt(0);
         if (!m_model.isGroup( selectedNode ) && selectedNode.isOnline()
             && !((STUser)selectedNode.getKey()).isExternalUser())
         {
             m_isFileTransferMenuEnabled = true;
         }
     }



     // For Unix always disable video, audio, and Tools
     if( StaticProps.m_bUnixOS )
     {
          m_isAudioMenuEnabled = false;
          m_isVideoMenuEnabled = false;
          m_isAvailableToolsMenuEnabled = false;
     }

   }


    // Handle an Availible Tools Menu item selection.
    protected void displayAvailableTools()
    {
      STBoolean externalUserBlocked = new STBoolean( false );

      // externalUserBlocked is filled in by getOnlineUsers but does not change what the tools
      // dialog receives.
      Vector onlineUsers = STTreeAVController.this.getOnlineUsers( m_selectedNodes, true, externalUserBlocked );
      if( externalUserBlocked.getValue() == true )
      {
      }

      // Each online node's key is taken as the STUser that is passed to the dialog.
      STUser availableToolUsers[] = new STUser[onlineUsers.size()];
       for(int i=0; i < onlineUsers.size(); i++)
          availableToolUsers[i] = (STUser) ( (AwarenessNode)onlineUsers.elementAt( i ) ).getKey();

      new ToolsDialog( m_model.getSession(), availableToolUsers ).setVisible( true );


    }


    protected void createMeeting( MeetingTypes meetingType )
    {
     String stTitle = m_commService.getLogin().getMyUserInstance().getName();
     String message = m_resource.getString("PLEASE_JOIN_THIS_MEETING");
     String invites = m_resource.formatString("'S_MEETING", stTitle);
     Vector onlineUsers = getOnlineUsers( m_selectedNodes );

     int numOfInternalOnlineUsers = 0; // pure ST users + external users
     int numOfExternalOnlineUsers = 0;
     int numOfDisallowedUsers = 0;

     // check online user type.
     Enumeration itr = onlineUsers.elements();
     while( itr.hasMoreElements() )
     {
          AwarenessNode awnode = (AwarenessNode)itr.nextElement();
         if( awnode.isOnline() )
         {
             numOfInternalOnlineUsers++;
             if( ( (STUser)awnode.getKey() ).isExternalUser() )
                 numOfExternalOnlineUsers++;
         }
     }
     // From here this variable holds the internal count. Before this line it held every online
     // user.
     numOfInternalOnlineUsers = numOfInternalOnlineUsers - numOfExternalOnlineUsers;

     boolean isAllUserAllowable = true;
     Vector finalUserVector = null;
     String msgResId = "";
     // Audio calls take every selected node whose key is an STUser, whether online or not, and
     // skip groups.
     if( meetingType.equals( MeetingTypes.ST_AUDIO_CALL ) )
     {
    // Get only the users
         Vector onlineSTUsers = new Vector();
         Enumeration selectedNodes = m_selectedNodes.elements();
         while( selectedNodes.hasMoreElements() )
         {
             AwarenessNode nextAvwarenessNode = (AwarenessNode)selectedNodes.nextElement();
             if( nextAvwarenessNode.getKey() instanceof STUser )
                 onlineSTUsers.addElement( nextAvwarenessNode );
         }
         finalUserVector = onlineSTUsers;
         // With no user nodes nothing is invited and the alert dialog is shown.
         if( finalUserVector.size() == 0 )
         {
             isAllUserAllowable = false;
         }
     }
     else if( meetingType.equals( MeetingTypes.ST_VIDEO_MEETING )
              ||  meetingType.equals( MeetingTypes.ST_AUDIO_MEETING ) )
     {
          // As with the menu rule, one or more internal users allows the meeting with external
          // users filtered out. A lone external user is allowed on their own.
          if( numOfInternalOnlineUsers > 0 )
          {
              STBoolean externalUserBlocked = new STBoolean( false );
              finalUserVector = getOnlineUsers( onlineUsers, true, externalUserBlocked );
              // Any blocked external user counts as one disallowed user, so the alert is shown
              // even though the meeting is created.
              if( externalUserBlocked.getValue() )
                  numOfDisallowedUsers++;
          }
          else if( numOfExternalOnlineUsers == 1 )
              finalUserVector = onlineUsers;
          else
                isAllUserAllowable = false;
                if( meetingType.equals( MeetingTypes.ST_VIDEO_MEETING ) )
                msgResId = "NON_ST_USERS_IN_VIDEO_MEETING";
                else
                  msgResId = "NON_ST_USERS_IN_AUDIO_MEETING";
     }
     // ST_AUDIOBRIDGE_MEETING is not matched by the branch above, so it is tested here separately.
     if( meetingType.equals( MeetingTypes.ST_AUDIOBRIDGE_MEETING ) )
     {
          if( numOfInternalOnlineUsers > 0 )
          {
              STBoolean externalUserBlocked = new STBoolean( false );
              finalUserVector = getOnlineUsers( onlineUsers, true, externalUserBlocked );
              if( externalUserBlocked.getValue() )
                  numOfDisallowedUsers++;
          }
          else if( numOfExternalOnlineUsers == 1 )
          {
              finalUserVector = onlineUsers;
          }
          else
          {
               isAllUserAllowable = false;
          }
          // The message id is set whether or not the meeting is allowed, and is only shown if
          // something was disallowed.
          msgResId = "NON_ST_USERS_IN_AUDIOBRIDGE_MEETING";
     }
     else if( meetingType.equals( MeetingTypes.ST_COLLABORATION_MEETING )
              ||  meetingType.equals( MeetingTypes.ST_SHARE_MEETING ) )
     {
          STBoolean externalUserBlocked = new STBoolean( false );
          finalUserVector = getOnlineUsers( onlineUsers, true, externalUserBlocked );
          if( externalUserBlocked.getValue() )
          {
                numOfDisallowedUsers++;
               if( meetingType.equals( MeetingTypes.ST_COLLABORATION_MEETING ) )
                msgResId = "NON_ST_USERS_IN_COLLABORATION_MEETING";
               else
                msgResId = "NON_ST_USERS_IN_APPSHARE_MEETING";
          }

    }
     // The meeting is created before any alert, so a partly filtered invite list still gets its
     // meeting.
     if( isAllUserAllowable ) // invite at least one user.
     {
         // now, we have online allowable user collection.
         //Invite particiaptes to a meeting and join in to the meeting
      STUser meetingInvitees[] = new STUser[finalUserVector.size()];
      for( int i = 0; i < finalUserVector.size(); i++ )
          meetingInvitees[i] = ( (STUser)( (AwarenessNode)finalUserVector.elementAt( i ) ).getKey() );

      // The invitee order follows finalUserVector.
      m_chat.createMeeting( meetingType, invites, message , true , meetingInvitees);
    }


    // check if there are any dis-allowed users.
    if( isAllUserAllowable == false|| numOfDisallowedUsers > 0 )
    {
            Image img = ImageResources.getInstance().getImage("images/alert.gif" );
            UbqDialog dlg = new UbqDialog(getMainFrame(),
                m_resource.getString( "SAMETIME_TITLE" ) ,
                m_resource.formatStringArray( msgResId ),
                m_resource.formatStringArray( "BTN_LBL_OK" ));
            dlg.setImage(img);
            dlg.setVisible( true );

    }


   }

    /**
     * Handles logout event (overridden to reset menu-item enablement)
     * @param event   the logout event
     */
    protected void loggedOut( LoginEvent event ) {
        // All menu flags are cleared before delegating, so nothing stays enabled after logout
        // until the next selection change.
        m_isAudioBridgeMenuEnabled = false;
        m_isChatMenuEnabled = false;
        m_isAnnouncementMenuEnabled = false;
        m_isAudioMenuEnabled = false;
        m_isAudioCallMenuEnabled = false;
        m_isVideoMenuEnabled = false;
        m_isShareMenuEnabled = false;
        m_isCollaborateMenuEnabled = false;
        m_isAvailableToolsMenuEnabled = false;
        m_isFileTransferMenuEnabled = false;
        m_isStartPhoneCallMenuEnabled = false;
        super.loggedOut( event );
    }
}
