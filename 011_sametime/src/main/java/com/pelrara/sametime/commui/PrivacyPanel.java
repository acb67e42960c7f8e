package com.pelrara.sametime.commui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

//
// This class contains a UI that allows the user to edit and submit 
// their Sametime privacy list.
//
public class PrivacyPanel extends Panel
{
  // used to get properly formatted resources from the properties files
  private ResourceLoaderService resourceLoader;
  /**
   * All strings, string arrays and formats come from the "properties/commui" bundle.
   */
  private STBundle bundle;
  
  private Color background;
  private Frame frame;
  private Button removeButton, addButton;
  AddDialog addDialog;
  private List entryList;
  private Checkbox [] checkboxes;
  /**
   * The checkboxes are indexed as 0 for full access, 1 for the allowed list and 2 for the blocked
   * list; submit(), loadPrivacyList() and the handlers rely on this order.
   */
  private CheckboxGroup checkboxGroup;
  
  // Keep a list of allowed users, so when the user goes from 2nd checkbox 
  // to the 3rd then back to the 2nd the user doesn't have to add the users again.
  // The entries are STUser keyed by their name.
  private Hashtable allowedUsers = new Hashtable();;
  
  // Keep a list of blocked users, so when the user goes from 3rd checkbox 
  // to the 2nd then back to the 3rd  
  // the user doesn't have to add the users again.
  // The entries are STUser keyed by their name.
  private Hashtable blockedUsers = new Hashtable();
  
  private CommunityService communityService;
  private STSession session;
  
  //
  // Submit the privacy list to Sametime
  //
  public boolean submit()
  {
    // rc stays true unless an allow or block list is selected with no users in it.
    boolean rc = true;
    int excluding;
    
    // Determine if the allowed list is selected (1) or not (0).
    if (checkboxGroup.getSelectedCheckbox() == checkboxes[1])
		excluding = 1;
    else 
		excluding = 0;

    // The constructor argument is true unless the allowed checkbox is selected. For example,
    // blocked with two users gives true plus those two users, and full access gives true with no
    // users.
    STPrivacyList privacyList = new STPrivacyList(excluding == 0);
    if (checkboxGroup.getSelectedCheckbox() == checkboxes[0])
    {
      // do nothing, return an empty list
    }
    else
    {
      Hashtable ht;
      
      // Get the appropriate list, allowed or blocked.
      if (excluding == 0)
	ht = blockedUsers;
      else
	ht = allowedUsers;
      
      // Build a list of users from the hashtable.
      Enumeration en = ht.elements();
      // An empty selected list is reported to the user and not sent to the server; the caller sees
      // false.
      if (!en.hasMoreElements())
      {
	showEmptyListAlert();
	rc = false;
      } // end if
      else
      {
	while (en.hasMoreElements())
	{
	  privacyList.addUser((STUser) en.nextElement());
	} // end while
      } // end else
    } // end if
    
    // Update the privacy list.
    if (rc)
      communityService.getLogin().changeMyPrivacy(privacyList);
    return rc;
    
  } // end submit( )

  /**
   * Used for full access and after logout: nothing can be added or removed, and the gray
   * background marks the list as inactive.
   */
  protected void clearList()
  {
    // clear the list
    entryList.removeAll();
    
    // make the list look like its empty
    entryList.setBackground(background);
    
    // disable the add button
    addButton.setEnabled(false);
    
    // disable the remove buttons
    removeButton.setEnabled(false);
    
  } // end clearList( )
  
  //
  // Make the addDialog null once the add dialog is closed.
  //
  protected void addDialogClosed(WindowEvent evt)
  {
    // Only this panel's own "Add" dialog is released; events from other windows are ignored.
    if (evt.getSource() == addDialog)
    {
      addDialog = null;
    } // end if
    
  } // end addDialogClosed()
  
