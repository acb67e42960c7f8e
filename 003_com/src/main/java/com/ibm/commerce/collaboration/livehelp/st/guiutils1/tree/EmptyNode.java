package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

/**
 * Special node used to hold the current root in the case
 * when it disappears from the tree and another node
 * is set as root
 */
public class EmptyNode extends TreeNode
{

	/**
	 * Created with the same "[]" key and value as a placeholder.
	 */
	protected EmptyNode()
	{
	    super("[]", "[]");
	}

    public int getLevel()
    {
        // Always reports level 2, whatever its position, since it has no parent chain of its own.
        return 2;
    }
}
