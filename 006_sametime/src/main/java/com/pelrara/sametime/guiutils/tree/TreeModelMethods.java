package com.pelrara.sametime.guiutils.tree;

public interface TreeModelMethods
{
    boolean isLeaf(TreeNode node);

    /**
     * @param node
     * @return the number of children of this node
     * currently visible (take a filter into account)
     */
    int getChildCount(TreeNode node);
    
    TreeNode getRoot();

    /**
     * Traverses the tree and returns the next visible 
     * (taking expanded status of a node into account) node
     */  
    TreeNode getNext(TreeNode node);
    /**
     * Inserts an empty node to the tree.
     * @param node
     * @param emptyNode
     */
    void insertEmptyNode(TreeNode node, EmptyNode emptyNode);

    /**
     * TreeModel returns null here when ii falls outside the node's visible children. It reads them
     * in sorted or unsorted order, following the sort mode.
     */
    ModelNode getChild(TreeNode node, int ii);
}
