package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.awarenessui.AwarenessViewEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.tree.EmptyNode;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeEvent;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.names.NamesEvent;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The tree model for the Presence Tree View.
 * <p>
 * The top level nodes are the private and public groups, their children
 * are the users watched in these groups.
 */
public class AwarenessTreeModel extends AwarenessModel implements AttributeListener {
   /**
    * Maps a user that was just added to the server to the Vector of private group nodes it must
    * appear in; its nodes are created when its first status arrives, and the entry is then
    * removed.
    */
   private Hashtable nodesByUser = new Hashtable();
   private String privateEmptyText, publicEmptyText;
   /**
    * Set by addUsersToGroup while it edits nodesByUser; userStatusChanged waits on this monitor
    * until it is cleared.
    */
   private boolean busy = false;

   public AwarenessTreeModel(STSession loginSession) {
      super(loginSession);

      publicEmptyText = bundle.getString("PUBLIC_EMPTY_NODE");
      privateEmptyText = bundle.getString("PRIVATE_EMPTY_NODE");
   }


   /**
    * Get the top level groups (private or public) of the specified type.
    * @param ALL_GROUPS_OR_OTHERS the type of groups to query: 0 for all groups,
    * 1 for private groups only, 2 for public groups only.
    * @return the array of top level groups. It will be null if no entries
    * where found.
    */
   public STTreeGroup[] getGroupsOfType(int ALL_GROUPS_OR_OTHERS) {
      STTreeGroup[]           all = getNonEmptyGroups();
      Vector                  vector;

      // With type 0, or when there are no groups, the result of getNonEmptyGroups is returned as
      // it is, possibly null.
      if(ALL_GROUPS_OR_OTHERS == 0 || all == null) return(all);

      vector = new Vector();

      // Scan all the groups and select only the ones of the specified type
      for(int i = 0; i < all.length; i++) {
         // A shortcut group counts as public (2); any other group counts as private (1).
         int  type = (all[i].isShortcut() == true ? 2 : 1);

         if(type == ALL_GROUPS_OR_OTHERS) vector.addElement(all[i]);
      }

      // An empty selection gives null, not an empty array, the same as getNonEmptyGroups.
      if(vector.size() == 0) return(null);

      all = new STTreeGroup[vector.size()];
      vector.copyInto(all);
      return(all);
   }


   /**
    * Add groups to the tree model.
    * A NodesInserted event will be fired for the added groups.
    * Public groups are added to the watch list.
    * If there are any users specified in the private groups, they are also added.
    */
   public synchronized void addGroups(STTreeGroup[] groups) {
      Vector                  publicGroups, okGroups;

      publicGroups = new Vector();
      okGroups = new Vector();

      for(int i = 0; i < groups.length; i++) {
         //  Check if group already exists...
         if((AwarenessNode)findGroupNode((ModelNode)getRoot(), groups[i]) != null) {
            fireViewEvent(new STTreeEvent(21, this, new STTreeGroup[] { groups[i] }, -2147482368));
         }
         else {
            // Create and add the group node to the tree
            insertNode(createGroupNode(groups[i]));

            // Public groups are watched as a whole, so their users arrive through status events.
            // The users of a private group are added one by one.
            if(groups[i].isShortcut() == true)
               publicGroups.addElement(groups[i]);
            else {
               // Add users in private groups to the tree
               STUser[] users = ((STPrivateGroup)groups[i]).getUsersInGroup();

               if(users != null && users.length > 0)
                  addUsersToGroup(users, groups[i]);
            }

            okGroups.addElement(groups[i]);
         }
      }

      if(publicGroups.size() > 0) {
         STObject[] wrappedGroups = new STObject[publicGroups.size()];
         publicGroups.copyInto(wrappedGroups);
         // The watch list is updated once, for all new public groups together.
         watchList.addItems(wrappedGroups);
      }

      if(okGroups.size() > 0) {
         STTreeGroup[] added = new STTreeGroup[okGroups.size()];
         okGroups.copyInto(added);
         fireViewEvent(new STTreeEvent(20, this, added));
      }
   }


