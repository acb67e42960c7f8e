/*
 * A modeless dialog for adding contacts by name. The typed text goes to a Resolver, and replies
 * come back through the listener objects. A unique user is reported to ResolveViewListeners as a
 * ResolveViewEvent. An ambiguous name fills a candidate list, and the user picks one entry to add.
 * A group is expanded so that each of its user members is added. Input is enabled only while
 * logged in. A watch list on the login server reports attribute 9004. That attribute and the
 * server version decide whether the bottom bar shows Add and Close, or also a Directory button.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.awarenessui.AwarenessViewEvent;
import com.pelrara.sametime.awarenessui.AwarenessViewListener;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.directory.DirectoryService;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.lookup.GroupContentEvent;
import com.pelrara.sametime.lookup.GroupContentGetter;
import com.pelrara.sametime.lookup.GroupContentListener;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Vector;

public class AddDialog extends Dialog {
  /**
   * add/removeResolveViewListener replace this vector with a modified copy instead of changing it
   * in place.
   */
  private Vector resolveViewListeners;
  private ActionListener actionListener;
  private ObjectSelectionListener listController;
  private WatchList watchList;
  /**
   * The name from the last ambiguous result. addContact falls back to it when given null, as
   * happens for group members.
   */
  private String resolvedName;
  private ResolveListener resolveListener;
  private AwarenessViewListener awarenessViewListener;
  private AttributeListener attributeListener;
  private GroupContentListener groupContentListener;
  /**
   * True after an ambiguous result, which switches the Add button from resolving the typed text to
   * adding the selected candidate.
   */
  private boolean ambiguous;
  private ButtonsPanel shortButtonsPanel;
  private KeyListener keyListener;
  private ButtonsPanel directoryButtonsPanel;
  private boolean directoryAvailable;
  private Button addButton;
  private String closeButtonLabel;
  private LoginListener loginListener;
  private STBundle bundle;
  private LookupService lookupService;
  private Button closeButton;
  private STSession session;
  private Resolver resolver;
  private AwarenessList userList;
  private Panel userListPanel;
  private Statusbar statusBar;
  private String directoryButtonLabel;
  private Panel bottomPanel;
  private Frame owner;
  private String addButtonLabel;

  private TextField nameField;

  private Button directoryButton;

  /**
   * Starts an asynchronous lookup of the typed text, and an empty field does nothing. The reply
   * arrives through the resolve listener, and the wait cursor set here is cleared by resetInput or
   * onResolveAmbiguous.
   */
  protected void resolveEnteredName() {
    String sName = nameField.getText();

    if (sName != null && !sName.equals("")) {
      // Clears candidates left from an earlier ambiguous lookup.
      userList.reset();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      resolver.resolve(sName);
    }
  }

  /**
   * Add is enabled only when state is true and the field holds text, so enabling after login never
   * allows adding an empty name. directoryButton is null-checked because it may not be set.
   */
  public void setEnabled(boolean state) {
    nameField.setEnabled(state);
    addButton.setEnabled(state && nameField.getText().length() > 0);
    if (directoryButton != null) {
      directoryButton.setEnabled(state);
    }
    userListPanel.setEnabled(state);
  }


  protected void addContact(String nameStr, STObject obj) {
    // Group members arrive with a null name and take the name stored by the last ambiguous result.
    nameStr = (nameStr == null) ? resolvedName : nameStr;

    if (obj instanceof STUser) {
      statusBar.setStatus(bundle.formatString("STATUS_MSG_ADDED", obj.getName()));
      userList.reset();
      ambiguous = false;
      resetInput();
      fireResolveViewEvent(new ResolveViewEvent(this, nameStr, (STUser)obj));
    }
    else if (obj instanceof STGroup) {
      // Groups are expanded asynchronously, and onGroupContent later calls addContact for each
      // user member. Objects that are neither user nor group only get the focus reset.
      GroupContentGetter gcg = lookupService.createGroupContentGetter();
      gcg.addGroupContentListener(groupContentListener);
      gcg.queryGroupContent((STGroup)obj);
    }

    nameField.requestFocus();
  }

  /**
   * Id 1 goes to resolved and id 2 to resolveFailed, while any other id reaches no listener
   * method.
   */
  protected void fireResolveViewEvent(ResolveViewEvent evt) {
    Enumeration en = resolveViewListeners.elements();

    while (en.hasMoreElements()) {
      ResolveViewListener listener = (ResolveViewListener)en.nextElement();
      switch (evt.getId()) {
        case 1:
          listener.resolved(evt);
          break;
        case 2:
          listener.resolveFailed(evt);
          break;
      }
    }
  }

  /**
   * Must run before buildUi, which hands these listener objects to the text field, the list and
   * the button panels.
   */
  protected void createListeners() {
    actionListener = new AddDialog_actionListener(this);
    keyListener = new AddDialog_keyAdapter(this);
    resolveListener = new AddDialog_resolveListener(this);
    listController = new AddDialog_listController(this);
    awarenessViewListener = new AddDialog_awarenessViewAdapter(this);
    attributeListener = new AddDialog_attribs(this);
    groupContentListener = new AddDialog_groupContentListener(this);
    loginListener = new AddDialog_loginListener(this);
  }

  protected boolean isServerVersionSupported(STSession session) {
    CommunityService commSrv = (CommunityService)session.getCompApi("STBase");
    int version = commSrv.getLogin().getServerVersion();

    // major version in the high 16 bits, minor version in the low 16 bits
    short major = (short)(version >> 16);
    // Casting to short keeps the low 16 bits as a signed value. For example, 0x001E0019 gives
    // major 30 and minor 25, which just meets the 30.25 threshold, while 0x001E0018 fails it.
    short  minor = (short)version;

    if (major > 30 || (major == 30 && minor >= 25)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * addButton and closeButton are repointed to the new panel's buttons, so the Add enabled state
   * is read first and copied over. directoryButton keeps its old reference.
   */
  protected void showShortButtonBar() {
    boolean enabled = addButton.isEnabled();

    bottomPanel.removeAll();
    bottomPanel.add(shortButtonsPanel);
    bottomPanel.add(statusBar);
    validate();

    addButton = shortButtonsPanel.getButton(addButtonLabel);
    closeButton = shortButtonsPanel.getButton(closeButtonLabel);

    addButton.setEnabled(enabled);
  }

  /**
   * Disposes the list, then detaches what this dialog registered, before the window itself is
   * disposed.
   */
  public void dispose() {
    userList.dispose();
    releaseResources();
    super.dispose();
  }

  /**
   * Same swap as showShortButtonBar, but it also points directoryButton at the new panel's
   * Directory button.
   */
  protected void showDirectoryButtonBar() {
    boolean enabled = addButton.isEnabled();

    bottomPanel.removeAll();
    bottomPanel.add(directoryButtonsPanel);
    bottomPanel.add(statusBar);
    validate();
    statusBar.repaint();

    addButton = directoryButtonsPanel.getButton(addButtonLabel);
    closeButton = directoryButtonsPanel.getButton(closeButtonLabel);
    directoryButton = directoryButtonsPanel.getButton(directoryButtonLabel);

    addButton.setEnabled(enabled);
  }

  /**
   * Adds to a copy and swaps it in, so an enumeration already running in fireResolveViewEvent is
   * untouched. Duplicates are not filtered.
   */
  public void addResolveViewListener(ResolveViewListener listener) {
    Vector temp = (Vector)resolveViewListeners.clone();
    temp.addElement(listener);
    resolveViewListeners = temp;
  }

  /**
   * Undoes what the constructor and buildUi registered. The watch list is closed only after its
   * attribute listener is removed.
   */
  protected void releaseResources() {
    nameField.removeKeyListener(keyListener);
    directoryButtonsPanel.removeAll();
    shortButtonsPanel.removeAll();
    userList.removeAwarenessViewListener(awarenessViewListener);
    resolver.removeResolveListener(resolveListener);
    ((CommunityService)session.getCompApi("STBase")).removeLoginListener(loginListener);
    watchList.removeAttrListener(attributeListener);
    watchList.close();
    resolveViewListeners.removeAllElements();
  }


  /**
   * Add is enabled whenever at least one candidate is selected.
   */
  protected void onSelectionChanged(AwarenessViewEvent evt) {
    addButton.setEnabled(evt.getUsers().length != 0);
  }

  /**
   * Without an ambiguous result, Add resolves the typed text just as Enter does. After one, it
   * adds the selection only when exactly one candidate is selected, and none or several do
   * nothing.
   */
  protected void addSelectedUser() {
    if (!ambiguous) {
      resolveEnteredName();
    } else {
      STWatchedUser[] vec = userList.getSelectedItems();
      if (vec != null && vec.length == 1) {
        addContact(resolvedName, vec[0]);
      }
    }
  }

  protected void onNameTextChanged(KeyEvent evt) {
    addButton.setEnabled(!nameField.getText().equals(""));
  }

  /**
   * Starts with the short button bar and a hidden candidate panel, with input disabled until a
   * login is seen.
   */
  private void buildUi() {
    nameField = new TextField(25);
    userList = new AwarenessList(session, true);

    String defaultStatus = bundle.getString("DEFAULT_STATUS_MSG");
    Font sbFont = bundle.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE");
    int sbHeight = bundle.getInt("STATUS_BAR_HEIGHT");

    statusBar = new Statusbar(defaultStatus, sbFont, sbHeight);

    userList.setController(new ContactListController(userList, listController));
    userList.addAwarenessViewListener(awarenessViewListener);
    nameField.addKeyListener(keyListener);

    setLayout(new BorderLayout(3, 3));
    // The overridden setBackground recolors nameField, so nameField must already exist here.
    setBackground(SystemColor.control);
    setResizable(false);

    userListPanel = new Panel();
    userListPanel.setLayout(new BorderLayout());
    userListPanel.add("North", new Label(bundle.getString("LBL_SELECT_USER")));
    userListPanel.add("Center", userList);

    Panel nameFieldPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 3, 8));
    nameFieldPanel.add(new Label(bundle.getString("LBL_NAME")));
    nameFieldPanel.add(nameField);

    addButtonLabel = bundle.getString("BTN_LBL_ADD");
    closeButtonLabel = bundle.getString("BTN_LBL_CLOSE");
    directoryButtonLabel = bundle.getString("BTN_LBL_DIRECTORY");

    String[] shortButtonsLabels = {addButtonLabel, closeButtonLabel};
    shortButtonsPanel = new ButtonsPanel(shortButtonsLabels, actionListener, (short) 2);

    String[] directoryButtonsLabels = {addButtonLabel, directoryButtonLabel, closeButtonLabel};
    directoryButtonsPanel = new ButtonsPanel(directoryButtonsLabels, actionListener, (short) 2);

    bottomPanel = new Panel(new GridLayout(0, 1, 3, 6));
    bottomPanel.add(shortButtonsPanel);
    bottomPanel.add(statusBar);

    addButton = shortButtonsPanel.getButton(addButtonLabel);
    directoryButton = shortButtonsPanel.getButton(directoryButtonLabel);
    closeButton = shortButtonsPanel.getButton(closeButtonLabel);

    userListPanel.setVisible(false);
    add("North", nameFieldPanel);
    add("Center", userListPanel);
    add("South", bottomPanel);

    // Packing first gives the preferred size used for placement below.
    this.pack();

    addWindowListener(new AddDialog_addWindowAdapter(this));

    // Opens just right of the owner at the owner's top when it fits within the screen width and
    // the owner's top is above the screen bottom, and centers on screen otherwise. For example, an
    // owner at x=100 with width 400, a dialog 300 wide and a screen 1024 wide give 800 < 1024, so
    // the dialog opens at x=500.
    Rectangle parentBounds = getParent().getBounds();
    Dimension dlgSize = this.getPreferredSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    if ((parentBounds.x + parentBounds.width + dlgSize.width) < screenSize.width ) {
      if (!(parentBounds.y < screenSize.height)) {
        setBounds((screenSize.width-dlgSize.width)/2, (screenSize.height-dlgSize.height)/2, dlgSize.width, dlgSize.height);
      } else {
        setLocation(parentBounds.x + parentBounds.width, parentBounds.y);
      }
    } else {
      setBounds((screenSize.width-dlgSize.width)/2, (screenSize.height-dlgSize.height)/2, dlgSize.width, dlgSize.height);
    }

    // Stays disabled until onLogin, or until the constructor finds an existing login.
    setEnabled(false);
    addButton.setEnabled(false);
    nameField.requestFocus();
  }

  /**
   * Commands are matched against the localized labels that the button panels were built from.
   */
  protected void onAction(ActionEvent evt) {
    String cmd = evt.getActionCommand();

    if (cmd.equals(addButtonLabel)) {
      addSelectedUser();
    }
    else if (cmd.equals(closeButtonLabel)) {
      dispose();
    }
    else if (cmd.equals(directoryButtonLabel)) {
      openDirectoryDialog();
    }
  }

  /**
   * Passes this dialog to the directory dialog and hides it rather than disposing it.
   */
  protected void openDirectoryDialog() {
    DirectoryDialog dlg = new DirectoryDialog(owner, session, this);
    dlg.setVisible(true);
    setVisible(false);
  }

  /**
   * Shows the candidate list and repacks so the dialog grows to fit. Every resolved object is cast
   * to STUser, so a candidate of any other type throws here.
   */
  protected void onResolveAmbiguous(ResolveEvent evt) {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    statusBar.setStatus(bundle.getString("STATUS_MSG_AMBIGUITY"));
    // Kept for the later addContact call made when a candidate is chosen.
    resolvedName = evt.getName();
    ambiguous = true;
    userListPanel.setVisible(true);
    pack();
    STObject[] objs = evt.getResolvedList();
    STUser[] users = new STUser[objs.length];

    for (int i=0; i<users.length; i++) {
      users[i] = (STUser)objs[i];
    }

    userList.addUsers(users);
  }

  /**
   * Same copy-and-swap as addResolveViewListener. Removing a listener that is not present changes
   * nothing.
   */
  public void removeResolveViewListener(ResolveViewListener listener) {
    Vector temp = (Vector)resolveViewListeners.clone();
    temp.removeElement(listener);
    resolveViewListeners = temp;
  }

  /**
   * Reset drops the server watched for an earlier login before the new login's server is watched
   * for attribute changes.
   */
  protected void onLogin(LoginEvent evt) {
    STServer server = evt.getLogin().getServer();

    watchList.reset();
    watchList.addItem(server);

    setEnabled(true);
  }

  /**
   * Enter resolves at once. For any key, Add is recomputed from the text as it stands when the key
   * is pressed.
   */
  protected void onKeyPressed(KeyEvent evt) {
    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
      resolveEnteredName();
    }
    addButton.setEnabled(!nameField.getText().equals(""));
  }

  protected void onResolveFailed(ResolveEvent evt) {
    resetInput();
    String[] names = evt.getFailedNames();
    String name;

    // Only the first failed name is used, and the assertion expects exactly one.
    Debug.assert_(names.length == 1);
    name = names[0];

    String message;

    // One specific reason gets the not-authorized message. Every other reason names the user who
    // was not added.
    if (evt.getReason() == -2147483645) {
      message = bundle.getString("NOT_AUTHORIZED");
    } else {
      message = bundle.formatString("STATUS_MSG_NOT_ADDED", name);
    }

    statusBar.setStatus(message);
    fireResolveViewEvent(new ResolveViewEvent(this, name, evt.getReason()));
  }

  /**
   * A unique match, either a user or a group, goes straight to addContact.
   */
  protected void onResolved(ResolveEvent evt) {
    addContact(evt.getName(), evt.getResolved());
  }


  public AddDialog(Frame owner, STSession session, String title) {
    super(owner, title, false);
    ambiguous = false;
    resolveViewListeners = new Vector();

    this.session = session;
    this.owner = owner;

    lookupService = (LookupService)session.getCompApi("Lookup");
    AwarenessService awarenessService = (AwarenessService)session.getCompApi("Awareness");
    // Only whether a directory component exists is kept. Both attribute handlers branch on it.
    directoryAvailable = (DirectoryService)session.getCompApi("Directory") != null;
    bundle = ((ResourceLoaderService)session.getCompApi("Resource loader")).getBundle("properties/commui");

    Debug.assert_(lookupService != null);
    Debug.assert_(awarenessService != null);

    // Listeners come first, then the UI that uses them, then the resolver and watch list that
    // report into them.
    createListeners();
    buildUi();

    resolver = lookupService.createResolver(false, true, true, false);
    resolver.addResolveListener(resolveListener);

    watchList = awarenessService.createWatchList();
    watchList.addAttrListener(attributeListener);
    // Asks awareness to report attribute 9004, which both attribute handlers below test for.
    awarenessService.addToAttrFilter(new int[] {9004});

    CommunityService commSrv = (CommunityService)session.getCompApi("STBase");
    commSrv.addLoginListener(loginListener);

    // The login listener only hears later logins, so an existing login is handled here the same
    // way onLogin handles one.
    if (commSrv.isLoggedIn()) {
      setEnabled(true);
      STServer server = commSrv.getLogin().getServer();
      watchList.addItem(server);
    }

    // Servers below version 30.25 get the bar with the Directory button.
    if (!isServerVersionSupported(session)) {
      showDirectoryButtonBar();
    }
  }

  /**
   * Switches to the short bar when the changed key is 9004, or on any attribute change once a
   * directory component exists.
   */
  protected void onAttributeChanged(AttributeEvent evt) {
    if (evt.getAttributeKey() == 9004 || directoryAvailable) {
      showShortButtonBar();
    }
  }

  /**
   * With a directory component present, shows the directory bar when 9004 is among the reported
   * attributes. The first match ends the scan.
   */
  protected void onDirectoryAttributeChanged(AttributeEvent evt) {
    if (directoryAvailable) {
      STExtendedAttribute[] stExtendedAttributes = evt.getAttributeList();

      for (int i=0; i<stExtendedAttributes.length; i++) {
        if (stExtendedAttributes[i].getKey() == 9004) {
          showDirectoryButtonBar();
          break;
        }
      }
    }
  }

  /**
   * Only direct user members are added, and nested groups or other objects are skipped. The
   * listener is then removed from this getter, since addContact creates a new getter for every
   * group.
   */
  protected void onGroupContent(GroupContentEvent evt) {
    STObject[] group = evt.getGroupContent();

    for (int i=0; i<group.length; i++) {
      if (group[i] instanceof STUser) {
        addContact(null, group[i]);
      }
    }

    ((GroupContentGetter)evt.getSource()).removeGroupContentListener(groupContentListener);
  }

  /**
   * Keeps the name field in the window color whatever background the dialog gets.
   */
  public void setBackground(Color color) {
    super.setBackground(color);
    nameField.setBackground(SystemColor.window);
  }

  protected void onLogout(LoginEvent evt) {
    setEnabled(false);
  }

  /**
   * Works on a clone so the superclass's Insets object stays unchanged. It adds 5 pixels at the
   * top and 8 on each side, and leaves the bottom as is.
   */
  public Insets getInsets() {
    Insets tmp = (Insets) super.getInsets().clone();

    tmp.top += 5;
    tmp.left += 8;
    tmp.right += 8;
    return tmp;
  }

  /**
   * Focus is passed on to the name field.
   */
  public void requestFocus() {
    super.requestFocus();
    nameField.requestFocus();
  }


  /**
   * Restores the cursor changed during resolution and empties the field, so Add stays disabled
   * until new text is typed.
   */
  protected void resetInput() {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    nameField.setText("");
    addButton.setEnabled(false);
    nameField.requestFocus();
  }
}
