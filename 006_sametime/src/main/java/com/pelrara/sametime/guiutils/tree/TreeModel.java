/*
 * Keeps a tree of ModelNode objects under a synthetic root. Each parent holds three child lists:
 * unfilteredChilds (every attached child), childs (those the filter shows) and sortedChilds (the
 * shown ones in sorter order). Inserts go through insertNodes and attachNode, which place each
 * node in all three lists and then send listeners one insert event with the visible nodes, their
 * parents and their indexes. setFilter rebuilds the visible lists from unfilteredChilds before
 * re-sorting, and setSorter re-sorts. getChild, getNext and the insert indexes read sortedChilds
 * while sort mode is on, and childs otherwise.
 */
package com.pelrara.sametime.guiutils.tree;

import java.util.Enumeration;
import java.util.Vector;

public class TreeModel implements TreeModelMethods {
    
    /**
     * While true, isSortOn returns true for every node, so getChild, getNext and the reported
     * insert indexes use sortedChilds.
     */
    private boolean sortMode; 
    private Sorter sorter;
    /**
     * A null filter shows every node.
     */
    private Filter filter;
    
    /**
     * The root has the key "m_root", and findNode never returns it even if a key matches.
     */
    protected ModelNode root;
    /**
     * Holds TreeModelListener objects, which are notified in the order they were added.
     */
    protected Vector listeners = new Vector();
    
    // results of attaching a node to the model
    public static final short INSERT_UNVISIBLE = 4;
    public static final short REMOVE_SUCCEEDED = 3;
    public static final short INSERT_SUCCEEDED = 2;
    public static final short NODE_DOESNT_EXIST = 1;
    /**
     * attachNode returns NODE_EXISTS for a sibling with an equivalent key, INSERT_UNVISIBLE when
     * the node is attached but hidden by the filter, and INSERT_SUCCEEDED when it is visible.
     */
    public static final short NODE_EXISTS = 0;

    /**
     * Tests equals in both directions, so a match on either side counts. A null o1 throws
     * NullPointerException.
     */
    protected boolean areEquivalent(Object o1, Object o2) {

        if (o1.equals(o2) || o2.equals(o1))
            return true;
        else
            return false;
    }

    private void fireNodesInserted(TreeNode[] nodes, TreeNode[] parents, int[] indexes) {

        Enumeration e = listeners.elements();

        while (e.hasMoreElements())
            ((TreeModelListener)e.nextElement()).nodesInserted(nodes, parents, indexes);
    }

    /**
     * Maps event type codes to listener calls: 1 changed, 2 initialized, 3 expanded, 4 collapsed,
     * 5 inserted, 6 removed. Any other type is ignored.
     */
    protected void fireEvent(TreeEvent event)
    {
        switch (event.getType()) {
        case 2:
            fireTreeModelInitialized();
            break;
        case 4:
            fireNodeCollapsed(event.getSource());
            break;
        case 3:
            fireNodeExpanded(event.getSource());
            break;
        case 5:
            fireNodesInserted(event.getSources(), event.getParent(), event.getIndex());
            break;
        case 6:
            fireNodesRemoved(event.getSources());
            break;
        case 1:
            fireNodesChanged(event.getSources());
            break;
        }
    }

    /**
     * Detaches each node from all three child lists of its parent, then sends a single removal
     * event with the same array. Each removed node keeps its own children.
     */
    public synchronized void removeNodes(ModelNode[] nodes)
    {
        for (int i = 0; i < nodes.length; i++) {
            ((ModelNode)nodes[i].parent).unfilteredChilds.removeElement(nodes[i]);
            ((ModelNode)nodes[i].parent).childs.removeElement(nodes[i]);
            ((ModelNode)nodes[i].parent).sortedChilds.removeElement(nodes[i]);
        }
        fireEvent(new TreeEvent((short) 6, nodes));
    }
    
    
    /**
     * Go recursively over the tree, 
     * children of the arg node, sort them, 
     * and then continue to sort recursivly until 
     * all the nodes have been processed
     * @param node - node to handle
     */
    protected synchronized void sortChildren(ModelNode node) {

        // The emptiness check looks at the visible children, so a node whose children are all
        // hidden is left unsorted.
        if (node == null || node.getChilds().size() == 0)
            return;
        
        Vector children = node.sortedChilds;
        Vector sortedChildren = new Vector();

        // Selection sort. Each pass picks the lowest remaining node by the sorter, appends it to
        // the new vector and removes it from the old one. For example, [C, A, B] yields A, then B,
        // then C. This takes O(n²) comparisons.
        for (int i = children.size(); i > 0; i--) {
            int maxIndex = 0;
            ModelNode maxNode = (ModelNode)children.elementAt(maxIndex);

            for (int j = 1; j < i; j++) {
                ModelNode node2Compare = (ModelNode)children.elementAt(j);
                int result = sorter.compare(node2Compare, maxNode);
                // A result of 0 does not continue, so among equal nodes the later one is picked
                // first, and equal nodes come out in reverse order.
                if (result > 0) continue;
                maxIndex = j;
                maxNode = node2Compare;
            }
            
            sortedChildren.addElement(maxNode);
            // Removing the picked node shrinks children to match the next bound i. The old vector
            // ends empty and is replaced below.
            children.removeElement(maxNode);
        }

        node.sortedChilds = sortedChildren;
        
        // The recursion walks only visible children, so hidden subtrees keep their current order.
        for (Enumeration e = node.getChilds().elements(); e.hasMoreElements();)
            sortChildren((ModelNode)e.nextElement());
    }

