package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.awarenessui.AwarenessView;
import com.pelrara.sametime.awarenessui.ChatController;
import com.pelrara.sametime.awarenessui.av.AVController;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.awarenessui.placelist.PlaceAwarenessList;
import com.pelrara.sametime.chatui.ChatEditEvent;
import com.pelrara.sametime.chatui.ChatEditListener;
import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.MeetingInfo;
import com.pelrara.sametime.chatui.ServerAttributes;
import com.pelrara.sametime.chatui.TextModifier;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.chat.ChatArea;
import com.pelrara.sametime.guiutils.chat.ChatAreaEvent;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.guiutils.chat.ChatSendField;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldEvent;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldListener;
import com.pelrara.sametime.guiutils.misc.BorderPanel;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.ContentProvider;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfPanel extends Panel implements ConfModelListener,
                                                ChatSendFieldListener,
                                                ChatAreaListener,
                                                FocusListener,
                                                ContentProvider
{
   /* Constants */
   private static final Integer MY_LINE = new Integer(0);
   private static final Integer PARTNER_LINE = new Integer(1);
   private static final Color MY_TEXT_COLOR = Color.blue;
   private static final Color PARTNER_TEXT_COLOR = Color.black;
   

   /* Components */
   private ConfModel m_confModel; 
   private ChatArea m_chatArea;
   private ChatSendField m_sendField;
   private AwarenessView m_peopleList;
   private Panel m_peoplePanel;

   private TextModifier m_textModifier = null;

   private CardLayout m_listLayout;
   private Panel m_cardPanel;

   private Font m_font;

   private STBundle m_resourceFile;

   /* Clipboard management */
   private boolean m_chatAreaSelected = false;
   private boolean m_sendFieldSelected = false;
   private boolean m_chatAreaHasContent = false;
   private boolean m_sendFieldHasContent = false;

   private final int NOT_ON_CHAT_FOCUS = 0;
   private final int CHAT_AREA_FOCUS = 1;
   private final int SEND_FIELD_FOCUS = 2;
   private int m_currentFocus = NOT_ON_CHAT_FOCUS;

   private Clipboard m_clipboard;

   private Vector m_editListenersList = new Vector();

   private Image m_typingImg;

   // Temporary listener queue for early access to the chat area
   private Vector m_waitingChatAreaListeners = new Vector();

   /* Logger */
   private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chatui.conf");

   /**
    *
    * @param confModel 
    */
   public ConfPanel(ConfModel confModel)
   {
      m_confModel = confModel;
      init(confModel.getSession());
   }

   /**
    *
    * @param session 
    * @param creator 
    * @param encLevel 
    * @param invitations 
    * @param invitationText 
    */
   public ConfPanel(STSession session,
                    String creator,
                    EncLevel encLevel,
                    STUser[] invitations,
                    String invitationText)
   {
      m_confModel =
         new ConfModelImpl(session, creator, encLevel, invitations, invitationText);
      init(session);
   }
   

   /**
    * Builds the whole UI from the session's resources. It runs after the field initializers, so
    * m_waitingChatAreaListeners already exists here. Both constructors end in this call.
    */
   private void init(STSession session)
   {
      // get property file
      ResourceLoaderService resourceSvc = (ResourceLoaderService)
                                          session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
      m_resourceFile = resourceSvc.getBundle("properties/chatui");

      // get icon for typing
      m_typingImg = resourceSvc.getImage("images/typing.gif");

      // get chat area font
      m_font = m_resourceFile.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE",
                                      "FONT_PLAIN_SIZE");
      // If the bundle has no plain font, the first font the toolkit reports is used at size 10. An
      // empty font list would throw here.
      if (m_font == null)
      {
         String[] fontNames = Toolkit.getDefaultToolkit().getFontList();
         m_font = new Font(fontNames[0], Font.PLAIN, 10);
      }
    
      // A SecurityException leaves m_clipboard null. updateEditStatus treats a null clipboard as
      // empty, so paste stays disabled.
      try {
         m_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      }
      catch (SecurityException e) {
         System.out.println("Security violation on getSystemClipboard");
      }

      setLayout(new BorderLayout(10, 2));
      setBackground(SystemColor.control);

      m_chatArea = new ChatArea(m_resourceFile.getInt("CHATAREA_MAX_PARAGRAPH_NUM"), m_font, m_resourceFile.getInt("CHATTRANS_NAME_MAXWIDTH"), m_resourceFile);
      m_chatArea.addChatAreaListener(this);
      m_chatArea.addFocusListener(this);
      
      // Add all ChatAreaListeners that were waiting for chat area
      Enumeration e = m_waitingChatAreaListeners.elements();
      while (e.hasMoreElements())
      {
         ChatAreaListener l = (ChatAreaListener)e.nextElement();
         m_chatArea.addChatAreaListener(l);
      }
      m_waitingChatAreaListeners.removeAllElements();
      
      Panel sendPanel = new Panel();
      sendPanel.setLayout(new BorderLayout());

      Label label = new Label();
      label.setBackground(SystemColor.control);
      sendPanel.add("North", label);
      
      m_sendField = new ChatSendField(2, 2, 
                                      m_font, m_resourceFile);

      m_sendField.addFocusListener(this);
      sendPanel.add("Center", m_sendField);

      Panel panel2 = new Panel();
      panel2.setLayout(new BorderLayout());
      panel2.add("Center", m_chatArea);
      panel2.add("South", sendPanel);
      
      // use lbl_typehere
      label.setText(m_resourceFile.getString("LBL_TYPEHERE"));
      add("Center", panel2);

      /* Create the people list and add it to the east side */
      m_peopleList = createList();
      m_cardPanel = new Panel();

      // PeoplePanel forwards focus it receives to the people list.
      m_peoplePanel = new PeoplePanel();
      m_peoplePanel.setLayout(new BorderLayout(3, 0));

      m_listLayout = new CardLayout();

      m_cardPanel.setLayout(m_listLayout);
      // The card names "Enabled" and "Disabled" must match the names that enableSendMessage shows.
      m_cardPanel.add("Enabled", m_peopleList);

      Panel emptyPanel = new Panel();
      BorderPanel bp = new BorderPanel(emptyPanel);
      emptyPanel.setBackground(SystemColor.control);
      
      // not binding the awareness view, we just keep it empty
      m_cardPanel.add("Disabled", bp);

      Label peoplePanelHeading = new Label(m_resourceFile.getString("LBL_PEOPLEHERE"));
      peoplePanelHeading.setBackground(SystemColor.control);
      m_peoplePanel.add("North", peoplePanelHeading);
      m_peoplePanel.add("Center", m_cardPanel);

      add("East", m_peoplePanel);
      
      // add this as a listener for the send field events
      m_sendField.addSendFieldListener(this);
      // Registers for model events before replaying the current state below. This way people and
      // messages that arrive from now on are not lost. The replay calls the listener methods
      // directly.
      m_confModel.addConfModelListener(this);

      STUser[] users = m_confModel.getPeople();
      for (int i = 0; i < users.length; i++)
      {
         // userEntered only fills the plain list. A place list gets its people through bindPlace
         // in createList.
         userEntered(users[i]);
      }

      ChatMessage[] transcript = m_confModel.getChatTranscript();
      for (int i = 0; i < transcript.length; i++)
      {
         messageReceived(transcript[i]);
      }

      // Sending starts enabled. It is only switched off when the model's view is disabled.
      if (!m_confModel.isViewEnabled())
      {
         enableSendMessage(false);
      }
   }


   /**
    * People panel for focus events
    */
   private class PeoplePanel extends Panel implements FocusListener
   {
      /**
       * Constructor
       */
      public PeoplePanel()
      {
         super();
         addFocusListener(this);
      }

      public boolean isFocusTraversable()
      {
         return true;
      }

      // FocusListener methods
      public void focusGained(FocusEvent e)
      {
         m_peopleList.requestFocus();
      }

      public void focusLost(FocusEvent e)
      {}        
   }


   /**
    * Chooses the list type from whether the model has a place. getSelectedUsers, userEntered and
    * userLeft rely on the same test to cast m_peopleList, so the place must not change after
    * construction.
    */
   private AwarenessView createList()
   {
      AwarenessView list;
      ChatController controller;
      if (m_confModel.getPlace() != null)
      {
         // add one extra column, filled by this content provider
         int[] concurrencyColumns =
            { 8, };
         ColumnAttributes[] attributes =
            {
            new ColumnAttributes(concurrencyColumns,
                                 -1,
                                 this),
         };
       
         // Create a Place Awareness List
         list = new PlaceAwarenessList(m_confModel.getSession(),
                                       true, attributes);
         ((PlaceAwarenessList)list).bindPlace(m_confModel.getPlace());
         // Place lists use an AVController and plain lists use a ConfController, both built on the
         // list's own model.
         controller = new AVController(list.getModel());
      }
      else
      {
         // Create a plain Awareness List
         list = new AwarenessList(m_confModel.getSession(), true);
         controller = new ConfController(m_confModel.getSession(), list.getModel());
      }
      list.setController(controller);
      return list;
   }
   
   /**
    * Puts the focus on the text send field.
    */
   public void requestFocus()
   {
      m_sendField.requestFocus();
   }

   /**
    * Returns an array of users who are currently selected in the people list.
    * @return an array of users selected in the people list.
    */
   public STUser[] getSelectedUsers()
   {
      // The cast must follow the same branch createList took, or it fails with a
      // ClassCastException.
      if (m_confModel.getPlace() != null)
      {
         return ((PlaceAwarenessList)m_peopleList).getSelectedItems();
      }
      else
      {
         return ((AwarenessList)m_peopleList).getSelectedItems();
      }
   }
   
   /**
    * Look for changes to the content of the ChatSendField
    */
   public synchronized void contentChanged(ChatSendFieldEvent csfe)
   {
      m_sendFieldHasContent = !csfe.getIsEmpty();
      updateEditStatus();
   }
   
   /**
    * Sends typing message if user has typed something
    */
   public synchronized void startedResponse(ChatSendFieldEvent csfe)
   {
      m_confModel.sendResponseStarted();
   }

   /**
    * Send not typing message any time user clears text.
    */
   public synchronized void stoppedResponse(ChatSendFieldEvent csfe)
   {
      m_confModel.sendResponseCleared();
   }

   /**
    * Sends the message. 
    */
   public synchronized void textSubmitted(ChatSendFieldEvent csfe)
   {
      String message = csfe.getMsg();

      // An installed TextModifier may rewrite the text before it is sent. With none set, the text
      // is sent unchanged.
      if (m_textModifier != null)
      {
         message = m_textModifier.TextSubmitted(message);
      }

      m_confModel.sendMessage(message);
   }
   
   /**
    * Records the send field selection so updateEditStatus can enable cut and copy.
    */
   public void selectionChanged(ChatSendFieldEvent csfe)
   {
      m_sendFieldSelected = csfe.getIsSelected();
      updateEditStatus();
   }

   /**
    * Ignored; the panel does not change its visibility here.
    * @param newState requested visible state.
    */
   public void setVisible(boolean newState)
   {}

   public void setTextModifier(TextModifier mod)
   {
      m_textModifier = mod;
   }
  
   public void toFront()
   {}
     

   /**
    *
    * @param enable 
    */
   public void enableSendMessage(boolean enable)
   {
      m_sendField.setEnabled(enable);
      // Shows the empty card in place of the people list while sending is disabled.
      m_listLayout.show(m_cardPanel, (enable ? "Enabled" : "Disabled"));
   }

   public void toolsEnabled(ServerAttributes serverAttributes)
   {}

   public void messageReceived(ChatMessage msg)
   {
      // Your own lines are drawn in blue and everyone else's in black.
      m_chatArea.write(msg.getName(), msg.getText(), 
                       msg.isMyText() ? MY_TEXT_COLOR : PARTNER_TEXT_COLOR);
   }

   public void responseStarted(STUser user)
   {}

   public void responseCleared(STUser user)
   {}

   /**
    * The failure is only logged at FINER. Nothing is shown to the user.
    */
   public void sendFailed(int reason)
   {
      if (m_logger.isLoggable(Level.FINER))
         m_logger.logp(Level.FINER, this.getClass().getName(), "sendFailed", "Failed to send message, reason:"+reason);
   }

   public void userEntered(STUser user)
   {
      // With a place, membership is kept by the bound place list, so these calls do nothing.
      if (m_confModel.getPlace() == null)
      {
         STUser[] users = new STUser[] { user };
         ((AwarenessList)m_peopleList).addUsers(users);
      }
   }

   public void userLeft(STUser user)
   {
      if (m_confModel.getPlace() == null)
      {
         STUser[] users = new STUser[] { user };
         ((AwarenessList)m_peopleList).removeUsers(users);
      }
   }

   // Does not implement encryption
   public void encryptionModeChanged(boolean newMode)
   {}
 
   /**
    * Submits whatever is in the send field as if the user had pressed send.
    */
   public void sendAllText()
   {      
      m_sendField.submitText();
   }

   // Raised when someone declines a meeting invitation
   public void invitationDeclined(STUser partner, int reason)
   {}

   /**
    * Cut the selection from the chat
    */
   public void cut()
   {
      // just check to see if we are on the send field
      if (m_currentFocus == SEND_FIELD_FOCUS &&
          m_sendField.getSelectedText().length() !=0)
      {
         // send field
         m_sendField.cut();
      }
      // ignore cut on the chat area
   }
   
   /**
    * Copy the selection from the chat
    */
   public void copy()
   {
      if (m_currentFocus == CHAT_AREA_FOCUS )
      {
         m_chatArea.copy();
      }
      else if ( m_currentFocus == SEND_FIELD_FOCUS)
      {
         m_sendField.copy();
      }
   }

   /**
    * Paste the clipboard into the chat send window
    */
   public void paste() 
   {
      // Paste goes only to the send field. In every other focus state the call does nothing.
      if (m_currentFocus == SEND_FIELD_FOCUS)
      {
         m_sendField.paste();
      }
      // ignore paste on the chat area
   }
   
   
   /**
    * Clear the focused chat area or send field
    */
   public void clearAll()
   {
      // Clears only the area that has focus. With focus outside the chat, nothing is cleared.
      if (m_currentFocus == CHAT_AREA_FOCUS)
      {
         m_chatArea.clear();
      }
      else if (m_currentFocus == SEND_FIELD_FOCUS)
      {
         // send field
         m_sendField.clear();
      }
   }
   

   /**
    * Add an edit listener.
    */
   public void addChatEditListener(ChatEditListener listener)
   {
      m_editListenersList.addElement(listener);
   }

   /**
    * Remove a edit listener
    */
   public void removeChatEditListener(ChatEditListener listener)
   {
      m_editListenersList.removeElement(listener);
   }
   
   /**
    * Get all the chat edit listeners attached to this chat. Note that
    * this is a copy of the list.
    */
   public Vector getChatEditListeners()
   {
      // Copies element by element, so callers can change the returned Vector without touching the
      // listener list.
      Vector returnList = new Vector();
      for (int i=0; i < m_editListenersList.size(); i++)
      {
        returnList.addElement(m_editListenersList.elementAt(i));
      }
      
      return returnList;
   }

   /**
    * Remove all edit listeners
    */
   public void removeAllChatEditListeners()
   {
      m_editListenersList.removeAllElements();
   }
   
   
   /**
    * Add a ChatAreaListener. If the chat area does not exist yet, the
    * listener is kept until it is created.
    */
   public void addChatAreaListener(ChatAreaListener listener)
   {
      if (m_chatArea != null)
      {
         // We already have a chat area
         m_chatArea.addChatAreaListener(listener);
      }
      else
      {
         // We don't have a chat area yet. So we save the request until we
         // have a chat area
         m_waitingChatAreaListeners.addElement(listener);
      }
   }

   /**
    * Remove a ChatAreaListener
    */
   public void removeChatAreaListener(ChatAreaListener listener)
   {
      // If no chat area exists yet, the call does nothing. A listener still waiting in the queue
      // is not removed from it.
      if (m_chatArea != null)
      {
         m_chatArea.removeChatAreaListener(listener);
      }
   }

   /**
    * Takes focus events and checks to see if we have selected
    * either the send or receive area. It then updates the status of
    * the edit menu
    */
   public void focusGained(FocusEvent fe)
   {
      // The send field is compared with itself. The chat area is compared with its event source,
      // which is the component that actually receives focus.
      if (fe.getSource().equals(m_sendField))
      {
         m_currentFocus = SEND_FIELD_FOCUS;
      }
      // The chat area is checked against its event source
      else if (fe.getSource().equals(m_chatArea.getEventSource()))
      {
         m_currentFocus = CHAT_AREA_FOCUS;
      }
      
      // see if we need to update
      updateEditStatus();
   }
   
   /**
    * Takes focus events and checks to see if we have left
    * either the send or receive area.
    */
   public void focusLost(FocusEvent fe)
   {
      // Focus is reset only when one of the two chat components loses it. Losing focus elsewhere
      // leaves m_currentFocus unchanged.
      if (fe.getSource().equals(m_sendField))
      {
         m_currentFocus = NOT_ON_CHAT_FOCUS;
         // Leaving the send field drops its selection, so a stale selection cannot keep cut and
         // copy enabled.
         m_sendField.removeSelection();
      }
      
      // The chat area is checked against its event source
      else if (fe.getSource().equals(m_chatArea.getEventSource()))
      {
         m_currentFocus = NOT_ON_CHAT_FOCUS;
      }
   }

   /**
    * Called when chat area is selected or unselected
    */
   public void chatAreaStatusChanged(ChatAreaEvent cae)
   {
      // Selection status of the chat area
      m_chatAreaSelected = cae.getSelectionStatus();
      updateEditStatus();
   }
   
   public void chatURLClicked(ChatAreaEvent cae)
   {
      // We do not do anything on a URL for this UI
   }
   
   public void chatAreaContentChanged(ChatAreaEvent cae)
   {
      // We have some text in the chat area
      m_chatAreaHasContent = cae.getContentStatus();
      updateEditStatus();
   }
   
   /**
    * Notifies the listeners of a change in edit status
    */
   protected void updateEditStatus()
   {
      // Every flag starts false. Without clipboard access, only clear can become true.
      boolean cut = false;
      boolean copy = false;
      boolean paste = false;
      boolean clear = false;
      
      // We only update these if we have clipboard access
      if (m_sendField.hasClipboardAccess())
      {
         boolean clipboardEmpty = true;
         
         // First we check the clipboard contents
         try
         {
            // A null clipboard, or one with no contents, counts as empty. If the clipboard is
            // busy, getContents throws IllegalStateException, which is also treated as empty.
            clipboardEmpty = (m_clipboard == null ||
                              m_clipboard.getContents(this) == null);
         }
         catch (java.lang.IllegalStateException e)
         {
            // We do not have access to clipboard
            clipboardEmpty = true;
         }
         
         // cut and copy base on whether there is selection or not
         copy = (m_currentFocus == SEND_FIELD_FOCUS & m_sendFieldSelected) |
                (m_currentFocus == CHAT_AREA_FOCUS & m_chatAreaSelected);
         // Cut needs both send field focus and a selection in it. For example, focus on the chat
         // area with text selected gives copy true and cut false.
         cut = (m_currentFocus == SEND_FIELD_FOCUS & m_sendFieldSelected);
         
         // only enable paste if there is something in the clipboard
         paste = (m_currentFocus == SEND_FIELD_FOCUS & !clipboardEmpty);
      }
      
      // clear depends on whether the focused area has content
      clear = (m_currentFocus == SEND_FIELD_FOCUS & m_sendFieldHasContent) |
              (m_currentFocus == CHAT_AREA_FOCUS & m_chatAreaHasContent);
      
      // Every listener gets a fresh event on each change, even when the flags did not change.
      ChatEditEvent cee = new ChatEditEvent(this,cut,copy,paste,clear);
      
      for (int i=0; i < m_editListenersList.size(); i++)
      {
         ChatEditListener celisten = (ChatEditListener)m_editListenersList.elementAt(i);
         celisten.editStatusChanged(cee);
      }
   }

   /**
    * Header and empty cells of the extra column are blank strings.
    */
   public CellData getColumnHeader(ColumnAttributes attributes)
   {
      return new CellData("");
   }

   public CellData getContent(ColumnAttributes attributes, Hashtable cellAttributes)
   {
      // Every filled cell of the extra column shows the typing image.
      return new CellData(m_typingImg, 1);
   }

   public CellData getEmptyContent(ColumnAttributes attributes)
   {
      return new CellData("");
   }

   public void switchToMeeting(MeetingInfo meetingInfo)
   {}

   /**
    * Return ChatSendField.
    */
   public ChatSendField getChatSendField()
   {
      return m_sendField;
   }

}
