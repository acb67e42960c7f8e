package com.pelrara.sametime.awarenessui.list;

import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessView;
import com.pelrara.sametime.awarenessui.AwarenessViewListener;
import com.pelrara.sametime.awarenessui.ChatController;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.McListView;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.guiutils.tree.TreeView;

import java.awt.BorderLayout;
import java.util.Vector;

/**
 * A flat list of users with their online status, under a title row that can take more columns.
 * Double-clicking a user starts a chat, unless another controller is set.
 */
public class AwarenessList extends AwarenessView {

    /**
     * No extra columns.
     */
    public AwarenessList(STSession session, boolean modifiable) {
        this(session, modifiable, null);
    }

    /**
     * @param modifiable whether the Delete key removes the selected users from the list
     * @param columns columns to add after the name column, or null
     */
    public AwarenessList(STSession session, boolean modifiable, ColumnAttributes[] columns) {
        // Builds its own AwarenessListModel on the session.
        this(new AwarenessListModel(session), modifiable, columns);
    }

    protected AwarenessList(AwarenessModel model, boolean modifiable, ColumnAttributes[] columns) {
        setLayout(new BorderLayout());
        m_mcListView = new McListView(true);
        m_treeView = new TreeView(m_mcListView, model);
        add(m_mcListView, BorderLayout.CENTER);
        commonInit(model);
        // setController takes the old controller's listeners off the tree, so one must be set
        // before it is called.
        m_controller = new ChatController(model);
        setController(m_controller);
        enableDelete(modifiable);
        // Added after the name column in array order. A null array adds none.
        for (int i = 0; columns != null && i < columns.length; i++)
            addColumn(columns[i]);
    }

    public void addUsers(STUser[] users) {
        m_model.addUsers(users);
    }

    public void addUser(STUser user) {
        // Goes through addUsers, so an override of addUsers also sees single adds.
        addUsers(new STUser[] { user });
    }

    public void removeUsers(STUser[] users) {
        m_model.removeUsers(users);
    }

    /** The users selected in the list. */
    public STWatchedUser[] getSelectedItems() {
        return watchedUsers(m_treeView.getSelectedNodes());
    }

    /** All the users in the list. */
    public STWatchedUser[] getItems() {
        return watchedUsers(m_model.getItems());
    }

    private STWatchedUser[] watchedUsers(Vector nodes) {
        // A null vector gives an empty array, not null.
        STWatchedUser[] users = new STWatchedUser[nodes == null ? 0 : nodes.size()];
        for (int i = 0; i < users.length; i++)
            users[i] = (STWatchedUser) ((TreeNode) nodes.elementAt(i)).getKey();
        return users;
    }

    public void setNameColData(CellData cd) {
        super.setNameColData(cd);
    }

    public void addAwarenessViewListener(AwarenessViewListener l) {
        super.addAwarenessViewListener(l);
    }

    public void removeAwarenessViewListener(AwarenessViewListener l) {
        super.removeAwarenessViewListener(l);
    }
}
