/*
 * Builds an address book browser: a directory chooser, a search field and button, previous and
 * next page buttons with a page label painted between them, and a tree of user and group entries.
 * Data arrives asynchronously through the forwarder listeners. Login, service availability, or an
 * existing login at construction triggers queryAllDirectories. That result fills the chooser and
 * opens the first directory, whose opened event requests the first page. Each entries result
 * replaces the tree only if its request id matches the last one sent. Tree selections and
 * double-clicks become DirectoryListViewEvents for the registered listeners, and
 * removeServiceListeners undoes the service, login and directory registrations.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.directory.Directory;
import com.pelrara.sametime.directory.DirectoryEvent;
import com.pelrara.sametime.directory.DirectoryListener;
import com.pelrara.sametime.directory.DirectoryService;
import com.pelrara.sametime.directory.DirectoryServiceListener;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.ImageButton;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.guiutils.tree.ViewListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This panel contains a <code>Choice</code> component that has a list of
 * directories, a text field and search button for filtering the directory 
 * entries, and a tree view to display the results. Also supported are a next
 * and previous button and a page label. The browse directory dialog uses this
 * class to represent its UI.
 */

public class DirectoryPanel extends Panel 
{
   /**
    * Starts true, so an empty first selection fires an event.
    */
   private boolean       hadSelection;
   private LoginListener loginListener;
    private ViewListener      viewListener;
    private DirectoryServiceListener serviceListener;
    private DirectoryListener        directoryListener;
    private TextListener             searchTextListener;
    private ActionListener           actionListener;
    private UbqDialog                errorDialog;
    private CommunityService         communityService;
    /**
     * Copy-on-write list: add and remove build a new Vector, so a fire loop keeps iterating the
     * old one undisturbed.
     */
    private Vector                   listViewListeners;
    private Image                    userIcon;
    private Image                    groupIcon;
    /**
     * Page size for directory queries; -1 means none has been set, and the directory's own setting
     * is then left alone.
     */
    private short                    maxEntries;
    private Directory                currentDirectory;
    /**
     * Directories from the last query-all result, in chooser order; handleDirectoryChanged matches
     * against their titles.
     */
    private Directory []             directories;
    /**
     * Id of the latest entries request; handleEntriesQueried drops results whose id differs, so a
     * stale page never overwrites a newer one.
     */
    private Integer                  requestId;
    private DirectoryService         directoryService;
    private ImageButton              prevButton;
    private ImageButton              nextButton;
    private PageNavigationTreeView   treeView;
    private DirectoryTreeModel       treeModel;
    /**
     * Text painted between the page buttons; paint may shorten it from the front to make it fit.
     */
    private String                   pageLabel;
    private Button                   searchButton;
    private TextField                searchField;
    private Choice                   directoryChoice;
    private ResourceLoaderService    resourceLoader;
    private STBundle                 bundle;
    private static String            bundleName = "properties/directoryui";
    private int gap = 5;
   
    /**
     * Runs when the directory service becomes available; the answer arrives in
     * handleAllDirectoriesQueried.
     */
    protected void onServiceAvailable(DirectoryEvent e){
      directoryService.queryAllDirectories();
    }

    /**
     * Logs the reason, shows a localized error and clears the wait cursor set when the query
     * started.
     */
    protected void handleEntriesQueryFailed(DirectoryEvent e) {
        Debug.println("DirectoryPanel.onEntriesQueryFailed Reason: "+ e.getReason());
        showError(bundle.getString("QUERY_ENTERIES_FAILED"));
        setCursor(Cursor.getDefaultCursor());
    }


   protected void handleDirectoryOpened(DirectoryEvent e) {
       // A limit set before the directory opened is applied now, ahead of the first page query.
       if (maxEntries > -1) {
           currentDirectory.setMaxEntries(maxEntries);
       }
      // Requests the first page; the id is kept so that handleEntriesQueried accepts only this
      // answer.
      requestId = e.getDirectory().queryEntries(false);
   }
        
