/*
 * Turns user actions on a contact tree's selected nodes into chats, conferences, announcements,
 * file transfers, removals and popup-menu states. The constructor stores the model and resource
 * bundle in static fields of STTreeControllerUtil, which the expand, collapse, delete and
 * group-online helpers read. A controller must therefore be built before those helpers run, and
 * the most recently built controller's model is the one they use. Selections arrive as Vectors of
 * AwarenessNode. The chat and file actions first narrow them to online users before calling the
 * chat or component APIs.
 */
package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.announcementui.AnnouncementUI;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.awarenessui.AwarenessViewController;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.ImageResources;
import com.pelrara.sametime.filetransferui.FileTransferUI;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeNode;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

public class STTreeController extends AwarenessViewController {

  public STTreeController(AwarenessModel model) {
    super(model);
    // Static assignment: every controller built overwrites the model and bundle shared by all
    // STTreeControllerUtil calls.
    STTreeControllerUtil.m_model = (STTreeModel) model;
    STTreeControllerUtil.m_resource = m_resource;
  }


  public void createMessage(Vector nodes) {

    // A null result ends the action with nothing opened; an empty one falls through both size
    // checks with the same outcome.
    Vector onlineNodes = getOnlineUsers(nodes);

    if (onlineNodes == null) {
      return;
    }

    if (onlineNodes.size() == 1) {
      STUser stuser = (STUser) ((AwarenessNode) onlineNodes.firstElement()).getKey();

      m_chat.create1On1ChatById(stuser);
    } else if (onlineNodes.size() > 1) {
      STBoolean externalFound = new STBoolean(false);

      onlineNodes = getOnlineUsers(nodes, true, externalFound);

      if (onlineNodes.size() == 1) {
        STUser user = (STUser) ((AwarenessNode) onlineNodes.firstElement()).getKey();

        m_chat.create1On1ChatById(user);
      } else if (onlineNodes.size() > 1) {
        openConference(onlineNodes);
      }

      // externalFound is set by the second lookup; the alert is shown after any chat has been
      // started, and can still appear when no chat was opened.
      if (externalFound.getValue()) {
        Image image = ImageResources.getInstance().getImage("images/alert.gif");
        UbqDialog ubqdialog = new UbqDialog(getMainFrame(), m_resource.getString("SAMETIME_TITLE"),
            m_resource.formatStringArray("NON_ST_USERS_IN_CHAT"),
            m_resource.formatStringArray("BTN_LBL_OK"));

        ubqdialog.setImage(image);

        ubqdialog.setVisible(true);
      }
    }
  }

  /**
   * Recipients are built in selection order: shortcut groups go in as group objects, other
   * selected groups are expanded into their users, then individually selected users follow.
   * Vector.contains uses equals, so a user who is both in a selected group and selected on their
   * own is added once.
   */
  public void createAnnouncement(Vector nodes) {
    Vector recipients = new Vector();

    STTreeGroup[] astreegroup = ((STTreeModel) m_model).getSelectedGroups(nodes);

    for (int i = 0; i < astreegroup.length; i++) {
      STTreeGroup sttreegroup = astreegroup[i];

      if (sttreegroup.isShortcut()) {
        recipients.addElement(sttreegroup);
        continue;
      }

      STUser astuser[] = ((STTreeModel) m_model).getUsersInGroup(sttreegroup);

      for (int j = 0; j < astuser.length; j++) {
        // The cast requires every member of a group to be an STWatchedUser; any other STUser
        // throws ClassCastException.
        STUserStatus stuserstatus = ((STWatchedUser) astuser[j]).getStatus();

        // Users whose status is 0 or 128, and external users, are left out; the same test applies
        // to individually selected users below.
        if (!stuserstatus.isStatus((short) 0) && !stuserstatus.isStatus((short) 128)
            && !astuser[j].isExternalUser() && !recipients.contains(astuser[j])) {
          recipients.addElement(astuser[j]);
        }
      }

    }

    STWatchedUser astwateduser[] = ((STTreeModel) m_model).getSelectedUsers(nodes);

    for (int k = 0; k < astwateduser.length; k++) {
      STUserStatus userStatus = astwateduser[k].getStatus();

      if (!userStatus.isStatus((short) 0) && !userStatus.isStatus((short) 128)
          && !astwateduser[k].isExternalUser() && !recipients.contains(astwateduser[k])) {
        recipients.addElement(astwateduser[k]);
      }
    }

    // An empty selection still calls sendAnnouncement, with a zero-length array.
    STObject astobject[] = new STObject[recipients.size()];

    recipients.copyInto(astobject);

    ((AnnouncementUI) m_model.getSession().getCompApi(
        "com.pelrara.sametime.announcementui.AnnouncementUIComp")).sendAnnouncement(astobject);
  }

