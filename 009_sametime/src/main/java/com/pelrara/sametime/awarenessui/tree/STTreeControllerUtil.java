/*
 * Static helpers for the tree controller: removing selected users and groups, recording group
 * expansion, and testing or counting online children. They work on the static m_model and
 * m_resource, which stay null until an STTreeController constructor assigns them, so every call
 * here depends on one having been built. Removal splits users by parent group, skips public-group
 * users and reports them in an alert dialog.
 */
package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.ImageResources;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Frame;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class STTreeControllerUtil {

  static STTreeModel m_model;

  static STBundle m_resource;

  static final void removeSelectedNodes(Vector nodes) {

    // publicUserFound marks a public-group user in the selection and userQueued a user queued for removal;
    // together they choose the alert text.
    boolean publicUserFound = false;
    boolean userQueued = false;
    // Maps each non-public parent group to the Vector of its selected user nodes, so users are
    // removed with one removeUsers call per group.
    Hashtable nodesByGroup = new Hashtable();

    Enumeration enumeration = nodes.elements();

    while (enumeration.hasMoreElements()) {
      AwarenessNode awarenessnode = (AwarenessNode) enumeration.nextElement();

      if (m_model.isGroup(awarenessnode)) {
        continue;
      }

      STTreeGroup sttreegroup = (STTreeGroup) awarenessnode.getParent().getKey();

      if (sttreegroup instanceof STPublicGroup) {
        publicUserFound = true;

        continue;
      }

      // The Vector is put back after each add; that put is what stores a newly created Vector, and
      // repeats for an existing one are harmless.
      Vector groupNodes = (Vector) nodesByGroup.get(sttreegroup);

      if (groupNodes == null) {
        groupNodes = new Vector();
      }

      userQueued = true;
      groupNodes.addElement(awarenessnode);
      nodesByGroup.put(sttreegroup, groupNodes);
    }

    // Hashtable key order is unspecified, so groups are processed in no fixed order relative to
    // the selection.
    enumeration = nodesByGroup.keys();

    while (enumeration.hasMoreElements()) {
      STTreeGroup group = (STTreeGroup) enumeration.nextElement();

      Vector groupNodes = (Vector) nodesByGroup.get(group);

      STUser astuser[] = m_model.getUsersFromNodes(groupNodes);

      STWatchedUser astwateduser[] = new STWatchedUser[astuser.length];

      for (int i = 0; i < astuser.length; i++) {
        astwateduser[i] = (STWatchedUser) astuser[i];
      }

      m_model.removeUsers(astwateduser, group);
    }

    // Selected groups are removed after their users, in a separate step; the group nodes skipped
    // in the first loop are handled here.
    STTreeGroup astreegroup[] = m_model.getSelectedGroups(nodes);

    m_model.removeGroups(astreegroup, true);

    // Example: selecting one public-group user alone shows REMOVE_PUBLIC_USERS. Adding one
    // private-group user to the selection removes that user and shows REMOVE_PUBLIC_USERS_ALSO.
    if (publicUserFound) {
      String alertKey = "REMOVE_PUBLIC_USERS";

      if (userQueued) {
        alertKey = "REMOVE_PUBLIC_USERS_ALSO";
      }

      Image image = ImageResources.getInstance().getImage("images/alert.gif");
      UbqDialog ubqdialog = new UbqDialog(STTreeControllerUtil.getMainFrame(), m_resource
          .getString("SAMETIME_TITLE"), m_resource.formatStringArray(alertKey), m_resource
          .formatStringArray("BTN_LBL_OK"));

      ubqdialog.setImage(image);

      ubqdialog.setVisible(true);
    }
  }

  static final void nodeExpanded(TreeNode treenode) {
    ModelNode modelnode = (ModelNode) treenode;

    // Only group nodes have their expanded state recorded, as true here and as false on collapse.
    if (!m_model.isGroup(modelnode)) {
      return;
    } else {
      m_model.changeGroupState(true, modelnode);

      return;
    }
  }

  static final void nodeCollapsed(TreeNode treenode) {
    ModelNode modelnode = (ModelNode) treenode;

    if (!m_model.isGroup(modelnode)) {
      return;
    } else {
      m_model.changeGroupState(false, modelnode);

      return;
    }
  }

  static final void deletePressed(Vector nodes, boolean deleteEnabled) {

    if (!deleteEnabled) {
      return;
    } else {
      removeSelectedNodes(nodes);

      return;
    }
  }

  /**
   * A null child array counts as no online users; any online child, external or not, returns true.
   */
  static final boolean doesGroupContainOnlineUsers(AwarenessNode awarenessnode) {

    AwarenessNode ae[] = m_model.getChilds(awarenessnode);

    if (ae == null) {
      return false;
    }

    for (int i = 0; i < ae.length; i++) {
      if (ae[i].isOnline()) {
        return true;
      }
    }

    return false;
  }

  static final int numOfOnlineUsersInGroup(AwarenessNode awarenessnode) {

    int count = 0;

    AwarenessNode ae[] = m_model.getChilds(awarenessnode);

    if (ae == null) {
      return 0;
    }

    for (int j = 0; j < ae.length; j++) {
      if (ae[j].isOnline()) {
        count++;
      }
    }

    return count;
  }

  static final int numOfOnlineExternalUsersInGroup(AwarenessNode awarenessnode) {

    int count = 0;

    AwarenessNode ae[] = m_model.getChilds(awarenessnode);

    if (ae == null) {
      return 0;
    }

    for (int j = 0; j < ae.length; j++) {
      // Each online child's key is cast to STUser, so an online child keyed by anything else
      // throws ClassCastException.
      if (ae[j].isOnline() && ((STUser) ae[j].getKey()).isExternalUser()) {
        count++;
      }
    }

    return count;
  }

  static Frame getMainFrame() {

    // When the session has no main frame, a new unshown Frame is made on every call to own the
    // dialog.
    Frame frame = (Frame) m_model.getSession().getSessionProperty("mainFrame");

    if (frame == null) {
      frame = new Frame();
    }

    return frame;
  }
}
