package com.pelrara.sametime.chatui.im;

import com.pelrara.sametime.chatui.ChatEditEvent;
import com.pelrara.sametime.chatui.ChatEditListener;
import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.TextModifier;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.guiutils.chat.ChatArea;
import com.pelrara.sametime.guiutils.chat.ChatAreaEvent;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.guiutils.chat.ChatSendField;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldEvent;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImPanel extends Panel implements ImModelListener, ChatSendFieldListener, FocusListener, ChatAreaListener
{
  
    // Static colors and Integer constants
    private static final Integer MY_LINE = new Integer(0);
    private static final Integer PARTNER_LINE = new Integer(1);
    private static final Color MY_TEXT_COLOR      = Color.blue;
    private static final Color PARTNER_TEXT_COLOR = Color.black;
    
    private boolean m_isResponding = false;
    // TextModifier to allow user to modify text before it is sent
    private TextModifier m_textModifier = null;
    // IM model associated with this panel
    private ImModel           m_ImModel;
    // chat area to display chat data
    private ChatArea           m_chatArea;
    // send field to receive chat data from user
    private ChatSendField      m_sendField;
    // area for displaying the partner's away message
    private TextArea          m_taMsg;
    // font to be used with the send field and the chat area
    private Font               m_font = null;
    // label for send field
    private Label              m_label;
    // flag for hiding chat transcript
    // when starting a new chat
    private boolean            m_hideChatTranscript;
    // bottom panel of the chat window containing the send field and its label.
    private Panel              m_bottImPanel;
    // STBundle containing srings from the ChatUi properties
    private STBundle           m_resourceFile;
    // partner's name
    private String             m_partnerName;
    // gets set if the partner is away
    private boolean          m_isAway = false;
    // set if the chat window has been initialized
    private boolean            m_initialized = false;
    // set if this user originated the conversation
    private boolean            m_originator;
    // set if a selection exists in the ChatArea (used for edit status)
    private boolean m_chatAreaSelected = false;
    // set if a selection exists in the SendField (used for edit status)
    private boolean m_sendFieldSelected = false;
    // set if the ChatArea has content (used for edit status)
    private boolean m_chatAreaHasContent = false;
    // holds ChatAreaListeners while the chatarea is not initialized
    private Vector m_waitingChatAreaListeners = new Vector();
    // set if the SendField has content (used for edit status)
    private boolean m_sendFieldHasContent = false;
    // used for editing status
    private final int NOT_ON_CHAT_FOCUS = 0;
    private final int CHAT_AREA_FOCUS = 1;
    private final int SEND_FIELD_FOCUS = 2;
    private int m_currentFocus = NOT_ON_CHAT_FOCUS;
    // clipboard access
    private java.awt.datatransfer.Clipboard m_clipboard;
    // vector for holding ChatEditListeners
    private java.util.Vector m_editListenersList = new java.util.Vector();
    

    private java.util.logging.Logger m_logger = java.util.logging.Logger.getLogger("com.pelrara.sametime.chatui.im");

  /**
   * Constructor
   * @param imModel IM model associated with this panel
   * @param isOriginator if set, this is the user who started the converstaion
   * @param partnerName partner's name
   */
    public ImPanel(ImModel imModel, boolean isOriginator, String partnerName)
    {
        m_ImModel      = imModel;
        ResourceLoaderService resLoaderComp =
          (ResourceLoaderService)m_ImModel.getSession().getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        m_resourceFile = resLoaderComp.getBundle("properties/chatui");

        m_partnerName  = partnerName;
        m_originator    = isOriginator;
        // An originator starts with the send field alone and no transcript; a receiver sees the
        // transcript from the start.
        m_hideChatTranscript = isOriginator;   // do not show transcript
                                               // in the case of a new chat

        m_ImModel.addImModelListener(this);//now we're listening for IM model events
    }

  /** 
   * Initializes panel, ChatArea, SendField, and label
   */ 
  private void init()
  {
    // get chat screen font
    m_font = m_resourceFile.getFont(
      "FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE");
    // When the configured font cannot be loaded, the first toolkit font name at plain style and
    // size 10 is used instead.
    if ( null == m_font )
    {
      // if the font didn't load properly (bad config file?), try
      // using the first font from the default toolkit
      String[] fontList = Toolkit.getDefaultToolkit().getFontList();
      m_font = new Font(fontList[0], Font.PLAIN, 10);
    }

    // initialize clipboard access
    try
    {
      // get the system clipboard
      m_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    }
    catch (SecurityException e)
    {
      // the security manager does not allow clipboard access;
      // catch it here so that it does not disrupt initialization
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, this.getClass().getName(), "init", "Security violation on getSystemClipboard");
    }

    setLayout(new BorderLayout());
    m_chatArea = new ChatArea(
      m_resourceFile.getInt("CHATAREA_MAX_PARAGRAPH_NUM"),
      m_font,
      m_resourceFile.getInt("CHATTRANS_NAME_MAXWIDTH"),
      m_resourceFile);

    m_chatArea.addChatAreaListener(this);
    m_chatArea.addFocusListener(this);

    // add to the chat area any listener that were added while it was uninitialized
    Enumeration listeners = m_waitingChatAreaListeners.elements();
    while (listeners.hasMoreElements())
    {
      ChatAreaListener listener = (ChatAreaListener) listeners.nextElement();
      m_chatArea.addChatAreaListener(listener);
    }
    m_waitingChatAreaListeners.removeAllElements();

    // set up bottom panel and its label
    m_bottImPanel = new Panel();
    m_bottImPanel.setLayout(new BorderLayout());

    // The label text is set later, by initStdPanel or initAwayPanel, depending on away status and
    // whether the transcript is hidden.
    m_label = new Label();
    m_label.setBackground(SystemColor.control);
    m_bottImPanel.add("North", m_label);

    //for Mac OS X, add one to the input height
    int INPUTHEIGHT = m_resourceFile.getInt("INPUT_HEIGHT");
    // The configured input height is increased by one row on Mac OS X only.
    if (StaticProps.m_bMacOSX){
       INPUTHEIGHT++;
    }
    // set up SendField
    m_sendField = new ChatSendField(
      INPUTHEIGHT,
      m_resourceFile.getInt("INPUT_WIDTH"),
      m_font,
      m_resourceFile);
    m_sendField.addFocusListener(this);
    m_bottImPanel.add("Center", m_sendField);

    // only check the partner's status (and display the away message)
    // if this user originated the chat
    boolean isAway = false;
    String  mMessage = null;
    // Partner status is looked up only by the originator; a receiver always gets the standard
    // panel. A null status also gives the standard panel.
    if ( m_originator )
    {
        STUserStatus status = m_ImModel.getPartnerStatus();
        if ( status != null )
        {
            // Either of these two status codes counts as away, and the status description becomes
            // the text shown in the away area.
            isAway = status.isStatus((short) 96) ||
              status.isStatus((short) 64);
            mMessage = status.getStatusDescription();
        }
    }

    // Recorded so that textSubmitted closes the chat after one message is left for an away
    // partner.
    if ( isAway )
    {
        m_isAway = true;
        initAwayPanel(mMessage);
    }
    else
    {
        initStdPanel();
    }
    m_sendField.addSendFieldListener(this);
    // When the model does not allow viewing, the send field is disabled right after setup;
    // m_initialized is already true, so enableSendMessage takes effect.
    if (!m_ImModel.isViewEnabled())
      // if we can't view the chat area, then disabled the send field from sending
      enableSendMessage(false);
  }

  /**
   * create standard (not away) IM panel
   */
  private void initStdPanel()
  {
    // if the chat transcript is hidden, show only the send field
    if ( m_hideChatTranscript )
    {
        // With the transcript hidden, the bottom panel takes the centre and the label names the
        // partner; messageReceived later swaps in the chat area.
        add("Center", m_bottImPanel);
        // set label text to display when there is no chat data
        m_label.setText(m_resourceFile.formatString("LBL_TO", m_partnerName));
    }
    else
    {
        //add the ChatArea to IM Container
        add("Center", m_chatArea);
        add("South", m_bottImPanel);
        m_label.setText(m_resourceFile.getString("LBL_TYPEHERE"));
    }
  }

  /**
   * create handle the case where the partner is marked as away/DND
   * @param awayMessage away message from partner's status
   */
  private void initAwayPanel(String awayMessage)
  {
    // set label to display while typing a message to send the partner
    // who is not available
    String sMessage = m_resourceFile.formatString("LBL_NOT_USING_MESSAGE", m_partnerName);

    // set up partner's away message to be inserted into a TextArea
    m_taMsg = new TextArea(
      awayMessage,
      m_resourceFile.getInt("AWAY_MESSAGE_HEIGHT"),
      m_resourceFile.getInt("AWAY_MESSAGE_WIDTH"),
      TextArea.SCROLLBARS_VERTICAL_ONLY);
    m_taMsg.setEditable(false);
    m_taMsg.addFocusListener(this);

    Panel panel = new Panel();
    panel.setLayout(new BorderLayout());
    panel.add("North", new Label(sMessage));
    panel.add("Center", m_taMsg);

    Panel centerPanel = new Panel();
    centerPanel.setLayout(new BorderLayout());
    centerPanel.add("Center", panel);
    // The away message sits above the send field in a read-only, vertically scrolling area, with a
    // label naming the unavailable partner.
    m_label.setText(m_resourceFile.getString("LBL_LEAVE_MESSAGE"));

    add("Center", centerPanel);
    add("South", m_bottImPanel);
  }

  /**
   * Sends simple text over this panel's ImModel
   * @param text text to send
   */
  private void sendText(String text)
  {
    m_ImModel.sendMessage(text);
  }

  /**
   * calls super's setVisible method; if 'visible' is true, then it first
   * initializes the IM panel before displaying or requesting focus
   * @param visible window will be displayed if true, else hidden
   */
  public void setVisible(boolean visible)
  {
    if (visible)
    {
      // The flag is set before init so that a nested setVisible(true) during init, or from
      // messageReceived, does not build the panel a second time.
      if (!m_initialized)
      {
        m_initialized = true;
        init();
        // Components are added after the panel may already be showing, so the layout is validated
        // before it is made visible.
        validate();
      }
      super.setVisible(true);
      if ( m_sendField != null )
        m_sendField.requestFocus();
    }
    else
      super.setVisible(false);
  }

  /**
   * set the TextModifier that will be notified when the user submits text
   * to be sent to the other client
   * Note: two text modifiers cannot be attached to one IM dialog
   * @param tModifier TextModifier to be notified
   */
  public void setTextModifier(TextModifier tModifier)
  {
    m_textModifier = tModifier;
  }

  /**
   * set to enable or disable SendField
   * @param val value to set
   */
  public void enableSendMessage(boolean val)
  {
    // Before init there is no send field, so the call is ignored rather than stored for later.
    if (m_initialized)
      m_sendField.setEnabled(val);
  }

  /**
   * brings this IM window to the front
   */
  public void toFront()
  {
  }

  /**
   * Method called from ImModel when that model has received a message
   * @param textMsg ChatMessage that was received from this model
   */
  public void messageReceived(ChatMessage textMsg)
  {
    // Only an incoming partner message forces the window open; our own echoed text does not. The
    // transcript handling below runs for both, so m_chatArea must exist by then.
    if ( !textMsg.isMyText() )
    {
        // display the IM window if it is not yet initialized
        if (!m_initialized)
          setVisible(true);
    }

    // show the transcript in the window
    if ( m_hideChatTranscript )
    {
        // Both components are hidden while the layout is swapped from the send-field-only view to
        // transcript plus send field, then shown again once re-added.
        m_chatArea.setVisible(false);
        m_bottImPanel.setVisible(false);
        removeAll();
        add("Center", m_chatArea);
        add("South", m_bottImPanel);
        m_label.setText(m_resourceFile.getString("LBL_TYPEHERE"));
        m_chatArea.setVisible(true);
        m_bottImPanel.setVisible(true);

        // Cleared so that later messages write straight into the already visible transcript
        // without rebuilding the layout.
        m_hideChatTranscript = false;

        m_chatArea.validate();
    }
    
    //write text to chat area
    m_chatArea.write(
      textMsg.getName(),
      textMsg.getText(),
      textMsg.isMyText() ? MY_TEXT_COLOR : PARTNER_TEXT_COLOR);
  }

  /**
   * dataReceived from ImModel
   * @param userInst - source of data
   * @param dataType - type of data
   * @param dataLen - length of data stream
   * @param data - data
   */
  public void dataReceived(STUserInstance userInst, int dataType, int dataLen,
                           byte[] data) {}

  /**
   * encryptionModeChanged notification from ImModel
   * @param encrypted - set if encryption is on
   */
  public void encryptionModeChanged(boolean encrypted) {}

  /**
   * responseStarted - called by ImModel when response has started (user is
   * typing)
   * @param user - user associated with model
   */
  public void responseStarted(STUser user) {}

  /**
   * responseCleared - called by ImModel when response has ceased (user
   * has stopped or cleared text in send field)
   * @param user - user associated with model
   */
  public void responseCleared(STUser user) {}

  /**
   * sendFailed - called by ImModel if send failed for a particular reason
   * @param reason - reason send failed
   */
  public void sendFailed(int reason) {}

  /**
   * requestFocus called as result of tab key pressed in chat area.
   */
  public void requestFocus()
  {
    // Before init there is no send field, so a focus request is ignored.
    if (m_initialized)
      m_sendField.requestFocus();
  }

  /**
   * textSubmitted called when the chat text is submitted.
   */
  public void textSubmitted( ChatSendFieldEvent event )
  {
    String sMsg = event.getMsg();
    // The modifier may rewrite the outgoing text before it reaches the model; only one modifier is
    // kept, and setting another replaces it.
    if (m_textModifier != null)
    {
      //modify outgoing text
      sMsg = m_textModifier.TextSubmitted(sMsg);
    }

    m_ImModel.sendMessage(sMsg); // forward sMsg to ImModel
    // the partner is away, so end this chat after leaving the message
    if (m_isAway)
      m_ImModel.closeChat(); 
  }

  /**
   * notification that user started typing
   * called as a result of ChatSendFieldListener interface                 
   */               
  public void startedResponse( ChatSendFieldEvent event )
  {
    m_ImModel.sendResponseStarted();
  }

  /**
   * notification that user stopped typing
   * called as a result of ChatSendFieldListener interface                 
   */               
  public void stoppedResponse( ChatSendFieldEvent event )
  {
    m_ImModel.sendResponseCleared();
  }

  /**
   * callback for ChatSendFieldListener interface
   * Called from SendText whenever its content change.
   * @param event event to check if the send field is empty
   */
  public void contentChanged( ChatSendFieldEvent event )
  {
    // check if send field is empty (set variable accordingly)
    m_sendFieldHasContent = !event.getIsEmpty();
    updateEditStatus();
  }
  
  /**
   * callback for ChatSendFieldListener interface
   * Called from SendText whenever its selection status changes.
   * @param event event to check if selection exists
   */
  public void selectionChanged( ChatSendFieldEvent event )
  {
    // check if SendField selection exists (set variable accordingly)
    m_sendFieldSelected = event.getIsSelected();
    updateEditStatus();
  }

  /**
   * sendMessage - send current message (as if the user pressed enter)
   */
  public void sendMessage()
  {
    // ensure the window is open and initialized
    if (m_initialized)
      m_sendField.submitText();
  }

  /**
   * equivalent to sendMessage for this implementation
   */
  public void sendAllText()
  {
    // ensure the window is open and initialized
      if (m_initialized)
      m_sendField.submitText();
  }
  
  /**
   * cut selected text and put in clipboard
   */
  public void cut()
  {
    // use send field for this action
    if ( m_currentFocus == SEND_FIELD_FOCUS && 0 != m_sendField.getSelectedText().length() )
      m_sendField.cut();
  }
  
  /**
   * copy text currently selected to the clipboard
   * this applies to the sendfield and the chatarea
   */
  public void copy()
  {
    if (m_currentFocus == CHAT_AREA_FOCUS)
      m_chatArea.copy();
    else if ( m_currentFocus == SEND_FIELD_FOCUS )
      m_sendField.copy();
  }
  
  /**
   * paste text currently in the clipboard
   * this applies to the sendfield only 
   */
  public void paste()
  {
    // use send field for this action
    if ( m_currentFocus == SEND_FIELD_FOCUS )
    {
      m_sendField.paste();
    }
  }
  
  /**
   * clear text from current field
   */
  public void clearAll()
  {
    if (m_currentFocus == CHAT_AREA_FOCUS)
      m_chatArea.clear();
    else if ( m_currentFocus == SEND_FIELD_FOCUS )
      m_sendField.clear();
  }

  /**
   * add a ChatEditListener to the vector of listeners
   * @param listener ChatEditListener to be added to vector
   */
  public void addChatEditListener(ChatEditListener listener)
  {
    m_editListenersList.addElement(listener);
  }

  /**
   * remove a ChatEditListener from the vector of listeners
   * @param listener ChatEditListener to be removed
   */
  public void removeChatEditListener(ChatEditListener listener)
  {
    m_editListenersList.removeElement(listener);
  }

  /**
   * remove all ChatEditListeners from the vector of editListenersList
   */
  public void removeAllChatEditListeners()
  {
    m_editListenersList.removeAllElements();
  }

  /**
   * returns copy of vector of listeners
   * @return Vector of listeners
   */
  public Vector getChatEditListeners()
  {
    // A new Vector with the same elements, so callers may change it without touching the
    // registered listeners.
    Vector vect = new Vector();
    for (int count=0; count < m_editListenersList.size(); count++)
      vect.addElement(m_editListenersList.elementAt(count));
    return vect;
  }

  /**
   * add a chat area listener to the chat area
   * @param listener
   */
  public void addChatAreaListener(ChatAreaListener listener)
  {
    // Before init the listener is queued and attached in init; removeChatAreaListener has no such
    // queue and does nothing before init.
    if (m_chatArea != null)
      m_chatArea.addChatAreaListener(listener);
    else
      // if the chat area is not initialized (ie the chat window is not open)
      // then this call must happen later
      m_waitingChatAreaListeners.addElement(listener);
  }

  /**
   * remove a chat area listener from the chat area
   * @param listener
   */
  public void removeChatAreaListener(ChatAreaListener listener)
  {
    if (m_chatArea != null)
      m_chatArea.removeChatAreaListener(listener);
  }

  /**
   * focusGained
   * @param e FocusEvent
   * checks if Send Field or Chat Area gains focus.
   */
  public void focusGained(FocusEvent e)
  {
    // The chat area is matched through getEventSource because focus events come from the component
    // it reports, not from the ChatArea object itself.
    if ( e.getSource().equals( m_sendField ) )
      m_currentFocus = SEND_FIELD_FOCUS;
    else if ( e.getSource().equals( m_chatArea.getEventSource() ) )
      m_currentFocus = CHAT_AREA_FOCUS;
    else if ( e.getSource().equals( m_taMsg ) )
    {
      // The away-message area is read-only, so focus is passed on and the panel records the send
      // field as focused.
      m_taMsg.nextFocus();
      m_currentFocus = SEND_FIELD_FOCUS;
    }

    // update status menu items
    updateEditStatus();
  }
  
  /**
   * focusLost
   * @param e FocusEvent
   * checks when focus is lost from Send Field or Chat Area.
   */
  public void focusLost(FocusEvent e)
  {
    // Leaving the send field drops its selection so cut and copy cannot act on a field that no
    // longer has focus.
    if ( e.getSource().equals( m_sendField ) )
    {
      m_currentFocus = NOT_ON_CHAT_FOCUS;
      m_sendField.removeSelection();
    }
    else if ( e.getSource().equals( m_chatArea.getEventSource() ) )
      m_currentFocus = NOT_ON_CHAT_FOCUS;
  }
  
  /**
   * callback for ChatAreaListener interface
   * Called from ChatArea when selection status changes
   * @param event event to check if selection exists
   */
  public void chatAreaStatusChanged(ChatAreaEvent event)
  {
    // check if ChatArea selection exists (set variable accordingly)
    m_chatAreaSelected = event.getSelectionStatus();
    updateEditStatus();
  }

  /**
   * callback for ChatAreaListener interface
   * not used since this class => ChatAreaListener
   * instead uses client listeners.  
   */
  public void chatURLClicked(ChatAreaEvent event) {}

  /**
   * callback for ChatAreaListener interface
   * Called from ChatArea when its content changes
   * @param event event to check if content exists
   */
  public void chatAreaContentChanged(ChatAreaEvent event)
  {
    // check if ChatArea content exists (set variable accordingly)
    m_chatAreaHasContent = event.getContentStatus();
    updateEditStatus();
  }

  /**
   * updates the ChatEditListeners so that the status of the edit menu items is
   * only enabled when appropriate
   */
  protected void updateEditStatus()
  {
    // enable menu items for CUT, COPY, PASTE, and CLEAR only if focus
    // is on recieving event command and the item is appropriate for when that
    // item is selected, or if there is currently text in the item that is
    // appropriate to the particular item (ie only enalbe CLEAR menu item if
    // there is text)
    boolean cut, copy, paste, clear;
    cut = copy = paste = clear = false;
    // Cut, copy and paste all stay false unless the send field reports clipboard access, while
    // clear is worked out below regardless of clipboard access.
    if (m_sendField.hasClipboardAccess())
    {
      boolean clipboardFree = true;
      try
      {
        // Paste is offered only when a clipboard was obtained in init and currently holds
        // contents; a null clipboard (denied by the security manager) always leaves paste
        // disabled.
        clipboardFree = ((null != m_clipboard) && (null != m_clipboard.getContents(this)));
      }
      catch (IllegalStateException ex)
      {
        // we can't access the clipboard due to another thread (perhaps the
        // clipboard manager) has opened it - so we don't report this as an error, but
        // we don't set it as status
        clipboardFree = false;
      }
      // The single & binds tighter than ||, so copy is on when the send field has focus and a
      // selection, or when the chat area has focus and a selection; the other field's selection
      // does not count.
      copy = (m_currentFocus == SEND_FIELD_FOCUS & m_sendFieldSelected || m_currentFocus == CHAT_AREA_FOCUS & m_chatAreaSelected);
      cut  = (m_currentFocus == SEND_FIELD_FOCUS & m_sendFieldSelected);
      paste = (m_currentFocus == SEND_FIELD_FOCUS & clipboardFree);
    }
    // Clear follows content rather than selection: an empty send field with focus leaves clear
    // disabled even when the chat area has text.
    clear = (m_currentFocus == SEND_FIELD_FOCUS & m_sendFieldHasContent || m_currentFocus == CHAT_AREA_FOCUS & m_chatAreaHasContent);

    // One event carrying all four flags goes to every listener on each call, so listeners get the
    // full state rather than a change.
    ChatEditEvent event = new ChatEditEvent(this, cut, copy, paste, clear);
    int count;
    for (count=0; count < m_editListenersList.size(); count++)
    {
      ChatEditListener listener = (ChatEditListener)m_editListenersList.elementAt(count);
      listener.editStatusChanged(event);
    }
  }

  /**
   * Getter for sendfield
   * @return sendfield in ImPanel for this chat session
   */
  public ChatSendField getChatSendField()
  {
    return m_sendField;
  }
}
