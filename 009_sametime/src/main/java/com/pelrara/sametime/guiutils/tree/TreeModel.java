/*
 * Holds a tree of ModelNode objects under a hidden root and keeps three child lists per node:
 * every inserted child, the children the current Filter lets through, and those same visible
 * children in Sorter order. Inserts go through insertNodeToTree, which rejects a key already
 * present under the same parent, then filters the node and places it in sorted position. Removals
 * take the node out of all three lists. Readers such as getChild and getNext pick the sorted list
 * or the insertion-order visible list by the global sort mode. Each change ends by informing
 * registered TreeModelListeners through sendEvent or notifyTreeInitialized.
 */
package com.pelrara.sametime.guiutils.tree;

import java.util.Enumeration;
import java.util.Vector;

public class TreeModel implements TreeModelMethods
{

   /**
    * Result codes of insertNodeToTree; insertNodes reports a node to listeners only on
    * INSERT_SUCCEEDED, so a duplicate (NODE_EXISTS) is dropped and a node hidden by the filter
    * (INSERT_UNVISIBLE) is stored without an event.
    */
   public static final short NODE_EXISTS         = 0;
   public static final short NODE_DOESNT_EXIST   = 1;
   public static final short INSERT_SUCCEEDED    = 2;
   public static final short REMOVE_SUCCEEDED    = 3;
   public static final short INSERT_UNVISIBLE    = 4;

   /**
    * Hidden root keyed "m_root"; nodes inserted without a parent hang from it, and searchNode
    * never returns it.
    */
   protected ModelNode m_root;

   /**
    * Listeners are called in registration order by each notify method.
    */
   protected Vector m_listeners  =  new Vector();

   /* this defines whether the tree data elements will be sorted or not */
   private boolean m_sortMode = true;

   /* the sorting routine to use when sorting possible*/
   private Sorter  m_sorter  =  new DefaultSorter();

   /* our use filter */
   private Filter m_filter = null;

   public TreeModel()
   {
      m_root = new ModelNode("m_root", "m_root");
   }

   public synchronized void addTreeModelListener(TreeModelListener listener){
                   m_listeners.addElement(listener);
   }

   public synchronized void removeTreeModelListener(TreeModelListener listener){
                   m_listeners.removeElement(listener);
   }

   /* We must make sure there are no doublets */
   private short insertNodeToTree(ModelNode _node){
              // Duplicates are looked for only among the parent's direct unfiltered children, so
              // the same key may exist under other parents.
              int state = INSERT_SUCCEEDED;
              ModelNode node = null;

      // A null parent means the root, and the node keeps this parent link, which removeNodes and
      // getNext rely on.
      if(_node.m_parent == null)
         _node.m_parent = m_root;

      /* First search the parents!! if the node is already in the parents vector */
      /* the node already exists                                                 */
                Enumeration e = _node.m_parent.m_unfilteredChilds.elements();

                while(e.hasMoreElements()){
                           node = (ModelNode)e.nextElement();

                           /* if keysEqual the node exits */
                           if(keysEqual(node.m_key, _node.m_key)){
                             state = NODE_EXISTS;
                             break;
                           }
                }

                /* if node dont exist then insert it */
                if (state != NODE_EXISTS) {
                   // Stored in the unfiltered list even when the filter hides it, so a later
                   // reFilter can make it visible.
                   _node.m_parent.m_unfilteredChilds.addElement(_node);

                   /* check out if the filter should be drawn */
                   state = INSERT_UNVISIBLE;

                   // A null filter shows every node.
                   if ( (m_filter == null) || (m_filter.showNode(_node) == true) )  {
                      state = INSERT_SUCCEEDED;

                      _node.m_parent.m_childs.addElement(_node);
                // ************* SORT NODE *****************************************
                      // add the node keeping the exisiting sorted manner
                      if (_node.m_parent.m_childsSorted.isEmpty() == false) {

               ModelNode tmpNode = null;
               boolean inserted = false;

               // Finds the first sorted sibling that the sorter ranks at or after the new node and
               // inserts in front of it; with none found, the node goes last. Example: sorted
               // [A(1), C(3)] and new B(2): compare(A,B) < 0, compare(C,B) >= 0, C is at index 1,
               // so the list becomes [A, B, C]. An equal-ranked node lands before its existing
               // equals.
               Enumeration tmp_e = _node.m_parent.m_childsSorted.elements();
               while (tmp_e.hasMoreElements()) {
                   tmpNode = (ModelNode) tmp_e.nextElement();
                   if (m_sorter.compare(tmpNode, _node) >= 0) {
                       inserted = true;
                       break;
                   }
               }

                         // Taken whether or not a match was found; when none was, it is the last
                         // element's position and is not used.
                         int index = _node.m_parent.m_childsSorted.indexOf(tmpNode);
               if (inserted == false) {
                   _node.m_parent.m_childsSorted.addElement(_node);
               } else {
                   _node.m_parent.m_childsSorted.insertElementAt(_node, index);
               }
                      } else {
               // An empty sorted list needs no comparison.
               _node.m_parent.m_childsSorted.addElement(_node);
                      }
           }
                }

                return (short) state;
   }


