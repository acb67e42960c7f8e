/*
 * Lays out a conference chat panel with the transcript and a send field below it in the center,
 * and a people list on the east side. The people list sits in a card panel that swaps to a blank
 * card when sending is disabled. The panel listens to its ConfModel, replays the current people
 * and transcript at setup, and passes submitted text and response start and stop notices back to
 * the model. Focus, selection and content events from the two text components are combined into
 * cut, copy, paste and clear availability, which is broadcast to registered ChatEditListeners. The
 * model's place decides whether the people list is plain or place-bound.
 */
package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.awarenessui.AwarenessView;
import com.pelrara.sametime.awarenessui.ChatController;
import com.pelrara.sametime.awarenessui.av.AVController;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.awarenessui.placelist.PlaceAwarenessList;
import com.pelrara.sametime.chatui.ChatEditEvent;
import com.pelrara.sametime.chatui.ChatEditListener;
import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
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
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ConfPanel extends Panel
  implements ContentProvider, FocusListener, ChatAreaListener, ChatSendFieldListener, ConfModelListener
{
  private Font font;
  private Panel cardPanel;
  private CardLayout cardLayout;
  private ChatArea chatArea;
  private ChatSendField sendField;
  private Panel eastPanel;
  private AwarenessView peopleView;
  private ConfModel model;
  private static final Integer INTEGER_ZERO = new Integer(0);

  private static final Integer INTEGER_ONE = new Integer(1);

  /**
   * Listeners told of cut, copy, paste and clear availability each time updateEditStatus runs.
   */
  private Vector chatEditListeners = new Vector();
  /**
   * Latest states reported by send field and transcript events; updateEditStatus combines them
   * with focusArea.
   */
  private boolean sendFieldHasText = false;
  private boolean chatAreaHasContent = false;
  private boolean sendFieldHasSelection = false;
  private boolean chatAreaHasSelection = false;
  private static final Color myTextColor = Color.blue;

  private static final Color otherTextColor = Color.black;

  /**
   * Values meant for focusArea, but the methods below assign and compare the literals 0, 1 and 2
   * directly, so these must stay in step with those literals.
   */
  private final int focusNone = 0;
  private final int focusChatArea = 1;
  private final int focusSendField = 2;
  private int focusArea = 0;
  private Image typingImage;
  /**
   * Chat area listeners added before chatArea exists; initialize attaches them and then empties
   * this vector.
   */
  private Vector pendingChatAreaListeners = new Vector();
  private STBundle bundle;
  /**
   * Stays null when the system clipboard cannot be obtained, and updateEditStatus then treats the
   * clipboard as empty.
   */
  private Clipboard clipboard;

  /**
   * Builds every child component and wires the model. Both constructors call it after setting
   * model, which createPeopleView and the listener registration below read.
   */
  private void initialize(STSession session)
  {
    ResourceLoaderService resourceLoader = (ResourceLoaderService)session.getCompApi("Resource loader");

    this.bundle = resourceLoader.getBundle("properties/chatui");
    this.typingImage = resourceLoader.getImage("images/typing.gif");

    this.font = this.bundle.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE");
    // Without a configured font, falls back to the first name in the toolkit font list, at plain
    // style and size 10.
    if (this.font == null)
    {
      String[] fontList = Toolkit.getDefaultToolkit().getFontList();
      this.font = new Font(fontList[0], 0, 10);
    }
    // Reflection lets this run where the Netscape PrivilegeManager class is absent.
    // ClassNotFoundException is silently ignored, while any other failure to enable clipboard
    // access is only logged.
    try
    {
      Class privilegeManager = Class.forName("netscape.security.PrivilegeManager");

      Class[] argTypes = new Class[1];
      argTypes[0] = Class.forName("java.lang.String");

      Method enableMethod = privilegeManager.getMethod("enablePrivilege", argTypes);

      enableMethod.invoke(null, new Object[] { "UniversalSystemClipboardAccess" });
    }
    catch (ClassNotFoundException ex)
    {
    }
    catch (Exception ex)
    {
      System.out.println("Permission is not granted to access" + "System Clipboard for NS");
      System.out.println(ex.toString());
    }

    // A SecurityException leaves clipboard null instead of aborting setup.
    try
    {
      this.clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    }
    catch (SecurityException ex)
    {
      System.out.println("Security violation on getSystemClipboard");
    }

    setLayout(new BorderLayout(10, 2));

    setBackground(SystemColor.control);

    // The paragraph limit and the name-column width both come from the chatui bundle.
    this.chatArea = new ChatArea(this.bundle.getInt("CHATAREA_MAX_PARAGRAPH_NUM"), this.font, this.bundle.getInt("CHATTRANS_NAME_MAXWIDTH"));

    this.chatArea.addChatAreaListener(this);

    this.chatArea.addFocusListener(this);

    // Listeners queued by addChatAreaListener before this point are attached now, and the queue is
    // then cleared.
    Enumeration enumeration = this.pendingChatAreaListeners.elements();
    while (enumeration.hasMoreElements())
    {
      ChatAreaListener listener = (ChatAreaListener)enumeration.nextElement();

      this.chatArea.addChatAreaListener(listener);
    }
    this.pendingChatAreaListeners.removeAllElements();
    Object sendPanel = new Panel();

    ((Container)sendPanel).setLayout(new BorderLayout());
    Label typeHereLabel = new Label();

    typeHereLabel.setBackground(SystemColor.control);
    ((Container)sendPanel).add("North", typeHereLabel);

    this.sendField = new ChatSendField(2, 2, this.font, this.bundle);

    this.sendField.addFocusListener(this);
    ((Container)sendPanel).add("Center", this.sendField);

    Object innerPanel = new Panel();

    ((Container)innerPanel).setLayout(new BorderLayout());

    ((Container)innerPanel).add("Center", this.chatArea);

    ((Container)innerPanel).add("South", (Component)sendPanel);

    typeHereLabel.setText(this.bundle.getString("LBL_TYPEHERE"));

    add("Center", (Component)innerPanel);

    this.peopleView = createPeopleView();

    this.eastPanel = new Panel();

    this.eastPanel.setLayout(new BorderLayout(3, 0));
    this.cardPanel = new Panel();

    this.cardLayout = new CardLayout();

    this.cardPanel.setLayout(this.cardLayout);
    // The Enabled card shows the people list, and the Disabled card is an empty bordered panel;
    // enableSendMessage switches between them.
    this.cardPanel.add("Enabled", this.peopleView);
    innerPanel = new Panel();
    ((Panel)innerPanel).setBackground(SystemColor.control);

    this.cardPanel.add("Disabled", new BorderPanel((Component)innerPanel));
    Label peopleHereLabel = new Label(this.bundle.getString("LBL_PEOPLEHERE"));

    peopleHereLabel.setBackground(SystemColor.control);

    this.eastPanel.add("North", peopleHereLabel);
    this.eastPanel.add("Center", this.cardPanel);
    add("East", this.eastPanel);
    // Listeners are registered only after every component exists, because callbacks such as
    // userEntered and messageReceived use peopleView and chatArea.
    this.sendField.addSendFieldListener(this);
    this.model.addConfModelListener(this);

    // Replays the people already present and the existing transcript through the same handlers
    // used for live updates, so the panel starts in step with the model.
    STUser[] people = this.model.getPeople();
    for (int i = 0; i < people.length; i++)
    {
      userEntered(people[i]);
    }
    ChatMessage[] transcript = this.model.getChatTranscript();
    for (int i = 0; i < transcript.length; i++)
    {
      messageReceived(transcript[i]);
    }
  }

  /**
   * Focus requested for the panel goes to the send field.
   */
  public void requestFocus() {
    this.sendField.requestFocus();
  }

  public void addChatEditListener(ChatEditListener listener)
  {
    this.chatEditListeners.addElement(listener);
  }

  /**
   * Every cell of the place list's extra column shows the same typing image, whatever the row
   * values are.
   */
  public CellData getContent(ColumnAttributes attributes, Hashtable values)
  {
    return new CellData(this.typingImage, 1);
  }

  public CellData getEmptyContent(ColumnAttributes attributes)
  {
    return new CellData("");
  }

  public CellData getColumnHeader(ColumnAttributes attributes)
  {
    return new CellData("");
  }
  /**
   * With a place, the people view is a PlaceAwarenessList, so no entry is added; the AwarenessList
   * cast is valid only in the placeless case.
   */
  public void userEntered(STUser user) {
    if (this.model.getPlace() == null) {
      STUser[] users = new STUser[1];
      users[0] = user;
      ((AwarenessList)this.peopleView).addUsers(users);
    }
  }

  /**
   * Mirrors userEntered: a user is removed only from the placeless AwarenessList.
   */
  public void userLeft(STUser user)
  {
    if (this.model.getPlace() == null) {
      STUser[] users = new STUser[1];
      users[0] = user;
      ((AwarenessList)this.peopleView).removeUsers(users);
    }
  }

  public void switchToMeeting()
  {
  }

  /**
   * Each of these four handlers records one flag and then recomputes edit availability.
   */
  public synchronized void contentChanged(ChatSendFieldEvent event)
  {
    this.sendFieldHasText = (!event.getIsEmpty());
    updateEditStatus();
  }

  public void selectionChanged(ChatSendFieldEvent event)
  {
    this.sendFieldHasSelection = event.getIsSelected();
    updateEditStatus();
  }

  public void chatAreaContentChanged(ChatAreaEvent event)
  {
    this.chatAreaHasContent = event.getContentStatus();
    updateEditStatus();
  }

  public void chatAreaStatusChanged(ChatAreaEvent event)
  {
    this.chatAreaHasSelection = event.getSelectionStatus();
    updateEditStatus();
  }

  public void chatURLClicked(ChatAreaEvent event)
  {
  }

  /**
   * Submitted text is handed only to the model; nothing is written to chatArea here.
   */
  public synchronized void textSubmitted(ChatSendFieldEvent event)
  {
    String message = event.getMsg();
    this.model.sendMessage(message);
  }

  public synchronized void startedResponse(ChatSendFieldEvent event)
  {
    this.model.sendResponseStarted();
  }

  public synchronized void stoppedResponse(ChatSendFieldEvent event)
  {
    this.model.sendResponseCleared();
  }

  /**
   * The transcript is recognised by chatArea.getEventSource() rather than by chatArea itself.
   * Focus from any other source leaves focusArea unchanged but still triggers a status update.
   */
  public void focusGained(FocusEvent event)
  {
    if (event.getSource().equals(this.sendField))
      this.focusArea = 2;
    else if (event.getSource().equals(this.chatArea.getEventSource()))
      this.focusArea = 1;

    updateEditStatus();
  }

  /**
   * Losing focus resets focusArea to none and clears that component's selection. With focusArea at
   * 0, updateEditStatus reports cut, copy, paste and clear all unavailable.
   */
  public void focusLost(FocusEvent event)
  {
    if (event.getSource().equals(this.sendField))
    {
      this.focusArea = 0;
      this.sendField.removeSelection();
    }
    else if (event.getSource().equals(this.chatArea.getEventSource()))
    {
      this.focusArea = 0;
      this.chatArea.removeSelection();
    }

    updateEditStatus();
  }

  public void removeChatEditListener(ChatEditListener listener)
  {
    this.chatEditListeners.removeElement(listener);
  }

  public void removeAllChatEditListeners()
  {
    this.chatEditListeners.removeAllElements();
  }

  /**
   * Returns a new vector holding the same listeners, so callers can change it without affecting
   * this panel's list.
   */
  public Vector getChatEditListeners()
  {
    Vector listeners = new Vector();

    for (int i = 0; i < this.chatEditListeners.size(); i++)
    {
      listeners.addElement(this.chatEditListeners.elementAt(i));
    }

    return listeners;
  }

  /**
   * Cut needs send-field focus with a selection. Copy needs a selection in whichever component has
   * focus. Paste needs send-field focus and non-empty clipboard contents. Clear needs content in
   * the focused component. Without send-field clipboard access, cut, copy and paste stay false,
   * but clear does not depend on access. Example: focusArea 1 with a transcript selection gives
   * copy true and cut and paste false.
   */
  protected void updateEditStatus()
  {
    int clipboardEmpty = 1;
    int canCut = 0;
    int canCopy = 0;
    int canPaste = 0;

    if (this.sendField.hasClipboardAccess()) {
      // A null clipboard or null contents counts as empty, which keeps paste unavailable.
      clipboardEmpty = (this.clipboard == null) || (this.clipboard.getContents(this) == null) ? 1 : 0;

      canCopy = (this.focusArea == 2 & this.sendFieldHasSelection) || (this.focusArea == 1 & this.chatAreaHasSelection) ? 1 : 0;

      canCut = this.focusArea == 2 & this.sendFieldHasSelection ? 1 : 0;

      canPaste = this.focusArea == 2 & clipboardEmpty == 0 ? 1 : 0;
    }

    int canClear = (this.focusArea == 2 & this.sendFieldHasText) || (this.focusArea == 1 & this.chatAreaHasContent) ? 1 : 0;

    ChatEditEvent editEvent = new ChatEditEvent(this, canCut != 0, canCopy != 0, canPaste != 0, canClear != 0);

    for (int listenerIndex = 0; listenerIndex < this.chatEditListeners.size(); listenerIndex++)
    {
      ((ChatEditListener)this.chatEditListeners.elementAt(listenerIndex)).editStatusChanged(editEvent);
    }
  }

  public void sendAllText()
  {
    this.sendField.submitText();
  }

  /**
   * Cut does nothing unless the send field has focus and a non-empty selection, so the transcript
   * can never be cut.
   */
  public void cut()
  {
    if ((this.focusArea != 2) || (this.sendField.getSelectedText().length() == 0))
    {
      return;
    }
    this.sendField.cut();
  }

  /**
   * Copy and clear act on the focused component and do nothing when focusArea is 0; paste works
   * only in the send field.
   */
  public void copy()
  {
    if (this.focusArea == 1)
    {
      this.chatArea.copy();
    } else if (this.focusArea == 2)
    {
      this.sendField.copy();
    }
  }

  public void paste()
  {
    if (this.focusArea == 2)
    {
      this.sendField.paste();
    }
  }

  public void clearAll()
  {
    if (this.focusArea == 1)
    {
      this.chatArea.clear();
    } else if (this.focusArea == 2)
    {
      this.sendField.clear();
    }
  }

  /**
   * Before initialize creates chatArea, listeners are queued; removeChatAreaListener acts only
   * once chatArea exists.
   */
  public void addChatAreaListener(ChatAreaListener listener) {
    if (this.chatArea != null)
      this.chatArea.addChatAreaListener(listener);
    else
      this.pendingChatAreaListeners.addElement(listener);
  }

  public void removeChatAreaListener(ChatAreaListener listener)
  {
    if (this.chatArea != null)
      this.chatArea.removeChatAreaListener(listener);
  }

  /**
   * Disabling sending also swaps the people list for the blank card, and enabling it restores the
   * list.
   */
  public void enableSendMessage(boolean enable)
  {
    this.sendField.setEnabled(enable);
    this.cardLayout.show(this.cardPanel, enable ? "Enabled" : "Disabled");
  }

  /**
   * The user's own messages are written in blue and everyone else's in black.
   */
  public void messageReceived(ChatMessage message)
  {
    Color textColor = message.isMyText() ? myTextColor : otherTextColor;

    this.chatArea.write(message.getName(), message.getText(), textColor);
  }

  public void responseStarted(STUser user)
  {
  }

  public void responseCleared(STUser user)
  {
  }

  /**
   * A send failure is only logged through Debug; nothing is shown in the panel.
   */
  public void sendFailed(int reason)
  {
    Debug.println("Failed to send message, reason:" + reason);
  }

  public void encryptionModeChanged(boolean encrypted)
  {
  }

  public void invitationDeclined(STUser user, int reason)
  {
  }

  /**
   * With a place, builds a place-bound list with a single column whose content provider is this
   * panel, controlled by AVController. Without a place, builds a plain AwarenessList controlled by
   * ConfController. The controller is attached to the view before it is returned.
   */
  private AwarenessView createPeopleView()
  {
    AwarenessView view;
    ChatController controller;
    if (this.model.getPlace() != null)
    {
      int[] columnTypes = { 8 };

      ColumnAttributes attributes = new ColumnAttributes(columnTypes, -1, this);

      ColumnAttributes[] columns = { attributes };

      view = new PlaceAwarenessList(this.model.getSession(), true, columns);

      ((PlaceAwarenessList)view).bindPlace(this.model.getPlace());

      controller = new AVController(view.getModel());
    }
    else {
      view = new AwarenessList(this.model.getSession(), true);

      controller = new ConfController(this.model.getSession(), view.getModel());
    }

    view.setController(controller);

    return view;
  }

  public void toFront()
  {
  }

  public void setVisible(boolean visible)
  {
  }

  /**
   * Uses the same place check as createPeopleView, so the cast matches the view type that was
   * actually built.
   */
  public STUser[] getSelectedUsers()
  {
    if (this.model.getPlace() != null)
    {
      return ((PlaceAwarenessList)this.peopleView).getSelectedItems();
    }

    return ((AwarenessList)this.peopleView).getSelectedItems();
  }

  /**
   * model must be assigned before initialize runs, because initialize reads it.
   */
  public ConfPanel(ConfModel model)
  {
    this.model = model;
    initialize(model.getSession());
  }
  /**
   * Creates its own ChatConferenceModel from the session, conference name, encryption level, users
   * and invitation text, then builds the panel around it.
   */
  public ConfPanel(STSession session, String confName, EncLevel encLevel, STUser[] users, String inviteText) { this.model = new ChatConferenceModel(session, confName, encLevel, users, inviteText);
    initialize(session);
  }
}