   /**
    * Removes groups from the tree model.
    * Public groups are removed from the watch list, and so are the users of
    * a removed private group that are in no other private group.
    * @param fireEvent whether the listeners are notified of the removed groups.
    */
   public synchronized void removeGroups(STTreeGroup[] toRemove, boolean fireEvent) {
      Vector                        removedGroups, removeFromServer, groupNodes;
      Vector                        privateUsers;

      removedGroups = new Vector();
      removeFromServer = new Vector();
      privateUsers = new Vector();
      groupNodes = new Vector();

      // Scan each group
      for(int i = 0; i < toRemove.length; i++) {
         AwarenessNode node = (AwarenessNode)findGroupNode((ModelNode)getRoot(), toRemove[i]);

         if(node == null)
            Debug.println("removeGroup - group does not exists");
         else {
            // Remove the user nodes from the tree
            ModelNode[] children = new ModelNode[((ModelNode)node).getUnfilteredChilds().size()];
            ((ModelNode)node).getUnfilteredChilds().copyInto(children);
            // User nodes are removed before the reference check, so findUserNodes below no longer
            // sees the entries of this group.
            removeNodes(children);

            if(toRemove[i].isShortcut() == false) {
               // If there was no more references in private groups then remove this user from the server.
               for(int j = 0; j < children.length; j++) {
                  STUser              user = (STUser)children[j].getKey();
                  // A search for the first match is enough: one remaining entry in another private
                  // group keeps the user on the server.
                  if(findUserNodes(user, true, 1).size() == 0)
                     privateUsers.addElement(user);
               }
            }
            else
               removeFromServer.addElement(toRemove[i]);

            removedGroups.addElement(toRemove[i]);
            groupNodes.addElement(node);
         }
      }

      if(removeFromServer.size() > 0) {
         STObject[] objects = new STObject[removeFromServer.size()];
         removeFromServer.copyInto(objects);
         watchList.removeItems(objects);
      }

      if(privateUsers.size() > 0) {
         STObject[] objects = new STObject[privateUsers.size()];
         privateUsers.copyInto(objects);
         watchList.removeItems(objects);
      }

      // Group nodes are removed only after their children and the server update.
      if(groupNodes.size() > 0) {
         ModelNode[] children = new ModelNode[groupNodes.size()];
         groupNodes.copyInto(children);
         removeNodes(children);
      }

      if(removedGroups.size() > 0) {
         STTreeGroup[]            removed = new STTreeGroup[removedGroups.size()];
         removedGroups.copyInto(removed);
         // reset passes false, so clearing the tree does not report each group as removed.
         if(fireEvent)
            fireViewEvent(new STTreeEvent(22, this, removed));
      }
   }


   /**
    * Remove all the groups from the tree.
    * The listeners are not notified of the removed groups.
    */
   public void reset() {
      STTreeGroup[]    groups = getNonEmptyGroups();
      if(groups != null)
         removeGroups(groups, false);
   }


   public boolean isPublicGroupNode(TreeNode node) {
      return (((ModelNode)node).getKey() instanceof STPublicGroup);
   }


   /**
    * Show only the online users, or all users, by setting or clearing the tree filter.
    */
   public void showOnlineOnly(boolean b) {
      onlineOnly = b;

      // The filter decides which children appear in the visible lists; null shows all users.
      if(onlineOnly)
         setFilter(new STTreeFilter());
      else
         setFilter(null);
   }