   /**
    * Call this method is you want to insert a node to a
    * new parent and not to the default one.
    */
   public synchronized void insertNode(ModelNode _node, ModelNode _newparent){
      // Overwrites any earlier parent before the duplicate check, so the check runs against
      // _newparent's children.
      _node.m_parent = _newparent;
      insertNode(_node);
   }

   public synchronized void insertNode(ModelNode _node)
   { 
      // The single node is wrapped so both forms share one path and send one insert event.
      Vector  tmpVec = new Vector();

      tmpVec.addElement(_node);

      insertNodes(tmpVec);
   }

   public synchronized void insertNodes(Vector _nodes){
      // Arrays are sized for the worst case and trimmed after the loop to the count of nodes
      // actually shown. Example: three nodes, one of whose keys already exists under its parent,
      // give existed = 2 and event arrays of length 2.
      ModelNode[] insertedNodes = new ModelNode[_nodes.size()];
      ModelNode[] insertedParents = new ModelNode[_nodes.size()];
      int[] indexes = new int[_nodes.size()];
      int existed = 0;

                   Enumeration e = _nodes.elements();

      while(e.hasMoreElements()){
         ModelNode _node = (ModelNode)e.nextElement();
         
                         if(insertNodeToTree(_node) == INSERT_SUCCEEDED){
                            insertedNodes[existed] = _node;
                            insertedParents[existed] = _node.m_parent;

                       // The reported index is the node's position in the list getChild reads
                       // under the current sort mode, so listeners can address it by that index.
                       if(isSortOn(_node.m_parent) == true)
                               indexes[existed] = _node.m_parent.m_childsSorted.indexOf(_node);
                            else
                               indexes[existed] = _node.m_parent.m_childs.indexOf(_node);

                            existed++;
                         }
                   }

      ModelNode[] nodes = new ModelNode[existed];
      ModelNode[] parents = new ModelNode[existed];
      int[] tmp = new int[existed];

      System.arraycopy(insertedNodes,0,nodes,0,existed);
      System.arraycopy(insertedParents,0,parents,0,existed);
      System.arraycopy(indexes,0,tmp,0,existed);

      // 5 -> nodes inserted
      sendEvent(new TreeEvent((short) 5, nodes, parents, tmp));
   }


   public synchronized void removeNodes(ModelNode[] _nodes){

      for(int i=0; i < _nodes.length; i++){
                         // Each node must still have its parent set; all three lists are cleaned
                         // so the node cannot come back through reFilter or reSort. The event
                         // lists every given node, even ones that were not present.
                         _nodes[i].m_parent.m_unfilteredChilds.removeElement(_nodes[i]);
                         _nodes[i].m_parent.m_childs.removeElement(_nodes[i]);
                         _nodes[i].m_parent.m_childsSorted.removeElement(_nodes[i]);
                 }

                 // 6 -> nodes removed
                 sendEvent(new TreeEvent((short) 6, _nodes));

   }


   /**
    * Search the whole tree, including filtered nodes, for the node with the given key
    */
   protected synchronized ModelNode getNode(Object _key){
      // Depth-first over unfiltered children, so hidden nodes are found too; the first match in
      // insertion order wins.
      return searchNode(m_root, _key);
   }


   protected ModelNode getNode(Object _key, ModelNode node){
      ModelNode nd= null;
      // Looks only at the direct visible children, in the list matching the sort mode; a hidden or
      // deeper node with the key gives null.
      Vector childs = (isSortOn(node) == true) ? node.m_childsSorted : node.m_childs;

                   /* we take only the visible nodes */
                   Enumeration e = childs.elements();
                   while(e.hasMoreElements()){
                      ModelNode  ment = (ModelNode)e.nextElement();

                      if(keysEqual(ment.m_key,_key)) {
                return ment;
         }
     }

     return nd;
   }


   /* Method for getting the root */
   public TreeNode getRoot(){
      return(TreeNode)m_root;
   }