    protected void handleNodeDoubleClicked(com.pelrara.sametime.guiutils.tree.TreeNode node){
       if (node instanceof DirectoryNode) {
       
           // Types 2 and 3 are navigation nodes that request the same pages as the next and
           // previous buttons. User and group nodes (types 0 and 1), and any other type, are
           // reported to listeners as a double-click event with id 2.
           switch (((DirectoryNode)node).getType()) {
               case 2: {
                       requestId = currentDirectory.queryEntries(false);
                       setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                       break;
                   }
               case 3: {
                       requestId = currentDirectory.queryEntries(true);
                       setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                       break;
                   }
               default: {
                       fireDirectoryListViewEvent(new DirectoryListViewEvent(this, 
                                                                             2, 
                                                                             ((DirectoryNode)node).getSTObject()));
                       break;
                   }
           }
       }
    }


   protected void fireDirectoryListViewEvent(DirectoryListViewEvent e)
   {
      DirectoryListViewListener listener;
      // Id 1 goes to selectionChanged and id 2 to nodeDoubleClicked; any other id reaches no
      // listener method.
      for(Enumeration v = listViewListeners.elements();v.hasMoreElements();){
         listener = (DirectoryListViewListener)(v.nextElement());
         switch (e.getId()) {
            case 1: {
                   listener.selectionChanged(e);
                   break;
               }
            case 2: {
                   listener.nodeDoubleClicked(e);
                   break;
               }
         }
      }
   }

    protected void createListeners()
    {
        // Runs first in the constructor so the listeners exist when the constructor and
        // buildLayout register them.
        actionListener = new DirectoryPanelActionListener(this);
        searchTextListener = new DirectoryPanelTextListener(this);
        directoryListener = new EntriesForwarder(this);
        serviceListener = new ServiceForwarder(this);
        viewListener = new ViewForwarder(this);
        loginListener = new LoginForwarder(this);
    }

    /**
     * This method enables multiselection in the tree view.
     * @param b If <code>true</code>, then allow multiple nodes to be selected.
     */
    public void enableMultiSelection(boolean b)
    {
      treeView.enableMultiSelection(b);
    }


    public synchronized void removeDirectoryListViewListener(DirectoryListViewListener listener) {
        // Replaces the list rather than editing it, so a fire loop already running keeps a stable
        // snapshot.
        Vector l = (Vector)listViewListeners.clone();
        l.removeElement(listener);
        listViewListeners = l;
    }

    public void removeServiceListeners() {
        // Closes the open directory and detaches from it, then drops the login and service
        // registrations, then empties the current listener list.
        if (currentDirectory != null) {
            currentDirectory.close();
            currentDirectory.removeDirectoryListener(directoryListener);
            currentDirectory = null;
        }
        communityService.removeLoginListener(loginListener);
        directoryService.removeDirectoryServiceListener(serviceListener);
        listViewListeners.removeAllElements();
    }

