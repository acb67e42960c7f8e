package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.directoryui.DirectoryListViewEvent;
import com.pelrara.sametime.directoryui.DirectoryListViewListener;
import com.pelrara.sametime.directoryui.DirectoryPanel;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

//
// DirectoryListView with "Add", "Close" and "Properties" buttons
// and a statusbar.
//
public class DirectoryDialog extends Dialog implements ActionListener, DirectoryListViewListener
{
  /**
   * Strings, ints and fonts for this dialog all come from the "properties/commui" bundle loaded in
   * the constructor.
   */
  private STBundle bundle;

  // used to show the status when a user or group was added
  private Statusbar statusbar;

  // the currently selected group in the dialog
  private STGroup group;

  private Button addButton, closeButton, propsButton;
  private Frame frame;
  private STSession session;
  private AddDialog addDialog;

  private ButtonsPanel buttonsPanel;

  // the directory panel
  DirectoryPanel directoryPanel;

  private static String bundlePath = "properties/commui";
  private int prefHeight, prefWidth;
  public int m_insets;
  
  // Called when one of the Directory List View's items is double clicked
  public void nodeDoubleClicked(DirectoryListViewEvent e)
  {
    // Ask from Directory List View the double clicked node
    STObject obj = e.getDoubleClickedNode();
    
    // Add the user to the list in the "Add" dialog
    addDialog.addEntry(null, obj);

    // Report on the action in a status bar
    statusbar.setStatus(bundle.getString("STATUS_MSG_DIR_ADDED"));
  }

  //
  // Open the Group Content Dialog for the selected group
  //
  private void showGroupContentDialog()
  {
    (new GroupContentDialog(frame, session, group)).setVisible(true);
  } // end showGroupContentDialog()
  
  // Override dispose to remove the directory panel's listener.
  public void dispose()
  {
    // dispose of the directory panel
    directoryPanel.removeServiceListeners();    
    
    // dispose of the dialog
    super.dispose();
  }

  // Override getPreferredSize() to return a large enough size.
  public Dimension getPreferredSize()
  {
    // Get the super's preferred size.
    Dimension dim = super.getPreferredSize();

    // Set the return size to the max of the super's preferred size and the preferred size
    // as specified in the resources.
    dim.width = Math.max(dim.width, prefWidth);
    // For example, a layout preferring 350x200 with resource values 400x300 gives 400x300; the
    // resources set a minimum, never a maximum.
    dim.height = Math.max(dim.height, prefHeight);
    
    // return the final size
    return dim;  
    
  } // end getPreferredSize().
  
  //
  // Add the entries selected in the list
  //
  private void addSelectedEntries()
  {
    // Every selected node is passed on, whether it is a user or a group; the status message is set
    // even when the selection is empty.
    Vector vector = directoryPanel.getSelectedEntries();
    for (Enumeration en = vector.elements(); en.hasMoreElements();)
    {
      STObject obj = (STObject)en.nextElement();

      // Add them to the list in the "Add" dialog
      addDialog.addEntry(null, obj);
    } // end for

    // Report on the action in a status bar
    statusbar.setStatus(bundle.getString("STATUS_MSG_DIR_ADDED"));
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // One listener serves all three buttons, so the source is compared against each stored button
    // reference.
    if (e.getSource() == propsButton)
    {
      showGroupContentDialog();
    }
    else if (e.getSource() == addButton)
    {
      addSelectedEntries();
    }
    else if (e.getSource() == closeButton)
    {
      // Closing this dialog also disposes the "Add" dialog it feeds entries into.
      addDialog.dispose();
      dispose();
    } // end if
  } // end actionPerformed

