package com.pelrara.sametime.guiutils.tree;

import java.util.Enumeration;
import java.util.Vector;

/**************
 *
 * Tree model properties:
 *
 *      1) encapsulate entire underlying Tree structure
 *		2) generate events whenever the displayable state of the Tree changes
 *		      a) whenever a Node's childcount is changed
 *			   b) whenever certain properties of a Node have changed (such as it's label)
 *      3) allow control of the types of TreeNode that this Model will "allow"
 *			   -this is done through a Filter implementation (default will allow all TreeNodes)
 *
 * Tree/Node properties:
 *
 *		1) represents its Nodes hierarchically (built into data structure of Tree)
 *		2) the set of children for a Node are dynamic.
 *
 */
public class TreeModel implements TreeModelMethods {

	/**
	 * Return codes of insertNodeToTree; only INSERT_SUCCEEDED nodes are reported to listeners.
	 */
	public static final short NODE_EXISTS = 0;
	public static final short NODE_DOESNT_EXIST = 1;
	public static final short INSERT_SUCCEEDED = 2;
	public static final short REMOVE_SUCCEEDED = 3;
	public static final short INSERT_UNVISIBLE = 4;


	protected ModelNode m_root;

	protected Vector m_listeners = new Vector();

	private boolean m_sortMode = true;
	private Sorter m_sorter = new DefaultSorter();
	private Filter m_filter = null;

	// Constructor

	public TreeModel(){
		// The root is a placeholder with key "m_root"; searchNode never returns it, even when the
		// key matches.
		m_root = new ModelNode( "m_root", "m_root" );
	}


	/**
	 * receive events from the TreeModel
	 */
	public synchronized void addTreeModelListener( TreeModelListener listener ){
		m_listeners.addElement( listener );
	}

	/**
	 * stop receiving events from the TreeModel
	 */
	public synchronized void removeTreeModelListener( TreeModelListener listener ){
		m_listeners.removeElement( listener );
	}


	private short insertNodeToTree( ModelNode node ){
		short ret = INSERT_SUCCEEDED;

		// A node with no parent is attached under the root.
		if( node.m_parent == null ) node.m_parent = m_root;

		// Duplicates are checked against all children, including hidden ones, so a key is never
		// added twice under one parent.
		Enumeration e = node.m_parent.m_unfilteredChilds.elements();
		while( e.hasMoreElements() ){
			if( keysEqual( ((ModelNode)e.nextElement()).m_key, node.m_key )){
				ret = NODE_EXISTS;
				break;
			}
		}

		if( ret != NODE_EXISTS ) {

			// we have to insert the node in the un filtered children
			node.m_parent.m_unfilteredChilds.addElement( node );
			ret = INSERT_UNVISIBLE;

			// check if node allowed by Filter
			if( m_filter == null || m_filter.showNode( node )) {
				ret = INSERT_SUCCEEDED;

				node.m_parent.m_childs.addElement( node );
				if( !node.m_parent.m_childsSorted.isEmpty() ){
					ModelNode insert_before = null;
					boolean found = false;
					e = node.m_parent.m_childsSorted.elements();
					while( e.hasMoreElements() ){
						insert_before = (ModelNode)e.nextElement();
						// This is an insertion sort: the node goes before the first sibling that
						// compares greater than or equal to it, or at the end if there is none.
						if( m_sorter.compare( insert_before, node ) >= 0 ){
							found = true;
							break;
						}
					}
					// The index is looked up before the insert; it is only used when a place was
					// found.
					int at = node.m_parent.m_childsSorted.indexOf( insert_before );
					if( !found ) node.m_parent.m_childsSorted.addElement( node );
					else node.m_parent.m_childsSorted.insertElementAt( node, at );
				}
				else {
					node.m_parent.m_childsSorted.addElement( node );
				}
			}
		}

		return ret;
	}


	public synchronized void insertNode( ModelNode node, ModelNode parent_node ){
		node.m_parent = parent_node;
		insertNode( node );
	}