    protected void buildLayout(){
      // Expects treeView to exist already; the constructor creates it before calling this method.
      Label addressLabel = new Label(bundle.getString("ADDRESS_BOOK"));
      directoryChoice = new Choice();
      directoryChoice.addItemListener(new DirectoryPanelItemListener(this));
      Label searchLabel = new Label(bundle.getString("SEARCH_FOR_PERSON_OR_GROUP"));
      searchField = new TextField();
      searchField.setBackground(SystemColor.window);
      // Pressing Enter in the field fires an action that handleActionPerformed treats like a click
      // on Search.
      searchField.addActionListener(actionListener);
      searchField.addTextListener(searchTextListener);
      String searchString = bundle.getString("SEARCH");
    

      ButtonsPanel searchPanel = new ButtonsPanel(
         new String []{searchString},
         actionListener);
      searchButton = searchPanel.getButton(searchString);

      
      Image imgNext = resourceLoader.getImage("images/BtnNext.gif");
      Image imgNextDisabled = resourceLoader.getImage("images/BtnNextD.gif");
      Image imgNextPressed = resourceLoader.getImage("images/BtnNextPressed.gif");
      nextButton = new ImageButton(imgNext, imgNextDisabled, imgNextPressed, imgNext,"");
      nextButton.addActionListener(actionListener);
      // Both page buttons start disabled until a page result says whether more entries lie before
      // or after it.
      nextButton.setEnabled(false);

      Image imgPrev = resourceLoader.getImage("images/BtnPrev.gif");
      Image imgPrevDisabled = resourceLoader.getImage("images/BtnPrevD.gif");
      Image imgPrevPressed = resourceLoader.getImage("images/BtnPrevPressed.gif");
      prevButton = new ImageButton(imgPrev, imgPrevDisabled, imgPrevPressed, imgPrev,"");
      prevButton.setEnabled(false);
      prevButton.addActionListener(actionListener);

      GridBagLayout gBag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      setLayout(gBag);
        
      // Address book choice
      Container tmp = new Panel(new BorderLayout());
      tmp.add(BorderLayout.NORTH, addressLabel);
      tmp.add(BorderLayout.CENTER, directoryChoice);
      tmp.add(BorderLayout.SOUTH, new Panel()); // filler
      add(tmp);
      gBag.setConstraints(tmp, constraints);
        
      // search label and search field 
      tmp = new Panel(new BorderLayout());
      ((BorderLayout)tmp.getLayout()).setHgap(gap);
      tmp.add(BorderLayout.NORTH, searchLabel);
      tmp.add(BorderLayout.CENTER, searchField);
      tmp.add(BorderLayout.EAST, searchPanel);
      add(tmp);
      gBag.setConstraints(tmp, constraints);
      
      GridBagConstraints buttonConstraints = new GridBagConstraints();
      buttonConstraints.anchor = GridBagConstraints.WEST;
      buttonConstraints.fill = GridBagConstraints.NONE;
      // Both buttons share weightx 1.0 and split the spare width, so prev hugs the left edge and
      // next the right, leaving the space where paint draws the page label.
      buttonConstraints.weightx = 1.0;
      buttonConstraints.insets = new Insets(gap, 0, gap, 0);
      add(prevButton);
      gBag.setConstraints(prevButton, buttonConstraints);
      buttonConstraints.anchor = GridBagConstraints.EAST;
      buttonConstraints.gridwidth = GridBagConstraints.REMAINDER;
      add(nextButton);
      gBag.setConstraints(nextButton, buttonConstraints);
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weighty = 1.0;
      // The tree takes all the spare height and leaves 3*gap (15 pixels) below it.
      constraints.insets = new Insets(0, 0, 3*gap, 0);
      add(treeView);
      gBag.setConstraints(treeView, constraints);
      // Restores insets, weight and fill after the tree so later uses of these constraints start
      // from plain settings.
      constraints.insets = new Insets(0, 0, 0, 0);
      constraints.weighty = 0.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
    }
    
