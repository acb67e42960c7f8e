/*
 * Builds the popup menu for a conference's plain people list, placing an add-to-list item beside
 * the inherited chat and optional items. initialize loads the chatui bundle and creates that item
 * before the superclass setup runs. enablePopupItems rebuilds the menu each time it is called and
 * disables chat when any selected node is offline. Choosing add-to-list turns the selected nodes
 * into users and hands them to the chat factory's AddToListListener, if one is set.
 */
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

public class ConfController extends ChatController
{
  private MenuItem addToListItem;
  private STBundle bundle;
  private ChatFactory chatFactory;

  public void enablePopupItems(Vector nodes)
  {
    // Stops at the first offline node; an empty vector leaves the flag false, so chatEnabled alone
    // decides the chat item.
    boolean hasOfflineNode = false;
    Enumeration enumeration = nodes.elements();
    while (enumeration.hasMoreElements())
    {
      AwarenessNode node = (AwarenessNode)enumeration.nextElement();
      if (!node.isOnline())
      {
        hasOfflineNode = true;
        break;
      }
    }

    this.popupMenu.removeAll();
    this.popupMenu.add(this.chatItem);
    // The add-to-list item appears only when the factory has a listener to receive the users.
    if (this.chatFactory.getAddToListListener() != null)
      this.popupMenu.add(this.addToListItem);

    if (this.showOptionalItems)
    {
      this.popupMenu.add(this.firstOptionalItem);
      this.popupMenu.add(this.secondOptionalItem);
    }

    this.chatItem.setEnabled((!hasOfflineNode) && (this.chatEnabled));
  }

  @Override
  protected void initialize()
  {
    ResourceLoaderService resourceLoader = (ResourceLoaderService)this.awarenessModel.getSession().getCompApi("Resource loader");

    this.bundle = resourceLoader.getBundle("properties/chatui");

    this.addToListItem = new MenuItem(this.bundle.getString("MENUITEM_ADD_TO_LIST"));

    super.initialize();
  }

  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == this.popupMenu)
    {
      // Other popup commands fall through to the inherited handling, and events from any other
      // source are ignored.
      if (event.getActionCommand() == this.bundle.getString("MENUITEM_ADD_TO_LIST"))
        addUsersToList(this.awarenessModel.getUsersFromNodes(this.selectedNodes));
      else
        super.actionPerformed(event);
    }
  }

  public ConfController(STSession session, AwarenessModel model)
  {
    super(model);
    this.chatFactory = ((ChatUI)session.getCompApi("CHAT Manager")).getChatFactory();
  }

  /**
   * A null listener makes this a no-op, matching the check that hides the menu item.
   */
  protected void addUsersToList(STUser[] users)
  {
    AddToListListener listener = this.chatFactory.getAddToListListener();
    if (listener != null)
      listener.addToList(users);
  }
}