  // 
  private void buildUi()
  {
    // Create the buttons.
    String [] labels = 
    {
      bundle.getString("BTN_LBL_ADD"),
      bundle.getString("BTN_LBL_REMOVE")
    };
    // Clicks on both buttons reach handleAction().
    PrivacyPanelActionListener actionListener = new PrivacyPanelActionListener(this);
    ButtonsPanel buttonsPanel = new ButtonsPanel(labels, actionListener, (short) 2);

    // Obtain the button Components so they can be enabled/disabled as needed.
    addButton = buttonsPanel.getButton(labels[0]);
    removeButton = buttonsPanel.getButton(labels[1]);

    // Create the checkbox group.
    checkboxGroup = new CheckboxGroup();
    
    // Create the checkboxes.
    String [] checkboxLabels = bundle.formatStringArray("CHECK_BOX_TEXT");
    // One column of checkboxes, one row per label.
    Panel tmpPanel = new Panel(new GridLayout(0, 1));
    PrivacyPanelItemListener itemListener = new PrivacyPanelItemListener(this);
    for (int i = 0; i < checkboxLabels.length; i++)
    {
      // The array was sized to 3 in the constructor, so CHECK_BOX_TEXT must supply at most three
      // labels, and the code indexes all three.
      checkboxes[i] = new Checkbox(checkboxLabels[i], checkboxGroup, false);
      tmpPanel.add(checkboxes[i]);
      checkboxes[i].addItemListener(itemListener);
    } // end for

    // Set the layout.
    setLayout(new BorderLayout(3, 5));

    // Add the panel of checkboxes to the north.
    this.add("North", tmpPanel);

    // Add the entry list in the center.
    this.add("Center", entryList);

    // Add the buttonPanel to the south.
    this.add("South", buttonsPanel);
    
    // The checkboxes start unselected; loadPrivacyList() picks one once the user is logged in.
    validate();
    
  } // end buildUi()
  
  //
  // Handle Add and Remove button presses.
  //
  protected void handleAction(ActionEvent evt)
  {
    // The "Add" dialog is created once, with its listeners, and reused until it is closed, which
    // sets addDialog back to null.
    if (evt.getSource() == addButton)
    {
      // Create the AddDialog if it does not exist yet.
      if (addDialog == null)
      {
	String title = bundle.getString("ADD_DIALOG_TITLE");
	addDialog = new AddDialog(frame, session, title);
	addDialog.addResolveViewListener(new PrivacyPanelResolveViewListener( this ));

	addDialog.pack();
	addDialog.addWindowListener(new PrivacyPanelWindowAdapter(this));
      } // end if
      
      // Show the dialog and bring it to the front.
      addDialog.setVisible(true);
      // Calling toFront() and requestFocus() raises a dialog that is already open instead of
      // leaving it behind this panel.
      addDialog.toFront();
      addDialog.requestFocus();
      
    } // end if add
    
    if (evt.getSource() == removeButton)
    {
      // Remove the selected user from the list.
      String entryName = entryList.getSelectedItem();

      // With nothing selected, getSelectedItem() returns null and the click does nothing.
      if (entryName == null || entryName.equals(""))
      {
	// no item to remove, do nothing
	
      } // end if
      else
      {
	// Remove the entry from the list.
	entryList.remove(entryName);

	// Remove the name from the hashtable as well.
	if (checkboxGroup.getSelectedCheckbox() == checkboxes[1])
	  allowedUsers.remove(entryName);
	else
	  blockedUsers.remove(entryName);

	// disable the remove button if the list is empty
	if (entryList.getItemCount() == 0)
	{
	  // disable the remove button since there are no items in the list
	  removeButton.setEnabled(false);
	} // end if
	else
	{
	  //select the first item in the remove list
	  entryList.select(0);
	} // end if
      } // end if
    } // end if remove

  } // end handleAction()

  //
  // Let the user know that the list they submitted is empty
  //
  protected void showEmptyListAlert()
  {
    //
    // display an "empty privacy list" alert 
    //
    UbqDialog ubDlg = new UbqDialog(frame, bundle.getString("SAMETIME_TITLE"),
            bundle.formatStringArray("LIST_EMPTY"), bundle.formatStringArray("BTN_LBL_OK"));
        
    // load and set the exclamation image
    ubDlg.setImage(resourceLoader.getImage("images/alert.gif"));
    ubDlg.setVisible(true);
    
  } // end showEmptyListAlert( )

