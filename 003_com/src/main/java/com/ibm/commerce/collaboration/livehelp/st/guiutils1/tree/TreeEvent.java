/*
 * Carries one tree-model change to listeners: a type code plus whatever node data its constructor
 * received. Fields that a constructor does not set stay null, so a reader must use the getters
 * that match the event type.
 */
package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

public class TreeEvent 
{
    public final static short NODES_CHANGED    	= 1;
    public final static short TREE_INITIALIZED 	= 2;
    public final static short NODE_EXPANDED	 	= 3;
    public final static short NODE_COLLAPSED	= 4;
    public final static short NODES_INSERTED    = 5;
    public final static short NODES_REMOVED     = 6;

    private short m_type;
    private TreeNode[] m_sources;
    private TreeNode m_source;
    private TreeNode[] m_parent;
    private String m_desc;
    private int[] m_index;

public TreeEvent(short type) {
    this.m_type=type;
    }
/**
 * The three arrays are parallel: parent[i] and newIndex[i] describe source[i].
 */
public TreeEvent(short type, TreeNode[] source, TreeNode[] parent, int[] newIndex) { 
    this.m_type=type;
    m_sources=source;
    m_parent=parent;
    m_index=newIndex;
    }
public TreeEvent(short type, TreeNode[] source) { 
    this.m_type=type;
    m_sources=source;
    }
/**
 * The single-node form, read through getSource for expand and collapse events.
 */
public TreeEvent(short type, TreeNode source) { 
    this.m_type=type;
    m_source=source;
    }

public TreeNode getSource() {
    return m_source;
}
public TreeNode[] getSources() {
    return m_sources;
}
public short getType() { 
    return m_type;
}
public TreeNode[] getParent() { 
    return m_parent;
}
public int[] getIndex() { 
    return m_index;
}

}