   /**
    * Returns the visible child at the given index, or null if there is none.
    */
   public synchronized ModelNode getChild(TreeNode _parent, int _index){
      ModelNode tmpnd = null;
      Vector childs = (isSortOn(_parent) == true) ? ((ModelNode) _parent).m_childsSorted :
                                                    ((ModelNode) _parent).m_childs;

      // An out-of-range index, negative included, yields null instead of an exception.
      if(_index >= 0 && _index < childs.size())
         tmpnd = (ModelNode)childs.elementAt(_index);

      return tmpnd;
   }



   public int getChildCount(TreeNode _parent){
      // Counts m_childs, the visible children, whatever the sort mode; the sorted list getChild
      // may index holds the same nodes.
      return(          ((ModelNode)_parent).m_childs.size());
   }

   public boolean isLeaf(TreeNode _node){
      // A node whose children are all filtered out counts as a leaf.
      return(((ModelNode)_node).m_childs.isEmpty());
   }

   public void insertEmptyNode(TreeNode _parent, EmptyNode _node){

   }

   public synchronized TreeNode getNext(TreeNode _child){
                   TreeNode nd                   = null;
      // Steps one node forward in display order: the first visible child of an expanded node, else
      // the next sibling, else the next sibling of the nearest ancestor that has one.
      Vector childs                 = (isSortOn(_child) == true) ? ((ModelNode) _child).m_childsSorted :
                                                                   ((ModelNode) _child).m_childs;

                   /* if the ndde is expanded return child */
                   if((_child.isExpanded() == true) &&
                       childs.isEmpty() == false){
                           nd = (TreeNode) childs.firstElement();
                   }else{
                           ModelNode parent = ((ModelNode) _child).m_parent;
                           // Climbs while _child is last in its parent's list. Example: root [A,
                           // B] with A expanded to [A1]: A1 is last under A, so _child becomes A
                           // under root; A is not last, so B is returned. Past the root's last
                           // child the parent turns null and the result is null.
                           while(nd == null && parent != null){
         Vector tmpVec = (isSortOn(parent) == true) ? parent.m_childsSorted :
                                                      parent.m_childs;
                                   int pos = tmpVec.indexOf(_child);

         if(tmpVec.lastElement() == _child){
                                         _child = (TreeNode) parent;
                                         parent = parent.m_parent;
                                 }else
                                         nd = (TreeNode) tmpVec.elementAt(pos + 1);
                           }
                   }

      return nd;
   }

   protected boolean keysEqual(Object key,Object key2){
      // Tests equality both ways so a key whose equals accepts the other key still matches; a null
      // key throws NullPointerException.
      return (key.equals(key2) == true || key2.equals(key)==true);
   }


   /**
    * Search the tree recursively
    */
   protected ModelNode searchNode(ModelNode _parent, Object _key)
   {
      // The root is skipped even though its own key is "m_root".
      if ((keysEqual(_parent.m_key, _key)==true) && _parent != m_root)
         return _parent;

      Enumeration e = _parent.m_unfilteredChilds.elements();
      while(e.hasMoreElements()) {
         ModelNode nd = (ModelNode)e.nextElement();

         nd = searchNode(nd,_key);

         if(nd != null){
            return nd;
         }
      }

      return null;
   }


   /**
    * the different tree events that we an notify:
    *
    * 1 -> nodes changed,
    * 2 -> tree changed,
    * 3 -> node expanded
    * 4 -> node collapsed,
    * 5 -> nodes inserted,
    * 6 -> nodes removed,
    */
   protected void sendEvent(TreeEvent e)
   {
      // Unknown type codes are ignored.
      switch(e.getType()) {
      case 1:
         notifyNodesChanged(e.getSources());
         break;
      case 2:
         notifyTreeInitialized();
         break;
      case 3:
         notifyNodeExpanded(e.getSource());
         break;
      case 4:
         notifyNodeCollapsed(e.getSource());
         break;
      case 5:
         notifyNodesInserted(e.getSources(),e.getParent(),e.getIndex());
         break;
      case 6:
         notifyNodesRemoved(e.getSources());
         break;
      }
   }

   private void notifyNodesChanged(TreeNode[] nodes)
   {
      Enumeration e = m_listeners.elements();
      while (e.hasMoreElements())
         ((TreeModelListener) e.nextElement()).nodesChanged(nodes);
   }

   private void notifyNodeExpanded(TreeNode node)
   {
      Enumeration e = m_listeners.elements();
      while (e.hasMoreElements())
         ((TreeModelListener) e.nextElement()).nodeExpanded(node);
   }

   private void notifyNodeCollapsed(TreeNode node)
   {
      Enumeration e = m_listeners.elements();
      while (e.hasMoreElements())
         ((TreeModelListener) e.nextElement()).nodeCollapsed(node);
   }

