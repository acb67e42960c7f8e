package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Internal class that implements the low-level awareness attr protocol.
 */
public class AttribProtocolImpl implements AttributeProtocol {

/**
 * Hashtable containing all the attributes that I am broadcasting.
 * Keys are attribute Ids.
 */
private Hashtable m_attributeList = new Hashtable();

/**
 * Vector containing all the attributes that I have attempted to send
 * to the server, but have not yet received an success reply from the
 * server for.
 */
private Vector m_pendingAttributeList = new Vector();

/**
 * The current filter registered with the server (IDs of attributes that
 * I care about).
 */
private int[] m_filter;

/**
 * Link to the WIO implementation that owns this instance.
 */
private AwarenessImpl m_wioImpl;

/**
 * Module Logger
 */
private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awareness");

///////////////////////////////////////////////////////////////////////////////

/**
 * Class Constructor.
 * @param wioImpl - Reference to the WIO implementation that owns this instance.
 */
public AttribProtocolImpl(AwarenessImpl wioImpl)
{
	this.m_wioImpl = wioImpl;
}


///////////////////////////////////////////////////////////////////////////////
//                   Event Interface methods                                 //
///////////////////////////////////////////////////////////////////////////////


 /**
  * Called by the STSession to process user events in the origin/producer tree.
  * This implementation checks to see if this is an AttributeEvent and if so,
  * the request is processed. All requests except the attribute content request
  * consume the event.
  *
  * @param evt - STEvent received from the attached consumer
  */
public void processSTEvent( STEvent evt )
{
	// Make sure we have some real work to do
	//
	if (!(evt instanceof AttributeEvent)) return;

	AttributeEvent awEvent = (AttributeEvent)evt;
	switch (awEvent.getId())
	{
		// My attributes methods
		case 201:
           // Set, remove and filter requests are consumed here, while a content request (204) is
           // left unconsumed so other handlers still see it.
           this.setMyAttribute(awEvent.getAttribute());
           awEvent.setConsumed(true);
           break;
		case 202:
           this.removeMyAttribute(awEvent.getAttributeKey());
           awEvent.setConsumed(true);
           break;

	    //Filter methods
		case 203:
           this.setFilter(awEvent.getFilter());
           awEvent.setConsumed(true);
           break;
	    case 205:
	       this.addToFilter(awEvent.getFilter());
	       awEvent.setConsumed(true);
	       break;
	    case 206:
	       this.removeFromFilter(awEvent.getFilter());
	       awEvent.setConsumed(true);
	       break;

	    // Get Attribute Content method (requested attribute from server)
		case 204:
           this.getAttributeContent(awEvent.getObjectId(), awEvent.getAttributeKey(), awEvent.getRequestId());
           break;
	}
}





///////////////////////////////////////////////////////////////////////////////
//                        Tunnel Protocol methods                              //
///////////////////////////////////////////////////////////////////////////////

 /**
  * Receive messages from the server.
  * Interface's method to receive tunnel messages from low-level implementation classes.
  * We are not interested in any other messages than those handled here.
  */
public void handleMsg( short reqid, byte[] data, boolean first )
{
	// Find the request ID and Process
	switch (reqid)
	{
		// Send / remove attribute succeeded
		case 605:
		// A send success (605) and a remove success (606) share one handler, which branches on
		// reqid.
		case 606:
		    this.attributeSuccessResponse(reqid, data);
			break;

	    // Attribute changed
	    case 601:
	        this.attributeChanged(data);
	        break;

	    // Attribute deleted
	    case 602:
	        this.attributeDeleted(data);
	        break;

	    // Another client requests the content of one of my attributes
	    case 204:
	        // The same id, 204, is used both for the outgoing content request and for the server's
	        // incoming request for one of this client's attributes.
	        this.respondToGetContentRequest(data);
	        break;

	    // Get attribute content succeeded
	    case 609:
	        this.getContentSuccess(data);
	        break;

	    // Get attribute content failed
	    case 608:
	        this.getContentFailed(data);
	        break;

		// Send / remove attribute failed
		case 603:
		// A send failure (603) and a remove failure (607) share one handler, which branches on
		// reqid.
		case 607:
	        this.attributeFailResponse(reqid, data);
		    break;

	}
}



///////////////////////////////////////////////////////////////////////////////
//                        Attributes  methods                                //
///////////////////////////////////////////////////////////////////////////////