	public synchronized void insertNode( ModelNode node ){
		Vector nodes = new Vector();
		nodes.addElement( node );
		insertNodes( nodes );
	}

	public synchronized void insertNodes( Vector newNodes ){

		// The arrays are sized for all inputs and trimmed below to the cnt nodes that were really
		// shown.
		ModelNode[] insertedNodes = new ModelNode[ newNodes.size() ];
		ModelNode[] parents = new ModelNode[ newNodes.size() ];
		int[] at_index = new int[ newNodes.size() ];

		int cnt = 0;
		Enumeration e = newNodes.elements();
		while( e.hasMoreElements() ){
			ModelNode node = (ModelNode)e.nextElement();
			short ret = insertNodeToTree( node );
			if( ret == INSERT_SUCCEEDED ){
				insertedNodes[ cnt ] = node;
				parents[ cnt ] = node.m_parent;
				// The reported index is the position in the list that listeners see, sorted or in
				// insertion order.
				at_index[ cnt ] =
						( isSortOn( node.m_parent ) ? node.m_parent.m_childsSorted.indexOf( node )
						: node.m_parent.m_childs.indexOf( node ));
				cnt++;
			}
		}

		ModelNode[] m1 = new ModelNode[ cnt ];
		ModelNode[] m2 = new ModelNode[ cnt ];
		int[] m3 = new int[ cnt ];
		System.arraycopy( insertedNodes, 0, m1, 0, cnt );
		System.arraycopy( parents, 0, m2, 0, cnt );
		System.arraycopy( at_index, 0, m3, 0, cnt );

		// 5: nodes inserted
		TreeEvent event = new TreeEvent( (short) 5, m1, m2, m3 );
		sendEvent( event );
	}

	public synchronized void removeNodes( ModelNode[] nodes ){
		for( int i = 0; i < nodes.length; i++ ){

			// A node is removed from all three child lists so they stay consistent; each node must
			// have a non-null parent.
			nodes[i].m_parent.m_unfilteredChilds.removeElement( nodes[i] );
			nodes[i].m_parent.m_childs.removeElement( nodes[i] );
			nodes[i].m_parent.m_childsSorted.removeElement( nodes[i] );

		}
		// 6: nodes removed
		TreeEvent event =
			new TreeEvent( (short) 6, nodes );
		sendEvent( event );
	}



	// used by RenderableTree

	protected synchronized ModelNode getNode( Object key ){
		return searchNode( m_root, key );
	}

	protected ModelNode getNode( Object key, ModelNode parent_node ){
		// Only visible children are searched here, unlike searchNode, which also walks hidden
		// ones.
		Vector nodes = ( isSortOn( parent_node ) ? parent_node.m_childsSorted : parent_node.m_childs );
		ModelNode find = null;
		Enumeration e = nodes.elements();
		while( e.hasMoreElements() ){
			ModelNode node = (ModelNode)e.nextElement();
			if( keysEqual( node.m_key, key )){
				find = node;
				break;
			}
		}
		return find;
	}



	// TreeModelMethods implementation

	public TreeNode getRoot(){
		return m_root;
	}

	public synchronized ModelNode getChild( TreeNode node, int i ){
		ModelNode ret = null;
		Vector child_vector =
			( isSortOn( node ) ? ((ModelNode)node).m_childsSorted : ((ModelNode)node).m_childs );
		// An index out of range gives null rather than an exception.
		if( i >= 0 && i < child_vector.size() ){
			ret = (ModelNode)(child_vector.elementAt( i ));;
		}
		return ret;
	}

	public int getChildCount( TreeNode node ){
		// The count is of visible children only; hidden ones are not included.
		return ((ModelNode)node).m_childs.size();
	}

	public boolean isLeaf( TreeNode node ){
		return ((ModelNode)node).m_childs.isEmpty();
	}

	public void insertEmptyNode( TreeNode node2, EmptyNode node ){};

