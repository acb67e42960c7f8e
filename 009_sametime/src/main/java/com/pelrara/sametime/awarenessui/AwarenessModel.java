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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents abstract Model for STAwareness Node
 */
public abstract class AwarenessModel extends TreeModel
        implements  StatusListener,
                    AttributeListener,
                    AwarenessServiceListener,
                    NamesServiceListener {

    /**
     * ST will show the following statuses for external users
     */
    private static final short ST_USER_STATUS_EXTERNAL_ACTIVE = (short)8224;
    /**
     * External status codes are model-local keys into m_statusImages only; they must not collide
     * with the regular and mobile status codes registered in loadImages, or one icon would
     * overwrite another.
     */
    private static final short ST_USER_STATUS_EXTERNAL_AWAY   = (short)8288;
    private static final short ST_USER_STATUS_EXTERNAL_DND    = (short)8320;

    //---------------------------------------------

    protected STSession m_session;
    protected AwarenessService m_awarenessService;
    protected NamesService m_namesService;
    protected WatchList m_watchList;
    protected STBundle m_res;
    
    /**
     * Listeners are notified in registration order; adding the same listener twice makes it
     * receive each event twice, since Vector allows duplicates.
     */
    private Vector m_stModelListeners = new Vector();
    
    /**
     * Read through isShowOnlineOnly by handleStatusChanged and serviceUnavailable to decide
     * whether a status change moves a node in or out of view.
     */
    protected boolean m_showOnineOnly = false;
    
    protected Vector m_leftAttributes = new Vector();
    protected Vector m_rightAttributes = new Vector();
    
    Hashtable m_statusImages;
    protected Image m_groupImage, m_shortcutImage;
    protected int[] m_attrResort;
    
    private Logger m_logger = Logger.getLogger( "com.pelrara.sametime.awarenessui" );

    /**
     * Creates a new instance
     */
    public AwarenessModel( STSession session ) {
        m_session = session;
        // The awareness component is required; every later step in this constructor dereferences
        // it, so a missing component fails here rather than silently.
        m_awarenessService = (AwarenessService)session.getCompApi( "com.pelrara.sametime.awareness.AwarenessComp" );
        Debug.stAssert( m_awarenessService != null );
        
        ResourceLoaderService loader = (ResourceLoaderService)session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        m_res = loader.getBundle("properties/awarenessui");
        loadImages(loader);

        
        // The names component is optional; every use of m_namesService checks for null, so the
        // model works without nickname or delimiter support.
        m_namesService = (NamesService) session.getCompApi( "com.pelrara.sametime.names.NamesComp" );
    	if ( null != m_namesService ) {
    		m_namesService.addNamesServiceListener( this );
    	}
        
        // Filter the Attributes
        int[] attributesToWatch = new int[]{ 6 };
        // Attribute 6 is added to the service filter so that its changes are delivered to this
        // model's attribute listener.
        m_awarenessService.addToAttrFilter( attributesToWatch );
        
        m_awarenessService.addAwarenessServiceListener( this );
        
        // The watch list is created after the service listener is registered, and dispose closes
        // it before removing listeners; keep these paired.
        m_watchList = m_awarenessService.createWatchList();
        m_watchList.addStatusListener( this );
        m_watchList.addAttrListener( this );
    }

    /**
     * Add AwarenessModelListener
     */
    public void addAwarenessModelListener( AwarenessModelListener listener ) {
        m_stModelListeners.addElement( listener );
    }

    /** 
     * Removes the specified listener so it no longer receives events
     * from this object.
     */
    public void removeAwarenessModelListener( AwarenessModelListener listener ) {
        m_stModelListeners.removeElement( listener );
    }

    /**
     * Add Users to the AwarenessModle
     */
    public void addUsers( STUser[] users ) {
        m_watchList.addItems( users );
    }

    /**
     * Add User to the AwarenessModel
     */
    public void addUser( STUser user ) {
        m_watchList.addItem( user );
    }

    /**
     * Remove User from the AwarenessView
     */
    public void removeUser( STUser removedUser ) {
        removeUsers( new STUser[]{ removedUser } );
    }
    
    /**
     * This removes the users specified in the array from
     * the awareness list.
     * 
     * @param removedUsers
     */
    public void removeUsers( STUser[] removedUsers ) {
    	// Remove from Watch List
        m_watchList.removeItems( removedUsers );
        // Users without a node in the tree are skipped, so removing an unknown or already-removed
        // user only updates the watch list and sends no event.
        Vector removeNodes = new Vector();
        for ( int i = 0; i < removedUsers.length; ++i ) {
        	ModelNode node = getNode( removedUsers[ i ] );
        	if ( null != node ) {
        		removeNodes.addElement( node );
        	}
        }
        
        if ( removeNodes.size() > 0 ) {
        	ModelNode[] nodeArray = new ModelNode[ removeNodes.size() ];
        	removeNodes.copyInto( nodeArray );
        	// Nodes leave the tree before listeners get event 12, so a listener querying the model
        	// sees the users already gone.
        	removeNodes( nodeArray );
        	STUser[] removedSTUsers = nodesToSTuser( removeNodes );
        	sendEvent (new AwarenessViewEvent ( 12 , this, removedSTUsers ) );
        }
    }

    /**
     * Reset the awareness model
     */
    public void reset() { 
        m_watchList.reset();  
        resetTree();
    }

    /**
     * Return the session
     */
    public STSession getSession() {
        return m_session;
    }

    /**
     * Returns whether only online users are displayed 
     */
    public boolean isShowOnlineOnly() {
    	return m_showOnineOnly;
    }
    
    /**
     * Sets the filter
     */
    public void showOnlineOnly( boolean showOnlineOnly ){
        m_showOnineOnly = showOnlineOnly;
        if ( m_showOnineOnly ) {
        	// Replacing the filter reapplies it to the whole tree; passing null shows every node
        	// again.
        	setFilter( new OnlineFilter() );
        }
        else {
        	//showAll
        	setFilter( null );
        }
    }
    
    /**
     * Sets the Sort Mode
     */
    public void setSortMode( boolean sortOn ){
    	sortOnOff( sortOn );
    }
    
    //DISPOSE
    public void dispose(){
        // A null watch list means nothing was registered on it, so its listener removals are
        // skipped together with closing it.
        if( m_watchList != null ){
            m_watchList.close();
            m_watchList.removeStatusListener( this );
            m_watchList.removeAttrListener( this );
            m_awarenessService.removeAwarenessServiceListener( this );
        }
        if ( null != m_namesService ) {
    		m_namesService.removeNamesServiceListener( this );
        }
    }

    //sendEvent
    protected void sendEvent ( AwarenessViewEvent evt ){
        // inform all AwarenessViewListener in List
        Enumeration list = m_stModelListeners.elements();
        while (list.hasMoreElements()){
            ((AwarenessModelListener)list.nextElement()).processAwarenessViewEvent ( evt );
        }
    }

	/**
	 * Gets the Icon for the Staus
	 */
	protected Image getIcon( STUserStatus status ) {
    	if ( status == null ) {
    		if ( m_logger.isLoggable ( Level.FINER ) ) {
    			m_logger.logp(
    				Level.FINER,
    				getClass().getName(),
    				"getIcon",
    				"NULL STATUS!!" );
    		}
    		return null;
    	}
    	// Status types with no registered image, such as 0 unless a subclass adds it, yield a null
    	// icon.
    	return (Image)m_statusImages.get( new Short ( status.getStatusType() ) );
    }
    
    protected Image getIcon( STWatchedUser user ) {
    	if ( user == null ) {
    		if ( m_logger.isLoggable ( Level.FINER ) ) {
    			m_logger.logp(
    				Level.FINER,
    				getClass().getName(),
    				"getIcon",
    				"NULL USER!!" );
    		}
    		return null;
    	}
    	
    	short statusType;
        STUserStatus status = user.getStatus();
        if ( user.isExternalUser() ) {
        	// External users get their own icon set; an offline
        	// external user keeps the regular offline icon.

        	if ( status.isStatus( (short) 0 ) ) {
        		statusType = (short) 0;
        		return (Image)m_statusImages.get( new Short ( statusType ) );	
        	}
        	
        	if ( status.isStatus( (short) 32 ) ) {
        		statusType = ST_USER_STATUS_EXTERNAL_ACTIVE;
        		return (Image)m_statusImages.get( new Short ( statusType ) );
        	}
        	
        	// Both 96 and 64 map to the external away icon, matching loadImages where 64 reuses
        	// the regular away image. The non-short-circuit | evaluates both checks, which has no
        	// effect here beyond the extra call.
        	if ( status.isStatus( (short) 96 ) |
        	     status.isStatus( (short) 64 ) ) {
        		statusType = ST_USER_STATUS_EXTERNAL_AWAY;
        		return (Image)m_statusImages.get( new Short ( statusType ) );
        	}
        	
        	if ( status.isStatus( (short) 128 ) ) {
        		statusType = ST_USER_STATUS_EXTERNAL_DND;
        		return (Image)m_statusImages.get( new Short ( statusType ) );
        	}
        	
        	// Default is the external active icon
        	statusType = ST_USER_STATUS_EXTERNAL_ACTIVE;
    		return (Image)m_statusImages.get( new Short ( statusType ) );
        }

        // Internal users are looked up by their exact status type, so a mobile status such as 544
        // finds its mobile icon directly.
        return getIcon( status );
        
    }
    
    public Vector getItems(){
        ModelNode root = (ModelNode)getRoot();
        return root.getChilds();
    }

    protected void loadImages(ResourceLoaderService resLoader){
        m_groupImage = resLoader.getImage ( "images/base_gro.gif");
        m_shortcutImage = resLoader.getImage ( "images/shortcut.gif" );
        
        m_statusImages = new Hashtable();
        
        Image activeImage = resLoader.getImage("images/active.gif");
        m_statusImages.put( new Short((short) 32), activeImage );
        
        Image awayImage = resLoader.getImage  ("images/away.gif");
        m_statusImages.put( new Short((short) 96), awayImage );
        
        Image dndImage = resLoader.getImage("images/dnd.gif");
        m_statusImages.put( new Short((short) 128), dndImage );
        // Status 64 shares the away artwork but is loaded as a separate image instance.
        m_statusImages.put( new Short((short) 64), resLoader.getImage("images/away.gif") ); //set to normal away icon
        
        // MOBILE ICONS
        Image activemobileImage = resLoader.getImage("images/activemobile.gif");
        // Mobile codes are the plain codes plus 512, for example 32 + 512 = 544, 96 + 512 = 608,
        // 128 + 512 = 640.
        m_statusImages.put( new Short((short) 544), activemobileImage );
        
        Image awaymobileImage = resLoader.getImage  ("images/awaymobile.gif");
        m_statusImages.put( new Short((short) 608), awaymobileImage );
        
        Image dndmobileImage = resLoader.getImage("images/dndmobile.gif");
        m_statusImages.put( new Short((short) 640), dndmobileImage );
               
        // Add External User Icons
        m_statusImages.put( new Short( ST_USER_STATUS_EXTERNAL_ACTIVE ), 
        					resLoader.getImage( "images/activeexternal.gif" ) );
        m_statusImages.put( new Short( ST_USER_STATUS_EXTERNAL_AWAY ),
        					resLoader.getImage( "images/awayexternal.gif" ) );
        m_statusImages.put( new Short( ST_USER_STATUS_EXTERNAL_DND ),
        					resLoader.getImage( "images/dndexternal.gif" ) );
    }
    
    /**
     * Retrieve all STUsers from given Nodes.
     * Note that the number of users retrieved may be
     * smaller than the number of nodes sent if
     * excludeExternal is true and some of the users
     * are external users.
     * 
     * @param currentNodes A Vector of AwarenessNodes
     * @param excludeExternal True if the caller wants to
     * 		exclude external user objects from the array
     * 		of users to return; False otherwise
     * @param hasExtUser Output parameter.  Will be set
     * 		to true if an external user was excluded;
     * 		left unchanged otherwise.
     * @return STUser[] of all users.
     */
    public STUser[] getUsersFromNodes( Vector currentNodes, boolean excludeExternal, STBoolean hasExtUser ) {
    	Vector vect = new Vector();
    	// Every element must be an AwarenessNode whose key is an STUser; anything else throws
    	// ClassCastException.
    	for (int i = 0;i<currentNodes.size();i++) {
    		STUser user = (STUser)((AwarenessNode)currentNodes.elementAt( i )).getKey();
    		if ( excludeExternal ) {
    			if ( !user.isExternalUser() ) {
    				vect.addElement( user );
    			}
    			else {
    				// hasExtUser is only ever set to true here, never reset, so the caller must
    				// pass it in as false to get a meaningful result.
    				hasExtUser.setValue( true );
    			}
    		}
    		else {
    			vect.addElement( user );
    		}
    	}
    	
    	STUser[] stuser = new STUser[vect.size()];
    	vect.copyInto( stuser );
    	return stuser;
    }
    
    /**
     * Retrieve all STUsers from given Nodes
     *
     * @param currentNodes A Vector of AwarenessNodes
     * @return STUser[] of all users.
     */
    public STUser[] getUsersFromNodes( Vector currentNodes ) {
    	// A throwaway flag is passed because external users are never excluded, so it is never
    	// read.
    	return getUsersFromNodes( currentNodes, false, new STBoolean( false ) );
    }
    
    /**
     * Returns whether the given node represents a group.
     *
     * @param node The node to check
     * @return always false in this model.
     */
    public boolean isGroup( ModelNode node ) {
    	return false;
    }

    /**
     * Gets an array of all childs of an given AwarenessNode
     * @param node The parent node
     * @return AwarenessNode[] of child nodes, or null if there are none.
     */
    public AwarenessNode[] getChilds( AwarenessNode node ) {
        int count = getChildCount( node );
        AwarenessNode[] childs;
        // Callers must handle null for a node with no children rather than an empty array.
        if ( count == 0 ) {
            childs = null;
        }
        else {
            childs = new AwarenessNode[ count ];
            for ( int i = 0; i < count; ++i ) {
                childs[ i ] = (AwarenessNode)getChild( node, i );
            }
        }
        return childs;
    }
    
    /**
     * Handles the case when the status of a group or user changed.
     *
     * @param evt The <code>StatusEvent</code>.
     */
    public void userStatusChanged ( StatusEvent evt ) {
        handleStatusChanged( evt.getWatchedUsers() );
    }
    
    /**
    * Internal status handling
    */
    protected void handleStatusChanged( STWatchedUser[] users ) {
        Vector newNodes = new Vector();
        Vector updatedNodes = new Vector();
        Vector notVisibleNodes = new Vector();
        Vector visibleNodes = new Vector();
        for (int i=0; i<users.length; i++) {
            AwarenessNode node = (AwarenessNode)getNode( users[ i ] );            
            if ( null == node ) { //new node
            	AwarenessNode newNode = createNewNode( users[ i ] );
            	newNodes.addElement( newNode );
            }
            else {
            	// Online state is captured before the status update so the transition can be
            	// detected afterwards.
            	boolean wasOnline = node.isOnline();
            	// Update the node
            	node.setStatus( users[ i ].getStatus() );
            	node.setIcon( getIcon( users[ i ] ) );
            	// Only reposition nodes if the shown status
            	// changed from offline to online or vice versa.
            	if ( isShowOnlineOnly() &&
            		 ( wasOnline != node.isOnline() )) {
            		// A node that crossed between offline and online is refiltered and resorted in
            		// its parent, then reported as shown or hidden instead of changed.
            		reFilter( node.getParent() );
            		reSort( node.getParent() );
                    if ( node.isOnline() ) {
    	            	visibleNodes.addElement( node );
                    }
                    else {
                    	notVisibleNodes.addElement( node );
                    }
            	}
            	else {
            		// Without the online-only filter, or when visibility did not change, the node
            		// stays in place and is only repainted.
            		updatedNodes.addElement( node );
            	}
            }
        }
        
        // Notify insertions before updates and visibility changes
        if ( newNodes.size() > 0 ) {
        	// New nodes are inserted before any change or visibility events so listeners never get
        	// an update for a node they have not seen added.
        	insertNodes( newNodes );
        	// Inform AwarenessModelListeners
        	STUser[] addUsers = nodesToSTuser( newNodes );
        	sendEvent ( new AwarenessViewEvent( 1, this, addUsers ) );
            
        }
        if ( updatedNodes.size() > 0 ) {
        	notifyNodesChanged( updatedNodes );
        }
        if ( visibleNodes.size() > 0 ) {
        	notifyNodesVisible( visibleNodes );
        }
        if ( notVisibleNodes.size() > 0 ) {
        	notifyNodesNotVisible( notVisibleNodes );
        }
    }
    
    /**
    * Creates a new Node object for given STWatchedUser.
    * @return AwarenessNode
    */
    protected AwarenessNode createNewNode( STWatchedUser user ) {
        // Create Vectors for Columns if needed
        Vector leftData = null;
        Vector rightData = null;
        
        if ( m_leftAttributes.size() > 0 ) {
        	// Create Vector.
        	leftData = new Vector();
        	// Column vectors are presized to the current column counts so updateNodeColumns can
        	// set by index.
        	leftData.setSize( m_leftAttributes.size() );
        }
        if ( m_rightAttributes.size() > 0 ) {
       		rightData = new Vector();
        	rightData.setSize( m_rightAttributes.size() );
        }
        
        if ( null != m_namesService ) {
	        // Nickname and delimiter are applied before the node is built because the node caches
	        // getDisplayName at construction.
	        user.setNickName( m_namesService.getNickname( user ) );
	        user.setNameDelimiter( m_namesService.getNameDelimiter() );
	    }
        
        AwarenessNode newNode = new AwarenessNode(
                                        user,
                                        user.getDisplayName(),
                                        user.getName(),
	                                    getIcon( user ),
	                                    leftData,
	                                    rightData,
	                                    m_res );
		newNode.setStatus( user.getStatus() );
		
		// Create Columns
		newNode.setParent( (ModelNode)getRoot() );
		updateNode( newNode );
		return newNode;
    }

  
    protected void notifyNodesVisible( Vector visibleNodes ) {
    	ModelNode[] addedNodes = new ModelNode[ visibleNodes.size() ];
    	visibleNodes.copyInto( addedNodes );
        
        ModelNode[] parents = new ModelNode[ addedNodes.length ];
		int[] nodeIndices = new int[ addedNodes.length ];
		
        for (int i=0; i<addedNodes.length; i=i+1) {
        	parents[i]=addedNodes[i].getParent();
            // The reported index is taken from the sorted child list when sorting is on, so it
            // matches the order the view displays.
            Vector childs = isSortOn( addedNodes[i].getParent() )?addedNodes[i].getParent().getSortedChilds():addedNodes[i].getParent().getChilds();
            nodeIndices[i] = childs.indexOf( addedNodes[i] );
        }       
        // Tree event 5 carries each node with its parent and index; the three arrays line up
        // element by element.
        sendEvent( new TreeEvent( (short) 5, addedNodes, parents, nodeIndices ) );
        //Inform AwarenessViewListeners
        STUser[] addUsers = nodesToSTuser( visibleNodes );
        sendEvent ( new AwarenessViewEvent( 1, this, addUsers ) );
    	
    }
    
    protected void notifyNodesNotVisible( Vector notVisibleNodes ) {
    	ModelNode[] removedNodes = new ModelNode[ notVisibleNodes.size() ];
        notVisibleNodes.copyInto( removedNodes );
        // Tree event 6 needs no parents or indices, only the nodes that went out of view.
        sendEvent(new TreeEvent( (short) 6, removedNodes ));
        //Inform AwarenessViewListeners
        STUser[] removedUsers = nodesToSTuser( notVisibleNodes );
        sendEvent ( new AwarenessViewEvent( 12, this, removedUsers ) );
    }
    
    protected void notifyNodesChanged( Vector updatedNodes ) {
    	ModelNode[] changedNodes = new ModelNode[ updatedNodes.size() ];
        updatedNodes.copyInto( changedNodes );
        notifyNodesChanged( changedNodes );
    }
    
    private void notifyNodesChanged( ModelNode[] changedNodes ) {
        sendEvent(new TreeEvent( (short) 1, changedNodes ));
    }

    /**
     * Handles the case when the awareness service becomes unavailable.
     * Be aware, that all the users of this model are shown as
     * offline after this update!
     * @param evt Ignored.
     */
    public void serviceUnavailable( AwarenessServiceEvent evt ) {
        Enumeration nodes = ((ModelNode)getRoot()).getChilds().elements();
	    Vector updatedNodes = new Vector();
	
	    // Every child is forced to status type 0, which makes isOnline false for all of them.
	    STUserStatus unknownStatus = new STUserStatus( (short) 0, 0, "" );
	    // This reads the icon for status 0, which loadImages never registers, so nodes get a null
	    // icon unless a subclass adds one.
	    Image unknownIcon = (Image)m_statusImages.get(new Short( (short) 0 ));
	    AwarenessNode node;
	
	    while ( nodes.hasMoreElements() ) {
	        node = (AwarenessNode)nodes.nextElement();
	        node.setStatus( unknownStatus );        
	        node.setIcon( unknownIcon );
	        updatedNodes.addElement( node );
	    }
	    
	    if(isShowOnlineOnly()){
	    	// With the online-only filter, resetting the same filter hides all nodes now seen as
	    	// offline, instead of sending change events.
	    	setFilter(getFilter());
	    }
	    else if ( updatedNodes.size() > 0 ) {
	    	// Note that the signature of notifyNodeschanged takes a ModelNode[]
	    	// so this signature is not ambiguous
        	notifyNodesChanged( updatedNodes );
        }
    }	

    public void serviceAvailable( AwarenessServiceEvent evt ) {
        // ignore
    }

	public void groupCleared ( StatusEvent evt ) {
        // ignore
    }
    
    protected Vector getRightAttributes(){
        return m_rightAttributes;
    }
    
    protected Vector getLeftAttributes(){
        return m_leftAttributes;
    }
    
    public int[] getResortAttribs () {
        return m_attrResort;
    }
    public void setResortAttribs (int[] resort){
        m_attrResort = resort;
    }
    
    protected void updateNode( AwarenessNode node ){
        
        updateNodeColumns( node, node.getLeftData(), getLeftAttributes() );
        updateNodeColumns( node, node.getRightData(), getRightAttributes() );

    }
    
    private void updateNodeColumns( AwarenessNode node, Vector columnData, Vector columnAttributes ) {
        // Update attributes content.
        Enumeration attributes = null;
        Hashtable userAttribs = node.getAttributes();
        Vector data = columnData;
        // The data vector is resized to the column count first so setElementAt and removeElementAt
        // at index i stay in range.
        data.setSize( columnAttributes.size() );
        for (int i=0;columnAttributes!=null && i<columnAttributes.size();i++) {
        	ColumnAttributes leftAttribs = (ColumnAttributes)columnAttributes.elementAt( i );
            boolean updateInfo = false;
            attributes = userAttribs.elements();
            while ( attributes.hasMoreElements() ) {
                // Check if attribute is contained
                STExtendedAttribute attrib = (STExtendedAttribute)attributes.nextElement();
                int attribType = attrib.getKey();
                // Attribute found add data.
                if ( leftAttribs.containsAttribute ( attribType ) ) {
                	updateInfo = true;
                	break;
                }
            }
            
            if ( updateInfo ) {
            	Object content = leftAttribs.getProvider().getContent( leftAttribs, node.getAttributes() );
            	data.setElementAt( content , i );
            }
            else {
            	// remove previous data if any
            	data.removeElementAt( i );
                // Copy the empty Constrains
            	Object emptyString = leftAttribs.getProvider().getEmptyContent( leftAttribs );
            	data.insertElementAt( emptyString, i );
            }
         }
    }
    
    /**
    * Converts an Array of tree nodes to an Array of Contacts
    */
    public STUser[] nodesToSTuser( Vector nodes ) {
        STUser[] users = new STUser[ nodes.size() ];
        for ( int i = 0; i < nodes.size(); ++i ) {
            users[ i ] = (STUser)((TreeNode)nodes.elementAt(i)).getKey();
        }
        return users;
    }

    public int addColumn( ColumnAttributes attributes ) {
        Vector colums = null;
        // A positive pseudo order places the column on the right; zero or negative places it on
        // the left.
        if( attributes.getPseudoOrder() > 0 ){
            colums = getRightAttributes();
        }
        else {
            colums = getLeftAttributes();
        }
        // Update the model
        int idx = attributes.getRealOrder( colums );
        // getRealOrder may return a negative position; its absolute value is a 1-based slot, so
        // for example -2 inserts at index 1. The signed value is returned unchanged to the caller.
        int finalOrder = Math.abs( idx );
        colums.insertElementAt( attributes, finalOrder - 1 );
        
        // Update all nodes
        Vector items = getItems();
        if ( null != items ) {
        	Enumeration nodes = items.elements();
            while ( nodes.hasMoreElements() ) {
	        	AwarenessNode oneNode = (AwarenessNode)nodes.nextElement();
	        	// Column data is cleared and rebuilt for every node because the new column shifts
	        	// the positions of later columns.
	        	oneNode.getLeftData().removeAllElements();
	        	oneNode.getRightData().removeAllElements();
	        	updateNode( oneNode );
	        }
        }

        return idx;
        
    }
    
    protected boolean isAttribWatched( int attribKey ) {
        boolean bFound = false;
        // Iterate over left and right attributes and check if
        // one of them contains the given attribute.
        Enumeration leftAttrEnum = getLeftAttributes().elements();
        while ( leftAttrEnum.hasMoreElements() ) {
            ColumnAttributes col = (ColumnAttributes)leftAttrEnum.nextElement();
            if ( col.containsAttribute( attribKey ) ) {
                bFound = true;
                break;
            }
        }
        if ( !bFound ) {
            Enumeration rightAttrEnum = getRightAttributes().elements();
            while ( rightAttrEnum.hasMoreElements() ) {
                ColumnAttributes col = (ColumnAttributes)rightAttrEnum.nextElement();
                if ( col.containsAttribute( attribKey ) ) {
                    bFound = true;
                    break;
                }
            }
        }
        return bFound;
    }
    
    /**
     * Handle rename of a user.
     *
     * @param evt The <code>NamesEvent</code>.
     */
    public void nameChanged( NamesEvent evt ) {
		// The event's user supplies the new nickname; the node keeps its own STUser key and only
		// copies the nickname onto it.
		STUser user = evt.getUser();
		AwarenessNode node = (AwarenessNode)getNode( user );
        if ( null != node ) {
        	((STUser)node.getKey()).setNickName( user.getNickName() );
        	node.setValue( ((STUser)node.getKey()).getDisplayName() );
        	reSort( node.getParent() );
            // A full tree reinitialisation is sent rather than a change event because the resort
            // can move the node.
            notifyTreeInitialized();
        }
	}
    
    /**
     * Handle any name delimiter changes.  We must
     * go through all nodes, and change the value
     * to take into account this new delimiter.
     * 
     * @param event The <code>NamesEvent</code>.
     */
    public void nameDelimiterChanged( NamesEvent event ) {
    	// Unfiltered children are used so hidden offline users also get the new delimiter and show
    	// correctly when they reappear.
    	Vector nodes = ((ModelNode)getRoot()).getUnfilteredChilds();
    	
    	Vector nodesChanged = new Vector();
		Enumeration e = nodes.elements();
		String delimiter = event.getNameDelimiter();
		while ( e.hasMoreElements() ) {
			AwarenessNode node = (AwarenessNode)e.nextElement();
			// If this is a plain user object
			if ( node.getKey() instanceof STUser ) {
				((STUser)node.getKey()).setNameDelimiter( delimiter );
        		node.setValue( ((STUser)node.getKey()).getDisplayName() );
        		nodesChanged.addElement( node );
			}
			else {
				// node represents a group, handle it children.
				Vector childs = node.getUnfilteredChilds();
				if ( null != childs ) {
					Enumeration ce = childs.elements();
					while ( ce.hasMoreElements() ) {
						AwarenessNode childNode = (AwarenessNode)ce.nextElement();
						((STUser)childNode.getKey()).setNameDelimiter( delimiter );
						childNode.setValue( ((STUser)childNode.getKey()).getDisplayName() );
						nodesChanged.addElement( childNode );
					}
				}
			}
		}
		
		// Now notify changes.
		notifyNodesChanged( nodesChanged );
    }
    
    /**
     * Reorder the sorted tree if needed.
     * 
     * @param attrId Attribute type to compare against
     * 		the Vector of registered sort attributes
     * 		to resort against.
     */
    public boolean resortIfNeeded( int attrId ) {
    	boolean resort = false;
    	int[] sortAttribs = getResortAttribs();
        // A null resort list means no attribute triggers a resort; the first match resorts the
        // whole tree once and stops.
        for ( int i = 0; null != sortAttribs && i < sortAttribs.length; ++i ) {
            if ( sortAttribs[ i ] == attrId ) {
                reSort();
                notifyTreeInitialized();
                resort = true;
            	break;
            }
        }
        return resort;
    }
    
	public void attrChanged( AttributeEvent evt ) {}
	public void attrRemoved( AttributeEvent evt ) {}
	public void attrContentQueried( AttributeEvent evt ) {}
	public void queryAttrContentFailed( AttributeEvent evt ) {}
    
}
