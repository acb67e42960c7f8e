/*
 * Callbacks for reporting expansion, collapse, removal, insertion and change of tree nodes, and
 * finished initialization.
 */
package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

public interface TreeModelListener {

	public void nodeExpanded(TreeNode node);
	public void nodeCollapsed(TreeNode node);
	public void nodesRemoved(TreeNode[] nodes);
	public void nodesInserted(TreeNode[] nodes, TreeNode[] parents, int[] indexes);
	public void treeModelInitialized();
	public void nodesChanged(TreeNode[] nodes);
}
