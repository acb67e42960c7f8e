/*
 * A placeholder tree node with fixed text that reports level 2.
 */
package com.pelrara.sametime.guiutils.tree;

public class EmptyNode extends TreeNode {
    protected EmptyNode() {
	super("[]", "[]");
    }

    public int getLevel() {
	return 2;
    }
}