  public void selectionChanged(DirectoryListViewEvent e)
  {
    // Properties is enabled only when exactly one group is among the selection; users are ignored.
    // For example, {user, group} enables it and {group, group} disables it.
    Vector selectedObjs = e.getSelectedNodes();
    boolean bSingleGroupSelected = false;
    STGroup tempGroup = null;
    for (Enumeration en = selectedObjs.elements(); en.hasMoreElements();)
    {
      STObject obj = (STObject)en.nextElement();

      // if this object is a group and a gropup hasn't been selected before
      if ((obj instanceof STGroup) && (!bSingleGroupSelected))
      {
        bSingleGroupSelected = true;
        tempGroup = (STGroup)obj;
      }
      // if we had selected a group before then more than a single group exists
      else if (obj instanceof STGroup)
      {
        bSingleGroupSelected = false;
        // A second group settles the result, so the rest of the selection need not be scanned.
        break;
      } // end if
    } // end for

    // if only a single group was selected then enable the Properties button, 
    // otherwise disale it
    propsButton.setEnabled(bSingleGroupSelected);

    // if a single group was selected then save it
    if (bSingleGroupSelected)
      group = tempGroup;

    // if objects were selected, then enable the Add button otherwise don't
    boolean bEnableAdd = (((selectedObjs != null) && (selectedObjs.size() != 0)));
    // Add is enabled whenever at least one node is selected. When nothing is selected the status
    // text is left as it was.
    addButton.setEnabled(bEnableAdd);

    // if objects were selected then clear the status text
    if (bEnableAdd)
    {
      statusbar.resetStatus();
    } // end if
  } // end selectionChanged()

  private void initLayout()
  {
    setLayout(new BorderLayout(5, 6));

    // Put the directory panel and the buttons in one panel.
    Container dirPanel = new Panel(new BorderLayout());
    dirPanel.add("Center", directoryPanel);
    dirPanel.add("South", buttonsPanel);
    add("Center", dirPanel);
    add("South", statusbar);

    // pack() must run before the constructor reads getPreferredSize() to centre the dialog.
    pack();

  } // end initLayout()

  public DirectoryDialog(Frame frame, STSession session, AddDialog addDialog)
  {
    super(frame);

    this.addDialog = addDialog;
    this.frame = frame;
    this.session = session;

    // Bundle resources
    ResourceLoaderService rls = (ResourceLoaderService)session.getCompApi("Resource loader");
    // The bundle must be loaded before the title, sizes and button labels below are read from it.
    bundle = rls.getBundle(bundlePath);

    setTitle(bundle.getString("DIRECTORY_DIALOG_TITLE"));
    setResizable(false);

    // These must be read before initLayout(), because pack() consults getPreferredSize() and
    // getInsets(), which use them.
    m_insets = bundle.getInt("DIRECTORY_INSETS_UNIT");
    prefHeight = bundle.getInt("DIRECTORY_PREF_HEIGHT");
    prefWidth = bundle.getInt("DIRECTORY_PREF_WIDTH");

    // add the window listener
    addWindowListener(new DirectoryDialogWindowAdapter(this));

    // create the buttons
    String[] labels =
      {
        bundle.getString("BTN_LBL_ADD"),
        bundle.getString("BTN_LBL_PROPS"),
        bundle.getString("BTN_LBL_CLOSE")};
    buttonsPanel = new ButtonsPanel(labels, this, (short) 2);

    // Obtain the buttons
    addButton = buttonsPanel.getButton(bundle.getString("BTN_LBL_ADD"));
    // Buttons are looked up by the same label strings they were created with, so the three labels
    // must be distinct.
    closeButton = buttonsPanel.getButton(bundle.getString("BTN_LBL_CLOSE"));
    propsButton = buttonsPanel.getButton(bundle.getString("BTN_LBL_PROPS"));

    // Both stay disabled until selectionChanged() reports a selection.
    propsButton.setEnabled(false);
    addButton.setEnabled(false);

    Font statusbarFont = bundle.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE");
    int statusBarHeight = bundle.getInt("STATUS_BAR_HEIGHT");

    // the text for the messages at the bottom
    statusbar = new Statusbar("", statusbarFont, statusBarHeight);

    directoryPanel = new DirectoryPanel(session);
    // This dialog receives selection and double-click events; dispose() removes the panel's
    // service listeners again.
    directoryPanel.addDirectoryListViewListener(this);

    initLayout();
    Dimension size = getPreferredSize();

    Dimension dimFrame = Toolkit.getDefaultToolkit().getScreenSize();

    // position dialog in the middle of the screen
    int x = ((dimFrame.width - size.width) / 2);
    // For example, a 1024x768 screen and a 400x300 dialog give a location of (312, 234).
    int y = ((dimFrame.height - size.height) / 2);
    setLocation(x, y);

  } // end DirectoryDialog constructor

  public Insets getInsets()
  {
    Insets in = super.getInsets();
    // Top and bottom add m_insets to the window's own insets, while left and right are m_insets
    // alone and do not include the window's side insets.
    return new Insets(in.top + m_insets, m_insets, in.bottom + m_insets, m_insets);
  }

} // end DirectoryDialog
