package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

import java.awt.Image;
import java.util.Vector;

/**
 * Concrete implementation of the abstract class TreeNode.
 * The ModelNode acts as a node in the TreeModel.
 */
public class ModelNode extends TreeNode {
    protected ModelNode m_parent;
    /**
     * Keeps children in insertion order; m_childsSorted holds the same nodes in case-insensitive
     * value order. TreeModel keeps the two in step.
     */
    protected Vector m_childs=new Vector();
    Vector m_childsSorted=new Vector();
public ModelNode(Object key, String value) {
	super(key, value);
	}
/**
 * Constructor taking the parameters inherited from TreeNode
 * @param key the key to identify this node in the model
 * @param value a String to be displayed in the tree
 * @param desc the description of the node 
 */
public ModelNode(Object key, String value, String desc) {
	super(key, value, desc);
	}
/**
 * Constructor taking the parameters inherited from TreeNode
 * @param key The key to identify this node in the model
 * @param value A String to be displayed in the tree
 * @param icon An image for the node icon 
 */
public ModelNode(Object key, String value, Image icon) {
	super(key, value, icon);
}
/**
 * Constructor taking the parameters inherited from TreeNode
 * @param key The key to identify this node in the model
 * @param value A String to be displayed in the tree
 * @param icon An image for the node icon
 * @param leftData Data for left columns
 * @param rightData Data for right columns
 */
public ModelNode(Object key, String value, Image icon, Vector leftData, Vector rightData) {
	super(key, value, icon, leftData, rightData);
}
public void setParent(ModelNode aParent) {
	m_parent=aParent;
}
/**
 * Counts the ancestors, so a child of the model root is at level 1 and the root itself at 0. A
 * cycle in parents would loop forever.
 */
public int getLevel() {
	int counter=0;
	ModelNode parent=m_parent;
	while(parent!=null) {
		parent=parent.m_parent;
		counter++;
		}
	return counter;
}
public ModelNode getParent() {
 	return m_parent;
}
public Vector getChilds() {
	// Returns the live vector, not a copy, so changes by the caller bypass m_childsSorted and send
	// no events.
	return m_childs;}
}
