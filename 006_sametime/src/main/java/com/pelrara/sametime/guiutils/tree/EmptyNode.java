package com.pelrara.sametime.guiutils.tree;

/**
 * This class represents the child node displayed when a group has no entries
 *
 */
public class EmptyNode extends TreeNode
{
    protected EmptyNode()
    {
        super("[]", "[]");
    }

    /**
     * Always level 2, wherever the node sits in the tree.
     */
    public int getLevel(){return 2;}
}
