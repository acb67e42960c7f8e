/*
 * Callbacks for user actions on a tree view: delete, double-click, popup request, selection
 * change, expand and collapse, with selections passed as Vectors.
 */
package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

import java.awt.event.MouseEvent;
import java.util.Vector;

public interface ViewListener {

	public void deletePressed(Vector selectedNodes);
	public void nodeDoubleClicked(TreeNode node);
	public void popupMenuRequest(MouseEvent e, Vector selectedNodes);
	public void selectionChanged(Vector selectedNodes);
	public void nodeExpanded(TreeNode node);
	public void nodeCollapsed(TreeNode node);
}
