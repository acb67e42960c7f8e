package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.conf.ConfModelListener;
import com.pelrara.sametime.chatui.im.ImModelListener;
import com.pelrara.sametime.chatui.invitation.InviteDialogListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.ImageResources;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.filetransferui.FileTransferUI;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldAdapter;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldEvent;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.ImagePanel;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Frame for text chat.
 * @see Frame
 * @see ChatUI
 */
public class ChatFrame extends Frame {
  /**
   * Display only "Send mode".
   */
  private final static int SEND_MODE = 1;

  /**
   * Displays IM and Send mode.
   */
  private final static int IM_MODE = 2;
 
  /**
   * Displays a conference client.
   */
  private final static int CONF_MODE = 3;
 
  /**
   * The chat panel instance.
   */
  private ChatPanel m_chatPanel;

  /**
   * The chat model instance.
   */
  private ChatModel m_chatModel;

  /**
   * Always start with SEND_MODE.
   */
  private int m_frameState = SEND_MODE;

  /**
   * The blinker that will show on the title bar, when we want to
   * indicate there is an new message.
   */
  private Blinker m_blinker;

  /**
   * Indicates that we are still in the activated mode - when we want to start blinking.
   */
  private boolean m_isActivated = false;

  /**
   * Indicates that key handler was added to the sub components.
   */
  private boolean m_keyListenerAdded = false;

  /**
   * The resource file instance.
   */
  private STBundle m_resourceFile;

  /**
   * The resource loader instance.
   */
  private ResourceLoaderService m_resService;
  
  /**
   * The fileTransfer instance.
   */
  private FileTransferUI m_fileTransferService;
  
  /**
   * The community instance.
   */
  private CommunityService m_commService;

  /**
   * The key handler object.
   */
  private KeyHandler m_keyHandler;

  /**
   * The open upgrade (add tools) dialog, if any.
   */
  private UpgradeDialog m_upgradeDlg;
    
  /**
   * The interface for listening to chat area related operations.
   */
  private ChatAreaListener m_chatAreaListener;

  /**
   * Button for sending chat's texts.
   */
  private Button m_btnSend;

  /**
   * Button for initiating an invitaion.
   */
  private Button m_btnInvite;

  /**
   * Buttons for closing the chat.
   */
  private Button m_btnClose;

  /**
   * People menu item.
   */
  private Menu m_mnPeople;
  
  /**
   * Invite menuitem
   */
  private MenuItem m_miInvite;
  
  /**
   * Add tool menuitem
   */
  private MenuItem m_miAddTools;
  
  /**
   * Audio menuitem
   */
  private MenuItem m_miAudio;
    	
  /**
   * Share menuitem
   */
  private MenuItem m_miShare;
    
  /**
   * chat menuitem
   */
  private MenuItem m_miChat;
  
  /**
   * Video menuitem
   */
  private MenuItem m_miVideo;
  
  /**
   * Collaborate menuitem
   */
  private MenuItem m_miCollaborate;

  /**
   * Send File menuitem
   */
  private MenuItem m_miSendFile;

  /**
   * Add to list menuitem
   */
  private MenuItem m_miAddToList;
    
  /**
   * Close menuitem
   */
  private MenuItem m_miClose;
  
  /**
   * Cut menuitem
   */
  private MenuItem m_miCut;

  /**
   * Copy menuitem
   */
  private MenuItem m_miCopy;

  /**
   * Paste menuitem
   */
  private MenuItem m_miPaste;

  /**
   * Clearall menuitem
   */
  private MenuItem m_miClearAll;

  /**
   * The status bar instance.
   */
  private Statusbar m_statusbar;

  /**
   * Buttons panel.
   */
  private ButtonsPanel m_buttonsPanel;

  /**
   * Reference to the invitation dialog.
   */
  private Dialog m_inviteDialog;

  /**
   * The chat UI component.
   */
  private ChatUI m_ChatUIComp;

  /**
   * Indiactes if to show the frame
   */
  private boolean m_showView = false;

  /**
   * Indiactes is frame has created
   */
  private boolean m_initialized = false;

  /**
   * Indicates whether we can send messages.
   */
  private boolean m_isEnable = true;

  /**
   * Indicates that we already reshaped or not.
   */
  private boolean m_reshaped = false;

  /**
   * Minimum size of the chat frame window.
   */
  private Dimension m_minimumSize = null;

  /**
   *  Invite dialog listener.
   */
  InviteDialogListenerImpl m_inviteDialogListenerImpl;

  /**
   *  Chat model listener.
   */
  ChatModelListenerImpl m_chatModelListenerImpl;

  /**
   *  IM model listener.
   */
  ImModelListenerImpl m_imModelListenerImpl;

  /**
   *  Conference model listener.
   */
  ConfModelListenerImpl m_confModelListenerImpl;

  /**
   *  Action listener.
   */
  ActionListenerImpl m_actionListenerImpl;

  /**
   *  Chat edit listener.
   */
  ChatEditListenerImpl m_chatEditListenerImpl;

  /**
   * Indicates that the frame has not yet been shown in SEND mode.
   */
  private boolean m_isSetVisibleFisrtTime = true;
  
   /**
   * Indicates that the next window activation is the first one.
   */
  private boolean m_firstTime = false;

  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chatui");

  /**
   * Constructs an instance of this class in SEND_MODE or in IM_MODE..
   * @param chatModel the chat model associated with this frame
   * @param isSendMode whether the frame starts in SEND_MODE
   * @param title the frame's title
   */
  public ChatFrame(ChatModel chatModel, boolean isSendMode, String title) {
      m_chatModel = chatModel;
      STSession session = chatModel.getSession();

      m_resService = (ResourceLoaderService)session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
      m_resourceFile = m_resService.getBundle("properties/chatui");
      m_minimumSize = new Dimension(m_resourceFile.getInt("FRM_SEND_WIDTH"),
                                    m_resourceFile.getInt("FRM_SEND_HEIGHT"));

      m_ChatUIComp = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
      m_commService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
      m_fileTransferService = (FileTransferUI)session.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp");

      // Create our various listeners.
      createListeners();

      // The state must be set before init, since init picks the title, menu and buttons from it.
      m_frameState = isSendMode ? SEND_MODE : IM_MODE;
      
      // Create the chat panel - that is the bulk of the frame.
      m_chatPanel = new ChatPanel(m_chatModel, isSendMode, title);
      // Registered before init so edit status changes reach the Edit menu once setMenu has created
      // it.
      m_chatPanel.addChatEditListener(m_chatEditListenerImpl);

      // Register as im listener - the model will notify us when
      // needed.
      m_chatModel.addImModelListener(m_imModelListenerImpl);

      // Init the frame.
      init(title);

      // Register for chat model listener - the model will notify us when
      // the chat switches to a conference.
      m_chatModel.addChatModelListener(m_chatModelListenerImpl);

      // Set the text modifier
      setTextModifier();

      STUserStatus partnerStatus = chatModel.getPartnerStatus();

      // A SEND-mode frame is shown at once only when the partner's status is known and is neither
      // of the two statuses tested; otherwise it waits for the model to ask for it.
      if (isSendMode && partnerStatus != null) {
          if (!partnerStatus.isStatus((short) 0) &&
              !partnerStatus.isStatus((short) 128)) {
              setVisible(true);
          }
      }
  }

