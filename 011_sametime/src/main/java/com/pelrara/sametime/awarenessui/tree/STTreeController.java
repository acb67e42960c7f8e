/*
 * Runs the awareness tree's popup menu and mouse actions without meeting actions. enablePopupItems
 * chooses a single-node or a multi-node builder. Both put the message item first, add remove and
 * rename when editing is allowed, and enable messaging only when chat is available and an online
 * user is involved. A message request opens a one-to-one chat for one user or a conference chat
 * for several. Tree changes go through TreeNodeActions, whose shared static model and resources
 * are set by the constructor.
 */
package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.awarenessui.AwarenessViewController;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeNode;

import java.util.Enumeration;
import java.util.Vector;

public class STTreeController
    extends AwarenessViewController
{

    /**
     * An empty selection takes the multi-node path: the message item is disabled, and remove and
     * rename are added when editable.
     */
    public void enablePopupItems(Vector vector)
    {
        if(vector.size() == 1)
            enablePopupForNode((AwarenessNode)vector.firstElement());
        else
            enablePopupForNodes(vector);
    }

    public void deletePressed(Vector vector)
    {
        TreeNodeActions.deleteNodes(vector, editable);
    }

    public void nodeDoubleClicked(TreeNode treenode)
    {
        if(awarenessModel.isGroup((ModelNode)treenode))
        {
            return;
        } else
        {
            Vector vector = new Vector();
            vector.addElement(treenode);
            createMessage(vector);
            return;
        }
    }

    /**
     * The title is the local user's name formatted with the 'S_CONFERENCE resource, and the
     * invitation text comes from PLEASE_JOIN_THIS_CHAT. The model turns the nodes into users.
     */
    private void startConferenceChat(Vector vector)
    {
        String s = community.getLogin().getMyUserInstance().getName();
        String s1 = resources.getString("PLEASE_JOIN_THIS_CHAT");
        String s2 = resources.formatString("'S_CONFERENCE", s);
        STUser astuser[] = awarenessModel.getUsersFromNodes(vector);
        chatUI.createConferenceChat(s2, s1, true, astuser);
    }

    /**
     * Example: a group with an online member followed by an offline user gives true; an offline
     * user followed by an online user gives true, and the scan stops there. When editable, remove
     * and rename are offered for any selection of several nodes, with no private-group check.
     */
    protected void enablePopupForNodes(Vector vector)
    {
        popupMenu.removeAll();
        popupMenu.add(messageItem);
        boolean flag = false;
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
        {
            AwarenessNode awarenessnode = (AwarenessNode)enumeration.nextElement();
            // A group with online users keeps the flag set for later groups, and the loop stops
            // at the first online user.
            if(awarenessModel.isGroup(awarenessnode))
            {
                flag = flag || TreeNodeActions.hasOnlineUsers(awarenessnode);
                continue;
            }
            if(awarenessnode.isOnline())
            {
                flag = true;
                break;
            }
        }

        messageItem.setEnabled(flag && chatAvailable);
        if(editable)
        {
            popupMenu.add(removeItem);
            popupMenu.add(renameItem);
        }
    }

    public void nodeExpanded(TreeNode treenode)
    {
        TreeNodeActions.expandNode(treenode);
    }

    /**
     * A null result from getUserNodes ends the call. One user gets a one-to-one chat by id,
     * several get a conference chat, and none does nothing.
     */
    public void createMessage(Vector vector)
    {
        Vector vector1 = getUserNodes(vector);
        if(vector1 == null)
            return;
        if(vector1.size() == 1)
        {
            STUser stuser = (STUser)((AwarenessNode)vector1.firstElement()).getKey();
            chatUI.create1On1ChatById(stuser);
        } else
        if(vector1.size() > 1)
            startConferenceChat(vector1);
    }

    /**
     * For a group, the message item follows whether it has online users; for a user, it follows
     * that user's own online state. Remove and rename appear for editable groups and for editable
     * users whose parent's key is an STPrivateGroup, so a user node must have a parent here.
     */
    protected void enablePopupForNode(AwarenessNode awarenessnode)
    {
        boolean flag = false;
        popupMenu.removeAll();
        popupMenu.add(messageItem);
        if(awarenessModel.isGroup(awarenessnode))
        {
            if(editable)
            {
                popupMenu.add(removeItem);
                popupMenu.add(renameItem);
            }
            flag = TreeNodeActions.hasOnlineUsers(awarenessnode);
        } else
        {
            // Users in a private group can be edited as well
            if((awarenessnode.getParent().getKey() instanceof STPrivateGroup) && editable)
            {
                popupMenu.add(removeItem);
                popupMenu.add(renameItem);
            }
            flag = awarenessnode.isOnline();
        }
        messageItem.setEnabled(flag && chatAvailable);
    }

    public void nodeCollapsed(TreeNode treenode)
    {
        TreeNodeActions.collapseNode(treenode);
    }

    /**
     * Sets the same static TreeNodeActions fields as STTreeAVController does, so whichever
     * controller was built last decides them.
     */
    public STTreeController(AwarenessModel awarenessmodel)
    {
        super(awarenessmodel);
        TreeNodeActions.model = (STTreeModel)awarenessmodel;
        TreeNodeActions.resources = resources;
    }

    /**
     * Unlike deletePressed, no editable flag is passed here.
     */
    public void removeSelectedNodes(Vector vector)
    {
        TreeNodeActions.removeNodes(vector);
    }
}