   /**
    * Called when the status of watched users changed.
    * The nodes of these users are updated and, when only online users
    * are shown, added to or removed from their groups.
    * The listeners are notified of the changes.
    */
   public void userStatusChanged(StatusEvent ev) {
      STWatchedUser[]         wusers = ev.getWatchedUsers();
      Vector                  addedUsers, removedNodes, onlineUsers, changedNodes, insertedNodes;
      Vector                  parentsToCollapse, parentsToRefresh;
      ModelNode               parent;
      // Per-event count of visible children for each group key. Nodes are only inserted at the end
      // of the event, so the live child lists lag behind; this table holds the counts as they will
      // be.
      Hashtable               childEntryCount = new Hashtable();

      addedUsers = new Vector();
      onlineUsers = new Vector();
      removedNodes = new Vector();
      changedNodes = new Vector();
      insertedNodes = new Vector();
      parentsToRefresh = new Vector();
      parentsToCollapse = new Vector();
      parent = null;

      // Scan each user for which the status has changed
      for(int i = 0; i < wusers.length; i++) {
         STTreeGroup          wgroup = (STTreeGroup)wusers[i].getGroup();
         boolean              shortcutUser = (wgroup == null ? false : true);
         Vector               nodes;
         boolean              modifStatus;

         if(shortcutUser) {
            nodes = new Vector();

            // for now ignore the case where there is multiple entries for the
            //   same user in a group
            parent = (AwarenessNode)findGroupNode((ModelNode)getRoot(), wgroup);

            if(parent == null) {
               Debug.println("Can't add user - public group to add to is unknown");
               continue;
            }

            AwarenessNode  node = (AwarenessNode)findUserNode(parent, wusers[i]);

            if(node != null) nodes.addElement(node);
         }
         else
            nodes = findUserNodes(wusers[i], false, 1);

         // A status type of 0 is treated as offline, here and in serviceUnavailable.
         modifStatus = (wusers[i].getStatus().getStatusType() == 0) ?
             false : true;

         // Update the existing nodes of the user
         if(nodes.size() != 0) {
            Enumeration       en = nodes.elements();

            while(en.hasMoreElements()) {
               AwarenessNode  node = (AwarenessNode)en.nextElement();
               boolean        wasOnline;

               parent = (AwarenessNode)node.getParent();
               wasOnline = node.isOnline();

               node.setStatus(wusers[i].getStatus());
               node.setIcon(getUserIcon(wusers[i]));
               node.setKey(wusers[i]);

               // If filtering is off for a private user, or the user
               //   stays online or offline, only the node is updated
               if((isShowOnlineOnly() == false && shortcutUser == false) ||
                  wasOnline == node.isOnline())
               {
                  changedNodes.addElement(node);
                  onlineUsers.addElement(node);
                  continue;
               }

               if(node.isOnline()) {
                  // User did come online and so must be added to this group
                  if(isShowOnlineOnly() && getChildCount2(parent, childEntryCount) == 0)
                     addGroupNode(parent, false);

                  parent.getChilds().addElement(node);
                  parent.getSortedChilds().addElement(node);
                  sortChildren(parent);

                  Vector         addedNodes = new Vector();
                  addedNodes.addElement(node);

                  fireNodesInserted(addedNodes);
                  onlineUsers.addElement(node);
                  adjustChildCount(parent, childEntryCount, 1);
               }
               else {
                  // User did go offline and so must be removed from this group
                  // Check if the user was the last visible child of the group
                  if(isShowOnlineOnly() && getChildCount2(parent, childEntryCount) == 1)
                     parentsToCollapse.addElement(parent);

                  // A node in a public group is removed from the tree. A node in a private group
                  // is kept and only leaves the visible lists.
                  if(shortcutUser) {
                     ModelNode[] lnodes = new ModelNode[1];
                     lnodes[0] = node;
                     removeNodes(lnodes);
                  }
                  else
                     // Save nodes for notification
                     removedNodes.addElement(node);

                  onlineUsers.addElement(node);
                  adjustChildCount(parent, childEntryCount, -1);

                  // When filtering, an offline private user is taken out of both child lists so it
                  // is hidden without losing its node.
                  if(isShowOnlineOnly() && shortcutUser == false) {
                     boolean     ok1, ok2;

                     ok1 = parent.getChilds().removeElement(node);
                     ok2 = parent.getSortedChilds().removeElement(node);

                     if(ok1 == false || ok2 == false) Debug.println(3, "could not remove child node when went offline");
                  }
               }
            }
         }
         else if(shortcutUser) {
            // A public group user that comes in offline gets no node; only users that are not
            // offline are added.
            if(modifStatus) {
               // A user of the public group that is not in the tree yet
               // is not offline, so add it to the group
               ModelNode         node = createNode(wusers[i]);

               node.setParent(parent);
               addedUsers.addElement(node);
               onlineUsers.addElement(node);

               if(isShowOnlineOnly() && getChildCount2(parent, childEntryCount) == 0)
                   addGroupNode(parent, false);

               adjustChildCount(parent, childEntryCount, 1);
            }
         }
         else {
            // The user is not in the tree yet: create its nodes in the private
            // groups recorded when it was added to the server.
            // Wait while addUsersToGroup is updating these records.
            synchronized(this) {
               // Wait if needed
               try {
                  while(busy) this.wait(1000);
               }
               catch(Exception ex) {
                  Debug.println("wait timeout");
               }
            }

            // A user with no entry here was never added through addUsersToGroup, so no group is
            // known to hold its node.
            Vector            parents = (Vector)nodesByUser.get(wusers[i]);

            if(parents != null) {
               // Add user in all the private groups where it was added previously
               Enumeration    en = parents.elements();
               boolean        added = false;

               while(en.hasMoreElements()) {
                  parent = (AwarenessNode)en.nextElement();

                  AwarenessNode     node = createNode(wusers[i]);
                  node.setParent(parent);
                  addedUsers.addElement(node);

                  // A user in several private groups is reported as online only once, from the
                  // first of its new nodes.
                  if(added == false && node.isOnline()) {
                     onlineUsers.addElement(node);
                     added = true;
                  }

                  // A group hidden because it had no online child is shown again when its first
                  // online child is added.
                  if(isShowOnlineOnly() && modifStatus && getChildCount2(parent, childEntryCount) == 0)
                      addGroupNode(parent, false);

                  // An offline user is not counted when only online users are shown
                  if(isShowOnlineOnly() == false || modifStatus)
                     adjustChildCount(parent, childEntryCount, 1);
               }
               // The pending entry is dropped once the nodes exist, so a later status change
               // updates these nodes rather than creating duplicates.
               nodesByUser.remove(wusers[i]);
            }
            else
               Debug.println("Can't add user - private group to add to is unknown");
         }
      }

      if(addedUsers.size() > 0) {
         insertNodes(addedUsers);
         STUser[]       users = nodesToSTuser(addedUsers);

         for(int i = 0; i < users.length; i++) {
            // This relies on users[i] belonging to the node at index i of addedUsers. Only users
            // added to private groups are reported to the listeners here.
            STTreeGroup       wgroup = (STTreeGroup)((AwarenessNode)addedUsers.elementAt(i)).getParent().getKey();

            if(wgroup.isShortcut() == false) {
               fireViewEvent(new STTreeEvent(1, this, new STUser[] { users[i] }, wgroup));
            }
         }
      }

      // When a group collapsed, the root is refreshed and re-sorted so hidden groups leave the
      // visible and sorted lists.
      if(parentsToCollapse.size() > 0 || parentsToRefresh.size() > 0) {
         refreshChildren((ModelNode)getRoot());
         sortChildren((ModelNode)getRoot());
      }

      if(changedNodes.size() > 0) fireNodesChanged(changedNodes);

      if(insertedNodes.size() > 0) fireNodesInserted(insertedNodes);

      // Removals are announced after changes and insertions, and group removals come last, after
      // their children are gone.
      if(removedNodes.size() > 0) fireNodesRemoved(removedNodes);

      if(parentsToCollapse.size() > 0) fireGroupsRemoved(parentsToCollapse);

      if(onlineUsers.size() > 0) {
         STUser[]    users = nodesToSTuser(onlineUsers);
         fireViewEvent(new STTreeEvent(7, this, users, null));
      }
   }