   private void notifyNodesInserted(TreeNode[] nodes,TreeNode[] parents,int index[])
   {
      Enumeration e = m_listeners.elements();
      while (e.hasMoreElements())
         ((TreeModelListener) e.nextElement()).nodesInserted(nodes,parents,index);
   }

   private void notifyNodesRemoved(TreeNode[] nodes)
   {
      Enumeration e = m_listeners.elements();
      while (e.hasMoreElements())
         ((TreeModelListener) e.nextElement()).nodesRemoved(nodes);
   }

   protected void notifyTreeInitialized()
   {
      Enumeration e = m_listeners.elements();
      while (e.hasMoreElements())
         ((TreeModelListener) e.nextElement()).treeModelInitialized();
   }

   public void sortOnOff(boolean onOff)
   {
      // Listeners reload only on a real change; insertNodeToTree keeps the sorted lists up to date
      // in either mode, so switching sorting on needs no resort.
      if (m_sortMode != onOff) {
         m_sortMode = onOff;
         notifyTreeInitialized();
      }
   }

   /**
    * Set the sorter class that will sort the data of the tree
    */
   public synchronized void setSorter(Sorter _sorter)
   {
      // A null sorter is ignored; the tree is resorted even with sorting off, but listeners are
      // told only when the new order is shown.
      if(null != _sorter) {
         m_sorter = _sorter;
         
         reSort();
         
         if (m_sortMode)
            notifyTreeInitialized();
      }
   }

   /**
    * Resort the tree with a different sorting scheme.
    */
   public synchronized void reSort()
   {
      reSort(m_root);
   }

   /**
    * Sort a node and its children with a different sorting scheme.
    */
   protected synchronized void reSort(ModelNode node)
   {
      // A node without children ends the recursion.
      if(null == node || node.getChilds().size() == 0)
         return;
      
      // selection sort
      Vector old = node.m_childsSorted;
      Vector vec = new Vector();
      
      int count = old.size();
      
      while (count > 0) {
         ModelNode smallest = (ModelNode)old.elementAt(0);
         for (int i = 1; i < count; i++) {
            if (m_sorter.compare((ModelNode)old.elementAt(i), smallest) <= 0) {
               smallest = (ModelNode)old.elementAt(i);
            }
         }
         vec.addElement(smallest);
         old.removeElement(smallest);
         count--;
      }
      node.m_childsSorted = vec;
      
      // Recurses through the same getChilds() collection the guard above tests.
      Enumeration elements = node.getChilds().elements();
      while (elements.hasMoreElements()) {
         ModelNode childNode = (ModelNode)elements.nextElement();
         reSort(childNode);
      }
   }

   /* indicates the current sort mode of the tree model */
   public boolean getSortMode()
   {
      return m_sortMode;
   }

   public boolean isSortOn(TreeNode node)
   {
      // The node argument is not consulted; the sort mode is global.
      return getSortMode();
   }

   public void resetTree()
   {
      // Drops every node; listeners reload from the new empty root.
      m_root = new ModelNode("m_root","m_root");
      notifyTreeInitialized();
   }

   /**
    * Set the filter which will filter the visible nodes
    */
   public synchronized void setFilter(Filter _filter)
   {
      // Filtering comes before sorting because reFilter rebuilds m_childsSorted in insertion
      // order, which reSort then reorders.
      m_filter = _filter; /* set the filter */

      // filter the nodes
      reFilter((ModelNode) getRoot());
      
      reSort();
      
      notifyTreeInitialized();
   }

   protected Filter getFilter()
   {
      return m_filter;
   }

   /**
    * Check and filter the child nodes of this node and its children.
    */
   protected synchronized void reFilter(ModelNode node)
   {
      if(null == node || node.m_unfilteredChilds.size() == 0)
         return;

      // Visible lists are rebuilt from the unfiltered list, so nodes hidden by an earlier filter
      // can reappear and newly rejected ones drop out.
      node.m_childs.removeAllElements();
      node.m_childsSorted.removeAllElements();
      
      for(int i = 0; i < node.m_unfilteredChilds.size(); i++) {
         ModelNode child = (ModelNode) node.m_unfilteredChilds.elementAt(i);
         if ((null == m_filter) || (m_filter.showNode(child) == true)) {
            node.m_childs.addElement(child);
            node.m_childsSorted.addElement(child);
         }
      }
      
      // Hidden children are refiltered too, so their subtrees are ready if a later filter shows
      // them.
      Enumeration elements = node.m_unfilteredChilds.elements();
      while (elements.hasMoreElements()) {
         ModelNode childNode = (ModelNode)elements.nextElement();
         reFilter(childNode);
      }
   }


}