  /**
   * Constructs an instance of this class in CONF_MODE.
   * @param chatModel the chat model associated with this frame
   */
  public ChatFrame(ChatModel chatModel) {
      // Init private members.
      m_chatModel = chatModel;
      STSession session = chatModel.getSession();

      m_resService = (ResourceLoaderService)session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
      m_resourceFile = m_resService.getBundle("properties/chatui");
      m_minimumSize = new Dimension(m_resourceFile.getInt("FRM_SEND_WIDTH"),
                                    m_resourceFile.getInt("FRM_SEND_HEIGHT"));

      m_ChatUIComp = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
      m_commService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
      m_fileTransferService = (FileTransferUI)session.getCompApi("com.pelrara.sametime.filetransferui.FileTransferUIComp");

      // Create our various listeners.
      createListeners();

      m_frameState = CONF_MODE;
 
      // Create the chat panel - that is the bulk of the frame.
      m_chatPanel = new ChatPanel(m_chatModel);
      m_chatPanel.addChatEditListener(m_chatEditListenerImpl);

      // Register as sub-frame conference model listener - the model will notify us when
      // needed.
      m_chatModel.addConfModelListener(m_confModelListenerImpl);

      // Init the frame.
      init(m_chatModel.getConfInfo().getDisplayName());

      // Register for chat model listener - the model will notify us when
      // the chat switches to a conference.
      m_chatModel.addChatModelListener(m_chatModelListenerImpl);

      // Set the text modifier
      setTextModifier();

      // A conference frame is always shown as soon as it is built.
      setVisible(true);
  }

  /**
   * Adjusting our insets so the ButtonsPanel will be indented inside the frame.
   */
  public Insets getInsets() {
      Insets insets = super.getInsets();
      // Adds 10 pixels at left, bottom and right but none at the top; for example native insets of
      // 30, 4, 4, 4 become 30, 14, 14, 14.
      return new Insets(insets.top, insets.left + 10, insets.bottom + 10, insets.right + 10);
  }

  /**
   * Returns the chat model associated with this frame.
   * @return the chat model, the chat model.
   */
  public ChatModel getChatModel() {
      return m_chatModel;
  }

  /**
   * Returns the chat panel associated with this frame.
   * @return the chat panel, the chat panel.
   */
  public ChatPanel getChatPanel() {
      return m_chatPanel;
  }

  /**
   * Register listener for chat area events.
   * @param chatAreaListener the chat area listener instance.
   */
  public void addChatAreaListener(ChatAreaListener chatAreaListener) {
      m_chatAreaListener = chatAreaListener;
      m_chatPanel.addChatAreaListener(chatAreaListener);
  }

  /**
   * Sets the text modifier
   */
  public void setTextModifier() {
      DefaultChatFactory chatFactory = (DefaultChatFactory)m_ChatUIComp.getChatFactory();
      m_chatPanel.setTextModifier(chatFactory.getTextModifier(this));
  }

  /**
   * Indicates that the window is closing - we will close the chat.
   * @param e e
   */
  private void windowClosing(WindowEvent e) {
      // Only events from this frame close the chat.
      if (e.getSource() == this) {
          closeChat();
      }
  }

  /**
   * Indicates that the window was deiconified.
   * @param e e
   */
  private void windowDeiconified(WindowEvent e) {
      if (e.getSource() == this) {
          // Restoring from an icon resets the size to the clamped preferred size.
          setSize(getPreferredSize());
      }
  }

  /**
   * Sets the visibility of the frame.
   * @param showView Defines if the frame should be visible.
   */
  public void setVisible(boolean showView) {
      // Before init has run this only records the wanted visibility in m_showView; init replays it
      // once the components exist, so the first call can come from the model before the frame is
      // built.
      if (m_initialized) {
          if (m_chatPanel != null) {
              m_chatPanel.setVisible(showView);
          }
          // Packing, positioning and reshaping run only until reshapeFrame sets m_reshaped, so a
          // later show keeps the size and place the user gave the frame.
          if (!m_reshaped) {
              pack();
              setPosition();
              reshapeFrame();
          }
              // The key handler is rebuilt on each show because SEND mode binds a different key
              // set than IM and CONF modes.
              if (m_keyListenerAdded) {
                AccessibilityHelpers.removeKeyListenerFromSubComponents(this, m_keyHandler);
              }
              if (m_frameState == SEND_MODE) {
                m_keyHandler = createKeyHandlerForSend();
              } else {
                m_keyHandler = createKeyHandler();
              }
             
               AccessibilityHelpers.addKeyListenerToSubComponents(this, m_keyHandler);
               m_keyListenerAdded = true;
           // Only the first show in SEND mode starts the Send button disabled; after that its
           // state follows the send field through the listener below.
           if(m_frameState == SEND_MODE && m_isSetVisibleFisrtTime){
              // The Send button starts disabled until there is text to send.
              m_btnSend.setEnabled(false);
              m_isSetVisibleFisrtTime = false;              
          }
          if(m_chatPanel.getChatSendField() != null){
              m_chatPanel.getChatSendField().addSendFieldListener(new ChatSendFieldAdapter(){
                  public void contentChanged(ChatSendFieldEvent e) {
                      // Sets the Send button enable/disable depend on send text content.
                      if(m_frameState == SEND_MODE){
                          m_btnSend.setEnabled(!e.getIsEmpty());
                      }
                  }
              });
          }
          super.setVisible(showView);
          if (showView) {
              m_showView = true;
          }
      } else {
          m_showView = showView;
      }
      // Hiding drops the invitation dialog so a later invite builds a fresh one rather than
      // bringing forward one tied to a hidden frame.
      if (!showView && m_inviteDialog != null) {
        m_inviteDialog.dispose();
        m_inviteDialog = null;
      }
      if (!showView) {
          //We close this window don't blink any more
          if (m_blinker != null) {
              m_blinker.terminateThread();
          }
          // The frame is disposed only when it was last recorded as shown, so a hide before
          // anything was shown does not dispose it, and repeated hides dispose it once.
          if (m_showView != showView) {
              m_showView = showView;
              dispose();
          }
      }
  }

  /**
   * Brings the frame to front.
   */
  public void toFront() {
      if (m_logger.isLoggable(Level.FINER)) {
          m_logger.logp(Level.FINER, getClass().getName(), "toFront",
            "Chat Frame To Front " +  getTitle());
      }
      if (!isVisible()){
        setVisible(true);
      }
      super.toFront();
      requestFocus();
  }

  /**
   * Tools enabled.
   * @param att Server attribute set
   */
  public void toolsEnabled(ServerAttributes att) {
      // Called after we check the meeting attribute.
      if (att.isMeetingEnabled()) {
          // Only an attribute set with meetings enabled rebuilds menus and buttons.
          reshapeFrame();
      }
  }

