package com.pelrara.sametime.guiutils.tree;

import java.awt.Image;
import java.util.Vector;

/**
 * A ModelNode is an extension of TreeNode. It introduces the parent
 * reference and a vector of childs. They are necessary to traverse the
 * tree upwards and downwards.
 * <I>getParent()</I><BR>
 * <I>getLevel()</I><BR>
 * In addition ModelNode holds the list of filtered childs.
 * <I>getChilds()</I><BR>
 * ModelNode also holds the list of sorted childs.
 * <I>getSortedChilds()</I><BR>
 * and the list of childs that is unfiltered.
 * <I>getUnfilteredChilds()</I><BR>
 */

public class ModelNode extends TreeNode {
	/**
	 * Alongside childs, the node keeps separate sorted and unfiltered child lists. All three are
	 * only replaced through these fields, never copied.
	 */
	protected Vector sortedChilds;
	protected Vector childs = new Vector();
	protected Vector unfilteredChilds;
	protected ModelNode parent;

	

	/**
	 * Counts ancestors, so a node with no parent is at level 0.
	 */
	protected int getLevel() {
		int level = 0;
		ModelNode parentNode = parent;

		while (parentNode != null) {
			parentNode = parentNode.parent;
			level++;
		}
		return level;
	}
	
	/**
	 * Returns the sorted children of this node.
	 */
	public Vector getSortedChilds() {
		return sortedChilds;
	}
	
	
	public Vector getChilds() {
		return childs;
	}		
	
	public ModelNode getParent() {
		return parent;
	}		

	public void setParent(ModelNode p) {
		parent = p;
	}			
		
	public ModelNode(Object nodeId, String name, Image icon,
							 Vector childs, Vector textVector) {
		
		super(nodeId, name, icon, childs, textVector);
		// Every constructor creates empty sorted and unfiltered lists, so the getters never return
		// null for a node built here.
		sortedChilds=new Vector();
		unfilteredChilds=new Vector();
	}		
	
	public ModelNode(Object nodeId, String name, Image icon) {
		super(nodeId, name, icon);
		sortedChilds=new Vector();
		unfilteredChilds=new Vector();
	}	
	
	public ModelNode(Object nodeId, String name) {
		super(nodeId, name);
		sortedChilds=new Vector();
		unfilteredChilds=new Vector();
	}	


	/**
	 * Returns the unfiltered list of children.
	 */
	public Vector getUnfilteredChilds() {
		return unfilteredChilds;
	}
}