  /**
   * Rebuilds both tables and the visible list from the server's current privacy list, discarding
   * any unsubmitted edits.
   */
  protected void loadPrivacyList()
  {
    // Get the current privacy list.
    STPrivacyList list = communityService.getLogin().getMyPrivacy();
    
    // Add each name to the entry list.
    Enumeration en;
    
    // Clear the list first.
    entryList.clear();
    // Both tables are cleared, so only the side matching the server list is repopulated.
    allowedUsers.clear();
    blockedUsers.clear();
    
    en = list.elements();
    // An excluding list selects the blocked checkbox. If it is empty it falls back to full access.
    if (list.isExcluding())
    {
      // Read the blocked users into the "blockedUsers" hashtable and 
      // populate the list if there are any users in the "blockedUsers" hash 
	  // table (if not, make it empty)
      while (en.hasMoreElements())
      {
	STUser theUser = (STUser) en.nextElement();
	blockedUsers.put(theUser.getName(), theUser);
	entryList.add(theUser.getName());
      } // end while
      
      // Select the first item.  If there is no item then select full
      // access and clear the list.
      if (entryList.getItemCount() != 0)
      {
	entryList.select(0);
	// Setting the selection in code does not fire ItemEvents, so the list filled above is kept as
	// is.
	checkboxGroup.setSelectedCheckbox(checkboxes[2]);
      } // end if
      else
      {
	// Select "full access" by default.
	checkboxGroup.setSelectedCheckbox(checkboxes[0]);
	// The add and remove buttons are disabled.
	clearList();
      } // end if
    }
    else
    {
      // Read the allowed users into the "allowedUsers" hashtable and 
      // populate the list if there are any users in the "allowedUsers" hash 
	  // table
      while (en.hasMoreElements())
      {
	STUser theUser = (STUser) en.nextElement();
	allowedUsers.put(theUser.getName(), theUser);
	entryList.add(theUser.getName());
      } // end while
      
      // Select the first item.
      if (entryList.getItemCount() != 0)
      {
	// A non-excluding list always selects the allowed checkbox, even when it has no users.
	entryList.select(0);
      } // end if
      
      // Select the second checkbox.
      checkboxGroup.setSelectedCheckbox(checkboxes[1]);
    } // end if
  } // end loadPrivacyList( )
  
  //
  // When the user logs on load their privacy list.
  //
  protected void onLogin(LoginEvent evt)
  {
      // try and update the privacy list from the server
      loadPrivacyList();
      
  } // end onLogin( )
  
  //
  // Override the default setVisible() so that when the dialog is showing 
  // it will contain information from its information service.
  //
  public void setVisible(boolean visible)
  {
    // if this dialog is becoming visible then we need it to track changes 
    // to its information source.
    if (visible)
    {
      // if we are logged in, then lets load the list so it can be edited
      if (communityService.isLoggedIn())
        loadPrivacyList();
    } // end if
    else
    {
      // if this dialog is closing then dispose of the add dialog
      if (addDialog != null)
      {
        // Hiding the panel closes its "Add" dialog so it does not stay open on its own.
        addDialog.dispose();
        addDialog = null;
      } // end if
    } // end if
    
    // Make the dialog component visible/invisible.
    super.setVisible(visible);
    
  } // end setVisible()
  
  //
  // Override addNotify() to find the frame of the window in case
  // this dialog is in a frame.
  //
  public void addNotify()
  {
    // Make the superclass connections.
    super.addNotify();
    
	// Search for a frame
    for (Component comp = getParent(); comp != null; comp = comp.getParent())
    {
      // The nearest enclosing Frame becomes the owner of the "Add" dialog and the alerts; until
      // addNotify() runs, frame is null.
      if (comp instanceof Frame)
      {
        frame = (Frame)comp;
        
	// We found the frame, we can exit our parent loop.
	break;
      } // end if
    } // end for
  } // end addNotify()

  protected void closeAddDialog(WindowEvent evt)
  {
    if (evt.getSource() == addDialog)
    {
      // The dialog is disposed, not just hidden, and the next Add click builds a fresh one.
      addDialog.dispose();
      addDialog = null;
    } // end if
  } // end closeAddDialog( )
  
  protected void onCheckboxChanged(ItemEvent evt)
  {
    // Switching checkboxes redisplays the stored table for that side, so entries made on the other
    // side are kept.
    Enumeration en;

    // First clear the display
    entryList.removeAll();
    // Remove is re-enabled below only if at least one entry is added back.
    removeButton.setEnabled(false);
    
    if (checkboxGroup.getSelectedCheckbox() == checkboxes[0])
    {
      clearList();
    }
    else
    {
      // Get the appropriate list, allowed or blocked.
      if (checkboxGroup.getSelectedCheckbox() == checkboxes[1])
	en = allowedUsers.keys();
      else
	en = blockedUsers.keys();
      
      // Place the entries from the appropriate list into the entry list component.
      while (en.hasMoreElements())
      {
	// Names come from the table's keys, so their order is not the order in which they were added.
	entryList.add((String) en.nextElement());
	removeButton.setEnabled(true);
      } // end while
      addButton.setEnabled(true);
      // Full access shows the gray background; either list shows white.
      entryList.setBackground(Color.white);
    } // end if
    
  } // end onCheckboxChanged( )