   /**
    * Add users to a private group.
    * Users that are in no private group yet are added to the server and
    * their nodes are created when their status arrives.
    * A NodesInserted event will also be generated.
    */
   public synchronized void addUsersToGroup(STUser[] users, STTreeGroup group) {
      Vector           addedNodes, addUsersToServer;
      Hashtable        childEntryCount;
      ModelNode        parent;

      parent = findGroupNode((ModelNode)getRoot(), group);

      if(parent == null) {
         Debug.println("addUsers - Group does not exist");
         fireViewEvent(new AwarenessViewEvent(2, this, users, -2147482366));
         return;
      }

      if(group.isShortcut()) {
         Debug.println("Cannot add users to a shortcut group");
         fireViewEvent(new AwarenessViewEvent(2, this, users, -2147482364));
         return;
      }

      addedNodes = new Vector();
      childEntryCount = new Hashtable();

      // Scan each user
      addUsersToServer = new Vector();

      for(int i = 0; i < users.length; i++) {
         // Check if user already exists in group
         if(findUserNode(parent, users[i]) != null) {
            STUser[]          addedUser = new STUser[1];
            addedUser[0] = users[i];

            Debug.println("addUsers - user already in group");
            fireViewEvent(new AwarenessViewEvent(2, this, addedUser, -2147482367));
            continue;
         }

         // Find the entries this user already has in any group
         Vector         nodes = findUserNodes(users[i], false, 0);
         // A user with no entries, or with entries only in public groups, counts as not private
         // and must be added to the server.
         boolean        notPrivate = (nodes.size() == 0) ? true : false;

         // Check whether one of these entries is in a private group
         if(notPrivate == false) {
            Enumeration    en = nodes.elements();

            notPrivate = true;
            while(en.hasMoreElements()) {
               ModelNode      tmp = (ModelNode)en.nextElement();
               ModelNode      group_node = (ModelNode)tmp.getParent();

               if(group_node.getKey() instanceof STPrivateGroup) {
                  notPrivate = false;
                  break;
               }
            }
         }

         // A user that is in no private group yet must be added to the server
         if(notPrivate) {
            addUsersToServer.addElement(users[i]);
            continue;
         }
         else {
            // Create a node
            AwarenessNode node = createNode((STWatchedUser)((ModelNode)nodes.elementAt(0)).getKey());

            node.setParent(parent);
            addedNodes.addElement(node);

            // A group hidden for lack of online users reappears when an online user is added to
            // it.
            if(isShowOnlineOnly() && node.isOnline() && getChildCount2(parent, childEntryCount) == 0)
               addGroupNode(parent, false);

            if(isShowOnlineOnly() == false || node.isOnline())
               adjustChildCount(parent, childEntryCount, 1);
         }
      }

      if(addUsersToServer.size() > 0) {
         STUser[]       addedUsersToServer = new STUser[addUsersToServer.size()];
         addUsersToServer.copyInto(addedUsersToServer);
         addUsers(addedUsersToServer);

         // Remember the group of each user so that its node can be created
         //    when its status arrives. The map is shared with the event
         //    thread, so the busy flag guards it.
         for(int i = 0; i < addedUsersToServer.length; i++) {
            boolean        exist = false;
            Vector         parents;

            // Add lock
            synchronized(this) { busy = true; }

            parents = (Vector)nodesByUser.get(addedUsersToServer[i]);

            if(parents != null) {
               Enumeration       en = parents.elements();

               while(en.hasMoreElements()) {
                  AwarenessNode    groupNode = (AwarenessNode)en.nextElement();

                  // Group nodes are matched by key, so the same group is recorded only once for a
                  // user.
                  if(groupNode.getKey().equals(parent.getKey()))
                     exist = true;
               }
            }
            else {
               parents = new Vector();
               nodesByUser.put(addedUsersToServer[i], parents);
            }

            if(exist == false) {
               parents.addElement(parent);
            }

            // Clearing the flag and notifying under the same monitor wakes a userStatusChanged
            // call waiting for this user's groups.
            synchronized(this) {
               busy = false;
               this.notify();
            }
         }
      }

      if(addedNodes.size() > 0) {
         insertNodes(addedNodes);

         STUser[]                addedStUsers = nodesToSTuser(addedNodes);
         fireViewEvent(new STTreeEvent(1, this, addedStUsers, group));
      }
   }