  /**
   * Invoked when a message was received (ST_MESSAGE_RECVD).
   * @param message the message.
   */
  private void messageReceived(ChatMessage message) {
      if (!m_initialized) {
          return;
      }

      // This override moves focus into the chat panel rather than the frame.
      requestFocus();

      // Only a partner's message makes a hidden frame appear; echoing one's own text leaves a
      // hidden frame hidden.
      if (!isVisible() && !message.isMyText()) {
          setVisible(true);
          m_chatPanel.setVisible(true);
      }

      // The first message in SEND mode turns the frame into an IM frame and then shows the waiting
      // text, which would otherwise be cleared by the line above.
      m_statusbar.setStatus("");

      if (m_frameState == SEND_MODE) {
          switchToIm();
              
          String waitingString = m_resourceFile.getString("WAITING_FOR_RESPONSE");
          m_statusbar.setStatus(waitingString);
      }
      
      // With bring-to-front off, a frame not yet on screen is still shown but kept behind other
      // windows.
      if (m_ChatUIComp != null && m_ChatUIComp.getToFrontOnMessage()) {
          toFront();
      } else {
          if (!isShowing() && !message.isMyText()) {
              // We don't want to bring the frame to front, but only to back.
              toBack();
          }
      }
      // Blinking is always stopped first, then restarted only for a partner's message while the
      // window is not active and blinking is turned on, so one's own text never blinks the title.
      m_blinker.stopBlinking();
      if (!m_isActivated && m_ChatUIComp != null && m_ChatUIComp.getBlinkOnMessage() && !message.isMyText()){
          m_blinker.startBlinking();
      }
      // fire a beep on chat message if necessary.
      if (m_ChatUIComp != null){
          ((DefaultChatFactory)m_ChatUIComp.getChatFactory()).messageReceived(message, m_ChatUIComp.getBeepOnMessage());
      }
  }

  /**
   * The window was activated - keep the activated mode for later.
   * @param e e
   */
  private void windowActivated(WindowEvent e) {
      // The first activation after init is ignored.
      if(m_firstTime){
          m_firstTime = false;
      }
      else{
          m_isActivated = true;
          m_blinker.stopBlinking();
      }
  }

  /**
   * The window was deactivated - no longer in activated mode.
   * @param e e
   */
  private void windowDeactivated(WindowEvent e) {
      m_isActivated = false;
  }

  /**
   * State changed (enabling of disabling user's message).
   * @param isEnable indicates whether we can send message or not.
   */
  private void enableSendMessage(boolean isEnable) {
      // The value is kept so buttons rebuilt by a later reshape start in the same state.
      m_isEnable = isEnable;

      if (m_btnSend != null) {
          m_btnSend.setEnabled(isEnable);
      }
      if (m_btnInvite != null) {
          // External partners never get invite, even when sending is enabled.
          m_btnInvite.setEnabled(isEnable && !isExternalUser());
      }
      if (m_miAddTools != null) {
          if (!isEnable) {
              m_miAddTools.setEnabled(false);
          } else {
              enableAddToolsMenuItems();
          }
      }
      if (m_miAddToList != null) {
          m_miAddToList.setEnabled(isEnable);
      }
      if (m_miInvite != null) {
          m_miInvite.setEnabled(isEnable && !isExternalUser());
      }
      if (m_mnPeople != null) {
          m_mnPeople.setEnabled(isEnable);
      }

      if (m_statusbar != null) {
          String msg;
          if (isEnable) {
              msg = m_resourceFile.getString("CONNECTED");
          } else {
              // When sending is disabled the text depends on whether the community session is
              // still logged in.
              msg = m_commService.isLoggedIn() ? m_resourceFile.getString("CHAT_CANT_CONTINUE") :
                                               m_resourceFile.getString("DISCONNECTED");
          }

          m_statusbar.setStatus(msg);
      }
  }

  /**
   * Update the data once the server replies to encrypt this chat.
   * @param isEncryptd Indicates if this chat is encrypted.
   */
  private void encryptionModeChanged(boolean isEncryptd) {
      if (m_statusbar != null) {
          if (isEncryptd) {
              m_statusbar.setEncImage(m_resService.getImage("images/encrypt_key.gif"));
          } else {
              m_statusbar.setEncImage(m_resService.getImage("images/no_encrypt_key.gif"));
          }
      }
  }

  /**
   * Invoked after we've sent a message to a partner.
   * @param partner the partner.
   */
  private void responseStarted(STUser partner) {
      if (m_statusbar != null) {
          String userName = partner.getDisplayName();
          String msg = m_resourceFile.formatString("USER_RESPONDING", userName);

          m_statusbar.setStatus(msg);
      }
  }

  /**
   * Invoked when all responses we were pending were received - now we can send another message to the partner.
   * @param partner the partner.
   */
  private void responseCleared(STUser partner) {
      if (m_statusbar != null) {
          m_statusbar.setStatus("");
      }
  }

