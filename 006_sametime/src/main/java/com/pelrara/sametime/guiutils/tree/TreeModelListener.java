/*
 * Callbacks sent through TreeModel.fireEvent. For an insert, the node, parent and index arrays are
 * parallel and of equal length.
 */
package com.pelrara.sametime.guiutils.tree;

public interface TreeModelListener {
    
    void nodesInserted(TreeNode[] nodes, TreeNode[] parents, int[] indexes);
    void treeModelInitialized();    
    void nodeExpanded(TreeNode node);
    void nodeCollapsed(TreeNode node);
    void nodesChanged(TreeNode[] nodes);
    void nodesRemoved(TreeNode[] nodes);
}
