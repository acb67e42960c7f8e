/*
 * Routes tree view callbacks to the controller. Delete presses, popup requests, selection changes
 * and double-clicks each reach the matching controller method, while expand and collapse events
 * are accepted and ignored.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.guiutils.tree.ViewListener;

import java.awt.event.MouseEvent;
import java.util.Vector;

class ControllerViewListener implements ViewListener {

	ControllerViewListener(AwarenessViewController controller) {
		super();
		this.controller = controller;
	}

	public void nodeExpanded(TreeNode node) {
  }

	public void deletePressed(Vector nodes) {
		controller.deletePressed(nodes);
	}

	public void popupMenuRequest(MouseEvent e, Vector nodes) {
		controller.showPopup(e, nodes);
  }

	/**
	 * setSelection stores the nodes and fires SELECTION_CHANGED.
	 */
	public void selectionChanged(Vector nodes) {
		controller.setSelection(nodes);
   }

	public void nodeDoubleClicked(TreeNode node) {
		controller.nodeDoubleClicked(node);
  }


	public void nodeCollapsed(TreeNode node) {
	 }

	final AwarenessViewController controller;
}