   /**
    * Find the nodes of a user in the top level groups of the specified type
    * (0 for all groups, 1 for private groups, 2 for public groups).
    * If firstOnly is set, the search stops at the first node found.
    */
   private Vector findUserNodes(STUser user, boolean firstOnly, int groupType) {
      Vector         found = new Vector();
      Enumeration    groupEnum = ((ModelNode)getRoot()).getUnfilteredChilds().elements();

      while(groupEnum.hasMoreElements()) {
         ModelNode      groupNode = (ModelNode)groupEnum.nextElement();
         boolean        match = true;

         if(groupType != 0) {
            int   type = (((STTreeGroup)groupNode.getKey()).isShortcut() ? 2 : 1);

            match = (type == groupType);
         }

         if(match) {
            Enumeration    userEnum = groupNode.getUnfilteredChilds().elements();

            while(userEnum.hasMoreElements()) {
               TreeNode       node = (ModelNode)userEnum.nextElement();

               if(isSameUser(user, node.getKey())) {
                  found.addElement(node);

                  if(firstOnly) return(found);
               }
            }
         }
      }

      return(found);
   }


   /**
    * Remove user watcher(s) from a given group
    * A NodesRemoved event will be generated for the removed users.
    */
   public synchronized void removeUsersFromGroup(STWatchedUser[] users, STTreeGroup group) {
      Vector                  removedUsers, removeUsersToServer;
      ModelNode               parent;

      parent = findGroupNode((ModelNode)getRoot(), group);

      if(parent == null) {
         Debug.println("removeUsers - Group does not exist");
         return;
      }

      if(group.isShortcut()) {
         Debug.println("Cannot remove users from a public group");
         return;
      }

      removedUsers = new Vector();
      removeUsersToServer = new Vector();

      // Scan each user
      for(int i = 0; i < users.length; i++) {
         // if multiple entry for the same user in a group, we just search
         //   for the first one
         AwarenessNode  node = (AwarenessNode)findUserNode(parent, users[i]);

         if(node == null)
            Debug.println("Cannot remove user - user not found in group");
         else {
            Vector      nodes;

            removedUsers.addElement(node);

            ModelNode[] lnodes = new ModelNode[1];
            lnodes[0] = node;
            removeNodes(lnodes);

            // If only child was online then remove the group
            if(isShowOnlineOnly() && node.isOnline() && parent.getChilds().size() == 0) {
               ModelNode                  root = (ModelNode)getRoot();

               root.getChilds().removeElement(parent);
               root.getSortedChilds().removeElement(parent);

               // Need to send an event to notify the listeners
               Vector         groups = new Vector();
               groups.addElement(parent);
               fireGroupsRemoved(groups);
            }

            // Check number of references this user has in the model
            nodes = findUserNodes(users[i], false, 0);
            
            // Remove this user from the server if there is
            //   no more entries in private groups
            boolean          removeFromServer = (nodes.size() == 0) ? true : false;
            // Entries in public groups do not keep the user on the server; only an entry in a
            // private group does.
            if(removeFromServer == false) {
               Enumeration       en = nodes.elements();

               removeFromServer = true;
               while(en.hasMoreElements()) {
                  ModelNode         tmp = (ModelNode)en.nextElement();
                  ModelNode         group_node = (ModelNode)tmp.getParent();

                  if(group_node.getKey() instanceof STPrivateGroup) {
                     removeFromServer = false;
                     break;
                  }
               }
            }

            if(removeFromServer)
               removeUsersToServer.addElement(users[i]);
         }
      }

      if(removeUsersToServer.size() > 0) {
         STUser[]       removedStUsers = new STUser[removeUsersToServer.size()];
         removeUsersToServer.copyInto(removedStUsers);
         watchList.removeItems(removedStUsers);
      }

      if(removedUsers.size() > 0) {
         STUser[]                removedStUsers = nodesToSTuser(removedUsers);
         fireViewEvent(new STTreeEvent(12, this, removedStUsers, group));
      }
   }


