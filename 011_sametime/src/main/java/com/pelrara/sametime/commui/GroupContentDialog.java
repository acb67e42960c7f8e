package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.lookup.GroupContentEvent;
import com.pelrara.sametime.lookup.GroupContentGetter;
import com.pelrara.sametime.lookup.GroupContentListener;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

/**
 * Non-modal dialog showing a group's name and members. Members arrive asynchronously from a lookup
 * query started in the constructor.
 */
public class GroupContentDialog extends Dialog
{
  /**
   * Kept so the same listener instance can be removed from the getter once content arrives.
   */
  private GroupContentListener contentListener;

  // The Resource Bundle the dialog uses
  private STBundle bundle;

  private TextField nameField;

  private List memberList;
  
  private Button okButton;
 
  protected void initComponents(String groupName)
  {
    setTitle(bundle.getString("FRM_TITLE_GROUP_CONTENT"));
    setLayout(new BorderLayout(10, 10));
    
    Label nameLabel = new Label(bundle.getString("LBL_GROUP_NAME"));
    Label memberLabel = new Label(bundle.getString("LBL_MEMBERS"));
    
    Container left = new Panel();
    left.setLayout(new BorderLayout(10, 10));
    left.add("North", nameLabel);
    
    Container tmp = new Panel();
    tmp.setLayout(new BorderLayout());
    tmp.add("North", memberLabel);
    left.add("Center", tmp);
    
    Container right = new Panel();
    right.setLayout(new BorderLayout(10, 10));
    
    nameField = new TextField(groupName);
    nameField.setEditable(false);
    memberList = new List();
    right.add("North", nameField);
    right.add("Center", memberList);
    
    // the OK button
    String [] labels = {bundle.getString("BTN_LBL_OK")};

    // the listener for the buttons
    GroupContentDialogActionListener actionListener = 
      new GroupContentDialogActionListener(this);

    // create the ButtonPanel
    ButtonsPanel buttonsPanel = 
      new ButtonsPanel(labels, actionListener, 
        (short) 2);

    // Get the OK button
    okButton = buttonsPanel.getButton(bundle.getString("BTN_LBL_OK"));
    
    // add the button to the contaienr
    right.add("South", buttonsPanel);
    
    add("West", left);
    add("Center", right);
    
    addWindowListener(new GroupContentDialogWindowAdapter(this));
    
    // pack() creates the native peer, so getParent().getBounds() and the sizes below are
    // meaningful.
    pack();

    // Put the dialog in the correct place on the screen.
    // We want to place it next to its parent if possible so that we don't
    // block the parent and it doesn't block the screen
    // otherwise we want to position it in the middle of the screen.
    
    // get the bounds of the parent, so we can position the dialog from it
    Rectangle parentRect = getParent().getBounds();
    
    // get the dialog's preferred size
    Dimension preferredSize = getPreferredSize();
      
    // get the screen size
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    
    // if we're beyond the width of the screen then we try and position
    // it in the middle of the screen.
    if (((parentRect.x + parentRect.width + preferredSize.width) < screenSize.width) && ((parentRect.y) < screenSize.height))
      setBounds(parentRect.x + parentRect.width, parentRect.y, preferredSize.width, preferredSize.height);
    else
      setBounds((screenSize.width - preferredSize.width) / 2, (screenSize.height - preferredSize.height) / 2, preferredSize.width, preferredSize.height);

    // The dialog shows itself here, so constructing it is enough to display it.
    setVisible(true);
    
    // make sure the OK button has the input focus so the user can accept the dialog.
    okButton.requestFocus();
    
  } // end initComponents()
  
  // Override getPreferredSize() to return a large enough size.
  public Dimension getPreferredSize()
  {
    // The size comes entirely from resources and ignores the layout's own preferred size.
    return new Dimension(bundle.getInt("GROUP_CONTENT_DLG_WIDTH"), bundle.getInt("GROUP_CONTENT_DLG_HEIGHT"));
    
  } // end getPreferredSize().

  protected void closeDialog(ActionEvent event)
  {
    setVisible(false);
  } // end closeDialog( )

  protected void removeContentListener(GroupContentEvent event)
  {
    GroupContentGetter ctntGetterApi = (GroupContentGetter)event.getSource();
    // The event's source is the getter that delivered it, so no reference to the getter needs to
    // be stored.
    ctntGetterApi.removeGroupContentListener(contentListener);
    
  } // end removeContentListener( )

  public GroupContentDialog(Frame parentFrame, STSession session, STGroup group)
  {
    // false makes the dialog modeless, so the constructor returns and the query below still runs
    // after the dialog is shown.
    super(parentFrame, false);

    LookupService lookupService = (LookupService)session.getCompApi("Lookup");

    // Bundle resources
    ResourceLoaderService rls = (ResourceLoaderService)session.getCompApi("Resource loader");
    bundle = rls.getBundle("properties/commui");

    Debug.assert_(lookupService != null);

    // get the group content getter
    GroupContentGetter ctntGetterApi = lookupService.createGroupContentGetter();

    // create the new listener for this service
    contentListener = new GroupContentDialogListener(this);
    // The listener is registered before the query is issued, so a quick reply cannot be missed.
    ctntGetterApi.addGroupContentListener(contentListener);

    initComponents(group.getName());
    
    // now that we've added all the listeners, we can finally execute the command
    // to retrieve the group content
    ctntGetterApi.queryGroupContent(group);

  } // end GroupContentDialog constructor


  protected void addGroupMembers(GroupContentEvent event)
  {
     /** Add the list of given group members to the UI list. */
 
     // first find out which group this content lists
     STGroup group = event.getGroup();

     // then get the content of the group
     STObject[] content = event.getGroupContent();

     // now add each of the names to the list
     for (int i = 0; i < content.length; i++)
     {
        // Names are appended in the order the event supplies them.
        String gcStr = content[i].getName();
        memberList.add(gcStr);
     } // end for

     // now un-register ourselves as a listener since there is no more 
     // information coming
     GroupContentGetter ctntGetterApi = (GroupContentGetter)event.getSource();
     // After the first content event this dialog hears nothing more from the getter.
     ctntGetterApi.removeGroupContentListener(contentListener);
   } // end addGroupMembers( ) 
  
    // Override getInsets() to add size to the side and bottom so the dialog will
    // look good with its default widgets.
    public Insets getInsets()
    {
      Insets in = super.getInsets();
      
      // Each side gets 10 pixels beyond the window's own insets.
      return new Insets(in.top + 10, in.left + 10, in.bottom + 10, in.right + 10);
      
    } // end getInsets().
  
} // end GroupContentDialog
