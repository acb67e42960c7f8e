/*
 * Receives user actions from a tree view. Actions on several nodes pass them as a Vector, and
 * popup requests also carry the triggering mouse event.
 */
package com.pelrara.sametime.guiutils.tree;

import java.awt.event.MouseEvent;
import java.util.Vector;

public interface ViewListener {
    
    public void nodeDoubleClicked(TreeNode node);
    public void deletePressed(Vector nodes);
    public void popupMenuRequest(MouseEvent event, Vector selection);
    public void nodeExpanded(TreeNode node);
    public void selectionChanged(Vector nodes);
    public void nodeCollapsed(TreeNode node);


}
