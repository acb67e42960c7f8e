/*
 * Shows watched users in a tree of groups, built on AwarenessView, with its model and a tree
 * controller set up at construction. The group and user methods cast the model to STTreeModel and
 * forward to it, so the model must be an STTreeModel for those calls. Selection queries read the
 * selected nodes from the tree view and let the model turn them into users or groups. Events that
 * are STTreeEvent instances are sent to every registered listener's matching callback by id; other
 * view events go to the superclass.
 */
package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessView;
import com.pelrara.sametime.awarenessui.AwarenessViewEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

public class STTree
    extends AwarenessView
{

    /**
     * Group-kind constants; getGroups passes its int unchanged to the model.
     */
    public static final int GROUPS_TYPE_ALL = 0;
    public static final int GROUPS_TYPE_PERSONAL = 1;
    public static final int GROUPS_TYPE_SAMETIME_PUBLIC = 2;

    /**
     * Returns null for every point.
     */
    public String getToolTipText(Point point)
    {
        return null;
    }

    public STTreeGroup[] getGroups(int i)
    {
        return ((STTreeModel)getModel()).getGroups(i);
    }

    public void addUsers(STUser astuser[], STTreeGroup sttreegroup)
    {
        ((STTreeModel)getModel()).addUsers(astuser, sttreegroup);
    }

    public Vector getSelectedNodes()
    {
        return m_treeView.getSelectedNodes();
    }

    public void removeSTTreeEventListener(STTreeEventListener sttreeeventlistener)
    {
        removeAwarenessViewListener(sttreeeventlistener);
    }

    public void removeUsers(STWatchedUser astwatcheduser[], STTreeGroup sttreegroup)
    {
        ((STTreeModel)getModel()).removeUsers(astwatcheduser, sttreegroup);
    }

    public void addGroups(STTreeGroup asttreegroup[])
    {
        ((STTreeModel)getModel()).addGroups(asttreegroup);
    }

    /**
     * The model converts the currently selected nodes into watched users.
     */
    public STWatchedUser[] getSelectedUsers()
    {
        return ((STTreeModel)getModel()).getSelectedUsers(getSelectedNodes());
    }

    public void renameGroup(STTreeGroup sttreegroup, String s)
    {
        ((STTreeModel)getModel()).renameGroup(sttreegroup, s);
    }

    public STUser[] getUsersInGroup(STTreeGroup sttreegroup)
    {
        return ((STTreeModel)getModel()).getUsersInGroup(sttreegroup);
    }

    /**
     * Always passes true as the model's second argument.
     */
    public void removeGroups(STTreeGroup asttreegroup[])
    {
        ((STTreeModel)getModel()).removeGroups(asttreegroup, true);
    }

    public STTreeGroup[] getSelectedGroups()
    {
        Vector vector = m_treeView.getSelectedNodes();
        return ((STTreeModel)getModel()).getSelectedGroups(vector);
    }

    /**
     * The controller is built on the same model, kept in m_controller and then installed with
     * setController.
     */
    public STTree(AwarenessModel awarenessmodel, boolean hasBorder)
    {
        super(awarenessmodel, (short)0, hasBorder);
        m_controller = new STTreeController(awarenessmodel);
        setController(m_controller);
    }

    /**
     * Creates its own STTreeModel for the session.
     */
    public STTree(STSession stsession, boolean hasBorder)
    {
        this(((AwarenessModel) (new STTreeModel(stsession))), hasBorder);
    }

    /**
     * Same as the constructor above, without a border.
     */
    public STTree(STSession stsession)
    {
        this(((AwarenessModel) (new STTreeModel(stsession))), false);
    }

    /**
     * Each listener in turn gets the callback that matches the event id: the four shared user ids
     * go to the user callbacks and the numeric ids 20, 21, 22 and 24 go to the group callbacks. An
     * id that matches no case is skipped.
     */
    public void processAwarenessViewEvent(AwarenessViewEvent awarenessviewevent)
    {
        if(!(awarenessviewevent instanceof STTreeEvent))
        {
            super.processAwarenessViewEvent(awarenessviewevent);
            return;
        }
        // Each element is cast to STTreeEventListener.
        for(Enumeration enumeration = m_stListeners.elements(); enumeration.hasMoreElements();)
        {
            STTreeEventListener sttreeeventlistener = (STTreeEventListener)enumeration.nextElement();
            switch(awarenessviewevent.getId())
            {
            case AwarenessViewEvent.USERS_ADDED:
                sttreeeventlistener.usersAdded(awarenessviewevent);
                break;

            case AwarenessViewEvent.ADD_USER_FAILED:
                sttreeeventlistener.addUserFailed(awarenessviewevent);
                break;

            case AwarenessViewEvent.STATUS_CHANGED:
                sttreeeventlistener.statusChanged(awarenessviewevent);
                break;

            case AwarenessViewEvent.USERS_REMOVED:
                sttreeeventlistener.usersRemoved(awarenessviewevent);
                break;

            // The cast to STTreeEvent cannot fail, because of the instanceof check above.
            case 20:
                sttreeeventlistener.groupsAdded((STTreeEvent)awarenessviewevent);
                break;

            case 21:
                sttreeeventlistener.addGroupFailed((STTreeEvent)awarenessviewevent);
                break;

            case 22:
                sttreeeventlistener.groupsRemoved((STTreeEvent)awarenessviewevent);
                break;

            case 24:
                sttreeeventlistener.renameGroupFailed((STTreeEvent)awarenessviewevent);
                break;
            }
        }

    }

    /**
     * Registers on the generic view-listener list, which removeSTTreeEventListener later removes
     * from.
     */
    public void addSTTreeEventListener(STTreeEventListener sttreeeventlistener)
    {
        addAwarenessViewListener(sttreeeventlistener);
    }
}