  protected void createFileTransfer(Vector nodes) {
    // Only a selection that leaves exactly one online node starts a transfer; zero or several
    // nodes do nothing, and the external-user flag is created and discarded.
    Vector onlineNodes = getOnlineUsers(nodes, true, new STBoolean(false));

    if (onlineNodes.size() == 1) {
      STUser stuser = (STUser) ((AwarenessNode) onlineNodes.firstElement()).getKey();

      ((FileTransferUI) m_model.getSession().getCompApi(
          "com.pelrara.sametime.filetransferui.FileTransferUIComp")).sendFile(stuser);
    }
  }

  public void removeSelectedNodes(Vector vector) {
    STTreeControllerUtil.removeSelectedNodes(vector);
  }

  protected void handleNodeExpanded(TreeNode treenode) {
    STTreeControllerUtil.nodeExpanded(treenode);
  }

  protected void handleNodeCollapsed(TreeNode treenode) {
    STTreeControllerUtil.nodeCollapsed(treenode);
  }

  /**
   * Group nodes are ignored; a user node goes through createMessage as a one-element selection.
   */
  public void nodeDoubleClicked(TreeNode treenode) {
    if (m_model.isGroup((ModelNode) treenode)) {
      return;
    }

    Vector nodes = new Vector();

    nodes.addElement(treenode);

    createMessage(nodes);
  }

  public void deletePressed(Vector vector) {
    STTreeControllerUtil.deletePressed(vector, this.m_deleteEnabled);
  }

  public void enablePopupItems(Vector vector) {
    if (vector.size() == 1) {
      enablePopupItemsForNode((AwarenessNode) vector.firstElement());
    } else {
      enablePopupItemsForNodes(vector);
    }
  }

  /**
   * The conference title is formatted from the local user's name. The user list is drawn again
   * from the nodes with the flag, so externalFound here reflects this lookup, not the caller's.
   */
  private void openConference(Vector nodes) {
    String myName = m_commService.getLogin().getMyUserInstance().getName();

    String invitation = m_resource.getString("PLEASE_JOIN_THIS_CHAT");

    String title = m_resource.formatString("'S_CONFERENCE", myName);

    STBoolean externalFound = new STBoolean(false);

    STUser astuser[] = m_model.getUsersFromNodes(nodes, true, externalFound);

    m_chat.createConferenceChat(title, invitation, true, astuser);

    if (externalFound.getValue()) {
      Image image = ImageResources.getInstance().getImage("images/alert.gif");
      UbqDialog ubqdialog = new UbqDialog(getMainFrame(), m_resource.getString("SAMETIME_TITLE"),
          m_resource.formatStringArray("NON_ST_USERS_IN_CHAT"),
          m_resource.formatStringArray("BTN_LBL_OK"));

      ubqdialog.setImage(image);

      ubqdialog.setVisible(true);
    }
  }

  protected void startPhoneCall(Vector vector) {
  }

  /**
   * The menu is rebuilt from scratch on each call, with the message item always first. When
   * deletion is enabled, the remove item appears for groups and for users whose parent node's key
   * is an STPrivateGroup.
   */
  protected void enablePopupItemsForNode(AwarenessNode awarenessnode) {
    m_popup.removeAll();

    m_popup.add(m_message);

    boolean onlineFound = true;

    if (m_model.isGroup(awarenessnode)) {
      if (this.m_deleteEnabled) {
        m_popup.add(m_separator);
        m_popup.add(m_remove);
      }
      onlineFound = STTreeControllerUtil.doesGroupContainOnlineUsers(awarenessnode);
    } else {
      // getParent is cast and dereferenced, so a user node must have a parent.
      if (((AwarenessNode) awarenessnode.getParent()).getKey() instanceof STPrivateGroup) {
        if (this.m_deleteEnabled) {
          m_popup.add(m_separator);
          m_popup.add(m_remove);
        }
      }
      onlineFound = awarenessnode.isOnline();
    }
    // For a group, onlineFound is true when any child is online, external or not; for a user, it
    // is that user's own online state.
    m_message.setEnabled(onlineFound && this.m_messageEnabled);
  }

  protected void enablePopupItemsForNodes(Vector vector) {
    m_popup.removeAll();

    m_popup.add(m_message);

    // A group with online users keeps the flag set for later groups; an online internal user
    // stops the loop with the flag set.
    boolean onlineFound = false;

    Enumeration enumeration = vector.elements();

    while (enumeration.hasMoreElements()) {
      AwarenessNode awarenessnode = (AwarenessNode) enumeration.nextElement();

      if (m_model.isGroup(awarenessnode)) {
        onlineFound = onlineFound || STTreeControllerUtil.doesGroupContainOnlineUsers(awarenessnode);
      } else if (awarenessnode.isOnline()) {
        STUser stuser = (STUser) awarenessnode.getKey();

        // Online external users alone do not enable the message item.

        if (!stuser.isExternalUser()) {
          onlineFound = true;

          break;
        }
      }

    }

    m_message.setEnabled(onlineFound && this.m_messageEnabled);

    // Unlike the single-node case, the remove item is offered for any multi-node selection while
    // deletion is enabled, whatever the node types.
    if (m_deleteEnabled) {
      m_popup.add(m_separator);
      m_popup.add(m_remove);
    }
  }
}