   /**
    * Set an attribute on my CIT.
    * @param attrib Extended attribute to set
    */
   private void setMyAttribute( STExtendedAttribute attrib )
   {
   	   // The attribute is queued as pending even when offline, so resendAttributes can send it
   	   // after login. A 605 or 603 reply removes it from the queue.
   	   m_pendingAttributeList.addElement(attrib);

	   // Don't try to send the message to the server if the channel is not open.
	   if (m_wioImpl.isChannelOpen())
	   {
           NdrOutputStream output = new NdrOutputStream();

           try {
          	   // When dump fails, the message is still sent with whatever bytes were written.
          	   attrib.dump(output, m_wioImpl.m_maxAttributeSize);
           } catch (IOException ioe) {
           	if (m_logger.isLoggable(Level.WARNING)) {
	        		m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
		        }
           }

           // This attribute enters m_attributeList only when the server confirms it with a 605.
           m_wioImpl.m_channel.sendMsg((short) 201, output.toByteArray(), false);
	   }
   }

   /**
    * Removes an attribute from the client-side cache and from the server.
    * @param attributeKey Extended attrib to remove.
    */
   private void removeMyAttribute( int attributeKey )
   {
   	  // If we're not logged in, just remove it from our list
   	  // of attributes to send to the server.
   	if (!m_wioImpl.isChannelOpen()) {
   		  // While offline, the attribute is dropped locally only, from both the confirmed
   		  // and the pending lists.
   		  m_attributeList.remove(Integer.valueOf(attributeKey));
   		  for (int i = m_pendingAttributeList.size() - 1; i >= 0; i--)
   		  {
   		    if (((STExtendedAttribute)m_pendingAttributeList.elementAt(i)).getKey() == attributeKey)
   		      m_pendingAttributeList.removeElementAt(i);
   		  }
   		  return;
   	}

   	NdrOutputStream output = new NdrOutputStream();
   	try
		{
			// The mark wraps the payload with its length, and the receiving side reads it back
			// with loadMark.
			output.startMark();
			output.writeInt(attributeKey);
			output.dumpMarks();
		}
		catch(IOException ioe)
		{
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
			}
		}
	   m_wioImpl.m_channel.sendMsg((short) 202, output.toByteArray(), false);
   }