  protected void showUserNotFound(ResolveViewEvent evt)
  {
    Object[] arr = new Object[1];
    // The resolved name is substituted into the USER_NOT_FOUND message.
    arr[0] = evt.getResolvedName();

    //
    // display a "user not found" alert 
    //
    UbqDialog ubDlg = new UbqDialog(frame, bundle.getString("ERROR_POPUP_TITLE"),
            bundle.formatStringArray("USER_NOT_FOUND", arr), bundle.formatStringArray("BTN_LBL_OK"));
    
    // load and set the exclamation image
    ubDlg.setImage(resourceLoader.getImage("images/alert.gif"));
    ubDlg.addListener(new PrivacyPanelUbqDialogListener( this ));
    ubDlg.setVisible(true);
    
  } // end showUserNotFound( )
  
  protected void addResolvedUser(ResolveViewEvent evt)
  {
    // Don't add duplicate entries
    
    Checkbox cb = checkboxGroup.getSelectedCheckbox();
    String name = evt.getUser().getName();
    
    // A name already in the selected table is ignored, so each user appears once per list.
    if (cb == checkboxes[1])
    {
      // Allowed list.
      if (allowedUsers.get(name) != null)
	return;
      else
	allowedUsers.put(name, evt.getUser());
    }
    else if (cb == checkboxes[2])
    {
      // Blocked list.
      if (blockedUsers.get(name) != null)
	return;
      else
	blockedUsers.put(name, evt.getUser());
    } // end if
    
    // Put the name in the entry list.
    entryList.add(name);
    removeButton.setEnabled(true);
    
    // i is at least 1 here, since a name was just added.
    int i = entryList.getItemCount();

    // Select the last item if there is one.
    if (i != 0)
    {
      // The newly added name is selected, so Remove acts on it.
      entryList.select(i-1);
    } // end if
    
  } // end addResolvedUser( )

  public PrivacyPanel(STSession session)
  {
    // These must exist before buildUi(), which fills the array and adds entryList to the layout.
    checkboxes = new Checkbox[3];
    background = new Color(192,192,192);
    
    this.session = session;
    // The login listener is registered before the first load, so a later login reloads the list
    // and a logout clears it.
    communityService = (CommunityService) session.getCompApi("STBase");
    resourceLoader = (ResourceLoaderService)session.getCompApi("Resource loader");
    bundle = resourceLoader.getBundle("properties/commui");
    
    // Create the entry list.
    entryList = new List(15);
    
    // Create the Sametime listener.
    communityService.addLoginListener(new PrivacyPanelLoginListener( this ));
    
    // Draw the visual guts of the dialog.
    buildUi();
    
    // load the privacy list if logged in
    if (communityService.isLoggedIn())
    {
      // get a new list from the server
      loadPrivacyList();
    } // end if
    
  } // end PrivacyPanel constructor

  // allow the background color to the set
  public void setBackground(Color c)
  {
    super.setBackground(c);
    // Stored so clearList() restores this color rather than the default gray.
    background = c;
  } // end setBackground()

  protected void onLogout(LoginEvent evt)
  {
    // clear the list and disable the add/remove if any
    clearList();
    
  } // end onLogout( )

  // Override getInsets() to insure sufficient space for a border and for this dialog's widgets to look good.
  public Insets getInsets()
  {
    // Get the superclass's Insets.
    Insets ins = (Insets)super.getInsets().clone();
    
    // Adjust it to insure space around this dialog's widgets.
        
    ins.top    += 5;
    // Adds 5 pixels above and 8 on the other sides, working on a copy of the superclass's insets.
    ins.bottom += 8;
    ins.left   += 8;
    ins.right  += 8;
    
    // Return the adjusted Insets.
    return ins;
    
  } // end getInsets()
  
} // end PrivacyPanel