    /**
     * Sorts the whole tree even when sort mode is off, and it notifies no listeners.
     */
    public synchronized void reSort() 
    {
        sortChildren(root);
    }

    /**
     * Tells listeners to rebuild from scratch. It is used after filter, sorter, sort-mode or root
     * changes.
     */
    protected void fireTreeModelInitialized() 
    {
        Enumeration e = listeners.elements();

        while (e.hasMoreElements())
            ((TreeModelListener)e.nextElement()).treeModelInitialized();
    }

    private void fireNodeExpanded(TreeNode node) 
    {
        Enumeration e = listeners.elements();

        while (e.hasMoreElements())
            ((TreeModelListener)e.nextElement()).nodeExpanded(node);
    }

    private void fireNodeCollapsed(TreeNode node) {

        Enumeration e = listeners.elements();

        while (e.hasMoreElements())
            ((TreeModelListener)e.nextElement()).nodeCollapsed(node);
    }

    public TreeNode getRoot() 
    {
        return root;
    }

     /**
      * Counts only visible children, so a node whose children are all filtered out is treated as a
      * leaf.
      */
     public boolean isLeaf(TreeNode node) 
     {
         return ((ModelNode)node).childs.isEmpty();            
     }
        
     // Notice that sortMode refers to the model.
     public boolean getSortMode() 
     {
         return sortMode;
     }
        
     /**
      * The node argument is ignored, and sorting is a model-wide setting.
      */
     public boolean isSortOn(TreeNode node) 
     {
         return getSortMode();
     }
        
        
     /**
      * Searches depth-first in preorder over unfilteredChilds, so hidden nodes can be found. It
      * returns the first match in that order, or null if there is none.
      */
     protected ModelNode findNode(ModelNode node, Object key) 
     {

         if (areEquivalent(node.key, key) && node != root)
             // the view should be responsible for any 
             // expansion(s).
             return node;
         else {
             ModelNode rc = null;
         
             for (Enumeration e = node.unfilteredChilds.elements(); e.hasMoreElements();) {

                 rc = findNode((ModelNode)e.nextElement(), key);
                 if (rc != null) 
                     break;
             }
         
             return rc;
         }
     }
    
     protected Filter getFilter() 
     {
         return filter;
     }

    /**
     * Sets the filter, rebuilds the visible children of the whole tree,
     * re-sorts it and notifies the listeners.
     */  
     public synchronized void setFilter(Filter f) 
     {
         // The order matters here. rebuildChildren refills sortedChilds in insertion order, so
         // reSort must follow before listeners re-read the tree.
         filter = f;

         rebuildChildren((ModelNode)getRoot());
         reSort();
         fireTreeModelInitialized();
    }

    /**
     * A null sorter is ignored. The tree is always re-sorted, but listeners are told only while
     * sort mode is on.
     */
    public synchronized void setSorter(Sorter s) 
    {
        if (s == null) 
            return;

        sorter = s;
        reSort();

        if (sortMode) {
            //update views
            fireTreeModelInitialized();
        }
    }

    /**
     * Does nothing.
     */
    public void insertEmptyNode(TreeNode n1, EmptyNode n2) {}
    
    /**
     * A new model starts with sorting on, a DefaultSorter, no filter and an empty root.
     */
    public TreeModel() 
    {
        sortMode = true;
        sorter = new DefaultSorter();
        filter = null;
        root = new ModelNode("m_root", "m_root");
    }