   /**
    * Get the watched users of the user nodes in the vector.
    * Group nodes are skipped.
    */
   public STWatchedUser[] getWatchedUsersFromNodes(Vector userNodes) {
      Vector         nodes = new Vector();
      Enumeration    en = userNodes.elements();

      while(en.hasMoreElements()) {
         ModelNode      node = (ModelNode)en.nextElement();

         if(isGroup(node) == false)
            nodes.addElement(node);
      }

      STUser[] users = new STUser[nodes.size()];

      STUser[] objects = getUsersFromNodes(nodes);

      STWatchedUser[] userobjects = new STWatchedUser[objects.length];

      // The cast assumes every user node holds an STWatchedUser as its key.
      for(int i = 0; i < objects.length; i++)
         userobjects[i] = (STWatchedUser)objects[i];

      return(userobjects);
   }


   /**
    * Get the users in the group.
    * Note that the group that is passed may not exists in the user visible list.
    */
   public STUser[] getGroupUsers(STTreeGroup group) {
      // Search the top level groups; an empty array is returned
      //   if the group was not found.
      Enumeration             en = ((ModelNode)getRoot()).getUnfilteredChilds().elements();
      STUser[]                users = null;

      while(en.hasMoreElements()) {
         ModelNode            node = (ModelNode)en.nextElement();

         // All children are searched, including filtered ones, so a group hidden by the online
         // filter is still found.
         if(group.equals(node.getKey())) {
            users = getUsersFromNodes(node.getUnfilteredChilds());
            break;
         }
      }

      // An unknown group gives an empty array, never null.
      if(users == null) users = new STWatchedUser[0];

      return(users);
   }


   /**
    * Update the nickname and the displayed name of all the nodes of the user.
    */
   public void nameChanged(NamesEvent ev) {
      STUser            user = ev.getUser();
      Enumeration       en = findUserNodes(user, false, 0).elements();

      while(en.hasMoreElements()) {
         AwarenessNode  node = (AwarenessNode)en.nextElement();

         ((STUser)node.getKey()).setNickName(user.getNickName());
         node.setValue(((STUser)node.getKey()).getDisplayName());
      }

      // The display names changed, so the groups are re-sorted before the whole model is reported
      // as changed.
      reSort();
      fireModelChanged();
   }


   /**
    * Get the groups of the group nodes found in the vector.
    * User nodes are skipped.
    */
   public STTreeGroup[] getGroupsInNodes(Vector nodes) {
      Vector            groups = new Vector();
      Enumeration       en = nodes.elements();

      while(en.hasMoreElements()) {
         ModelNode      node = (ModelNode)en.nextElement();
         if(isGroup(node))
            groups.addElement((STTreeGroup)node.getKey());
      }

      STTreeGroup[]     group_array = new STTreeGroup[groups.size()];
      groups.copyInto(group_array);
      return(group_array);
   }


   /**
    * Rename a private group.
    * An error event is fired if the group is not found, if it is a shortcut
    * group, or if another private group already has the new name.
    */
   public void renameGroup(STTreeGroup group, String groupName) {
      AwarenessNode        node = (AwarenessNode)findGroupNode((ModelNode)getRoot(), group);

      if(node == null) {
         fireViewEvent(new STTreeEvent(24, this, new STTreeGroup[] { group }, -2147482366));
      }
      else if(((STTreeGroup)node.getKey()).isShortcut()) {
         fireViewEvent(new STTreeEvent(24, this, new STTreeGroup[] { group }, -2147482364));
      }
      else {
         boolean        nameExists = false;

         // Scan the list to know if a group with the new name already exists.
         STTreeGroup[]  groups = getNonEmptyGroups();

         // Only private groups are checked; a public group with the same name does not block the
         // rename. Names are compared exactly.
         for(int i = 0; i < groups.length; i++) {
            if(groups[i].isShortcut()) continue;

            if(groups[i].getName().equals(groupName)) {
               nameExists = true;
               break;
            }
         }

         // A new group object replaces the old key. It keeps the community, description, open
         // status and users, and takes the new name as its id.
         STId          id = new STId(groupName, group.getId().getCommunityName());
         STPrivateGroup  newgroup = new STPrivateGroup(
             id, groupName, group.getDesc(),
             group.getGroupOpenStatus(),
             ((STPrivateGroup)group).getUsersInGroup());

         if(nameExists)
            fireViewEvent(new STTreeEvent(24, this, new STTreeGroup[] { newgroup }, -2147482368));
         else {
            // Apply the new name
            node.setKey(newgroup);
            node.setValue(groupName);

            Vector      modified = new Vector();
            modified.addElement(node);

            fireNodesChanged(modified);

            // Notify the listeners.
            fireViewEvent(new STTreeEvent(23, this, newgroup, groupName));
         }
      }
   }