  /**
   * Upon an invitation, we got an answer that the user declined the invitation.
   * @param partner the invited partner
   * @param reason the reason of the denial
   */
  private void invitationDeclined(STUser partner, int reason) {
        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, getClass().getName(),"invitationDeclined",
                          "invitation declined, reason = " + reason);
        }

      UbqDialog dlg = null;

      // Each pair of reason codes shares one alert; any other reason is only logged and shows no
      // dialog.
      switch (reason) {
      case -2147475455: // The partner does not accept the invitation (do not disturb).
      case -2147483642:
          String args[] = new String[1];
          args[0] = partner.getDisplayName();
          dlg = new UbqDialog(this, m_resourceFile.getString("FRM_TITLE_ALERT"),
                                    m_resourceFile.formatStringArray("USER_DND_CONF", args),
                                    m_resourceFile.formatStringArray("BTN_LBL_OK"));
          break;
      case -2147483619: // The partner does not support the conference encryption.
      case -2147483617:
          String uiFriendlyDisplayName = m_chatModel.getConfInfo().getDisplayName();
          String confArgs[] = new String[2];
          confArgs[0] = partner.getDisplayName();
          confArgs[1] = uiFriendlyDisplayName;
          dlg = new UbqDialog(this, m_resourceFile.getString("FRM_TITLE_ENC_NOT_SUPPORTED"),
                               m_resourceFile.formatStringArray("ENC_NOT_SUPPORTED_CONF", confArgs),
                               m_resourceFile.formatStringArray("BTN_LBL_OK"));
          break;
      }
      if (dlg != null) {
          // Non-modal so the alert does not block the chat while open.
          dlg.setModal(false);
          dlg.setVisible(true);
      }
  }

  /**
   * Responsible for responding to GUI components events.
   * @param e e
   */
  private void actionPerformed(ActionEvent e) {
      Object source = e.getSource();

      if (source == m_btnSend) {
          m_chatPanel.sendAllText();
         // change focus to chatting text win after send text
          m_chatPanel.requestFocus();
      } else if (source == m_btnInvite || source == m_miInvite) {
          doInviteDialog();
      } else if (source == m_btnClose || source == m_miClose) {
          closeChat();
      } else if (source == m_miAddToList) {
          handleAddToList();
      }
      else if (source == m_miAddTools) {
          launchUpgradeDialog();
      } else if (source == m_miAudio) {
          launchMeeting(MeetingTypes.ST_AUDIO_MEETING);
      } else if (source == m_miVideo) {
          launchMeeting(MeetingTypes.ST_VIDEO_MEETING);
      } else if (source == m_miShare) {
          launchMeeting(MeetingTypes.ST_SHARE_MEETING);
      } else if (source == m_miCollaborate) {
          launchMeeting(MeetingTypes.ST_COLLABORATION_MEETING);
      } else if (source == m_miChat) {
          launchMeeting(MeetingTypes.ST_CHAT_MEETING);
      } else if (source == m_miSendFile) {
          createFileTransfer();  
      } else if (source == m_miCut) {
          m_chatPanel.cut();
      } else if (source == m_miCopy) {
          m_chatPanel.copy();
      } else if (source == m_miPaste) {
          m_chatPanel.paste();
      } else if (source == m_miClearAll) {
          m_chatPanel.clearAll();
      }
  }

  /**
   * Launch chat, audio, video, appshare, whiteboard, collaborate
   */
  private void launchMeeting(MeetingTypes type) {
        STUser[] userList = m_chatPanel.getSelectedUsers();
        
        // Check to see if only one user is selected 
        // and if this is an invite to a chat.  If we only have one user invite him to chat1on1
        if ( type.equals(MeetingTypes.ST_CHAT_MEETING) && userList.length == 1 ) {
            m_ChatUIComp.create1On1ChatById(userList[0]);
        } else {
            STBoolean hasNonStUsers = new STBoolean(false);
            // The second query also reports selected users who cannot join; the meeting starts
            // with the remaining users, if any, and then an alert is shown.
            userList = m_chatPanel.getSelectedUsers(true, hasNonStUsers);
            if (userList.length > 0) {
                m_ChatUIComp.createMeeting(type, "", "", true, userList);
            }
            if (hasNonStUsers.getValue()) {
                // Meeting types without a specific key fall back to the generic chat message.
                String msgKey = "NON_ST_USERS_IN_CHAT";
                if (type.equals(MeetingTypes.ST_AUDIOBRIDGE_MEETING)) {
                    msgKey = "NON_ST_USERS_IN_AUDIOBRIDGE_MEETING";
                } else if (type.equals(MeetingTypes.ST_VIDEO_MEETING)) {
                    msgKey = "NON_ST_USERS_IN_VIDEO_MEETING";
                } else if (type.equals(MeetingTypes.ST_AUDIO_MEETING)) {
                    msgKey = "NON_ST_USERS_IN_AUDIO_MEETING";
                } else if (type.equals(MeetingTypes.ST_COLLABORATION_MEETING)) {
                    msgKey = "NON_ST_USERS_IN_COLLABORATION_MEETING";
                } else if (type.equals(MeetingTypes.ST_SHARE_MEETING)) {
                    msgKey = "NON_ST_USERS_IN_APPSHARE_MEETING";
                }
                Image alertImage = ImageResources.getInstance().getImage("images/alert.gif");
                Frame mainFrame = getMainFrame();
                UbqDialog dlg = new UbqDialog(mainFrame, m_resourceFile.getString("SAMETIME_TITLE"),
                        m_resourceFile.formatStringArray(msgKey),m_resourceFile.formatStringArray("BTN_LBL_OK"));
                dlg.setImage(alertImage);
                dlg.setVisible(true);
            }
        }
  }

  /**
   * Launch Add Tools dialog
   */
  private void launchUpgradeDialog() {
      // Only one Add Tools dialog is open at a time; a second request brings the open one to
      // front.
      if (m_upgradeDlg == null) {
          String title = m_resourceFile.getString("UPGRADE_DIALOG_TITLE");
          m_upgradeDlg = new UpgradeDialog(this, m_chatModel.getSession(), title);         
          m_upgradeDlg.setVisible(true);
          // Either close event clears the reference so the next request builds a new dialog.
          m_upgradeDlg.addWindowListener(new WindowAdapter() {
              public void windowClosing(WindowEvent e) {
                  m_upgradeDlg = null;
              }
              
              public void windowClosed(WindowEvent e) {
                  m_upgradeDlg = null;
              }
          });
      } else {
          m_upgradeDlg.toFront();
      }
  }

  /**
   * Brings up the dialog for file tranfer feature
   */
  protected void createFileTransfer() {
      STBoolean hasNonStUsers = new STBoolean(false);
      STUser[] userList = m_chatPanel.getSelectedUsers(true, hasNonStUsers);
      // Any unsupported user among the selection blocks the transfer; otherwise a file is sent
      // only when exactly one user is selected, and none or several do nothing.
      if (hasNonStUsers.getValue()) {
          Image alertImage = ImageResources.getInstance().getImage("images/alert.gif");
          Frame mainFrame = getMainFrame();
          UbqDialog dlg = new UbqDialog(mainFrame, m_resourceFile.getString("SAMETIME_TITLE"),
                  m_resourceFile.formatStringArray("NON_ST_USERS_IN_CHAT"), m_resourceFile.formatStringArray("BTN_LBL_OK"));
          dlg.setImage(alertImage);
          dlg.setVisible(true);
      } else if (userList.length == 1) {
          m_fileTransferService.sendFile(userList[0]);
      }
  }

  /**
   * Switch from SEND/IM mode to CONF mode - 3 people.
   */
  private void switchToConference() {
      // The old handler is removed before the state changes because createKeyHandler binds a Leave
      // key in CONF mode instead of Close.
      AccessibilityHelpers.removeKeyListenerFromSubComponents(this, m_keyHandler);
      // We need to switch to use different listener and re-arrange our components
      m_chatModel.removeImModelListener(m_imModelListenerImpl);
      m_chatModel.addConfModelListener(m_confModelListenerImpl);

      m_frameState = CONF_MODE;
      reshapeFrame();
      m_keyHandler = createKeyHandler();
      AccessibilityHelpers.addKeyListenerToSubComponents(this, m_keyHandler);
      m_keyListenerAdded = true;
  }

  /**
   * After entering a user we'll display it in the statusbar.
   * @param user the user.
   */
  private void userEntered(STUser user) {
      if (m_statusbar != null) {
          String userName = user.getDisplayName();
          String msg = m_resourceFile.formatString("USER_ENTERED", userName);

          m_statusbar.setStatus(msg);
      }
  }

  /**
   * After a user left we'll display it in the statusbar.
   * @param user the user who left.
   */
  private void userLeft(STUser user) {
      //Statusbar text
      if (m_statusbar != null) {
          String userName = user.getDisplayName();
          String msg = m_resourceFile.formatString("USER_LEFT", userName);

          m_statusbar.setStatus(msg);
      }
  }

  /**
   * The invitation dialog was cancelled.
   * @param inviteDialog inviteDialog
   */
  private void inviteDialogCanceled(Dialog inviteDialog) {
      m_inviteDialog = null;
  }

  /**
   * Invite dialog send was clicked.
   * @param inviteDialog inviteDialog
   * @param confName conference name if there is one
   * @param msg the message to share
   * @param users the users to invite
   * @param encLvl the encryption level  
   * @param activities A reference to a Vector object to capture selected activities.
   */
  private void inviteDlgSendClicked(Dialog inviteDialog, String confName, String msg, STUser[] users, EncLevel encLvl, Vector activities) {
      // Cleared first so a new invite can open a dialog whatever the model does next.
      m_inviteDialog = null;
      
      // if the meeting type is chat send invitation
      if ( ChatConstants.getMeetingType(activities).equals(MeetingTypes.ST_CHAT_MEETING) ) {
          // An existing conference invites the users; otherwise the one-to-one chat is switched
          // into a conference with them.
          if (m_chatModel.isInConfMode()) {
              m_chatModel.inviteToConference(users, msg);
          } else {
              m_chatModel.switchToConference(m_chatModel.getSession(), confName, encLvl, users, msg);
          }
      }
  }
  
  /**
   * Callback from the UpgradeDialog
   * @param activities the activites to upgrade to meeting
   */
  void upgrade(Vector activities) {
      // The dialog is released before upgrading so a later Add Tools request creates a new one.
      m_upgradeDlg = null;
      m_chatModel.upgradeToMeeting(activities, true);
  }

  /**
   * Initialize the frame.
   * @param title the title used outside SEND mode.
   */
  private void init(String title) {
      // The first window activation after init is ignored.
      m_firstTime = true;
      
      // Set the frame title.
      if (m_frameState == SEND_MODE) {
          setTitle(m_resourceFile.getString("SEND_TITLE"));
      } else {
          setFrameTitle(title);
      }

      DefaultChatFactory chatFactory = (DefaultChatFactory)m_ChatUIComp.getChatFactory();
      if (StaticProps.m_bUnixOS){
          setBackground(Color.lightGray);
      } else {
          setBackground(SystemColor.control);
      }

      setLayout(new BorderLayout(0, 4));

      Panel topPanel = chatFactory.getCustomizedPanels(1, this);
      if (topPanel != null) {
        add("North" , topPanel);
      }

      add("Center", m_chatPanel);

      Panel buttonsAndIconsPanel = new Panel(new BorderLayout(0, 4));

      // The buttons panel and the user type icon.
      m_buttonsPanel = new ButtonsPanel();
      Panel userTypeIconPanel = createUserTypeIconPanel();

      buttonsAndIconsPanel.add("Center", m_buttonsPanel);
      buttonsAndIconsPanel.add("West", userTypeIconPanel);

      Panel bottomPanel = new Panel(new BorderLayout(0, 4));
      Panel bottom = chatFactory.getCustomizedPanels(3, this);
      bottomPanel.add("North", buttonsAndIconsPanel);

      if (bottom != null) {
        bottomPanel.add("South" , bottom);
      }

      Panel statusbarPanel = new Panel(new BorderLayout(0, 4));
      Panel northStatusbarPanel = chatFactory.getCustomizedPanels(2, this);
      if (northStatusbarPanel != null) {
        statusbarPanel.add("North", northStatusbarPanel);
      }
      statusbarPanel.add("Center", bottomPanel);

      // We also need a statusbar.
      createStatusBar();
      statusbarPanel.add("South", m_statusbar);
      add("South", statusbarPanel);

      // Finally we add our internal window listener.
      createWindowListener();

      // Creates the blinker
      m_blinker = new Blinker(this, m_resourceFile.getString("BLINKING_MESSAGE"));

      // m_initialized must be set before replaying setVisible, or the replayed call would only
      // store m_showView again and the frame would never appear.
      m_initialized = true;
      if (m_showView) {
          setVisible(true);
      }

      // A model whose view is disabled at build time starts with sending turned off and the
      // disconnected or cannot-continue status text.
      if (!m_chatModel.isViewEnabled()) {
          enableSendMessage(false);
      }

      // Clears the status text; enableSendMessage above may have just set one.
      m_statusbar.setStatus("");
  }

  /**
   * Switch from SEND mode to IM mode.
   */
  private void switchToIm() {
      // Removes the SEND-mode keys first; leaving them would keep two handlers on the same
      // components.
      AccessibilityHelpers.removeKeyListenerFromSubComponents(this, m_keyHandler);
      m_frameState = IM_MODE;
 
      // IM title is the partner name plus the current time, replacing the fixed send title.
      setFrameTitle(m_chatModel.getPartner().getDisplayName());
      reshapeFrame();
      m_keyHandler = createKeyHandler();
      AccessibilityHelpers.addKeyListenerToSubComponents(this, m_keyHandler);
      m_keyListenerAdded = true;
  }

  /**
   * Called whenever we are changing from SEND/IM mode to CONF mode (adding more people to the chat)
   * or when adding tools
   */
  private void reshapeFrame() {
      setMenu();

      setButtons();

      Dimension size = ((DefaultChatFactory)m_ChatUIComp.getChatFactory()).getFrameSize();
      int frameHeight = size.height;
      int frameWidth = size.width;

      // A factory size of 0x0 means no size was configured, so the clamped preferred size is used;
      // any other value is used as given, even one below the minimum.
      if (frameHeight == 0 && frameWidth == 0) {
          setSize(getPreferredSize());
      } else {
          setSize(size);
      }
      validate();
      // Marks the frame as sized so setVisible no longer packs or repositions it.
      m_reshaped = true;
  }

  /**
   * Returns the preferred size of this frame.
   * @return the preferred dimension object.
   */
  public Dimension getPreferredSize() {
      Dimension prefSize = super.getPreferredSize();
      // Each side is clamped to the minimum read from FRM_SEND_WIDTH and FRM_SEND_HEIGHT; for
      // example a layout size of 300x200 with a minimum of 350x250 gives 350x250, while 400x200
      // gives 400x250.
      int prefWidth = prefSize.width < m_minimumSize.width ? m_minimumSize.width : prefSize.width;
      int prefHeight = prefSize.height < m_minimumSize.height ? m_minimumSize.height : prefSize.height;

      return new Dimension(prefWidth, prefHeight);
  }

  /**
   * Set our menu.
   */
  private void setMenu() {
      // SEND mode has no menu bar at all; menu item fields stay null until the first reshape
      // outside SEND mode.
      if (m_frameState == SEND_MODE) {
          return;
      }

      // check if file transfer service is enabled.
      int fileSize = 0;
      // The file size limit comes from a session property; when it is absent or 0 the Send File
      // item is created but never added to a menu.
      Object fileSizeObj = m_chatModel.getSession().getSessionProperty("fileTransferMaxFileSize");
      if (fileSizeObj != null ){
          fileSize = ((Integer)fileSizeObj).intValue();
      }
      
      // Meeting menu.
      //
      Menu mnMeeting = new Menu(m_resourceFile.getString("MENU_MEETING"));
      
      // Tools menu item.  Only enable meeting services if available so also add tools at this point.
      m_miAddTools = new MenuItem(m_resourceFile.getString("MENUITEM_UPGRADE"));
      // On Mac OS X the Add Tools item is added but always disabled.
      if (StaticProps.m_bMacOSX) {
          m_miAddTools.setEnabled(false);
      }
      // Without meeting support the Add Tools item is never added to the menu and gets no
      // listener.
      if (m_chatModel.isMeetingEnabled()) {
          m_miAddTools.addActionListener(m_actionListenerImpl);
          mnMeeting.add(m_miAddTools);
      }
      if (!isExternalUser()) {
          // Invite menu item
          m_miInvite = new MenuItem(m_resourceFile.getString("MENUITEM_INVITE"));
          m_miInvite.addActionListener(m_actionListenerImpl);
          mnMeeting.add(m_miInvite);
      }
      // Add custom stuff (if any)
      addUserItems(mnMeeting);
      mnMeeting.addSeparator();

      // Only a conference gets the People submenu with meeting tools; IM mode gets just Send File
      // next to Invite.
      if (m_frameState == CONF_MODE) {
          boolean audioEnabled = m_ChatUIComp.isAudioEnabled();
          boolean videoEnabled = m_ChatUIComp.isVideoEnabled();
          boolean audioBridgeEnabled = m_ChatUIComp.isAudioBridgeEnabled();
          
          // Populate the People menu
          m_mnPeople = new Menu(m_resourceFile.getString("MENU_PEOPLE"));

          // Chat menu item.
          m_miChat = new MenuItem(m_resourceFile.getString("MENUITEM_CHAT"));
          m_miChat.addActionListener(m_actionListenerImpl);
          m_mnPeople.add(m_miChat);

          // Audio menu item.
          m_miAudio = new MenuItem(m_resourceFile.getString("MENUITEM_AUDIO"));
          m_miAudio.addActionListener(m_actionListenerImpl);
          if (audioEnabled && m_chatModel.isMeetingEnabled()) {
              // On Unix the audio and video items are shown but disabled.
              if (StaticProps.m_bUnixOS) {
                  m_miAudio.setEnabled(false);
              }
              m_mnPeople.add(m_miAudio);
          }

          // Video menu item.
          m_miVideo = new MenuItem(m_resourceFile.getString("MENUITEM_VIDEO"));
          m_miVideo.addActionListener(m_actionListenerImpl);
          if (videoEnabled && m_chatModel.isMeetingEnabled()) {
              if (StaticProps.m_bUnixOS) {
                  m_miVideo.setEnabled(false);
              }
              m_mnPeople.add(m_miVideo);
          }

          // App Sharing menu item.
          if (m_chatModel.isMeetingEnabled() && (m_ChatUIComp.isAppShareEnabled() || m_ChatUIComp.isWhiteBoardEnabled())) {
              m_miShare = new MenuItem(m_resourceFile.getString("MENUITEM_SHARE"));
              m_miShare.addActionListener(m_actionListenerImpl);
              m_mnPeople.add(m_miShare);
          }

          // Collaborate menu item.
          if (m_chatModel.isMeetingEnabled()) {
              m_miCollaborate  = new MenuItem(m_resourceFile.getString("MENUITEM_COLLABORATE"));
              m_miCollaborate.addActionListener(m_actionListenerImpl);
              m_mnPeople.add(m_miCollaborate);
          }

          // Send file menu item.
          m_miSendFile  = new MenuItem(m_resourceFile.getString("MENUITEM_SEND_FILE"));
          m_miSendFile.addActionListener(m_actionListenerImpl);
          if (fileSize != 0) {
              m_mnPeople.addSeparator();
              m_mnPeople.add(m_miSendFile);
          }
          
          //Add the people menu
          mnMeeting.add(m_mnPeople);
          mnMeeting.addSeparator();
      } else {
          // Send file menu item.
          m_miSendFile  = new MenuItem(m_resourceFile.getString("MENUITEM_SEND_FILE"));
          m_miSendFile.addActionListener(m_actionListenerImpl);
          if (fileSize != 0) {
              mnMeeting.add(m_miSendFile);
              mnMeeting.addSeparator();
          }
      }

      // Close menu item :  If we are in a conference then this menu item changes to Leave
      String closeMenuItem = m_frameState == CONF_MODE ? "MENUITEM_CLOSE_CONF" : "MENUITEM_CLOSE";
      m_miClose = new MenuItem(m_resourceFile.getString(closeMenuItem));
      m_miClose.addActionListener(m_actionListenerImpl);
      mnMeeting.add(m_miClose);

      // Edit menu
      //
      Menu mnEdit = new Menu(m_resourceFile.getString("MENU_EDIT"));

      // Cut menu item.
      m_miCut = new MenuItem(m_resourceFile.getString("MENUITEM_CUT"));
      m_miCut.addActionListener(m_actionListenerImpl);
      mnEdit.add(m_miCut);

      // Copy menu item.
      m_miCopy = new MenuItem(m_resourceFile.getString("MENUITEM_COPY"));
      m_miCopy.addActionListener(m_actionListenerImpl);
      mnEdit.add(m_miCopy);

      // Paste menu item.
      m_miPaste = new MenuItem(m_resourceFile.getString("MENUITEM_PASTE"));
      m_miPaste.addActionListener(m_actionListenerImpl);
      mnEdit.add(m_miPaste);

      mnEdit.addSeparator();

      // Clear all menu item.
      m_miClearAll = new MenuItem(m_resourceFile.getString("MENUITEM_CLEAR_ALL"));
      m_miClearAll.addActionListener(m_actionListenerImpl);
      mnEdit.add(m_miClearAll);

      // Adds the menu
      MenuBar mb = new MenuBar();
      mb.add(mnMeeting);
      mb.add(mnEdit);

      // Enables\disables some menu items.
      enableAddToolsMenuItems();
      // The Edit items start disabled and are enabled only by later edit status events from the
      // chat panel.
      disableEditMenuItems();
      DefaultChatFactory chatFactory = (DefaultChatFactory)m_ChatUIComp.getChatFactory();
      // The factory may adjust the menu bar before it is set on the frame.
      chatFactory.getCustomizedMenu(mb);
      setMenuBar(mb);
  }

  /**
   * Enable Add Tools menu items
   */
  private void enableAddToolsMenuItems() {
      // Only queries the model here; the Add Tools item keeps the state set in setMenu.
      if (m_frameState == CONF_MODE) {
          // Queries the places state only; no menu item state is changed.
          m_chatModel.isPlacesModel();
      } else {
          // Queries the server and partner only; no menu item state is changed.
          boolean isWatson = m_chatModel.isWatsonServer(m_chatModel.getSession());
          boolean enabled =  isWatson && !m_chatModel.getPartner().isExternalUser();
      }
  }

  /**
   * Disable cut, copy, paste and clear all menu item
   */
  private void disableEditMenuItems() {
      m_miCut.setEnabled(false);
      m_miCopy.setEnabled(false);
      m_miPaste.setEnabled(false);
      m_miClearAll.setEnabled(false);
  }

  /**
   * Creates the buttons of the buttons panel.
   */
  private void setButtons() {
      m_buttonsPanel.removeAll();
      // Two buttons are Send and Close; a third, Invite, is added outside SEND mode for a partner
      // who is not external, e.g. IM with an internal partner gives Send, Invite, Close.
      int count = 2;
      if (m_frameState != SEND_MODE && !isExternalUser()) {
          count = 3;
      }

      String[] buttons = new String[count];
      buttons[0] = m_resourceFile.getString("BTN_LBL_SEND");
      
      if (m_frameState != SEND_MODE && !isExternalUser()) {
          buttons[1] = m_resourceFile.getString("BTN_LBL_INVITE");
      }
      String closeButton = m_frameState == CONF_MODE ? "BTN_LBL_CLOSE_CONF" : "BTN_LBL_CLOSE";
      // Close is always the last slot, whether the array holds two or three labels.
      buttons[buttons.length - 1] = m_resourceFile.getString(closeButton);

      m_buttonsPanel.setButtons(buttons, m_actionListenerImpl, (short) 2);

      // Buttons are looked up by their label, so two equal labels in the bundle would return the
      // same button.
      m_btnSend = m_buttonsPanel.getButton(buttons[0]);
      // The new buttons take the last recorded send state, so a reshape while sending is disabled
      // keeps them disabled.
      m_btnSend.setEnabled(m_isEnable);

      if (m_frameState != SEND_MODE && !isExternalUser()) {
          m_btnInvite = m_buttonsPanel.getButton(buttons[1]);
          m_btnInvite.setEnabled(m_isEnable);
      }
      m_btnClose = m_buttonsPanel.getButton(buttons[buttons.length - 1]);
  }

  /**
   * Creates the user type icon panel
   */
  private Panel createUserTypeIconPanel() {
      Panel iconPanel = null;
      // A status with the tested bit shows the device icon in preference to the external icon;
      // otherwise an empty panel keeps the layout.
      STUserStatus partnerStatus = m_chatModel.getPartnerStatus();
      if (m_frameState == SEND_MODE || m_frameState == IM_MODE) {
          boolean isExternal = m_chatModel.getPartner().isExternalUser();
          if (partnerStatus != null && partnerStatus.isStatus((short) 512)) {
              // Will show device icon
              Image img = m_resService.getImage("images/mobile.gif");
              iconPanel = new ImagePanel(img, 0, 1);
          } else {
              if (isExternal) {
                  // Will show external icon
                  Image img = m_resService.getImage("images/external.gif");
                  iconPanel = new ImagePanel(img, 0, 1);
              }
          }
      }
      if (iconPanel == null) {
          iconPanel = new Panel();
      }
      return iconPanel;
  }

  /**
   * Creates the status bar of the frame.
   */
  private void createStatusBar() {
      Image encImage = null;
      // The starting image follows the model; later changes come through encryptionModeChanged.
      if (m_chatModel.isEncrypted()) {
          encImage = m_resService.getImage("images/encrypt_key.gif");
      } else {
          encImage = m_resService.getImage("images/no_encrypt_key.gif");
      }

      Font font = m_resourceFile.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE",
            "FONT_PLAIN_SIZE");
      m_statusbar = new Statusbar(m_resourceFile.getString("DEFAULT_STATUS_MSG"),
                                      font,
                                      m_resourceFile.getInt("STATUSBAR_HEIGHT"),
                                      encImage);
  }

  /**
   * Displays the invitation dialog.
   */
  protected void doInviteDialog() {
      // An open invitation dialog is reused; the reference is cleared on cancel, send, or when the
      // frame is hidden.
      if (m_inviteDialog == null) {
          String uiConfFriendlyName = null;
          if (m_chatModel.isInConfMode()) {
              uiConfFriendlyName = m_chatModel.getConfInfo().getDisplayName();
          }

          ChatConstants.getActivities(MeetingTypes.ST_CHAT_MEETING, false);

          m_inviteDialog = m_ChatUIComp.getChatFactory().doInviteDialog(m_chatModel.getSession(),
                                    MeetingTypes.ST_CHAT_MEETING, uiConfFriendlyName, "", null, false, m_inviteDialogListenerImpl);
      }
      m_inviteDialog.toFront();
      m_inviteDialog.requestFocus();
  }

  /**
   * Is called by the constructor, adds the window listener.
   */
  protected void createWindowListener() {
      addWindowListener(new WindowAdapter() {
              public void windowClosing(WindowEvent e) {
                  ChatFrame.this.windowClosing(e);
              }

              public void windowActivated(WindowEvent e) {
                  ChatFrame.this.windowActivated(e);
              }

              public void windowDeactivated(WindowEvent e) {
                  ChatFrame.this.windowDeactivated(e);
              }

              public void windowDeiconified(WindowEvent e) {
                  ChatFrame.this.windowDeiconified(e);
              }
          });
  }

  /**
   * Sets frame position on the screen.
   * @see ChatFactory
   */
  protected void setPosition() {
      m_ChatUIComp.getChatFactory().position(this);
  }

  /**
   * Override requestFocus() so it requests focus on the chat panel.
   * @see Frame#requestFocus()
   */
  public void requestFocus() {
      m_chatPanel.requestFocus();
  }

  /**
   * Adds the user menu items to the given menu.
   * @param menu the menu to add menuitems to.
   */
  protected void addUserItems(Menu menu) {
      DefaultChatFactory chatFactory = (DefaultChatFactory)m_ChatUIComp.getChatFactory();
      // Add to List appears only when the factory has a listener for it.
      if (chatFactory.getAddToListListener()!=null){
          m_miAddToList = new MenuItem(m_resourceFile.getString("MENUITEM_ADD_TO_LIST"));
          m_miAddToList.addActionListener(m_actionListenerImpl);
          menu.add(m_miAddToList);
      }
      for (Enumeration enumeration = chatFactory.getFrameMenuItems(); enumeration.hasMoreElements();){
          menu.add((MenuItem)enumeration.nextElement());
      }
  }

  /**
   * Callback method for the "Add to list" menu item.
   */
  protected void handleAddToList() {
      AddToListListener addToListListener = m_ChatUIComp.getChatFactory().getAddToListListener();
      if (addToListListener!=null){
          // Retrieve the currently selected user
          addToListListener.addToList(m_chatPanel.getSelectedUsers());
      }
  }
  /**
   * Edit status changed callback.
   * @param ev the chat edit event
   */
  private void editStatusChanged(ChatEditEvent ev) {
      //Note that since this may happen when we are not in IM mode - referance to the menu items might be null
      if ((m_miCut == null) || (m_miCopy == null) || (m_miPaste == null) || (m_miClearAll == null)) {
          return;
      }
      m_miCut.setEnabled(ev.getCutEnabled());
      m_miCopy.setEnabled(ev.getCopyEnabled());
      m_miPaste.setEnabled(ev.getPasteEnabled());
      m_miClearAll.setEnabled(ev.getClearAllEnabled());
  }

  /**
   * Close the chat was pressed.
   */
  protected void closeChat() {
      // Before we close, let's remove our listener from the chat area, just to make sure
      // we don't get event anymore.
      if (m_chatAreaListener != null) {
          m_chatPanel.removeChatAreaListener(m_chatAreaListener);
      }
      
      // Closing goes through the model, which decides how the frame is hidden.
      m_chatModel.closeChat();
      
      //We close this window don't blink any more
      m_blinker.terminateThread();
  }

  /**
   * Creates the key listener for accessability - for SEND mode
   * @return The key handler.
   */
  private KeyHandler createKeyHandlerForSend(){
      Vector actions = new Vector();

      // <ESC> key handling.
      actions.addElement(
          new KeyAction(KeyEvent.VK_ESCAPE) {
              public void executeKeyMethod() {
                  if (m_logger.isLoggable(Level.FINER)) {
                      m_logger.logp(Level.FINER, getClass().getName(), "executeKeyMethod", "Esc Button Was pressed : createKeyHandlerForSend()");
                  }
                  // Escape asks for confirmation before closing rather than closing at once.
                  EscWarningOnCloseChat escWarningOnCloseChat = new EscWarningOnCloseChat(true, ChatFrame.this);
                  escWarningOnCloseChat.setVisible(true);
              }
          }
      );

      // <SEND> button handling.
      actions.addElement(
          new KeyAction(
              KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_SEND"))
          ) {
              public void executeKeyMethod() {
                  m_chatPanel.sendAllText();
                  m_chatPanel.requestFocus();
              }
          }
      );

      // <CLOSE> button handling.
      actions.addElement(
          new KeyAction(
              KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_CLOSE"))
          ) {
              public void executeKeyMethod() {
                  closeChat();
              }
          }
      );

      return new KeyHandler(actions);
  }

  /**
   * Creates the key listener for accessability
   * @return The key handler.
   */
  private KeyHandler createKeyHandler(){
      Vector actions = new Vector();

      // <ESC> key handling.
      actions.addElement(
          new KeyAction(KeyEvent.VK_ESCAPE) {
              public void executeKeyMethod() {
                  if (m_logger.isLoggable(Level.FINER)) {
                      m_logger.logp(Level.FINER, getClass().getName(), "createKeyHandler", "Esc Button Was pressed : createKeyHandler()");
                  }
                  EscWarningOnCloseChat escWarningOnCloseChat = new EscWarningOnCloseChat(true, ChatFrame.this);
                  escWarningOnCloseChat.setVisible(true);
              }
          }
      );

      // <SEND> button handling.
      actions.addElement(
          new KeyAction(
              KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_SEND"))
          ) {
              public void executeKeyMethod() {
                  m_chatPanel.sendAllText();
                  m_chatPanel.requestFocus();
              }
          }
      );

      // <INVITE> button handling.
      actions.addElement(
          new KeyAction(
              KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_INVITE_OTHERS"))            
          ) {
              public void executeKeyMethod() {
                  doInviteDialog();
              }
          }
      );

      // <YOUR TEXT> text field handling.
      actions.addElement(
          new KeyAction(
              KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_TEXT_TYPE_YOUR_TEXT"))
          ) {
              public void executeKeyMethod() {
                  m_chatPanel.requestFocus();
              }
          }
      );

      // <LEAVE> button handling.
      if (m_frameState == IM_MODE) {
          // <CLOSE> button handling.
          actions.addElement(
              new KeyAction(
                  KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_CLOSE"))
              ) {
                  public void executeKeyMethod() {
                      closeChat();
                  }
              }
          );
      } else {
          actions.addElement(
              new KeyAction(
                  KeyAction.getKeyCodeByString(m_resourceFile.getString("MN_BTN_LEAVE"))
              ) {
                  public void executeKeyMethod() {
                      closeChat();
                  }
              }
          );
      }

      return new KeyHandler(actions);
  }

  /**
   * Creates all the needed listeners for the chat frame.
   */
  private void createListeners() {
      m_inviteDialogListenerImpl = new InviteDialogListenerImpl();
      m_chatModelListenerImpl = new ChatModelListenerImpl();
      m_imModelListenerImpl = new ImModelListenerImpl();
      m_confModelListenerImpl = new ConfModelListenerImpl();
      m_actionListenerImpl = new ActionListenerImpl();
      m_chatEditListenerImpl = new ChatEditListenerImpl();
  }

    /**
     * Sets frame title according the partner (in SEND mode - the partner that we sent message to, in
     * IM mode - the partner the message from right before)
     * @param partnerName the partner name.
     */
    private void setFrameTitle(String partnerName) {
        // The title carries the partner name and the current short time, so it shows when the
        // conversation started or last switched.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis()));
        String [] args = new String[2];
        args[0] = partnerName;
        args[1] = time;
        setTitle(m_resourceFile.formatString("CONVERSATION_TITLE", args));
    }

    /**
     * Get main frame
     * @return Frame The main Frame
     */
    protected Frame getMainFrame() {
        // Alerts are parented on the session's main frame; when none is set a new, never-shown
        // frame is used.
        Frame frame = (Frame)m_chatModel.getSession().getSessionProperty("mainFrame");
        if (frame == null){
            frame = new Frame();
        }
        return frame;
    }

	/**
	 * indicates whether we are chatting with an external user
	 */
	private boolean isExternalUser() {
		boolean isExternal = false;
		// A conference has no single partner, so it never counts as external; a missing partner
		// also counts as not external.
		if (m_frameState != CONF_MODE) {
			STUser partner = m_chatModel.getPartner();
			if (null!=partner){
				isExternal = partner.isExternalUser();
			}
		}
 
		return isExternal;
	}

	/**
     * Accessor to resource file
     */
    protected STBundle getResourceFile() {
        return m_resourceFile;
    }


    /**
     * Callback interface, invoked on the user's click in the invitation dialog.
     */
    class InviteDialogListenerImpl implements InviteDialogListener {
        public void inviteDialogCanceled(Dialog inviteDialog) {
            ChatFrame.this.inviteDialogCanceled(inviteDialog);
        }

        public void inviteDlgSendClicked(Dialog inviteDialog, String confName, String msg, STUser[] users,
                           EncLevel encLvl, Vector activities) {
            ChatFrame.this.inviteDlgSendClicked(inviteDialog, confName, msg, users, encLvl,activities);
        }
    }

    /**
     * Callback interface, invoked by chat model
     */
    class ChatModelListenerImpl implements ChatModelListener {
        // Required by ChatModelListener Interface
        public void switchToConference() {
            ChatFrame.this.switchToConference();
        }

        public void switchToMeeting(MeetingInfo meetingInfo){
            // do nothing
        }
    }

    /**
     * Callback interface, invoked by Im model
     */
    class ImModelListenerImpl implements ImModelListener {
        /**
         * Forwards to the frame so model requests follow the same init and dispose rules.
         */
        public void setVisible(boolean visible) {
            ChatFrame.this.setVisible(visible);
        }

        public void toFront() {
            ChatFrame.this.toFront();
        }

        public void sendFailed(int reason) {
            // We are ignoring this error
        }

        public void enableSendMessage(boolean enable) {
            ChatFrame.this.enableSendMessage(enable);
        }

        public void messageReceived(ChatMessage message) {
            ChatFrame.this.messageReceived(message);
        }

        public void encryptionModeChanged(boolean isEnable) {
            ChatFrame.this.encryptionModeChanged(isEnable);
        }

        public void responseStarted(STUser partner) {
            ChatFrame.this.responseStarted(partner);
        }

        public void responseCleared(STUser partner) {
            ChatFrame.this.responseCleared(partner);
        }
    }

    /**
     * Callback interface, invoked by Conference model
     */
    class ConfModelListenerImpl implements ConfModelListener {
        public void setVisible(boolean visible) {
            ChatFrame.this.setVisible(visible);
        }

        public void toFront() {
            ChatFrame.this.toFront();
        }

        public void toolsEnabled(ServerAttributes att) {
            ChatFrame.this.toolsEnabled(att);
        }

        public void enableSendMessage(boolean enable) {
            ChatFrame.this.enableSendMessage(enable);
        }

        public void messageReceived(ChatMessage message) {
            ChatFrame.this.messageReceived(message);
        }

        public void responseStarted(STUser partner) {
            ChatFrame.this.responseStarted(partner);
        }

        public void responseCleared(STUser partner) {
            ChatFrame.this.responseCleared(partner);
        }

        public void userEntered(STUser partner) {
            ChatFrame.this.userEntered(partner);
        }

        public void sendFailed(int reason) {
            // We are ignoring this error
        }

            // All items below are required by ConfModelListener Interface.
        public void userLeft(STUser partner) {
            ChatFrame.this.userLeft(partner);
        }

        public void encryptionModeChanged(boolean isEncryptd) {
            ChatFrame.this.encryptionModeChanged(isEncryptd);
        }

        public void invitationDeclined(STUser partner, int reason) {
            ChatFrame.this.invitationDeclined(partner, reason);
        }

        public void switchToMeeting(MeetingInfo meetingInfo){
            // do nothing
        }
    }

    /**
     * Callback interface, invoked on the user's action.
     */
    class ActionListenerImpl implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ChatFrame.this.actionPerformed(e);
        }
    }

    /**
     * Chat edit listener.
     */
    class ChatEditListenerImpl implements ChatEditListener {
        public void editStatusChanged(ChatEditEvent ev) {
            ChatFrame.this.editStatusChanged(ev);
        }
    }
}