    private void fireNodesRemoved(TreeNode[] nodes) 
    {
        Enumeration e = listeners.elements();

        while (e.hasMoreElements()) 
            ((TreeModelListener)e.nextElement()).nodesRemoved(nodes);
    }

    private void fireNodesChanged(TreeNode[] nodes) 
    {
        Enumeration e = listeners.elements();

        while (e.hasMoreElements()) 
            ((TreeModelListener)e.nextElement()).nodesChanged(nodes);
    }

    /**
     * Fires only on a real change. No re-sort is needed because attachNode and reSort keep
     * sortedChilds in order even while sorting is off.
     */
    public void sortOnOff(boolean flag) 
    {
        if (sortMode != flag) {
            sortMode = flag;
            fireTreeModelInitialized();
        }
    }

    // ----------------- Insert calls -----------------------
    
    public synchronized void insertNode(ModelNode node) 
    {
        // Wraps the single node in a Vector so it goes through the batch path and produces one
        // insert event.
        Vector v = new Vector();                
        v.addElement(node);
        insertNodes(v);
    }

    public synchronized void insertNode(ModelNode node, ModelNode parent) 
    {
        // The parent must be set before attaching. A null parent makes attachNode use the root.
        node.parent = parent;
        insertNode(node);
    }

    public synchronized void removeTreeModelListener(TreeModelListener l) 
    {
        listeners.removeElement(l);
    }
        
    public void resetTree() 
    {
        // The new root discards every previously attached node.
        root = new ModelNode("m_root", "m_root");
        fireTreeModelInitialized();
    }

    // a node without a parent is attached to the root.
    private short attachNode(ModelNode node) 
    { 
        short inserted = TreeModel.INSERT_SUCCEEDED;
        
        if (node.parent == null)
            node.parent = root;
        
        // check duplication. I need to make sure that I don't add an 
        // already existing node!
        for (Enumeration e = ((ModelNode)node.parent).unfilteredChilds.elements(); e.hasMoreElements();) {
            // Duplicates are checked only among siblings, against unfilteredChilds, so a hidden
            // sibling with an equivalent key also blocks the insert.
            Object tmp = ((ModelNode)e.nextElement()).key;
            if (areEquivalent(tmp, node.key)) {
                inserted = TreeModel.NODE_EXISTS;
                break;
            }
        }
        
        if (inserted != TreeModel.NODE_EXISTS) {
            ((ModelNode)node.parent).unfilteredChilds.addElement(node);
            // The node is kept in unfilteredChilds even when hidden, so a later setFilter can
            // reveal it.
            inserted = TreeModel.INSERT_UNVISIBLE;
            if (filter == null || filter.showNode(node)) {
                inserted = TreeModel.INSERT_SUCCEEDED;
                ((ModelNode)node.parent).childs.addElement(node);
                // The new node goes before the first sibling that compares greater than or equal
                // to it. For example, inserting B into [A, C] stops at C, which gives [A, B, C].
                // If no sibling stops the loop, the node is appended.
                if (!((ModelNode)node.parent).sortedChilds.isEmpty()) {
                    // parent's children are already sorted so 
                    // we only need to check the node against them.
                    ModelNode currNode = null;
                    boolean inserted_flag = false;
                    for (Enumeration e = ((ModelNode)node.parent).sortedChilds.elements(); e.hasMoreElements();) {
                        currNode = (ModelNode)e.nextElement();
                        if (sorter.compare(currNode, node) >= 0) {
                            inserted_flag = true;
                            break;
                        }
                    }
                    // When no sibling stopped the loop, currNode is the last sibling and currInd
                    // goes unused.
                    int currInd = ((ModelNode)node.parent).sortedChilds.indexOf(currNode);
                    if (!inserted_flag)
                        ((ModelNode)node.parent).sortedChilds.addElement(node);
                    else {
                        ((ModelNode)node.parent).sortedChilds.insertElementAt(node, currInd);
                    }

                } else {
                    // sortedChilds is empty
                    ((ModelNode)node.parent).sortedChilds.addElement(node);
                }
            }// inner if filter
        }// inserted if
        return inserted;
    }
    
    public int getChildCount(TreeNode node) 
    {
        return ((ModelNode)node).childs.size();
    }