   /**
    * Check whether the node is a top level group node.
    * The node must have a parent.
    */
   public boolean isGroup(ModelNode node) { return(node.getParent().equals(getRoot())); }


   /**
    * Fire a STTreeEvent event when a group is expanded or collapsed
    */
   public void fireGroupExpansionChanged(boolean expanded, ModelNode node) {
      STTreeGroup           group = (STTreeGroup)node.getKey();
      fireViewEvent(new STTreeEvent(25, this, group, expanded));
   }


   public boolean isPrivateGroupNode(TreeNode node) {
      return(((ModelNode)node).getKey() instanceof STPrivateGroup);
   }


   /**
    * Get all the top level groups, skipping empty node entries.
    * Returns null if there are none.
    */
   public STTreeGroup[] getNonEmptyGroups() {
      STTreeGroup[]     all = getGroupKeys(((ModelNode)getRoot()).getUnfilteredChilds());
      Vector            vector;

      // Null from getGroupKeys is passed on; an empty result is also returned as null below.
      if(all == null) return(all);

      vector = new Vector();
      for(int i = 0; i < all.length; i++) {
         // Empty node entries among the root's children are skipped.
         if((all[i] instanceof EmptyNode) == false) {
            vector.addElement(all[i]);
         }
      }

      if(vector.size() == 0) return(null);

      all = new STTreeGroup[vector.size()];
      vector.copyInto(all);
      return(all);
   }


   /**
    * The empty node text is different depending on whether it is
    * added to a public or a private group
    */
   public void insertEmptyNode(TreeNode parent, EmptyNode node) {
      // The empty node gets its text from the kind of group it is placed in.
      if(isPrivateGroupNode(parent))
         node.setValue(privateEmptyText);
      else
         node.setValue(publicEmptyText);
   }


   /**
    * Get the group keys of the group nodes in the vector.
    */
   protected STTreeGroup[] getGroupKeys(Vector nodes) {
      STTreeGroup[]         names = new STTreeGroup[nodes.size()];

      for(int i = 0; i < nodes.size(); i++) {
         names[i] = (STTreeGroup)((AwarenessNode)nodes.elementAt(i)).getKey();
      }

      return(names);
   }


   private AwarenessNode createGroupNode(STTreeGroup group) {
      AwarenessNode     node = new AwarenessNode(group, group.getName(), getGroupIcon(group), bundle);

      node.setParent((ModelNode)getRoot());
      // The node opens or closes to match the group's own open status.
      node.setExpanded(group.getGroupOpenStatus());

      String            status = (group.isShortcut() ? bundle.getString("IS_A_PUBLIC_GROUP") : bundle.getString("IS_A_PERSONAL_GROUP"));
      // Group nodes carry a status of type 0 whose text says if the group is public or personal.
      node.setStatus(new STUserStatus((short)0, 0, status));

      return(node);
   }


   /**
    * Add a group node back under the root and notify the listeners.
    */
   protected void addGroupNode(ModelNode node, boolean notifyAdded) {
      ModelNode                  parent = (ModelNode)node.getParent();
      ModelNode                  lparent = (ModelNode)getRoot();

      // The node is added to both the child list and the sorted list, then the sorted list is put
      // in order.
      lparent.getChilds().addElement(node);
      lparent.getSortedChilds().addElement(node);

      sortChildren(lparent);

      ModelNode[]               lnodes = new ModelNode[1];
      ModelNode[]               lparents = new ModelNode[1];
      int[]                     indexes = new int[1];

      lnodes[0] = node;
      lparents[0] = parent;

      // The index reported to listeners comes from the list the view uses: the sorted one when
      // sorting applies to the parent.
      Vector      nodes = (isSortOn(parent) ? parent.getSortedChilds() : parent.getChilds());
      indexes[0] = nodes.indexOf(node);

      fireTreeEvent(new TreeEvent((short)5, lnodes, lparents, indexes));

      if(notifyAdded) {
         Vector         groups = new Vector();
         groups.addElement(node);

         STTreeGroup[]      tree_groups = getGroupKeys(groups);
         fireViewEvent(new STTreeEvent(20, this, tree_groups));
      }
   }


   protected Image getGroupIcon(STTreeGroup group) {
      return(group.isShortcut() ? shortcutImage : baseGroupImage);
   }