	public synchronized TreeNode getNext( TreeNode start ){
		TreeNode ret = null;

		Vector childs =
			( isSortOn( start ) ? ((ModelNode)start).m_childsSorted : ((ModelNode)start).m_childs );
		// Preorder walk: an expanded node with visible children goes to its first child, otherwise
		// to the next sibling of the nearest ancestor that has one.
		if( start.isExpanded() && !childs.isEmpty() ){
			ret = (TreeNode)childs.firstElement();
		}
		else {
			ModelNode parent = ((ModelNode)start).m_parent;
			while( ret == null && parent != null ){
				Vector p_childs = ( isSortOn( parent ) ? parent.m_childsSorted : parent.m_childs );
				int which = p_childs.indexOf( start );
				// Being last among its siblings means climbing one level; reaching the root with
				// nothing left gives null.
				if( p_childs.lastElement() == start ){
					// consider parent's sibling
					start = parent;
					parent = parent.m_parent;
				}
				else
					ret = (TreeNode)p_childs.elementAt( which + 1 );
			}
		}
		return ret;
	}

	// used internally to search key

	protected boolean keysEqual( Object key1, Object key2 ){
		// Equality is tested both ways, so a match is found if either key's equals accepts the
		// other; key1 must not be null.
		if( key1.equals( key2 ) || key2.equals( key1 ) )
			return true;
		else
			return false;
	}

	protected ModelNode searchNode( ModelNode node, Object key ){
		ModelNode ret = null;

		// The root never matches, which keeps its placeholder key from clashing with user keys.
		if( keysEqual( node.m_key, key ) && node != m_root ){
			ret = node;
		}
		else {
			Enumeration e = node.m_unfilteredChilds.elements();
			while( e.hasMoreElements() ){
				ModelNode child = (ModelNode)e.nextElement();
				if(( ret = searchNode( child, key )) != null ) break;
			}
		}
		return ret;
	}


	// notification methods

	protected void sendEvent( TreeEvent evt ){
		// Event type codes: 1 changed, 2 initialized, 3 expanded, 4 collapsed, 5 inserted, 6
		// removed; other codes are ignored.
		switch( evt.getType() ){
			case 1: // nodes changed
				notifyNodesChanged( evt.getSources() );
				break;
			case 2: // tree initialized
				notifyTreeInitialized();
				break;
			case 3: // node expanded
				notifyNodeExpanded( evt.getSource() );
				break;
			case 4: // node collapsed
				notifyNodeCollapsed( evt.getSource() );
				break;
			case 5: // nodes inserted
				notifyNodesInserted( evt.getSources(), evt.getParent(), evt.getIndex() );
				break;
			case 6: // nodes removed
				notifyNodesRemoved( evt.getSources() );
				break;
		}
	}

	private void notifyNodesChanged( TreeNode[] nodes ){
		Enumeration e = m_listeners.elements();
		while( e.hasMoreElements() ){
			((TreeModelListener)e.nextElement()).nodesChanged( nodes );
		}
	}

	private void notifyNodeExpanded( TreeNode node ){
		Enumeration e = m_listeners.elements();
		while( e.hasMoreElements() ){
			((TreeModelListener)e.nextElement()).nodeExpanded( node );
		}
	}

	private void notifyNodeCollapsed( TreeNode node ){
		Enumeration e = m_listeners.elements();
		while( e.hasMoreElements() ){
			((TreeModelListener)e.nextElement()).nodeCollapsed( node );
		}
	}

	private void notifyNodesInserted(
			TreeNode[] insertedNodes, TreeNode[] parents, int[] at_index ){
		Enumeration e = m_listeners.elements();
		while( e.hasMoreElements() ){
			((TreeModelListener)e.nextElement()).nodesInserted( insertedNodes, parents, at_index );
		}
	}

	private void notifyNodesRemoved( TreeNode[] removedNodes ){
		Enumeration e = m_listeners.elements();
		while( e.hasMoreElements() ){
			((TreeModelListener)e.nextElement()).nodesRemoved( removedNodes );
		}
	}

