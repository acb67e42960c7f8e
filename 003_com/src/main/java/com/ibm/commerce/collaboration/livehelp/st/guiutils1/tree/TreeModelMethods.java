/*
 * Queries for walking a tree: root, indexed children and their count, leaf test, and next node.
 */
package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

public interface TreeModelMethods {
	/**
	 * Returns the root of the tree.
	 */
	public TreeNode getRoot();
	public ModelNode getChild(TreeNode parent, int index);
	public int getChildCount(TreeNode parent);
	public boolean isLeaf(TreeNode node);
	public TreeNode getNext(TreeNode node);
}
