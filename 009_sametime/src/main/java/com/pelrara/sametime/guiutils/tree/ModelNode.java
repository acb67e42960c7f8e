package com.pelrara.sametime.guiutils.tree;

import java.awt.Image;
import java.util.Vector;

public class ModelNode extends TreeNode {

    /**
     * ModelNode's parent if root: null otherwise represents one of parent's childs
     */
    protected ModelNode m_parent;

    /**
     * ModelNode's child nodes
     */
    protected Vector m_childs = new Vector();
    
    /**
     * Sorted child nodes 
     */
    protected Vector m_childsSorted = new Vector();
    
    /**
     * Unfiltered child nodes
     */
    protected Vector m_unfilteredChilds = new Vector();

    /**
     * ModelNode constructor.
     * 
     * @param data
     * @param topData
     */
    public ModelNode(Object data, String topData) {
        super(data, topData);
    }

    /**
     * ModelNode constructor with an Image.
     * 
     * @param data 
     * @param topData
     * @param img
     */
    public ModelNode(Object data, String topData, Image img) {
        super(data, topData, img);
    }

    /**
     * ModelNode constructor with an Image and two lines of data.
     * 
     * @param data
     * @param topData
     * @param img
     * @param firstLine
     * @param secondLine
     */
    public ModelNode(Object data, String topData, Image img,
            Vector firstLine, Vector secondLine) {
        super(data, topData, img, firstLine, secondLine);
    }
    
    /**
     * Only the parent link changes; the parent's child vectors are not updated here.
     */
    public void setParent(ModelNode parent) {
        m_parent = parent;
    }

    /**
     * The root has level 0, and each parent link adds 1.
     */
    protected int getLevel() {
        int level = 0;
        ModelNode node = this.m_parent;
        while(node != null) {
            node = node.m_parent;
            level++;
        }
        return level;
    }
    
    public ModelNode getParent() {
        return m_parent;
    }

    public Vector getChilds() {
        return m_childs;
    }
    
    public Vector getSortedChilds() {
        return m_childsSorted;
    }
    
    public Vector getUnfilteredChilds() {
        return m_unfilteredChilds;
    }
}