    /**
     * The arrays are sized for every candidate, then trimmed to the i nodes that became visible.
     */
    public synchronized void insertNodes(Vector v) 
    {
        TreeEvent e = null;
        ModelNode[] nodes = new ModelNode[v.size()];
        ModelNode[] parents = new ModelNode[v.size()];
        int[] indexes = new int[v.size()];
        int i = 0;
                
        for (Enumeration en = v.elements(); en.hasMoreElements();) {
            ModelNode node = (ModelNode)en.nextElement();
            
            // Duplicates and filtered-out nodes are attached or rejected silently, with no entry
            // in the event.
            if ((short)attachNode(node) == TreeModel.INSERT_SUCCEEDED) { 
                // only visible nodes are reported to the listeners
                nodes[i] = node;
                parents[i] = (ModelNode)node.parent;
                // Each index is the node's position right after its own attach. Nodes attached
                // later in the same batch are not reflected in indexes that were already recorded.
                indexes[i] = isSortOn(node.parent) ? ((ModelNode)node.parent).sortedChilds.indexOf(node) : ((ModelNode)node.parent).childs.indexOf(node);
                ++i;
            }
        }
        ModelNode[] tmp = new ModelNode[i];
        ModelNode[] tmpPar = new ModelNode[i];
        int[] tmpIndex = new int[i];
        System.arraycopy(nodes, 0, tmp, 0, i);
        System.arraycopy(parents, 0, tmpPar, 0, i);
        System.arraycopy(indexes, 0, tmpIndex, 0, i);
        // The event is sent even when no node became visible, in which case the arrays are empty.
        e = new TreeEvent((short) 5, tmp, tmpPar, tmpIndex);
        fireEvent(e);
    }
    
    /**
     * Returns the preorder successor among visible nodes. For an expanded node with children it is
     * the first child. Otherwise the loop climbs while n is its parent's last child, then takes
     * the next sibling. For root→[A→[A1], B], getNext(A1) climbs to A and returns B.
     */
    public synchronized TreeNode getNext(TreeNode n) 
    {
        TreeNode rc = null;
       
        Vector v = isSortOn(n) ? ((ModelNode)n).sortedChilds : ((ModelNode)n).childs;
       
        if (n.isExpanded() && !v.isEmpty())
            rc = (TreeNode)v.firstElement();
        else {
            ModelNode parent = ((ModelNode)n).parent;
                    
            // Once parent becomes null with no successor found, the loop ends and null is
            // returned.
            while (rc == null && parent != null) {
                Vector v1 = isSortOn(parent) ? parent.sortedChilds : parent.childs;
                        
                int index = v1.indexOf(n);
                
                if (v1.lastElement() == n) {
                    n = (TreeNode)parent;
                    parent = parent.parent;
                } else
                    rc = (TreeNode)v1.elementAt(index + 1);
            }
        }
        return rc;
    }

    synchronized protected ModelNode findNodeByKey(Object key) 
    {
        return findNode((ModelNode)root, key);
    }
    
    /**
     * Clears and refills childs and sortedChilds from unfilteredChilds in insertion order, so
     * sortedChilds is unsorted until reSort runs. The recursion descends into hidden children as
     * well.
     */
    protected synchronized void rebuildChildren(ModelNode parent) 
    {
        if (parent == null || parent.unfilteredChilds.size() == 0)
            return;

        ModelNode child;
        parent.childs.removeAllElements();
        parent.sortedChilds.removeAllElements();
    
        for (int ii = 0; ii < parent.unfilteredChilds.size(); ii++) {
            child = (ModelNode)parent.unfilteredChilds.elementAt(ii);
            if (filter == null || filter.showNode(child)) {
                parent.childs.addElement(child);
                parent.sortedChilds.addElement(child);
            }
        }

        for (Enumeration e = parent.unfilteredChilds.elements(); e.hasMoreElements();)
            rebuildChildren((ModelNode)e.nextElement());
    }

    /**
     * A listener added twice is notified twice.
     */
    public synchronized void addTreeModelListener(TreeModelListener l) 
    {
        listeners.addElement(l);
    }

    /**
     * An index outside the range 0 to size-1 returns null instead of throwing.
     */
    public synchronized ModelNode getChild(TreeNode node, int ii) 
    {
        ModelNode rc = null;
        Vector v = isSortOn(node) ? ((ModelNode)node).sortedChilds : ((ModelNode)node).childs;

        if ((ii >= 0) && (ii < v.size()))
            rc = (ModelNode)v.elementAt(ii);

        return rc;
    }
}
