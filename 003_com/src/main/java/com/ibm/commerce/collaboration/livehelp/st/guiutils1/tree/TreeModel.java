package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Our own implementation of the TreeModelMethods interface.
 * The tree model stores its data in ModelNode instances, starting
 * from a root node, and notifies registered listeners of changes.
 */
public class TreeModel implements TreeModelMethods 
{
    public final static short NODE_EXISTS       = 0;
    public final static short NODE_DOESNT_EXIST = 1;
    public final static short INSERT_SUCCEEDED  = 2;
    public final static short REMOVE_SUCCEEDED  = 3;

    protected Vector m_listeners;
    protected ModelNode m_root;
    private boolean m_sortMode;
    
/**
 * Creates the root node for the tree and instanciate the listeners
 * Vector where the tree / model listeners will be held.
 */
public TreeModel() 
{
    m_sortMode=true;
    m_listeners=new Vector();
    m_root=new ModelNode("m_root", "m_root");
}
/**
 * Adds a TreeModelListener to the Vector of listeners.
 */
public void addTreeModelListener(TreeModelListener listener) {
	m_listeners.addElement(listener);
}
public void removeTreeModelListener(TreeModelListener listener) {
	m_listeners.removeElement(listener);
}
/**
 * Private service which try to add the specified node to it's parent's
 * child vector. It will fail to do so if the same key exists in a child node.
 * <p>It will also add the node in the parent's sorted Vector.
 * @param node The node to add; if it has no parent, the root is used.
 */
private short insertNodeToTree(ModelNode node) {
	short rc=INSERT_SUCCEEDED;
	// A node with no parent is attached to the root, and the node object keeps that parent even if
	// the key turns out to be a duplicate.
	if(node.m_parent==null) {
			node.m_parent=m_root;
	}
	Enumeration e=node.m_parent.m_childs.elements();
	while(e.hasMoreElements()) {
		// Only direct siblings are checked for the key, so the same key may appear under different
		// parents. Keys must be non-null.
		if(((ModelNode)e.nextElement()).m_key.equals(node.m_key)) {
			rc=NODE_EXISTS;
			break;
		}
	}
	if(rc!=NODE_EXISTS) {
         node.m_parent.m_childs.addElement(node);
         if(!node.m_parent.m_childsSorted.isEmpty()) {
            TreeNode tmp=null;
			Enumeration e1=node.m_parent.m_childsSorted.elements();
			while(e1.hasMoreElements()) {
				tmp=(TreeNode)e1.nextElement();
				String str1=tmp.m_value.toLowerCase();
				String str2=node.m_value.toLowerCase();
				// Stops at the first sibling whose lowercase value is equal or greater. If none is
				// found, tmp is left as the last element.
				if(str1.compareTo(str2)>=0) break;
				}
            int insertionIndex=node.m_parent.m_childsSorted.indexOf(tmp);
			// True when the loop found no larger value (tmp is the last and smaller) or stopped on
			// an equal value; either way the node goes after tmp. An equal value therefore goes
			// before any later equal siblings but after tmp.
			if(tmp.m_value.toLowerCase().compareTo(node.m_value.toLowerCase())<=0) {
				//Insertion index must move by 1
				node.m_parent.m_childsSorted.ensureCapacity(node.m_parent.m_childsSorted.size()+1);
				node.m_parent.m_childsSorted.insertElementAt(node, insertionIndex+1);
            	return rc;
				}
			node.m_parent.m_childsSorted.insertElementAt(node, insertionIndex);
            } 
         else {
			node.m_parent.m_childsSorted.addElement(node);
            }
	}
	return rc;
}
/**
 * Inserts a child node for the specified parent.
 * <p> Notification of insertion is automatically sent to
 * registered listeners.
 * @param node The child node to insert.
 * @param parent The father of the new node.
 */
public void insertNode(ModelNode node, ModelNode parent) 
{
	node.m_parent=parent;
	insertNode(node);
}
/**
 * Inserts a child node in the tree. Node's parent must be set before the node
 * is given to this method; if it isn't we assume the parent is the root.
 * If the new node has a collision with keys in his parent, we do nothing.
 * @param node The node to insert.
 */
public void insertNode(ModelNode node) 
{
    Vector nodes=new Vector();
    nodes.addElement(node);
    insertNodes(nodes);
}
/**
 * Inserts the given nodes and sends one NODES_INSERTED event
 * for those that were actually inserted.
 * @param nodesVec The nodes to insert.
 */
public void insertNodes(Vector nodesVec) 
{
    ModelNode[] tmpNodes=new ModelNode[nodesVec.size()];
    ModelNode[] tmpParents=new ModelNode[nodesVec.size()];
	int[] tmpIndexs=new int[nodesVec.size()];
	
    int i=0;
    Enumeration e=nodesVec.elements();
    while(e.hasMoreElements()) {
	    ModelNode node=(ModelNode)e.nextElement();
		short rc=insertNodeToTree(node);
        if(rc==INSERT_SUCCEEDED) {
            tmpNodes[i]=node;
	        tmpParents[i]=node.m_parent;
	        // The index reported to listeners follows the current sort mode, so they must read the
	        // children through the same mode.
	        tmpIndexs[i]=(m_sortMode)?node.m_parent.m_childsSorted.indexOf(node):node.m_parent.m_childs.indexOf(node);
	        i++;
			}
    	}
    // Duplicates are dropped and the arrays trimmed, so listeners get only inserted nodes. An
    // event is sent even when none were inserted.
    ModelNode[] nodes=new ModelNode[i];
    ModelNode[] parents=new ModelNode[i];
    int[] indexs=new int[i];
	System.arraycopy(tmpNodes, 0, nodes, 0, i);
	System.arraycopy(tmpParents, 0, parents, 0, i);
	System.arraycopy(tmpIndexs, 0, indexs, 0, i);
    TreeEvent evt=new TreeEvent(TreeEvent.NODES_INSERTED, nodes, parents, indexs);
    sendEvent(evt);
}

/**
 * Remove all the node specified from the tree.
 * @param nodes An array of nodes to remove.
 */
public void removeNodes(ModelNode[] nodes) 
{
    for(int i=0; i<nodes.length; i++) {
    	// Every node must have a parent; there is no check that the node was in the tree.
    	nodes[i].m_parent.m_childs.removeElement(nodes[i]);
        nodes[i].m_parent.m_childsSorted.removeElement(nodes[i]);
    	}
    sendEvent(new TreeEvent(TreeEvent.NODES_REMOVED, nodes));
}
/**
 * Searches the whole tree for a node with the given key.
 * @param key The key of the node to be found.
 * @returns The found node, or null if not found.
 */
public ModelNode getNode(Object key) {
	return searchNode(m_root, key);
}
/**
 * Returns the first direct child of the parent found with this key.
 * @param parent The place to search in.
 * @return The node found, or null if can't find.
 */
protected ModelNode getNode(Object key, ModelNode parent) {
	ModelNode res=null;
	// The order searched depends on the sort mode, but both vectors hold the same nodes, so the
	// result is the same.
	Vector tmp=(m_sortMode)?parent.m_childsSorted:parent.m_childs;
	Enumeration e=tmp.elements();
	while(e.hasMoreElements()) {
		ModelNode node=(ModelNode)e.nextElement();
		if(node.m_key.equals(key)) {
			res=node;
			break;
			}
	    }
	return res;
}
public TreeNode getRoot() {
    return m_root;
}
public ModelNode getChild(TreeNode parent, int index) {
	ModelNode node=null;
	Vector tmp=(m_sortMode)?((ModelNode)parent).m_childsSorted:((ModelNode)parent).m_childs;
	if(index>=0 && index<tmp.size()) {
		node=(ModelNode)tmp.elementAt(index);
		}
	return node;
}
public int getChildCount(TreeNode parent) {
 	// Counts m_childs; this matches getChild because both vectors are always the same size.
 	return ((ModelNode)parent).m_childs.size();
}
public boolean isLeaf(TreeNode node) {
    return ((ModelNode)node).m_childs.isEmpty();
}
public TreeNode getNext(TreeNode node) {
	TreeNode res=null;
	Vector tmp=(m_sortMode)?((ModelNode)node).m_childsSorted:((ModelNode)node).m_childs;
	// An expanded node with children steps down to its first child; otherwise it goes to the next
	// sibling, climbing while the node is the last child.
	if(node.isExpanded() && !tmp.isEmpty()) {
		res=(TreeNode)tmp.firstElement();
	}
	else {
		ModelNode parent=((ModelNode)node).m_parent;
		// Returns null after the last node in the tree, once the root's last child has been
		// passed.
		while(res==null && parent!=null) {
			tmp=(m_sortMode)?parent.m_childsSorted:parent.m_childs;
			int index=tmp.indexOf(node);	
			if(tmp.lastElement()==node) {
				node=parent;
				parent=parent.m_parent;
				continue;
			}
			else {
				res=(TreeNode)tmp.elementAt(index+1);
				break;
			}
		}
	}
	return res;
}
/**
 * Used to search for a node with the given key in the whole tree
 * @return The found node, or null if not found.
 */
private ModelNode searchNode(ModelNode parent, Object key) {
	// The root is skipped on a key match, so a node with the key "m_root" can still be found.
	if(parent.m_key.equals(key) && parent!=m_root) return parent;
	else {
		Enumeration e=parent.m_childs.elements();
		ModelNode res;
		while(e.hasMoreElements()) {
			res=searchNode((ModelNode)e.nextElement(), key);
			if(res!=null) return res;		
			}
	}
	return null;
}
/**
 * Allows the fire of any event to any listener of this tree
 */
protected void sendEvent(TreeEvent event) {
    switch(event.getType()) {
        case TreeEvent.NODES_CHANGED:
            notifyNodesChanged(event.getSources());
            break;
        case TreeEvent.TREE_INITIALIZED:
            notifyTreeInitialized();
            break;
        case TreeEvent.NODE_EXPANDED:
            notifyNodeExpanded(event.getSource());
            break;
        case TreeEvent.NODE_COLLAPSED:
            notifyNodeCollapsed(event.getSource());
            break;
        case TreeEvent.NODES_INSERTED:
            notifyNodesInserted(event.getSources(), event.getParent(), event.getIndex());
            break;
        case TreeEvent.NODES_REMOVED:
            notifyNodesRemoved(event.getSources());
            break;
        }
}

//-------------- start private event notifiers -------------------------- 
private void notifyNodesChanged(TreeNode[] nodes) {
    Enumeration listeners=m_listeners.elements();
    while(listeners.hasMoreElements()) {
        TreeModelListener current=(TreeModelListener)listeners.nextElement();
        current.nodesChanged(nodes);
    }
}
private void notifyNodeExpanded(TreeNode node) {
    Enumeration listeners=m_listeners.elements();
    while(listeners.hasMoreElements()) {
        TreeModelListener current=(TreeModelListener)listeners.nextElement();
        current.nodeExpanded(node);
    }
}
private void notifyNodeCollapsed(TreeNode node) {
    Enumeration listeners=m_listeners.elements();
    while(listeners.hasMoreElements()) {
        TreeModelListener current=(TreeModelListener)listeners.nextElement();
        current.nodeCollapsed(node);
    }
}
private void notifyNodesInserted(TreeNode[] nodes, TreeNode[] parents, int[] index) {
    Enumeration listeners=m_listeners.elements();
    while(listeners.hasMoreElements()) {
        TreeModelListener current=(TreeModelListener)listeners.nextElement();
        current.nodesInserted(nodes, parents, index);
    }
}
private void notifyNodesRemoved(TreeNode[] nodes) {
    Enumeration listeners=m_listeners.elements();
    while(listeners.hasMoreElements()) {
        TreeModelListener current=(TreeModelListener)listeners.nextElement();
        current.nodesRemoved(nodes);
    }
}
private void notifyTreeInitialized() {
    Enumeration listeners=m_listeners.elements();
    while(listeners.hasMoreElements()) {
        TreeModelListener current=(TreeModelListener)listeners.nextElement();
        current.treeModelInitialized();
    }
}
//-------------- end private event notifiers -------------------------- 

//-------------- start methods not in TreeModelMethods interface -------------------------- 
public void sortOnOff(boolean state) {
	// Only a real change resends TREE_INITIALIZED, because every index that listeners hold depends
	// on the mode.
	if(m_sortMode!=state) {
		m_sortMode=state;
		notifyTreeInitialized();
	}
}
public boolean isSortOn() {
	return m_sortMode;
}
//-------------- end methods not in TreeModelMethods interface -------------------------- 

/**
 * Removes all the nodes, keeping only the root.
 * Sends a TREE_INITIALIZED event. 
 */
public void resetTree() 
{
    // Replaces the root rather than clearing it, so nodes held elsewhere keep pointing at the old
    // root through their parent.
    m_root=new ModelNode("m_root", "m_root");
    notifyTreeInitialized();
}

}