    /**
     * Only user (type 0) and group (type 1) nodes are reported. An event fires when any are
     * selected. An empty result fires only if the previous call held some.
     */
    protected void fireSelectionChanged(Vector nodes) {
        // Example: the previous call reported two users and now only a navigation node is
        // selected, so entries is empty but an event still fires. A further empty call fires
        // nothing, because hadSelection is now false.
        Vector entries = new Vector();
        for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
            DirectoryNode node = (DirectoryNode)e.nextElement();
            if ((node.getType() == 0) ||
                (node.getType() == 1)) {
                entries.addElement(node.getSTObject());
            }
        }
        if ((entries.size() > 0) || hadSelection) {
            fireDirectoryListViewEvent(new DirectoryListViewEvent(this, 
                                                                  1, 
                                                                  entries));
        }
        hadSelection = entries.size() > 0;
    }


    protected void showError(String message) {
        if (errorDialog == null) {
            // The dialog is found through ensureErrorDialog, which looks for an enclosing Frame.
            ensureErrorDialog();
        }
        String title = bundle.getString("ERROR_DIALOG_TITLE");
        String [] buttons = {bundle.getString("BTN_LBL_OK")};
        // One dialog is reused for every error; its title, message and OK label are reset each
        // time.
        errorDialog.resetDialog(title, message, buttons, false, ""); 
        errorDialog.setVisible(true);
    }

    public void setMaxEntries(short maxEntries) {
        this.maxEntries = maxEntries;
        // before a directory is open the value is applied in handleDirectoryOpened
        if (currentDirectory != null) {
            currentDirectory.setMaxEntries(this.maxEntries);
        }
    }


    public Vector getSelectedEntries() {
        // Returns only user and group objects, in the order getSelectedNodes gives them;
        // navigation nodes are skipped.
        Vector selectedNodes = treeView.getSelectedNodes();
        Vector selection = new Vector();
        for (Enumeration e = selectedNodes.elements();e.hasMoreElements();) {
            DirectoryNode nextNode = (DirectoryNode)e.nextElement();
            if (nextNode.getType() == 1) {
                selection.addElement((STGroup)nextNode.getSTObject());
            } else if (nextNode.getType() == 0) {
                selection.addElement((STUser)nextNode.getSTObject());
            }
        }
        return selection;
    }


   public void addNotify() {
      // Runs when the panel joins a displayable hierarchy, so its parent chain can be walked to
      // the enclosing Frame.
      super.addNotify();
      if (errorDialog == null) {
          ensureErrorDialog();
      }
    }

    protected void handleAllDirectoriesQueryFailed(DirectoryEvent e) {
        setCursor(Cursor.getDefaultCursor());
        // Disabling the controls also sends an empty selection event, so listeners see nothing
        // selected.
        setControlsEnabled(false);
        Debug.println("DirectoryPanel.onAllDirectoriesQueriedFailed Reason:" + e.getReason());
        showError(bundle.getString("QUERY_ALL_FAILED"));
    }

   public void paint(Graphics g) {
      super.paint(g);
      int buttonGap = 10;
      Rectangle prevRect = prevButton.getBounds();
      Rectangle nextRect = nextButton.getBounds();
      
      // The label box spans from 10 pixels right of prev to 10 pixels left of next. Example: prev
      // at x 0 with width 20 and next at x 200 give startX 30 and length 160.
      int startX = prevRect.x + prevRect.width + buttonGap;
      int startY = prevRect.y;
      int length = nextRect.x - startX - buttonGap;
      int height = prevRect.height;
      
      // paint a border around the area where we will draw the label
      g.setColor(Color.gray);
      // Gray top and left lines with white bottom and right lines give the box a sunken look.
      g.drawLine(startX, startY, startX + length - 1, startY);
      g.drawLine(startX, startY, startX, startY + height - 1);
      g.setColor(Color.white);
      g.drawLine(startX + length - 1, startY, startX + length -1, startY + height - 1);
      g.drawLine(startX, startY + height - 1, startX + length -1, startY + height - 1);
      
      // Calculate where the string will actually start so we can center it within the
      // border we're drawing.
      
      Font labelFont = getFont();
      g.setFont(labelFont);
      int labelWidth = getFontMetrics(labelFont).stringWidth(pageLabel);
      
      // if the label is wider than the empty area, take out first char and 
      // try again
      while (labelWidth > length && pageLabel.length() > 0) {
          pageLabel = pageLabel.substring(1);
          labelWidth = getFontMetrics(labelFont).stringWidth(pageLabel);
      }


      
      // Example: a 100-pixel label in the 160-pixel box gets an inset of 30, which centres it.
      int widthInset = (length - labelWidth) / 2;

      // draw the string, center it in the available space
      g.setColor(Color.black);
      // The baseline sits one font height below the top of the box.
      g.drawString(pageLabel, startX + widthInset, startY + getFontMetrics(labelFont).getHeight());
   }

   public DirectoryPanel(STSession session) {
      this(session, bundleName);
   }


    public DirectoryPanel(STSession session, String aBundleName) 
    {
        // Defaults: an empty label, no page size limit (-1) and no listeners.
        pageLabel = "";
        maxEntries = -1;
        listViewListeners = new Vector();
        hadSelection = true; // initially true

        createListeners();
        
        // Services are looked up by name in the session; the bundle and icons come from the
        // resource loader.
        directoryService = (DirectoryService)session.getCompApi("Directory");
        directoryService.addDirectoryServiceListener(serviceListener);
        resourceLoader = (ResourceLoaderService)session.getCompApi("Resource loader");
        this.bundle = resourceLoader.getBundle(aBundleName);
        communityService = (CommunityService) session.getCompApi("STBase");
        groupIcon = resourceLoader.getImage("images/shortcut.gif");
        userIcon = resourceLoader.getImage("images/user.gif");
        treeModel = new DirectoryTreeModel();
        treeModel.sortOnOff(false);
        // treeView must exist before buildLayout, which adds it to the layout.
        treeView = new PageNavigationTreeView(treeModel, session);
        buildLayout();
        // Registering the view with the model lets resetTree and insertNodes reach the visible
        // tree.
        treeModel.addTreeModelListener(treeView);
        treeView.addViewListener(viewListener);

        // The login check and the listener registration happen under the panel's lock, which
        // handleLoggedIn and handleLoggedOut also take, so those handlers cannot run between the
        // two steps.
        synchronized (this) {
            if (communityService.isLoggedIn()) {
                directoryService.queryAllDirectories();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            communityService.addLoginListener(loginListener);
        }
    }

    protected void handleOpenFailed(DirectoryEvent e) {
        // Logs the reason, clears the wait cursor and shows a localized error.
        Debug.println("DirectoryPanel.onOpenFailed Reason:" + e.getReason());
        setCursor(Cursor.getDefaultCursor());
        showError(bundle.getString("OPEN_DIR_FAILED"));
    }

    protected void handleServiceUnavailable(DirectoryEvent e) {
        setCursor(Cursor.getDefaultCursor());
        setControlsEnabled(false);
        String message = null;
        // One specific reason code selects the not-authorized message; every other reason shows
        // the generic unavailable text.
        if (e.getReason() == -2147483645) {
            message = bundle.getString("NOT_AUTHORIZED");
        } else {
            message = bundle.getString("SERVICE_NOT_AVAILABLE");
        }
        showError(message);
    }

   public void removeNotify() {
      // Releases the error dialog and closes the directory when the panel leaves its hierarchy;
      // addNotify creates a new dialog if the panel is shown again.
      if (errorDialog != null) {
         errorDialog.dispose();
         errorDialog = null;
      }
      if (currentDirectory != null) {
          currentDirectory.close();
          currentDirectory = null;
      }
      super.removeNotify();
    }


    protected void onSearchTextChanged(TextEvent e) {
        // Example: a field holding only spaces trims to empty and disables Search.
        boolean hasRealSearchStatement = searchField.getText().trim().length() > 0;
        searchButton.setEnabled(hasRealSearchStatement);
    }

    protected synchronized void ensureErrorDialog() { 
        Component c = getParent();
        // Walks up the parents to the first Frame. The loop ends once the dialog exists or the
        // chain runs out, and errorDialog stays null when there is no Frame ancestor.
        while (errorDialog == null && c != null) {
            if (c instanceof Frame) {
                errorDialog = new UbqDialog((Frame)c);
            } else {
                c = c.getParent();
            }
        }
    }

    public synchronized void addDirectoryListViewListener(DirectoryListViewListener listener) {
        // Copies before adding, matching removeDirectoryListViewListener; adding the same listener
        // twice registers it twice.
        Vector l = (Vector) listViewListeners.clone();
        l.addElement(listener);
        listViewListeners = l;
    }

    protected void handleAllDirectoriesQueried(DirectoryEvent e){
      setControlsEnabled(true);
      setCursor(Cursor.getDefaultCursor());
      Directory [] dirs = e.getDirectories();
      // The chooser and the tree are cleared before refilling, so a repeated query-all result
      // replaces the old list instead of appending to it.
      directoryChoice.removeAll();
      treeModel.resetTree();
      for (int i = 0; i < dirs.length; i++) {
        directoryChoice.addItem(dirs[i].getTitle());
      }
      directories = dirs;
      if (directories.length > 0) {  
          // The first directory opens by default, matching the chooser's first item; its opened
          // event then requests the first page.
          currentDirectory = directories[0];
          currentDirectory.addDirectoryListener(directoryListener);
          currentDirectory.open();
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
    }

    protected void handleActionPerformed(ActionEvent event){
      // Enter in the field and a click on Search both start a query; blank text, or no open
      // directory, does nothing.
      if (event.getSource() == searchButton || event.getSource() == searchField) {
         // Filter on search string
         String searchText = searchField.getText().trim();
         if ((searchText.length() > 0) && (currentDirectory != null)) {
            requestId = currentDirectory.queryEntries(searchField.getText());
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         }
      }
      if (event.getSource() == nextButton) {
         // Query next page
         requestId = currentDirectory.queryEntries(false);
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      if (event.getSource() == prevButton) {
         // Query previous page
         requestId = currentDirectory.queryEntries(true);
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
    }

    protected synchronized void handleLoggedIn(LoginEvent e) {
        // Reloads the directory list and re-enables the panel that handleLoggedOut disabled.
        directoryService.queryAllDirectories();
        setEnabled(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }


   protected void handleDirectoryChanged(ItemEvent e){
      String currentName = (String)e.getItem();
      // Matches by title against the last query-all result; the first equal title wins, and an
      // unknown title changes nothing.
      for(int i = 0;i < directories.length; i++){
         if(directories[i].getTitle().equals(currentName)){
             if (currentDirectory != null) {
                 // The old directory stops reporting to this panel and is closed before the new
                 // one opens.
                 currentDirectory.removeDirectoryListener(directoryListener);
                 currentDirectory.close();
             }
            currentDirectory = directories[i];
            currentDirectory.addDirectoryListener(directoryListener);
            currentDirectory.open();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            return;
         }
      }
   }

   protected void updatePageLabel(STObject [] array){
      if(array.length > 0) {
        String firstName;
        if(array[0] instanceof STUser)
          firstName = ((STUser)array[0]).getDisplayName();
        else
          firstName = array[0].getName();

        String lastName;
        if (array[array.length-1] instanceof STUser)
          lastName = ((STUser)array[array.length-1]).getDisplayName();
        else
          lastName = array[array.length-1].getName();

        // Keeps only the first word of each name. Example: entries running from "Alpha One" to
        // "Omega Two" give "Alpha", the separator text, and "Omega".
        BreakIterator boundary = BreakIterator.getWordInstance();
        boundary.setText(firstName);
        firstName = firstName.substring(0, boundary.next());
        boundary.setText(lastName);
        lastName = lastName.substring(0, boundary.next());

        pageLabel = firstName + " " + bundle.getString("SEPERATOR") + " " + lastName;

      } else {
        pageLabel = "";
      }
    }


    protected void handleEntriesQueried(DirectoryEvent e){
      // Answers to any earlier request, such as a page asked for before a search, are ignored
      // here.
      if(e.getRequestId().equals(requestId)) {
        treeModel.resetTree();
        Vector models = new Vector();
        STObject [] entries = e.getEntries();
        for(int i = 0;i < entries.length; i++){
          if(entries[i] instanceof STGroup){
            // Groups get type 1 and are labelled by name; every other entry is treated as a user
            // of type 0, labelled by nickname.
            models.addElement(new DirectoryNode((STGroup)entries[i], entries[i].getName(), groupIcon, (short) 1));
          }
          else{
            models.addElement(new DirectoryNode((STUser)entries[i], ((STUser)entries[i]).getNickName(), userIcon, (short) 0));
          }
        }
        
        treeModel.insertNodes(models, e.isAtEnd(), e.isAtStart());
        updatePageLabel(entries);
        // setControlsEnabled(true) turns both page buttons on, so the next two lines must follow
        // it to disable whichever edge of the directory has been reached.
        setControlsEnabled(true);
        nextButton.setEnabled(!e.isAtEnd());
        prevButton.setEnabled(!e.isAtStart());
        // Repaints so that paint draws the new pageLabel.
        repaint();
        setCursor(Cursor.getDefaultCursor());
      }
    }

    protected synchronized void handleLoggedOut(LoginEvent e) {
        // Disables the whole panel and drops any wait cursor; handleLoggedIn reverses this.
        setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }


   protected void setControlsEnabled(boolean b){
      directoryChoice.setEnabled(b);
      treeView.setEnabled(b);
      nextButton.setEnabled(b);
      prevButton.setEnabled(b);
      searchField.setEnabled(b);
      // Search is enabled only when b is true and the chooser has a selected directory.
      searchButton.setEnabled(b & directoryChoice.getSelectedItem() != null);
      // Disabling also reports an empty selection with id 1, so listeners see nothing selected.
      if (!b) {
          fireDirectoryListViewEvent(new DirectoryListViewEvent(this, 
                  1, 
                  new Vector()));
      }
   }
}
