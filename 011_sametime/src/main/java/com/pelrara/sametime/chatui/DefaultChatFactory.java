package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.invitation.InviteDialog;
import com.pelrara.sametime.chatui.invitation.InviteDialogListener;
import com.pelrara.sametime.chatui.invitation.JoinDialog;
import com.pelrara.sametime.chatui.invitation.JoinDialogListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.chat.ChatAreaEvent;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.Window;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TooManyListenersException;
import java.util.Vector;

/** Class used for communicating with the chat windows */
public class DefaultChatFactory
  implements ChatAreaListener, InviteDialogListener, JoinDialogListener, ChatFactory {

  /**
   * Maps each open InviteDialog to the listener that asked for it. The entry is removed when Send
   * or Cancel is reported.
   */
  private Hashtable dialogListeners;
  AddToListListener addToListListener;
  /**
   * 1 cascades from the right screen edge; 0, and any other value, cascades from the left.
   */
  private int cascadingDirection;
  private Vector frameMenuItems;
  private Vector urlClickListeners;
  private int cascadeIndex;
  /**
   * Maps each open JoinDialog to its PendingJoin; removed on Join or Close, but not on Respond.
   */
  private Hashtable joinDialogs = new Hashtable();
  /**
   * Reloaded on every entry point, so the last call decides which bundle is used.
   */
  private STBundle bundle;

  private STSession session;

  public DefaultChatFactory() {
    dialogListeners = new Hashtable();
    cascadeIndex = 0;
    cascadingDirection = 0; //left to right
    frameMenuItems = new Vector();
    urlClickListeners = new Vector();
  }

  public int getCascadingDirection() {
    return cascadingDirection;
  }

  public void setCascadingDirection(int direction) {
    cascadingDirection = direction;
  }

  /** Positions a chat window on the screen.
    * Uses a simple cascade (disregard for starting point of main IM UI)
    * algorithm based on horizontal cascading to left or right of screen.
    */
  public void position(Window w) {
    // Steps of 24 px over indexes 0 to 9, then it wraps to 0. Example: index 3 gives (72, 72);
    // from the right with a 1280-wide screen and a 400-wide window, x = 1280 - 72 - 400 = 808.
    int h_offset = cascadeIndex * 24;
    int v_offset = cascadeIndex * 24;
    int xCoord = h_offset;
    if (cascadingDirection == 1)
      xCoord = h_offset = Toolkit.getDefaultToolkit().getScreenSize().width - h_offset - w.getSize().width;
    w.setLocation(xCoord, v_offset);
    cascadeIndex = ++cascadeIndex % 10;
  }

  /** Creates a chat window and positions it in the screen */
  public void createView(ChatModel model, String str, boolean toFront) {
    ResourceLoaderService resLoader =
      (ResourceLoaderService) model.getSession().getCompApi(
        "Resource loader");
    this.bundle = resLoader.getBundle("properties/chatui");

    ChatFrame frame;
    // Conference frames take no initial string and no to-front flag.
    if (model.isInConfMode())
      frame = new ChatFrame(model);
    else
      frame = new ChatFrame(model, toFront, str);
    frame.addChatAreaListener(this);
    position(frame);
  }
  
  public void closeAllWindows() {
	  
    // The loops run over copies, so the live tables can change while dialogs are hidden. Hiding
    // does not remove any entries.
    Hashtable tempInviteTable = (Hashtable) dialogListeners.clone();
    Hashtable tempJoinTable = (Hashtable) joinDialogs.clone();

    Enumeration e = tempInviteTable.keys();
    while (e.hasMoreElements()) {
      ((InviteDialog) e.nextElement()).setVisible(false);
    }
    e = tempJoinTable.keys();
    while (e.hasMoreElements()) {
      ((JoinDialog) e.nextElement()).setVisible(false);
    }
  }

  /** Adds a new MenuItem to the Chat Window
    * @param newItem the inserted menu
    */
  public void addFrameMenuItem(MenuItem newItem) {
    frameMenuItems.addElement(newItem);
  }

/** Removes a MenuItem from the Chat Window
    * @param item the menu item to remove
    */
  public void removeFrameMenuItem(MenuItem item) {
    frameMenuItems.removeElement(item);
  }

/** Returns an enumeration with the frame menu items that
    * are to be added to the IMs frame
    */
  public Enumeration getFrameMenuItems() {
    return frameMenuItems.elements();
  }

/** Launches generic invite dialog box. */
  public void doInviteDialog(
    STSession session,
    MeetingTypes meetingType,
    String name,
    String secret,
    STUser[] userList,
    boolean hasTopicEditor,
    InviteDialogListener listener) {
    ResourceLoaderService resLoader =
      (ResourceLoaderService) session.getCompApi(
        "Resource loader");
    this.bundle = resLoader.getBundle("properties/chatui");
    Vector activities = ChatConstants.getActivities(meetingType, false);
    InviteDialog dlg =
      new InviteDialog(
        null,
        session,
        name,
        secret,
        EncLevel.ENC_LEVEL_RC2_40,
        userList,
        activities,
        hasTopicEditor);
    dlg.setListener(this);
    dlg.setVisible(true);
    dlg.toFront();
    dlg.requestFocus();

    // Save the mapping between the dialog and the listener
    dialogListeners.put(dlg, listener);
  }

//////////////////////////////////////////////////////////////////////////////
//	        Invite Dialog Listener implementation
//////////////////////////////////////////////////////////////////////////////
  public void inviteDlgSendClicked(
    InviteDialog dlg,
    String name,
    String secret,
    STUser[] userList,
    EncLevel encLevel,
    Vector selectedActivities) {
    InviteDialogListener listener;
    synchronized (this) {
      // The entry is removed under the lock, so each dialog's result is forwarded once. A second
      // report from the same dialog would find a null listener.
      listener = (InviteDialogListener) dialogListeners.remove(dlg);
    }
    listener.inviteDlgSendClicked(dlg,
      name,
      secret,
      userList,
      encLevel,
      selectedActivities);
  }

/** Forwards the cancellation to the listener of the dialog */
  public void inviteDialogCanceled(InviteDialog dialog) {
    InviteDialogListener listener;
    synchronized (this) {
      listener = (InviteDialogListener) dialogListeners.remove(dialog);
    }
    listener.inviteDialogCanceled(dialog);
  }

/** Shows the generic meeting join dialog. */
  public void showJoinDialog(
    STSession session,
    MeetingInfo meetingInfo,
    STUser inviter,
    String message,
    JoinMeetingListener listener) {
    ResourceLoaderService resLoader =
      (ResourceLoaderService) session.getCompApi(
        "Resource loader");
    this.bundle = resLoader.getBundle("properties/chatui");
    // Title arguments are the inviter's display name and today's date in the default locale's
    // format.
    Object[] objs = { inviter.getDisplayName(),
		DateFormat.getDateInstance().format(new Date(System.currentTimeMillis()))
    };

    String frmTitle = bundle.formatString("INVITATION_FROM", objs);
    JoinDialog dlg =
      new JoinDialog(
        frmTitle,
        inviter.getName(),
        meetingInfo.getType(),
        meetingInfo.getDisplayName(),
        message,
        !meetingInfo.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL),
        session,
        this);
    // Only the last session shown is kept; the Respond button uses it for every join dialog.
    this.session = session;
    // Remember the state of this dialog
    this.joinDialogs.put(dlg, new PendingJoin(meetingInfo, inviter, listener));
  }

