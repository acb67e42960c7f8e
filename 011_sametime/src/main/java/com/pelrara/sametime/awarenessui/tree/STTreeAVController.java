/*
 * Runs the awareness tree's popup menu and mouse actions on top of AVController, adding invite,
 * call, video, send and tools actions. updatePopupState works out six enable flags from the
 * selection. enablePopupItems rebuilds the menu from the availability flags and applies the enable
 * flags from the last updatePopupState call. Double clicks and the message action open a
 * one-to-one chat for one user or a conference for several. Delete, remove, expand and collapse go
 * through TreeNodeActions, whose shared static model and resources are set by the constructor.
 */
package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.awarenessui.av.AVController;
import com.pelrara.sametime.awarenessui.av.ToolsDialog;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeNode;

import java.util.Enumeration;
import java.util.Vector;

public class STTreeAVController
    extends AVController
{

    /**
     * Enable flags written by updatePopupState and read by enablePopupItems; all of them start
     * false.
     */
    protected boolean inviteEnabled;
    protected boolean callEnabled;
    protected boolean videoEnabled;
    protected boolean sendEnabled;
    protected boolean deleteEnabled;
    protected boolean messageEnabled = false;

    /**
     * Works only on the user nodes that getUserNodes picks from selectedNodes, casting each node
     * key to STUser before opening the dialog on the session.
     */
    protected void showToolsDialog()
    {
        Vector vector = getUserNodes(selectedNodes);
        STUser astuser[] = new STUser[vector.size()];
        for(int i = 0; i < vector.size(); i++)
            astuser[i] = (STUser)((AwarenessNode)vector.elementAt(i)).getKey();

        (new ToolsDialog(awarenessModel.getSession(), astuser)).setVisible(true);
    }

    /**
     * Which items appear depends on chat, invite, meetings and video availability. Send, a
     * separator and delete are added only when meetings or invites are available.
     */
    protected void enablePopupItems(Vector vector)
    {
        popupMenu.removeAll();
        if(chatAvailable)
            popupMenu.add(messageItem);
        if(inviteAvailable)
            popupMenu.add(inviteItem);
        if(meetingsAvailable)
            popupMenu.add(callItem);
        if(isVideoAvailable(awarenessModel.getSession()))
            popupMenu.add(videoItem);
        if(meetingsAvailable || inviteAvailable)
        {
            popupMenu.add(sendItem);
            popupMenu.addSeparator();
            popupMenu.add(deleteItem);
        }
        // The enable state is set on every item, including items not added to the menu above.
        messageItem.setEnabled(messageEnabled);
        inviteItem.setEnabled(inviteEnabled);
        callItem.setEnabled(callEnabled);
        videoItem.setEnabled(videoEnabled);
        sendItem.setEnabled(sendEnabled);
        deleteItem.setEnabled(deleteEnabled);
    }

    /**
     * Passes the editable flag so TreeNodeActions can decide whether deletion is allowed.
     */
    public void deletePressed(Vector vector)
    {
        TreeNodeActions.deleteNodes(vector, editable);
    }

    /**
     * A double click on a group does nothing; a double click on a user goes through createMessage
     * as a one-node selection.
     */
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

    public void nodeExpanded(TreeNode treenode)
    {
        TreeNodeActions.expandNode(treenode);
    }

    /**
     * A null result from getUserNodes ends the call. One user gets a one-to-one chat by id, two or
     * more go to startConference, and an empty result does nothing.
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
            startConference(vector1);
    }

    /**
     * The title is the local user's name formatted with the 'S_MEETING resource, and the
     * invitation text comes from PLEASE_JOIN_THIS_MEETING. The users are the selected user nodes'
     * keys, cast to STUser.
     */
    protected void startMeeting(MeetingTypes meetingtypes)
    {
        String s = community.getLogin().getMyUserInstance().getName();
        String s1 = resources.getString("PLEASE_JOIN_THIS_MEETING");
        String s2 = resources.formatString("'S_MEETING", s);
        Vector vector = getUserNodes(selectedNodes);
        STUser astuser[] = new STUser[vector.size()];
        for(int i = 0; i < vector.size(); i++)
            astuser[i] = (STUser)((AwarenessNode)vector.elementAt(i)).getKey();

        chatUI.createMeeting(meetingtypes, s2, s1, true, astuser);
    }

    public void nodeCollapsed(TreeNode treenode)
    {
        TreeNodeActions.collapseNode(treenode);
    }

    /**
     * Writes the static fields of TreeNodeActions, so the controller constructed most recently
     * decides the model and resources the helpers use. The model must be an STTreeModel.
     */
    public STTreeAVController(AwarenessModel awarenessmodel)
    {
        super(awarenessmodel);
        inviteEnabled = false;
        callEnabled = false;
        videoEnabled = false;
        sendEnabled = false;
        deleteEnabled = false;
        TreeNodeActions.model = (STTreeModel)awarenessmodel;
        TreeNodeActions.resources = resources;
    }

    /**
     * Every flag is cleared before the scan. Example: with an offline user, a group with an online
     * member and an online user selected, the offline user is skipped, the group sets the flag to
     * true and the scan stops. With an empty group first and an online user after it, the flag
     * stays false.
     */
    protected void updatePopupState(Vector vector)
    {
        messageEnabled = false;
        inviteEnabled = false;
        callEnabled = false;
        videoEnabled = false;
        sendEnabled = false;
        deleteEnabled = false;
        // The first group or online user in the selection decides the state
        boolean flag = false;
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
        {
            AwarenessNode awarenessnode = (AwarenessNode)enumeration.nextElement();
            if(awarenessModel.isGroup(awarenessnode))
            {
                flag = TreeNodeActions.hasOnlineUsers(awarenessnode);
                break;
            }
            if(awarenessnode.isOnline())
            {
                flag = true;
                break;
            }
        }

        // Every item but delete, including video, depends on chat availability alone, not on the
        // matching service; delete needs only a selection.
        messageEnabled = flag && chatAvailable;
        inviteEnabled = flag && chatAvailable;
        callEnabled = flag && chatAvailable;
        videoEnabled = flag && chatAvailable;
        sendEnabled = flag && chatAvailable;
        deleteEnabled = vector.size() > 0;
    }

    /**
     * Unlike deletePressed, no editable flag is passed here.
     */
    public void removeSelectedNodes(Vector vector)
    {
        TreeNodeActions.removeNodes(vector);
    }
}