	protected void notifyTreeInitialized(){
		Enumeration e = m_listeners.elements();
		while( e.hasMoreElements() ){
			((TreeModelListener)e.nextElement()).treeModelInitialized();
		}
	}



	// sorting behavior

	/**
	 * set the sorting for the model
	 * this will cause the tree to be reinitalized
	 */
	public void sortOnOff( boolean sort ){
		// Listeners are reinitialized only when the mode really changes.
		if( m_sortMode != sort ) {
			m_sortMode = sort;
			notifyTreeInitialized();
		}
	}

	/**
	 * set the sorter and re-sort the whole tree;
	 * listeners are reinitialized if sorting is on
	 */
	public synchronized void setSorter( Sorter sorter ){
		if( null != sorter ){
			m_sorter = sorter;
			reSort();
			if( m_sortMode == true ) {
				notifyTreeInitialized();
			}
		}
	}

	public synchronized void reSort(){
		reSort( m_root );
	}

	protected synchronized void reSort( ModelNode node ){
		ModelNode template;

		// sort 'node' and its entire subtree thru recursion
		if( null == node || node.getChilds().size() == 0 ) return;
		Vector v = node.m_childsSorted;
		Vector sorted = new Vector();
		int s = v.size();

		// Selection sort: each pass takes the smallest remaining child, and the `<=` means the
		// last of several equal ones wins.
		while( s > 0 ) {
			template = (ModelNode) v.elementAt( 0 );
			for( int p = 1; p < s; p++ ) {
				if( m_sorter.compare(( ModelNode ) v.elementAt( p ), template ) <= 0 ) {
					template = (ModelNode) v.elementAt( p );
				}
			}
			sorted.addElement( template );
			// removeElement takes out the first element equal to the chosen one, and v is emptied
			// as the loop runs.
			v.removeElement( template );
			s--;
		}
		node.m_childsSorted = sorted;

		// recurse into subtrees and sort them
		Enumeration e = node.getChilds().elements();
		while( e.hasMoreElements() ){
			reSort( (ModelNode)e.nextElement() );
		}
	}

	public boolean getSortMode(){ return m_sortMode; }

	/**
	 * The node argument is ignored; sorting is either on or off for the whole tree.
	 */
	public boolean isSortOn(TreeNode node) {
		return getSortMode();
	}

	public void resetTree() {
		// Resetting drops every node, including hidden ones, and listeners must rebuild from the
		// start.
		m_root = new ModelNode( "m_root", "m_root" );
		notifyTreeInitialized();
	}


	/**
	 * setFilter()
	 * when filter set, all subsequent insertions will be filtered
	 * when filter is changed, the entire tree is filtered
	 */

	public synchronized void setFilter( Filter filter ){
		// The visible lists are rebuilt from the unfiltered children, then sorted, because
		// reFilter adds them in insertion order.
		m_filter = filter;
		reFilter( (ModelNode)getRoot() );
		reSort();
		notifyTreeInitialized();
	}

	protected Filter getFilter(){
		return m_filter;
	}

	protected synchronized void reFilter( ModelNode node ){

		if( null == node || node.m_unfilteredChilds.size() == 0 ) return;

		// make sure our children are clean
		node.m_childs.removeAllElements();
		node.m_childsSorted.removeAllElements();

		// add to our visible children Vectors only those passed thru filter
		for( int i = 0; i < node.m_unfilteredChilds.size(); i++ ){
			ModelNode child = (ModelNode)node.m_unfilteredChilds.elementAt( i );
			if( m_filter == null || m_filter.showNode( child )) {
				node.m_childs.addElement( child );
				node.m_childsSorted.addElement( child );
			}
		}

		// recurse into subtrees and filter them
		Enumeration e = node.m_unfilteredChilds.elements();
		// Hidden children are filtered too, so their subtrees are ready if they are shown later.
		while( e.hasMoreElements() ) {
			reFilter( (ModelNode)e.nextElement() );
		}

	}

}