//////////////////////////////////////////////////////////////////////////////
//              Join Dialog Listener Implementation
//////////////////////////////////////////////////////////////////////////////
  public void joinDlgJoinButtonPressed(JoinDialog sender) {
    PendingJoin pj = (PendingJoin) joinDialogs.get(sender);
    // The listener runs before the entry is removed, so the entry must still exist when Join is
    // pressed.
    pj.listener.acceptMeeting(pj.meetingInfo);
    synchronized (this) {
      joinDialogs.remove(sender);
    }
  }

  public void joinDlgCloseButtonPressed(JoinDialog sender) {
    PendingJoin pj = (PendingJoin) joinDialogs.get(sender);
    pj.listener.declineMeeting(pj.meetingInfo);
    synchronized (this) {
      joinDialogs.remove(sender);
    }
  }

  public void joinDlgRespondButtonPressed(JoinDialog sender) {
    PendingJoin pj = (PendingJoin) joinDialogs.get(sender);
    Debug.assert_(pj != null);
    // Opens a 1-on-1 chat with the inviter but leaves the join dialog and its entry in place.
    createResponse(pj.user, this.session);
  }

  public void createResponse(STUser user, STSession session) {
    ResourceLoaderService resLoader =
      (ResourceLoaderService) session.getCompApi(
        "Resource loader");
    this.bundle = resLoader.getBundle("properties/chatui");
    // Found by the name ChatUIComp registers itself under.
    ChatUI chatUI =
      (ChatUI) session.getCompApi("CHAT Manager");
    chatUI.create1On1ChatById(user);
  }

