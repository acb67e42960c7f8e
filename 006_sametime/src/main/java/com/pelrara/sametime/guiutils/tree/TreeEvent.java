package com.pelrara.sametime.guiutils.tree;

/**
 * class that describes the 'events' that occur on the tree, such as
 * nodes being changed, inserted or removed and subtrees being expanded
 * or collapsed.
 */
public class TreeEvent {
	/**
	 * These are the values returned by getType(). The constructor used decides which of source,
	 * sources, parents and index are set. The others stay null.
	 */
	public final static short NODES_CHANGED   = 1;
	public final static short TREE_INITIALIZED= 2;
	public final static short NODE_EXPANDED   = 3;
	public final static short NODE_COLLAPSED  = 4;
	public final static short NODES_INSERTED  = 5;	
	public final static short NODES_REMOVED   = 6;

	/**
	 * the node that fired the event
	 */
	private TreeNode source;

	/**
	 * the sources involved in this event
	 */
	private TreeNode[] sources;
	/**
	 * the Type of this event
	 */
	private short type;
	
	/**
	 * The indices of the sources (if any), if applicable for this event
	 */
	private int[] index;

	/**
	 * The parent nodes of the sources
	 */
	private TreeNode[] parents;

	public TreeNode getSource() {
		return source;
	}
	public TreeNode[] getSources() {
		return sources;
	}
	public short getType() {
		return type;
	}
	public int[] getIndex() {
		return index;
	}
	public TreeNode[] getParent() {
		return parents;
	}
	public TreeEvent(short type, TreeNode source) {
		super();
		this.type = type;	
		this.source = source;
	}
	public TreeEvent(short type, TreeNode[] sources) {
		super();
		this.type = type;	
		this.sources = sources;
	}	
	
	/**
	 * parents and index are expected to line up with sources entry by entry. The arrays are stored
	 * as passed, not copied.
	 */
	public TreeEvent(short type, TreeNode[] sources, TreeNode[] parents, int[] index) {
		super();
		this.type = type;	
		this.sources = sources;
		this.parents = parents;
		this.index = index;
	}	

	public TreeEvent(short type) {
		this.type = type;
	}
}
