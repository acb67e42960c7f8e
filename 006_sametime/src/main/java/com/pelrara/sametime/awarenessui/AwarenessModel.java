package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.AwarenessServiceListener;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STBoolean;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeEvent;
import com.pelrara.sametime.guiutils.tree.TreeModel;
import com.pelrara.sametime.guiutils.tree.TreeNode;
import com.pelrara.sametime.names.NamesEvent;
import com.pelrara.sametime.names.NamesService;
import com.pelrara.sametime.names.NamesServiceListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AwarenessModel
    extends TreeModel
    implements NamesServiceListener, AwarenessServiceListener,
               AttributeListener, StatusListener
{
        // Member Data
        protected Image        shortcutImage;
        protected Image        baseGroupImage;

        Hashtable              statusImages;

        protected Vector       rightColumns;
        protected Vector       leftColumns;

        private Vector         listeners = new Vector();

        protected STBundle     bundle;

        protected WatchList    watchList;

        protected NamesService      namesService;
        protected AwarenessService  awarenessService;
        protected STSession         session;

        protected int []      resortAttribs;

        protected boolean     onlineOnly = false;


  /**
   * Fire a tree event and notify the listeners that the given nodes were removed
   */
  protected void fireNodesRemoved(Vector v) {
    ModelNode[] nodes = new ModelNode[v.size()];
    v.copyInto(nodes);

    // Event type 6 is the removal event; the same type-12 view event as in removeUsers follows so
    // listeners learn which users left the view.
    TreeEvent e = new TreeEvent((short) 6,
                                nodes);

    fireModelChange(e);

    STUser[] ret = nodesToSTuser(v);

    notifyListeners(new AwarenessViewEvent(
        12, this, ret));

  }

  /**
   * @see AwarenessServiceListener
   */
  public void serviceAvailable(AwarenessServiceEvent ev) {
  }

  /**
   * @see AttributeListener
   */
  public void attrContentQueried(AttributeEvent e) {
  }

  /**
   * @see StatusListener
   */
  public void groupCleared( StatusEvent e ) {
  }


  protected void notifyListeners(AwarenessViewEvent e) {
    for (Enumeration enu = listeners.elements(); enu.hasMoreElements(); )
      ((AwarenessModelListener)enu.nextElement()).processAwarenessViewEvent(e);
  }

  /**
   * Add a list of users to the WatchList and hence to the Awareness View.
   *
   * @param array list of users to add
   */
  public void addUsers(STUser[] array) {
    watchList.addItems( array );
  }

  /**
   * Get the users that are the keys of the given nodes
   */
  public STUser[] nodesToSTuser(Vector v) {
    STUser[] ret= new STUser[v.size()];
    for (int i= 0; i<v.size(); i++)
      ret[i]= (STUser) ((TreeNode)v.elementAt(i)).getKey();
    return ret;
  }

  /**
   * Add a single user to the WatchList and hence to the Awareness View.
   *
   * @param u user to add
   */
  public void addUser(STUser u) {
    watchList.addItem( u );
  }

  /**
   * de-register from the WatchList
   */
  public void dispose() {
    // The watch list is closed before its listeners are removed; the awareness service listener is
    // removed only when a watch list exists, matching construction, where both are set up
    // together.
    if ( watchList != null ){
      watchList.close();
      watchList.removeStatusListener( this );
      watchList.removeAttrListener( this );

      awarenessService.removeAwarenessServiceListener( this );
    }

    if ( namesService != null )
        namesService.removeNamesServiceListener( this );
  }

  /**
   * Fill out the columns associated with the left and right side of the tree
   * @param  node - node associated with the column
   * @param  destV - vector which will hold the column content
   * @param  v - the column attributes
   */
  private void fillNodeColumns( AwarenessNode node, Vector destV, Vector v ){
      Hashtable attrHash = node.getAttributes();
      int iterCol = 0;

      // Sizing the destination to the column count first lets each slot be written by index;
      // entries left over from a larger earlier size are truncated here.
      destV.setSize( v.size() );

      // The null check on v comes too late to guard the setSize call above, so both column vectors
      // must be non-null when this runs.
      for ( int i = 0; v != null && i < v.size(); i++ ){
          ColumnAttributes cAttrib = (ColumnAttributes)v.elementAt( i );
          Enumeration e = attrHash.elements();
          boolean contentSet = false;

          for ( ; e.hasMoreElements(); ){
              STExtendedAttribute attrib = (STExtendedAttribute)e.nextElement();

              // Only one matching attribute is needed: the provider is handed the whole attribute
              // table and decides the content itself, so the loop stops at the first hit.
              if ( cAttrib.containsAttribute( attrib.getKey() ) ){
                  String content = cAttrib.getProvider().getContent( cAttrib ,
                                                                   node.getAttributes());

                  destV.setElementAt( content , i );

                  contentSet = true;
                  break;
              }
          }

          // A column whose attributes are all absent still gets a cell, the provider's empty
          // content, so left and right data stay aligned with the column vectors.
          if (contentSet == false){
              destV.removeElementAt( i );
              destV.insertElementAt( cAttrib.getProvider().getEmptyContent( cAttrib ) , i );
          }
      }
  }

  /**
   * Fill the left and right column data of the node
   */
  protected void updateNodeColumns(AwarenessNode node) {
    fillNodeColumns(node, node.getLeftData(),
                    getLeftColumns());
    fillNodeColumns(node, node.getRightData(),
                    getRightColumns());
  }

  /**
   * Creates an AwarenessNode for the given watched user, with column data
   * sized to the left and right columns
   *
   */
  protected AwarenessNode createNode(STWatchedUser u) {
     Vector leftData = null;
     Vector rightData = null;

     // A side with no columns gets null data instead of an empty vector, yet updateNodeColumns
     // still passes that null on, so both sides are expected to hold at least one column when
     // nodes are created.
     if (leftColumns.size() > 0) {
       leftData = new Vector();
       leftData.setSize(leftColumns.size());
     }

     if (rightColumns.size() > 0) {
       rightData = new Vector();
       rightData.setSize(rightColumns.size());
     }

     // The nickname and delimiter are set on the user before the node is built, because the node
     // captures the display name at construction.
     if (namesService != null){
         // Set the nickname from the name service
         u.setNickName( namesService.getNickname( u ) );
         u.setNameDelimiter(namesService.getNameDelimiter());
     }

     AwarenessNode x = new AwarenessNode(u, u.getDisplayName(),
                                         u.getName(),
                                         getUserIcon(u),
                                         leftData, rightData, bundle);

     // The status must be set before updateNodeColumns and before any rendering call, since
     // isOnline dereferences it.
     x.setStatus(u.getStatus());
     x.setParent((ModelNode) getRoot());

     updateNodeColumns(x);

     return x;
  }

  /**
   * Set the filter for showing only online items.
   *
   * @param onlineOnly  true only show Online items.
   */
  public void showOnlineOnly( boolean onlineOnly ) {
    this.onlineOnly = onlineOnly;

    if (this.onlineOnly)
       setFilter(new OnlineOnlyFilter());
    else
       setFilter(null);
  }

  /**
   * If sortOn is true then the model should sort the items
   */
  public void setSortMode(boolean sortOn) {
    sortOnOff(sortOn);
  }

  /**
   * Get the top level collection of items.
   *
   * Classes extending the Awareness model may wish to use a different means of obtatining the
   * items or collection of items.  DOn't just assume the root is always the Top level node.
   */
  public Vector getItems() {
    return ((ModelNode) getRoot()).getChilds();
  }

  /**
   * Remove a list of users from the WatchList and hence from the Awareness View.
   *
   * @param array list of users to remove
   */
  public void removeUsers(STUser[] array) {
    // Users are dropped from the watch list first so no further status event recreates their
    // nodes; users with no node are skipped, and no event fires when none are found.
    watchList.removeItems(array);

    Vector v= new Vector();

    for (int i=0; i<array.length; i++) {
      ModelNode x= findNode(array[i]);
      if (x!=null)
        v.addElement(x);
    }

    if (v.size()>0) {
      ModelNode[] x= new ModelNode[v.size()];
      v.copyInto(x);

      removeNodes(x);

      STUser[] ret= nodesToSTuser(v);

      notifyListeners(new AwarenessViewEvent(
          12, this, ret));
    }
  }

  /**
   * Resort the tree if the given attribute is one of the resort attributes
   */
  public boolean resortIfNeeded(int attr){
      boolean retVal = false;

      // The local copy shadows the field so a subclass overriding getResortAttribs decides which
      // attributes trigger a resort; a null array never resorts.
      int [] resortAttribs = getResortAttribs();

      for (int i = 0; resortAttribs != null && i < resortAttribs.length; i++){

          if (resortAttribs[ i ] == attr){
              reSort();

              refreshTree();
              retVal = true;

              break;
          }
      }

      return ( retVal );
  }

  /**
   * Add a column to the Awareness View.
   *
   * @return the index of the inserted column.
   */
  public int addColumn(ColumnAttributes ca) {
    Vector v;

    // A positive pseudo order places the column on the right, zero or negative on the left. The
    // real order is 1-based and may be negative, so its absolute value minus one is the insert
    // index; for example an order of -2 inserts at index 1.
    if (ca.getPseudoOrder() > 0)
      v= getRightColumns();
    else
      v= getLeftColumns();

    int ord= ca.getRealOrder(v);

    v.insertElementAt( ca, Math.abs(ord) - 1);

    Vector col= getItems();

    if(col != null) {
      for (Enumeration e= col.elements(); e.hasMoreElements(); ) {
        AwarenessNode x= ((AwarenessNode) e.nextElement());

        // Every node's data is cleared and refilled because inserting a column shifts all later
        // cells by one.
        x.getLeftData().removeAllElements();
        x.getRightData().removeAllElements();

        updateNodeColumns(x);
      }//end for enumeration
    }

    return ord;
  }

  protected Vector getLeftColumns() {
    return leftColumns;
  }

  /**
   * Get the user's icon
   */
  protected Image getUserIcon( STWatchedUser user ){
    Short status;

    if ( user == null ) {
      Debug.println( "NULL USER!!" );
      return null;
    }

    STUserStatus uStatus = user.getStatus();

    // External users map to their own icon keys: offline keeps key 0, away (96 or 64) shares one
    // key, and any unmatched status falls back to the active external icon.
    if ( user.isExternalUser() ){
      if ( uStatus.isStatus( (short) 0 ) )
        status = new Short( (short) 0 );
      else if ( uStatus.isStatus( (short) 32 ) )
        status = new Short( (short) 8224 );
      else if ( uStatus.isStatus( (short) 96 ) | uStatus.isStatus( (short) 64 ) )
        status = new Short( (short) 8288 );
      else if ( uStatus.isStatus( (short) 128 ) )
         status = new Short( (short) 8320 );
      else
         status = new Short( (short) 8224 );
    } else {
      return( getStatusIcon( uStatus ));
    }


    return ( (Image)statusImages.get( status ));
  }

  /**
   * Get the icon for the status type
   */
  protected Image getStatusIcon( STUserStatus status ){
    Short statKey;

    if ( status == null ) {
        Debug.println( "NULL STATUS!!" );
        return null;
    }

    // Internal users are looked up by raw status type, so a type with no loaded image yields null.
    statKey = new Short( status.getStatusType() );
    return ( (Image)statusImages.get( statKey ));
  }

  protected Vector getRightColumns() {
    return rightColumns;
  }

  public void addAwarenessModelListener(AwarenessModelListener awl) {
    listeners.addElement(awl);
  }

  /**
   * Constructor
   *
   * Map the users and their attributes to the tree
   */
  public AwarenessModel( STSession session ) {
    super();

    this.leftColumns= new Vector();
    this.rightColumns= new Vector();

    this.session = session;

    // The awareness and resource loader components are assumed present; only the names component
    // is optional and checked for null.
    awarenessService= (AwarenessService) session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
    Debug.stAssert( awarenessService != null );

    ResourceLoaderService rsrc_svc = ((ResourceLoaderService)session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp"));

    bundle = rsrc_svc.getBundle("properties/awarenessui");
    loadImages(rsrc_svc);


    namesService= (NamesService) session.getCompApi("com.pelrara.sametime.names.NamesComp");
    if ( namesService != null )
        namesService.addNamesServiceListener( this );

    // Attribute type 6 is added to the service's attribute filter before the watch list is
    // created, so the list is subject to it from the start.
    int [] filterTypes = new int[] {6};

    awarenessService.addToAttrFilter(filterTypes);

    awarenessService.addAwarenessServiceListener( this );

    watchList = awarenessService.createWatchList();
    watchList.addStatusListener( this );
    watchList.addAttrListener( this );
  }

  /**
   * Utility method to fire a node change event
   */
  private void fireNodesChanged( ModelNode [] nodesChg ){

    TreeEvent e = new TreeEvent( (short) 1, nodesChg );
    fireModelChange( e );
  }

  protected void fireNodesChanged(Vector v) {
    ModelNode[] children= new ModelNode[v.size()];
    v.copyInto(children);
    fireNodesChanged(children);
  }


  /**
   * @see AttributeListener
   */
  public void attrRemoved( AttributeEvent e ){
  }

  /**
   * @see AttributeListener
   */
  public void attrChanged( AttributeEvent e ){
  }

  public void reset(){
    watchList.reset();
    resetTree();
  }

  /**
   * Derived classes may need to know if the node is a group or a user node
   */
  public boolean isGroup(ModelNode n) {
    return false;
  }


  public void serviceUnavailable( AwarenessServiceEvent e ){
    Enumeration nodes = ((ModelNode)getRoot()).getChilds().elements();
    Vector updateNodes = new Vector();
    // On service loss every top-level node is forced to status 0 with the offline icon, since no
    // further updates will arrive.
    STUserStatus uStatus = new STUserStatus((short) 0, 0, "");
    Image icon;

    icon = (Image)statusImages.get(new Short((short) 0));

    for (; nodes.hasMoreElements(); ){
        AwarenessNode node = (AwarenessNode)nodes.nextElement();

        node.setStatus( uStatus );
        node.setIcon( icon );

        updateNodes.addElement( node );
    }

    // With the online-only filter active, reapplying the current filter rebuilds the visible set
    // so now-offline nodes disappear, instead of just marking them changed.
    if (isShowOnlineOnly() == true){
       setFilter(getFilter());
    } else if ( updateNodes.size() > 0 )
        fireNodesChanged( updateNodes );
  }

  public void setResortAttribs( int [] sortAttrib){
    resortAttribs = sortAttrib;
  }

  public int [] getResortAttribs(){
    return resortAttribs;
  }

  /**
   * Update the nodes of known users and insert nodes for new ones
   */
  protected void updateUsers( STWatchedUser[] userList ){
     Vector newNodes = new Vector();
     Vector nodesChanged = new Vector();
     Vector removeNodes = new Vector();
     Vector insertNodes = new Vector();

     for ( int i = 0; i < userList.length; i++ ) {
       AwarenessNode x= (AwarenessNode) findNode((Object)userList[i]);

       if (x==null) {
         newNodes.addElement( createNode( userList[ i ]) );
       } else {
         // The online state is captured before the status update so a crossing between online and
         // offline can be detected.
         boolean origOnline = x.isOnline();
         x.setStatus( userList[i].getStatus() );
         x.setIcon( getUserIcon( userList[i]) );

         // Under the online-only filter, a node whose online state flips must be re-filtered and
         // re-sorted in its parent and then reported as inserted or removed, not merely changed.
         if (isShowOnlineOnly() == true && origOnline != x.isOnline()){
             //
             // Rebuild group in case node changes location
             //

             filterChildren(x.getParent());
             sortChildren(x.getParent());

             if (x.isOnline() == true){
                 insertNodes.addElement( x );
             } else {
                 removeNodes.addElement( x );
             }
         } else {
             nodesChanged.addElement( x );
         }
       }
     }

     // New nodes are inserted and announced first, then changes, inserts and removals fire in that
     // order.
     if ( newNodes.size() > 0 ){
         insertNodes( newNodes );

         STUser [] users = nodesToSTuser(newNodes);

         notifyListeners(new AwarenessViewEvent(1,
                                                this, users));
     }

     if ( nodesChanged.size() > 0 )
        fireNodesChanged( nodesChanged );

     if ( insertNodes.size() > 0 )
         fireNodesInserted( insertNodes );

     if ( removeNodes.size() > 0 )
         fireNodesRemoved( removeNodes );
  }

  /**
   * @see NamesServiceListener
   */
  public void nameDelimiterChanged(NamesEvent namesEvent){
    Vector nodes = ((ModelNode)getRoot()).getUnfilteredChilds();

    Vector updatedNodes = new Vector();
    Enumeration e = nodes.elements();
    String ndl = namesEvent.getNameDelimiter();

    for ( ; e.hasMoreElements(); ){
          AwarenessNode item = (AwarenessNode)e.nextElement();

          // Top-level nodes keyed by a user are updated directly; any other key is treated as a
          // group whose unfiltered children are all assumed to be user nodes.
          if ( item.getKey() instanceof STUser ){
              ((STUser)item.getKey()).setNameDelimiter( ndl );
              item.setValue( ((STUser)item.getKey()).getDisplayName() );

              updatedNodes.addElement( item );
          } else {
              //
              // Process children of groups
              //

              Vector children = item.getUnfilteredChilds();

              if ( children != null ){
                  Enumeration enumerator = children.elements();

                  for ( ;enumerator.hasMoreElements(); ){
                        TreeNode childNode = (AwarenessNode)enumerator.nextElement();

                        ((STUser)childNode.getKey()).setNameDelimiter( ndl );
                        childNode.setValue( ((STUser)childNode.getKey()).getDisplayName() );

                        updatedNodes.addElement( childNode );
                  } // end for
              }
          } // end if/else
    } // end for

    fireNodesChanged( updatedNodes );
  }


  /**
   * Get the children of the given node, or null if it has none
   */
  public AwarenessNode [] getChilds( AwarenessNode parent ){
    int size = getChildCount( parent );

    // An empty parent yields null, not an empty array.
    if ( size == 0 )
        return null;

    AwarenessNode [] children = new AwarenessNode[ size ];

    for ( int i = 0; i < size; i++ )
        children[ i ] = (AwarenessNode)getChild( parent, i );

    return children;
  }

  /**
   * Load the group, shortcut and status images
   */
  protected void loadImages( ResourceLoaderService rsrcLoader ){
       //
       // Load images shared throughout Awareness View
       //

       baseGroupImage = rsrcLoader.getImage("images/base_gro.gif");
       shortcutImage  = rsrcLoader.getImage("images/shortcut.gif");

       statusImages = new Hashtable();
       statusImages.put(new Short((short) 32),
                        rsrcLoader.getImage("images/active.gif"));
       statusImages.put(new Short((short) 96),
                        rsrcLoader.getImage("images/away.gif"));
       statusImages.put(new Short((short) 128),
                        rsrcLoader.getImage("images/dnd.gif"));
       statusImages.put(new Short((short) 64),
                        rsrcLoader.getImage("images/away.gif"));

       // These keys carry the mobile variants of the active, away and do-not-disturb icons.
       statusImages.put(new Short(new Integer(544).shortValue()),
                        rsrcLoader.getImage("images/activemobile.gif"));
       statusImages.put(new Short(new Integer(608).shortValue()),
                        rsrcLoader.getImage("images/awaymobile.gif"));
       statusImages.put(new Short(new Integer(640).shortValue()),
                        rsrcLoader.getImage("images/dndmobile.gif"));

       statusImages.put(new Short((short) 8224),
                        rsrcLoader.getImage("images/activeexternal.gif"));
       statusImages.put(new Short((short) 8288),
                       rsrcLoader.getImage("images/awayexternal.gif"));
       statusImages.put(new Short((short) 8320),
                        rsrcLoader.getImage("images/dndexternal.gif"));

  }

  public void removeUser( STUser user ){
      removeUsers( new STUser[] { user } );
  }

  /**
   * A set of nodes has been inserted
   */
  protected void fireNodesInserted( Vector v ){
    ModelNode [] nodes = new ModelNode[ v.size() ];
    v.copyInto( nodes );

         //-------------------------
         // determine parent indices
         //-------------------------
    ModelNode [] parentNodes = new ModelNode[ v.size() ];
    int [] indices = new int[ v.size() ];

    for (int i=0; i<nodes.length; i++) {
      parentNodes[ i ] = nodes[ i ].getParent();
      // The index reported must match the order the tree shows, so the sorted list is used when
      // the parent is sorted.
      indices[ i ] = (isSortOn(nodes[i].getParent()) == true) ?
          nodes[ i ].getParent().getSortedChilds().indexOf( nodes[ i ] ) :
          nodes[ i ].getParent().getChilds().indexOf( nodes[ i ] );
    }

         //-----------------------------------
         // fire change for users being inserted
         //-----------------------------------
    TreeEvent e = new TreeEvent( (short) 5 , nodes ,
                                 parentNodes , indices );
    fireModelChange( e );

         //-----------------------------------------------------------
         // notify AwarenessView that these users have been inserted...
         //-----------------------------------------------------------
    STUser [] users = nodesToSTuser( v );
    notifyListeners( new AwarenessViewEvent( 1 , this , users ));
  }


  public boolean isShowOnlineOnly(){
    return onlineOnly;
  }

  /**
   * @see AttributeListener
   */
  public void queryAttrContentFailed( AttributeEvent e ){
  }

  /**
   * Get the users of the given nodes, optionally leaving out external users
   */
  public STUser [] getUsersFromNodes( Vector nodeList , boolean noExternal , STBoolean externFound ){
     Vector userList = new Vector();

     for ( int i = 0; i < nodeList.size(); i++ ){
           STUser tmpUser = (STUser)((AwarenessNode)nodeList.elementAt( i )).getKey();

        // externFound is only ever set to true here, never reset, so the caller must pass it in as
        // false.
        if ( noExternal ){
           if ( tmpUser.isExternalUser() == false )
                   userList.addElement( tmpUser );
           else
                   externFound.setValue( true );
        } else
           userList.addElement( tmpUser );
     }

     STUser [] retVal = new STUser[ userList.size() ];
     userList.copyInto( retVal );

     return retVal;
  }

  /**
   * @return the Session associated with this instance
   */
  public STSession getSession(){
    return session ;
  }

  public STUser [] getUsersFromNodes( Vector nodeList ){
    return( getUsersFromNodes( nodeList , false , new STBoolean( false )) );
  }

  /**
   * Check whether a left or right column shows the given attribute
   */
  protected boolean hasColumnForAttribute(int attr) {
      boolean hasColumn = false;

      for (Enumeration e= getLeftColumns().elements(); e.hasMoreElements(); ){
           ColumnAttributes tmpCol = (ColumnAttributes)e.nextElement();

           if (tmpCol.containsAttribute( attr )){
               hasColumn = true;
               break;
           }
      }

      if (! hasColumn ){
          for (Enumeration e= getRightColumns().elements(); e.hasMoreElements(); ){
           ColumnAttributes tmpCol = (ColumnAttributes)e.nextElement();

           if (tmpCol.containsAttribute( attr )){
               hasColumn = true;
               break;
           }
        }
      }

      return hasColumn;
  }


  /**
   * @see NamesServiceListener
   */
  public void nameChanged( NamesEvent e ){
    STUser user= e.getUser();

    AwarenessNode node = (AwarenessNode)findNode( user );

    if (node != null) {
      ((STUser)node.getKey()).setNickName(user.getNickName());

      node.setValue(((STUser)node.getKey()).getDisplayName());

      // A changed nickname can change the display name, so the parent is re-sorted before the tree
      // is refreshed.
      sortChildren(node.getParent() );
      refreshTree();
    }
  }

  /**
   * StatusListener, update users or insert new ones
   */
  public void userStatusChanged( StatusEvent e ){
    updateUsers( e.getWatchedUsers() );
  }

  public void removeAwarenessModelListener(AwarenessModelListener awl) {
    listeners.removeElement(awl);
  }


}//end class