/** ChatAreaListener implementation of the interface. Doesn't do anything */
  public void chatAreaContentChanged(ChatAreaEvent evt) {
  }

  public void chatURLClicked(ChatAreaEvent evt) {
    // A new event is made per listener. Add and remove replace the Vector rather than change it,
    // so this enumeration keeps the list it started with.
    for (Enumeration e = urlClickListeners.elements(); e.hasMoreElements();)
      ((UrlClickListener) e.nextElement()).urlClicked(new UrlClickEvent(this, evt.getURL()));
  }

  public void chatAreaStatusChanged(ChatAreaEvent evt) {

  }

/** Adds a listener to the default chat factory. The default factory only supports
    * a single listener
    */
  public void addAddToListListener(AddToListListener atll)
    throws TooManyListenersException {
    // Only one listener is allowed; a second add throws until the first one is removed.
    if (addToListListener != null)
      throw new TooManyListenersException();
    addToListListener = atll;
  }

/** Removes a listener to the default chat factory.
    */
  public void removeAddToListListener(AddToListListener atll) {
    Debug.assert_(addToListListener == atll);
    // Cleared regardless of the argument once the assertion passes.
    addToListListener = null;
  }

/** Returns the AddToListListener if specified.
    */
  public AddToListListener getAddToListListener() {
    return addToListListener;
  }

  /** If the chat code doesnt know how to handle the error...
    * @param session the current chat user's session
    * @param status, the error that happened
    * @param IMWasCreated, flag passed on by the chat that reported the error
    */
  public void displayErrorMessage(
    STSession session,
    int status,
    boolean IMWasCreated) {
    // Create message in a generic dialog.
    // Somehow we don't have a parent frame...
    Frame parent = new Frame();
	ResourceLoaderService resLoader =
	  (ResourceLoaderService) session.getCompApi(
		"Resource loader");
	this.bundle = resLoader.getBundle("properties/chatui");
    UbqDialog dlg = null;
    // Order matters: the missing-listener code is checked first. After that, IMWasCreated shows
    // CONF_NOTAVAIL for any status, so the status-specific alerts appear only when it is false.
    // Status -2147483615 shows nothing, and any other status is shown in CREATE_OM_DENIED.
    if (status == -2147482363)  { // no meeting listener registered
	  dlg = new UbqDialog(
              parent,
              bundle.getString("FRM_TITLE_ALERT"),
              bundle.formatStringArray("MISSING_LISTENER"),
              bundle.formatStringArray("BTN_LBL_OK"));
    } else if (IMWasCreated) {
      dlg =
        new UbqDialog(
          parent,
          bundle.getString("FRM_TITLE_ALERT"),
          bundle.formatStringArray("CONF_NOTAVAIL"),
          bundle.formatStringArray("BTN_LBL_OK"));
    } else if (
      status == -2147483642) {
      dlg =
        new UbqDialog(
          parent,
          bundle.getString("FRM_TITLE_ALERT"),
          bundle.formatStringArray("USER_NOT_ONLINE"),
          bundle.formatStringArray("BTN_LBL_OK"));
    } else if (
      status == -2147475455) {
      dlg =
        new UbqDialog(
          parent,
          bundle.getString("FRM_TITLE_ALERT"),
          bundle.formatStringArray("USER_DND_OM"),
          bundle.formatStringArray("BTN_LBL_OK"));
    } else if (status != -2147483615) {
      Object[] objs = { new Integer(status)
      };
      dlg =
        new UbqDialog(
          parent,
          bundle.getString("FRM_TITLE_ALERT"),
          bundle.formatStringArray("CREATE_OM_DENIED", objs),
          bundle.formatStringArray("BTN_LBL_OK"));
    }
    if (dlg != null)
      dlg.setVisible(true);
  }

/** Adds a listener that will be called when a URL in a chat area is clicked.
    */
  public synchronized void addUrlClickListener(UrlClickListener ucl) {
    // Copy-on-write: a new Vector replaces the old one, so chatURLClicked can enumerate without
    // holding the lock.
    Vector temp = (Vector) urlClickListeners.clone();
    temp.addElement(ucl);
    urlClickListeners = temp;
  }

/** Removes a url listener
    */
  public synchronized void removeUrlClickListener(UrlClickListener ucl) {
    Vector temp = (Vector) urlClickListeners.clone();
    temp.removeElement(ucl);
    urlClickListeners = temp;
  }

}
