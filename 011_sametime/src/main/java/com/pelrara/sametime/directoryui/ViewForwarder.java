/*
 * Adapts tree view callbacks for the panel: double-clicks and selection changes are passed on,
 * while delete presses, popup requests, expansion and collapse are ignored. selectionChanged hands
 * over the selected nodes, which fireSelectionChanged filters down to users and groups.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.guiutils.tree.ViewListener;

import java.awt.event.MouseEvent;
import java.util.Vector;

class ViewForwarder implements ViewListener {
    final DirectoryPanel panel;

    public void nodeDoubleClicked(TreeNode node) {
        panel.handleNodeDoubleClicked(node);
    }

    public void deletePressed(Vector events) {
    }

    public void popupMenuRequest(MouseEvent e, Vector n) {
    }

    public void nodeExpanded(TreeNode node) {
    }

    public void selectionChanged(Vector n) {
        panel.fireSelectionChanged(n);
    }

    ViewForwarder(DirectoryPanel panel) {
        this.panel = panel;
    }

    public void nodeCollapsed(TreeNode node) {
    }
}
