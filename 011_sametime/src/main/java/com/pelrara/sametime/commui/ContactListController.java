/*
 * Turns double clicks and Enter presses in an awareness list into object selection callbacks. It
 * reuses ChatController's tracking of selected nodes through selectedNodes. It replaces the chat
 * actions with a call to the ObjectSelectionListener given at construction.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.awarenessui.ChatController;
import com.pelrara.sametime.awarenessui.list.AttributeListModel;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.tree.TreeNode;

import java.awt.event.KeyEvent;

class ContactListController extends ChatController
{
    private ObjectSelectionListener listener;

    public void nodeDoubleClicked(TreeNode treenode)
    {
        // The name is passed as null, so the receiver must supply its own. A node key that is not
        // an STUser throws ClassCastException here.
        STUser stuser = (STUser)treenode.getKey();
        listener.stObjectSelected(null, stuser);
    }

    public void keyReleased(KeyEvent keyevent)
    {
        // Enter on a single selected node acts like a double click
        if(keyevent.getKeyCode() == 10)
        {
            // With no selection, or with several selected nodes, Enter does nothing.
            if(selectedNodes != null && selectedNodes.size() == 1)
                nodeDoubleClicked((TreeNode)selectedNodes.firstElement());
            return;
        } else
        {
            return;
        }
    }

    public ContactListController(AwarenessList awarenesslist, ObjectSelectionListener objectselectionlistener)
    {
        super((AttributeListModel)awarenesslist.getModel());
        listener = objectselectionlistener;
    }
}