///////////////////////////////////////////////////////////////////////////////
//                           Filter methods                                  //
///////////////////////////////////////////////////////////////////////////////


    /**
	 * Register a set of attributes to receive over-the-wire.
	 * @param attrList Attribute IDs to receive.
	 */
    private void setFilter (int[] attrList )
    {
        // The filter is cached even when offline, so setFilter() with no arguments can re-register
        // it on a new connection.
        this.m_filter = attrList;  // Cache for login info

        // Send the filter over-the-wire
        if (m_wioImpl.isChannelOpen())
        {
            NdrOutputStream output = new NdrOutputStream();
            try
            {
	            output.startMark();
                // The count is written first, so an empty filter is sent as just 0.
                output.writeInt(attrList.length);
		        for (int i=0; i<attrList.length; ++i)
		            output.writeInt(attrList[i]);
                output.dumpMarks();
            }
			catch(IOException ioe)
			{
				if (m_logger.isLoggable(Level.WARNING)) {
				  m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
				}
			}
            m_wioImpl.m_channel.sendMsg((short) 203, output.toByteArray(), false);
        }

        // The filter changed: clear the cached attributes of all watched users.
        Enumeration e = m_wioImpl.m_watchedEntities.getUsers();
        if (null != e)
        {
            while (e.hasMoreElements())
            {
                WioObject obj = (WioObject)e.nextElement();
                obj.getWatchedObject().getAttributes().clear();
            }
        }
    }

    /**
     * Add IDs to the filter.
     * @param idList Attribute IDs to add.
     */
    private void addToFilter( int[] idList )
    {
        // My filter is currently null
        if (null == m_filter)
        {
            // With no previous filter, idList is adopted as it stands, including any duplicates it
            // contains.
            this.setFilter(idList);
            return;
        }

    	// The array is sized for the worst case where every id is new, then trimmed. For example,
    	// a filter {1,2} plus {2,3} gives tmp {1,2,3,_}, which becomes {1,2,3}.
    	int[] tmpAttrs = new int[m_filter.length + idList.length];
        boolean bFound = false;
        boolean bNeedsUpdate  = false;
        int nCount = m_filter.length;
        System.arraycopy(m_filter,0,tmpAttrs,0,m_filter.length);

        // Add any attributes in 'idList' that are not already in our filter
        for (int i=0; i<idList.length; ++i)
        {
            // Ids are compared only against the old filter, so a duplicate inside idList is added
            // twice.
            for (int j=0; j<m_filter.length; ++j)
            {
                if (idList[i] == m_filter[j])
                {
                    bFound = true;
                    break;
                }
            }
            if (!bFound)
            {
                tmpAttrs[nCount] = idList[i];
                ++nCount;
                bNeedsUpdate = true;
            }
            bFound = false;
        }

        // The filter is not resent, and the cache is not cleared, when nothing new was added.
        if (bNeedsUpdate)
        {
            // Create a new array of the exact needed size
            int[] newFilter = new int[nCount];
            System.arraycopy(tmpAttrs,0,newFilter,0,nCount);
            this.setFilter(newFilter);
        }
    }


    /**
     * Remove attribute IDs from the filter.
     */
    private void removeFromFilter( int[] idList )
    {
        if (null == m_filter)
            return;

        // The filter keeps its order minus the removed ids. For example, {1,2,3} minus {2} gives
        // {1,3}. Removing every id leaves an empty filter, not null.
        int[] tmp = new int[this.m_filter.length];
        boolean bCopy = true;
        boolean bNeedsUpdate  = false;
        int nCount = 0;

        // Remove any attributes in 'idList' from our current filter
        for (int i=0; i<m_filter.length; ++i)
        {
            for (int j=0; j<idList.length; ++j)
            {
                if (idList[j] == m_filter[i])
                {
                    bCopy = false;
                    bNeedsUpdate = true;
                    break;
                }
            }

            if (bCopy)
            {
                tmp[nCount] = m_filter[i];
                ++nCount;
            }
            bCopy = true;
        }

        if (bNeedsUpdate)
        {
            // Create a new array of the exact needed size
            int[] newFilter = new int[nCount];
            System.arraycopy(tmp,0,newFilter,0,nCount);
            this.setFilter(newFilter);
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    //                 Get Attributes Content Methods                        //
    ///////////////////////////////////////////////////////////////////////////

	/**
	 * Requests an attribute content from the server.
	 * @param attrOwner STObject associated with the attrib.
	 * @param attrKey Attribute to receive.
	 * @param requestID Sequence number for reference.
	 */
	private void getAttributeContent( STObject attrOwner, int attrKey, int requestID )
	{
		// Don't try to send the message to the server if the channel is not open.
		if (!m_wioImpl.isChannelOpen()) return;

		NdrOutputStream output = new NdrOutputStream();

		// Send the attribute request...
		WioObject obj = (WioObject)m_wioImpl.m_watchedEntities.getObj(attrOwner.getId());
		STWatchedObject objWatched = obj.getWatchedObject();
		short attType = m_wioImpl.m_objectFactory.getType(objWatched);
		try
		{
			output.startMark();
			// The field order is type, owner id, key, request id. The 609 and 608 replies echo the
			// request id so the caller can match them.
			output.writeShort(attType);
            attrOwner.getId().dump(output);
			output.writeInt(attrKey);
			output.writeInt(requestID);
			output.dumpMarks();
		}
		catch(IOException ioe)
		{
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
			}
		}
		m_wioImpl.m_channel.sendMsg((short) 204, output.toByteArray(), false);
	}



    ///////////////////////////////////////////////////////////////////////////
    //                 OverTheWire Messages Response Methods                 //
    ///////////////////////////////////////////////////////////////////////////


	/**
	 * Server notification of attribute modification.
	 * Read bytes from low level implementation and notify listeners.
	 */
	private void attributeChanged( byte[] atts )
	{
		// Read bytes from UPC
        NdrInputStream input = new NdrInputStream(atts);
        try
        {
	        input.loadMark();
	        // The payload is type, STId, then the attribute, and this order must match the
	        // server's layout.
	        input.readShort(); // Type not needed
            STId  id   = new STId(input);
            STExtendedAttribute newAttr = new STExtendedAttribute(input);

	        // Modify the local STExtendedAttribute object
            WioObject obj = m_wioImpl.m_watchedEntities.getObj(id);
            // Changes for unwatched ids are logged and dropped. A reply can arrive after the
            // entity has been unwatched.
            if ( null != obj)
            {
               	// The cache is keyed by the attribute key, so a newer value replaces an older one.
               	obj.getWatchedObject().getAttributes().put(Integer.valueOf(newAttr.getKey()), newAttr);
	            this.notifyAtrributeChange((short) 601, obj, new STExtendedAttribute[]{newAttr});
	        }
	        else
	        {
	          if (m_logger.isLoggable(Level.INFO)) {
	        	 m_logger.info("Received an attribute changed event for a user that is not in our watch list: User ID = " + id.getId());
	          }
	        }
        }
        catch(IOException ioe)
        {
        	if (m_logger.isLoggable(Level.WARNING)) {
        		m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
        	}
        }
	}


	/**
	 * Server notification of an attribute delete.
	 * Read bytes from low level implementation and notify listeners.
	 */
	private void attributeDeleted( byte[] atts )
	{
		// Read bytes from UPC
        NdrInputStream input = new NdrInputStream(atts);
        try
        {
	        input.loadMark();
	        input.readShort(); // Type not needed
            STId  id   = new STId(input);
            int   key = input.readInt();

	        // As in attributeChanged, a delete for an unwatched id is dropped.
	        WioObject obj = m_wioImpl.m_watchedEntities.getObj(id);
	        if (null != obj)
	        {
	            obj.getWatchedObject().getAttributes().remove(Integer.valueOf(key));
	            this.notifyAtrributeChange((short) 602, obj, Integer.valueOf(key));
	        }
		}
        catch(IOException ioe)
        {
        	if (m_logger.isLoggable(Level.WARNING)) {
        		m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
        	}
        }
	}

	/**
	 * Server success response to a send or remove attribute request.
	 * Creates a AttributeEvent and sends to listeners.
	 */
	private void attributeSuccessResponse( short reqid, byte[] data )
	{
		NdrInputStream input = new NdrInputStream(data);
		try
		{
			input.loadMark();
			int attributeKey = input.readInt();
            AttributeEvent attEvt;
            STExtendedAttribute localAttr = null;

			// Only a send success moves the attribute from pending into m_attributeList. A remove
			// success drops the key from m_attributeList and reports it.
			if (reqid == 605)
			{
              Integer key = Integer.valueOf(attributeKey);

              // Use the vector to find the attribute that was just sent succesfully.
              for (int i = 0;i < m_pendingAttributeList.size();i++)
              {
                STExtendedAttribute attr =
                  (STExtendedAttribute)m_pendingAttributeList.elementAt(i);
                if (attr.getKey() == attributeKey)
                {
                  localAttr = attr;
                  m_pendingAttributeList.removeElementAt(i);
                  break;
                }
              }

              // No pending attribute for this key (e.g. it was removed
              // before we got the reply): nothing to report.
              if (localAttr == null)
              {
                return;
              }

              m_attributeList.put(key, localAttr);
              attEvt = new AttributeEvent(this, reqid, localAttr);
			}
			else
            {
				m_attributeList.remove(Integer.valueOf(attributeKey));
				attEvt = new AttributeEvent(this, reqid, attributeKey);
            }
	        sendEvent(attEvt);
        }
        catch(IOException ioe)
        {
        	if (m_logger.isLoggable(Level.WARNING)) {
        		m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
        	}
        }
	}

	/**
	 * Server failure response to a send or remove attribute request.
	 * Creates a AttributeEvent and sends to listeners.
	 */
	private void attributeFailResponse( short reqid, byte[] data )
	{
		NdrInputStream input = new NdrInputStream(data);
		try
		{
			input.loadMark();
			int attributeKey = input.readInt();
		    int errorCode    = input.readInt();

            AttributeEvent attEvt;
            STExtendedAttribute localAttr = null;

			// For a send failure the attribute is dropped from pending and not retried. localAttr
			// stays null if no pending entry is found, and it is still reported.
			if (reqid == 603)
			{
              // Use the vector to find the attribute whose sending failed.
              for (int i = 0;i < m_pendingAttributeList.size();i++)
              {
                STExtendedAttribute attr =
                  (STExtendedAttribute)m_pendingAttributeList.elementAt(i);
                if (attr.getKey() == attributeKey)
                {
                  localAttr = attr;
                  m_pendingAttributeList.removeElementAt(i);
                  break;
                }
              }

              attEvt = new AttributeEvent(this, reqid, localAttr, errorCode);
			}
			else
            {
				attEvt = new AttributeEvent(this, reqid, attributeKey, errorCode);
            }
	        sendEvent(attEvt);
        }
        catch(IOException ioe)
        {
        	if (m_logger.isLoggable(Level.WARNING)) {
        		m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
        	}
        }
	}

	/**
	 * Notify watching groups and users about attributes changes.
	 * This message is dispatched to visible watching sessions and groups.
	 * @param type   Type of attributes change (601 changed, 602 deleted)
	 * @param wioObj Modified watched entity
	 * @param data   return data - object or array depends on the type.
	 */
	private void notifyAtrributeChange( short type, WioObject wioObj, Object data)
	{
       //Notify the originator, if he is visible
       Enumeration enum1 = wioObj.getWatchingSessions();
	   // One clone is shared by all direct watchers, so listeners never hold the live cached
	   // object.
	   STWatchedObject copySTEWatched = (STWatchedObject)wioObj.getWatchedObject().clone();
       AttributeEvent evt;
       Integer sessionId;
       while (enum1.hasMoreElements())
	   {
        sessionId = (Integer)enum1.nextElement();
        if (m_wioImpl.m_watchedEntities.getSession(sessionId).isVisible())
        {
		  evt = generateEvent(type, sessionId, copySTEWatched, data);
		  this.sendEvent(evt);
		}
	   }

       //Notify all the matrixed Groups, if those sessions are visible
       STGroup entityGroupEntry;
       STWatchedUser copySTEWatchedUserEntity = null;
       enum1 = wioObj.getWatchingGroups();
       Enumeration innerEnum1;
       while (enum1.hasMoreElements())
       {
        entityGroupEntry = (STGroup)enum1.nextElement();
        innerEnum1 = m_wioImpl.m_watchedEntities.getGroup(entityGroupEntry.getId()).getWatchingSessions();
		// Each group gets its own clone tagged with that group, so watchers can tell which group
		// the update came through.
		copySTEWatchedUserEntity = (STWatchedUser) copySTEWatched.clone();
		copySTEWatchedUserEntity.setGroup(entityGroupEntry);
        while (innerEnum1.hasMoreElements())
        {
         sessionId = (Integer)innerEnum1.nextElement();
     	 if (m_wioImpl.m_watchedEntities.getSession(sessionId).isVisible())
     	 {
       	  evt = generateEvent(type, sessionId, copySTEWatchedUserEntity, data);
          this.sendEvent(evt);
		 }
        }
       }
	}

 	/**
	 * Server request for attribute content.
   	 * Replies to the server with the content of the requested attribute, if set.
	 */
	private void respondToGetContentRequest( byte[] data)
	{
	    // Parse the incoming message and get a copy of the requested attribute
        NdrInputStream  input  = new NdrInputStream(data);
        NdrOutputStream output = new NdrOutputStream();
		// Integer.MIN_VALUE marks "not set", and any nonzero reason produces a 608 reply.
		int reason = Integer.MIN_VALUE;

		try
		{
			input.loadMark();
			input.readShort(); // Type not needed
            new STId(input);   // Owner ID not needed
            Integer attribKey  = Integer.valueOf(input.readInt());
            int requestID      = input.readInt();

	        STExtendedAttribute attr = (STExtendedAttribute)m_attributeList.get(attribKey);
            if (null != attr)
                reason = 0;

            // Send reply
            output.startMark();
            output.writeInt(reason);
            output.writeInt(requestID);
            // The owner type is written as the constant 2, with this client's login id as the
            // owner.
            output.writeShort(2);
            m_wioImpl.m_loginInfo.getId().dump(output);
            output.writeInt(attribKey.intValue());
            if (reason == 0)
                attr.dump(output,0);
            output.dumpMarks();

            int replyID = (reason == 0) ? 609 : 608;
            m_wioImpl.m_channel.sendMsg((short) replyID, output.toByteArray(), false);
	    }
		catch(IOException ioe)
		{
			// error loading the identifier for this event
			// or the identifier was not recognized (corrupt data?)
			// either way, we can not continue.
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
			}
		}
	}


	/**
	 * Server response to a get attribute content request.
	 * Send resulting content to listeners
	 */
	private void getContentSuccess( byte[] data )
	{
		try
		{
			NdrInputStream input = new NdrInputStream(data);
	        input.loadMark();
		    int reason	= input.readInt();
			// The success reply is read in the layout written by respondToGetContentRequest:
			// reason, request id, type, id, key, then the attribute.
			Debug.stAssert ( reason == 0 );

			int requestID = input.readInt();
			input.readShort(); // Type not needed here
            STId  id      = new STId(input);
			input.readInt();   // Attribute ID is not needed here
			STExtendedAttribute attributes = new STExtendedAttribute( input );
			// A reply for an owner that is no longer watched is logged and dropped.
			WioObject wioObj = m_wioImpl.m_watchedEntities.getObj(id);
			if (null == wioObj)
			{
				if (m_logger.isLoggable(Level.INFO)) {
					m_logger.info("Received attribute content for a user that is not in our watch list: User ID = " + id.getId());
				}
				return;
			}
			STWatchedObject obj = wioObj.getWatchedObject();

			// Generate the event
			AttributeEvent aevent = new AttributeEvent(this, 609, requestID, obj, attributes);
			sendEvent( aevent );
		}
		catch(IOException ioe)
		{
			// error loading the data
			// either way, we can not continue.
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
			}
		}
	}

   
    /**
     * Server response to a get attribute content request.
     * Send failure content to listeners
     */
	private void getContentFailed( byte[] data )
	{
		try
		{
			NdrInputStream input = new NdrInputStream(data);
			input.loadMark();
            int reason = input.readInt();

			Debug.stAssert ( reason != 0 );

			// Read ID of the failed request
			int requestID = input.readInt();
			input.readShort(); // Type is not needed
            STId  id      = new STId(input);
			int   attributeID = input.readInt();


			// Generate the event
			WioObject wioObj = m_wioImpl.m_watchedEntities.getObj(id);
			if (null == wioObj)
			{
				if (m_logger.isLoggable(Level.INFO)) {
					m_logger.info("Received attribute content failure for a user that is not in our watch list: User ID = " + id.getId());
				}
				return;
			}
			STWatchedObject obj = wioObj.getWatchedObject();
			AttributeEvent aevent = new AttributeEvent(this, 608, requestID, obj, attributeID, reason);
			sendEvent( aevent );

		}
		catch(IOException ioe)
		{
			// error loading the data
			// either way, we can not continue.
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING,ioe.getLocalizedMessage(),ioe);
			}
		}
	}


	/**
	 * Generate correct STEvent for attributes modification.
	 */
	private AttributeEvent generateEvent( short type, Integer sessionId,
	                                      STWatchedObject copyObjWatched, Object data )
	{
	  // Only 601 and 602 are handled, and any other type returns null.
	  AttributeEvent evt = null;

	  switch(type)
	  {
      case 601:
       evt = new AttributeEvent(this, type, sessionId,
                                    copyObjWatched, (STExtendedAttribute[])data);
	   break;
      case 602:
       evt = new AttributeEvent(this, type, sessionId,
                                    copyObjWatched, ((Integer)data).intValue());
       break;
      default:
         // Error occurred
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "generateEvent","AttributeImpl: Failed to construct a AttributeEvent object");
		}
        break;
     }

	 return evt;
	}

	/**
	 * sendEvent() - helper method for actually propagating over-the-wire and
	 * user request events
	 * @param event STEvent to process
	 */
	private void sendEvent( STEvent event )
	{
		// Events are dropped with a warning when there is no session or dispatcher yet.
		if (m_wioImpl.getSession() != null && m_wioImpl.getSession().getDispatcher() != null)
		{
            m_wioImpl.getSession().getDispatcher().sendEvent(event);
		}
		else
		{
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.warning(
						"Unable to send event, ID = 0x" + Integer.toHexString(event.getId()) +
                        " - " + ((m_wioImpl.getSession() == null) ? "STSession is null." : "MessageDispatcher is null."));
			}
		}
	}


    ///////////////////////////////////////////////////////////////////////////
    //                        Interface methods                              //
    ///////////////////////////////////////////////////////////////////////////

	/**
	 * Register a set of attributes to watch on the new connection.
	 */
    public void setFilter( )
    {
        // This does nothing if no filter was ever set.
        if (null != m_filter)
            this.setFilter(m_filter);
    }

    /**
	 * Send a 'snapshot' of a single entity.
	 */
    public void sendAttributesSnapshot(STWatchedObject obj, Integer sessionId)
    {
		// The snapshot is sized from the attribute table, which assumes the table is not modified
		// while it is filled.
		STExtendedAttribute[] snapshot = new STExtendedAttribute[obj.getAttributes().size()];
        int i=0;
        Enumeration e = obj.getAttributes().elements();
        while (e.hasMoreElements())
        {
            snapshot[i] = (STExtendedAttribute)e.nextElement();
            ++i;
        }
        AttributeEvent evnt =
           new AttributeEvent(this, 601, sessionId, obj, snapshot);
        sendEvent(evnt);
    }



	/**
	 * Send a 'snapshot' of a single entity to all its visible watching sessions.
	 */
    private void sendAttributesSnapshot(STWatchedObject obj)
    {
        Enumeration enumSesionId = null;

        // Broad cast to group or user watching sessions only
        if ((obj instanceof STWatchedUser) &&
            (((STWatchedUser)obj).getGroup() != null))
        {
          STGroup group = ((STWatchedUser)obj).getGroup();
          // A user seen through a group goes to that group's watchers, otherwise to the object's
          // direct watchers.
          enumSesionId = m_wioImpl.m_watchedEntities.getGroupWatchingSessions(group.getId());
        }
        else
          enumSesionId = m_wioImpl.m_watchedEntities.getObjWatchingSessions(obj.getId());

        while (enumSesionId.hasMoreElements())
        {
          Session sess = m_wioImpl.m_watchedEntities.getSession((Integer)enumSesionId.nextElement());
          if (sess.isVisible())
            sendAttributesSnapshot(obj, sess.getId());
        }
    }


    /**
	 * Send a 'snapshot' of multiple entities.
	 */
    public void sendAttributesSnapshot( Vector entities )
    {
        Enumeration e = entities.elements();
        while (e.hasMoreElements())
          sendAttributesSnapshot((STWatchedObject) e.nextElement());
    }

    /**
     * Resend all the set extended attributes to the server.
     */
    public void resendAttributes()
    {
      // Confirmed attributes are resent before still-pending ones. Both lists are emptied first,
      // because setMyAttribute queues everything again as pending, and m_attributeList refills
      // only as 605 replies arrive.
      Vector v = (Vector)m_pendingAttributeList.clone();
      m_pendingAttributeList.removeAllElements();

      Enumeration e = m_attributeList.elements();
      while (e.hasMoreElements())
        setMyAttribute((STExtendedAttribute)e.nextElement());

      // This runs after the enumeration loop finishes, so the enumeration itself is not affected
      // by the clear.
      m_attributeList.clear();

      e = v.elements();
      while (e.hasMoreElements())
        setMyAttribute((STExtendedAttribute)e.nextElement());
    }
} // public class AttribProtocolImpl
