package com.pelrara.sametime.chatui.conf;

import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.awarenessui.ChatController;
import com.pelrara.sametime.chatui.AddToListListener;
import com.pelrara.sametime.chatui.ChatFactory;
import com.pelrara.sametime.chatui.ChatUI;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Conference-specific popup for the participant list, adding nickname editing and add-to-list
 * items that go to the factory's AddToListListener.
 */
public class ConfController extends ChatController {

  private ChatFactory  m_factory;
  private MenuItem     m_addToList;
  private MenuItem     m_editNickname;
  
  // Resources
  private STBundle     m_res;

  // Methods
  public ConfController(STSession session, AwarenessModel model) {
    super(model);
    // get the Chat UI component
    m_factory = ((ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp")).getChatFactory();
  }


  /**
   * Builds the two extra items before the base items; the item labels are also the strings
   * actionPerformed compares against.
   */
  protected void  createMenuItems() {
     //cache resource bundle for menu items
     m_res = ((ResourceLoaderService)m_model.getSession().getCompApi(
              "com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle("properties/chatui");

     m_addToList = new MenuItem(m_res.getString("MENUITEM_ADD_TO_LIST"));
     m_editNickname = new MenuItem(m_res.getString("MENU_EDIT"));
    
     // Called after the extra items exist, so any base setup that touches the menu finds them
     // built.
     super.createMenuItems ();
  }	

   // Enable the popup menu items based on which and how many nodes are selected
  public void enablePopupItems(Vector nodes) {
    // True as soon as any selected node is offline, which disables messaging for the whole
    // selection.
    boolean bOneUserNotOnline = false;
    for (Enumeration e = nodes.elements(); e.hasMoreElements(); ) {
      AwarenessNode node = (AwarenessNode)e.nextElement();
      if (!node.isOnline()){
        bOneUserNotOnline = true;
        break;
      }
    }
    
    // The popup is rebuilt from scratch on every call, so items appear in the order they are added
    // below.
    m_popup.removeAll();
    
    m_popup.add(m_message);

    // The phone item is shown only when a phone service id is set, and is enabled only when at
    // least one node is selected.
    if(m_phoneServiceId != null) {
       m_popup.add(m_startPhoneCall);
       m_startPhoneCall.setEnabled(nodes.size() > 0);
    }

    //the list items are only shown when the embedding application
    //provides an add-to-list listener
    if (m_factory.getAddToListListener() != null) {

      m_popup.addSeparator();
      m_popup.add(m_editNickname);
      m_popup.add(m_addToList);
    }

    if (m_deleteEnabled) {
      m_popup.add(m_separator);
      m_popup.add(m_remove);
    }

    // you can't message offline users in conferencing
    m_message.setEnabled(!bOneUserNotOnline && m_messageEnabled);
  }
  

   // Handle menu item events
  public void actionPerformed(ActionEvent evt) {

    // Only events from the popup itself are handled; events from any other source are ignored,
    // including the base handling.
    if (evt.getSource() == m_popup) {
      String command = evt.getActionCommand();
      // check which menu item was selected
      if (command == m_res.getString("MENUITEM_ADD_TO_LIST")) {
        handleAddToList(m_model.getUsersFromNodes(m_selectedNodes));
      } else if(command == m_res.getString("MENU_EDIT")) {
        handleEditNickname(m_model.getUsersFromNodes(m_selectedNodes));
      } else 
      super.actionPerformed(evt);
    }
  }
  
    
  protected void handleAddToList (STUser[] sel) {
	AddToListListener li = m_factory.getAddToListListener();
	if (li != null) li.addToList(sel);
  }
	
  protected void handleEditNickname(STUser[] sel) {
	AddToListListener li = m_factory.getAddToListListener();
	// Only the first selected user is edited; an empty selection does nothing.
	if(li != null && sel.length > 0) li.editNickname(sel[0]);
  }
}