   /**
    * Seeds the count from the live child list the first time a group is touched, then applies the
    * delta. For example, a group with 2 children and a delta of +1 stores 3; a later call with -1
    * stores 2.
    */
   private void adjustChildCount(ModelNode parent, Hashtable childEntryCount, int delta) {
      Object         parentKey = parent.getKey();
      Integer        integer = (Integer)childEntryCount.get(parentKey);
      Integer        newValue;

      if(integer != null)
         newValue = new Integer(integer.intValue() + delta);
      else
         newValue = new Integer(parent.getChilds().size() + delta);

      childEntryCount.put(parentKey, newValue);
   }


   /**
    * Returns the adjusted count if this event already touched the group, otherwise the live number
    * of visible children.
    */
   private int getChildCount2(ModelNode parent, Hashtable childEntryCount) {
      Integer        integer = (Integer)childEntryCount.get(parent.getKey());
      int            count;

      if(integer != null)
         count = integer.intValue();
      else
         count = parent.getChilds().size();

      return(count);
   }


   /**
    * Notify the listeners that the group nodes were removed.
    */
   protected void fireGroupsRemoved(Vector groups) {
      // The vector must hold only group nodes, as their keys are read as groups.
      ModelNode[]          parents = new ModelNode[groups.size()];
      groups.copyInto(parents);

      // Listeners get the tree removal first, then a view event with the groups of these nodes.
      fireTreeEvent(new TreeEvent((short)6, parents));

      STTreeGroup[]             tree_groups = getGroupKeys(groups);

      fireViewEvent(new STTreeEvent(22, this, tree_groups));
   }


   public boolean isSortOn(TreeNode parentNode) {
      boolean         sort;

      // Public groups are always sorted, whatever the sort mode.
      if(isPublicGroupNode(parentNode))
         sort = true;
      else
         sort = getSortMode();

      return(sort);
   }


   public void attrRemoved(AttributeEvent ev) {
      AwarenessNode    node = (AwarenessNode)findWatchedNode(ev.getWatchedObject());

      if(node != null) {
         STWatchedUser        user = (STWatchedUser)node.getKey();
         // Attribute tables are keyed by the attribute key wrapped in an Integer, the same as in
         // attrChanged.
         user.getAttributes().remove(new Integer(ev.getAttributeKey()));
      }
   }


   public void attrChanged(AttributeEvent ev) {
      AwarenessNode    node = (AwarenessNode)findWatchedNode(ev.getWatchedObject());

      if(node != null) {
         STWatchedUser      user = (STWatchedUser)node.getKey();
         STExtendedAttribute[]   attributes = ev.getAttributeList();
         Hashtable          userAttrs = user.getAttributes();

         // Set the attributes in the user objects.
         for(int attrIdx = 0; attrIdx < attributes.length; ++attrIdx)
            userAttrs.put(new Integer(attributes[attrIdx].getKey()), attributes[attrIdx]);
      }
   }

   public void serviceUnavailable(AwarenessServiceEvent ev)  {
      // for each visible node make them appear as offline users
      Vector      topGroupNodes = ((ModelNode)getRoot()).getChilds();
      Vector      changedNodes = new Vector();
      Hashtable   groupedUsers = new Hashtable();

      Enumeration en = topGroupNodes.elements();
      while (en.hasMoreElements()) {
         AwarenessNode   topgroupnode = (AwarenessNode)en.nextElement();

         boolean         isShortcut = ((STTreeGroup)topgroupnode.getKey()).isShortcut();
         Vector          userNodes = topgroupnode.getChilds();
         Enumeration     groupedEnum = userNodes.elements();
         while (groupedEnum.hasMoreElements()) {
            AwarenessNode  user = (AwarenessNode)groupedEnum.nextElement();
            STWatchedUser  key = (STWatchedUser)user.getKey();

            // a user of the private groups is handled only once
            if (!isShortcut && groupedUsers.get(key) != null) {
               continue;
            }

            if (!isShortcut)
               groupedUsers.put(key, key);

            // create a fake user and set it offline
            STFakedWatchedUser  fakeOffLine = new STFakedWatchedUser(key);
            // Users already offline are skipped, so the event lists only real changes.
            if (key.getStatus().getStatusType() != 0) {
               fakeOffLine.setFakeStatus(new STUserStatus((short)0, 0, ""));
               changedNodes.addElement(fakeOffLine);
            }
         }
      }
      if (changedNodes.size() > 0) {
         STWatchedUser[]  changedUsers = new STWatchedUser[changedNodes.size()];
         changedNodes.copyInto(changedUsers);

         // update UI
         TreeStatusEvent  offLineUpdate = new TreeStatusEvent(this, changedUsers);

         // The fake event goes through the usual status path, so nodes, filtering and listeners
         // are updated the same way as for a server status change.
         userStatusChanged(offLineUpdate);
      }
   }
}
