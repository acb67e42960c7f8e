/*
 * Turns DirectoryEvent requests into messages on a channel to service type 26 that is opened only
 * when needed, and turns the replies back into result DirectoryEvents handed to a(...). Each
 * request goes processSTEvent → dispatchEvent → a send method. If no open channel exists, the
 * event is queued, the channel is opened, and channelOpened dispatches the queue again. Sent
 * requests wait in pendingRequests under their request id until channelMsgReceived routes the
 * reply by message type to a handler that removes the id. Address book ids from successful count
 * replies stay in subscribedIds until a remove request. The channel is closed whenever both tables
 * are empty, and close or open failures with a non-zero reason fail every waiting request.
 */
package com.pelrara.sametime.directory;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DirectoryClient extends STCompPart implements LoginListener,
															ServiceListener,
															ChannelListener
{
															
    /**
     * Null whenever no channel exists. openChannel creates it on demand, and the close,
     * open-failure and idle paths all reset it to null so the next request opens a new one.
     */
    private Channel channel = null;

    /**
     * Both are fetched in the constructor. communityService also supplies the logged-in user's
     * community name used for parsed ids.
     */
    private CommunityService communityService;
    private ChannelService channelService;
    
    /**
     * Holds events that arrived while the channel was missing or still opening; channelOpened
     * dispatches them again in arrival order.
     */
    private Vector queuedEvents;
    /**
     * Maps a request id to the originating event for requests already sent. A reply whose id is
     * absent here is ignored, so replies arriving after cancelAll are dropped.
     */
    private Hashtable pendingRequests;
    /**
     * Holds address book ids used as both key and value. While it is non-empty the channel is kept
     * open even with no pending requests.
     */
    private Hashtable subscribedIds;
    
    public final static int MODE_FULL = 1;
    public final static int MODE_NONE = 0;
    
    /**
     * These bits are tested literally in handleUserListReply: a flags value of 6 sets both
     * isPartial and isChunked, while 4 sets only isChunked.
     */
    public final static int FLAG_LAST_CHUNK = 4;
    public final static int FLAG_PARTIAL = 2;
    
    /**
     * ATTR_NAME_FILTER also serves as the query mode value that makes sendQuery append the name
     * filter.
     */
    public final static int ATTR_NAME_FILTER = 8;
    public final static int ATTR_ID = 1;
    public final static int ATTR_NONE = 0;
    
    public final static short SCOPE_ALL = 3;
    public final static short SCOPE_PARTIAL = 2;
    public final static short SCOPE_ONE = 1;
    public final static short SCOPE_NONE = 0;

    /**
     * Login only triggers sensing of service type 26; no channel is opened until the first request
     * arrives.
     */
    public void loggedIn(LoginEvent loginevent)
    {				
        communityService.senseService(26);
	}
    
    public void loggedOut(LoginEvent loginevent)
    {
    }
   
    public void serviceAvailable(ServiceEvent serviceevent)
    {
        // Event 13 is raised only for service type 26; every other service type is ignored.
        if(serviceevent.getServiceType() == 26)
        	a(new DirectoryEvent(this, 13));
    }
	
	/**
	 * Parses the reply to a query (message type 3): request id and status, then on success an int
	 * that is not used, flags, an extra int on protocol version 4 only, an object count and the
	 * objects. The result is event 12 with the objects, or event 11 with the status.
	 */
	private void handleUserListReply(byte abyte0[])
	{

        NdrInputStream dis;
        dis = new NdrInputStream(abyte0);
        
        try
        {

            Integer newRequestId = new Integer(dis.readInt());
            // Unknown ids come from requests already answered or cancelled; they produce no event.
            if( !pendingRequests.containsKey(newRequestId))
            {
                return;
            }

            // Removing the id before parsing means a second reply carrying the same id is ignored.
            pendingRequests.remove(newRequestId);
            
            int status = dis.readInt();
            DirectoryEvent directoryEvent;
            if( STError.VpkSucceeded(status) )
            {
                
                String loginLoginName =
                    communityService.getLogin().getMyUserInstance().getCommunityName();

                dis.readInt();
                
                int flags = dis.readInt();          // read flags
                boolean isPartial = (flags & 2) != 0;
                boolean isChunked = (flags & 4) != 0;
                
                // Protocol version 4 replies carry one more int before the count, which is
                // skipped.
                if( channel.getProtocolVersion() == 4 )
                {
                    dis.readInt();
                }

                int numObjects = dis.readInt();     // read numObjects
                // Each object takes at least its two-byte type, so a count above the reply's byte
                // length cannot fit in it. Rejecting it also keeps a bad count from allocating a
                // huge array.
                if( numObjects < 0 || numObjects > abyte0.length )
                {
                    throw new IOException("Invalid object count: " + numObjects);
                }

                STObject stObjectArray[] = new STObject[numObjects];
                
                for(int i = 0; i < numObjects; i++ )
                {
                    short objectType = dis.readShort();
                    // Type 1 is read as a group: id, name, description.
                    if( objectType == 1 )
                    {
                        String objectId = dis.readUTF();

                        STId id = new STId(objectId, loginLoginName);
                        String name = dis.readUTF();
					
                        String description = dis.readUTF();
	
                        stObjectArray[i] = new STGroup(id, name, description);
                    }
					
                    // Type 0 is read as a user: id, name, description and a fourth string that is
                    // discarded. The email address is always empty.
                    if( objectType == 0 )
                    {
                        
                        String userId = dis.readUTF();

                        STId id = new STId(userId, loginLoginName);

                        String name = dis.readUTF();
					
                        String emailAddress = "";

					
                        String description = dis.readUTF();          
                        dis.readUTF(); // skip unused field
	
                        stObjectArray[i] = new STUser(id, name, emailAddress, description);
                    }

                }
                
                directoryEvent =
                    new DirectoryEvent(this, 
                                       12, 
                                       newRequestId, 
                                       stObjectArray, 
                                       isPartial,
                                       isChunked);
            }
            else
            {
                directoryEvent = 
                    new DirectoryEvent(this, 
                                       11, 
                                       newRequestId, 
                                       status,
                                       0);
            }
            a(directoryEvent);
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
	}

    /**
     * Parses the reply to a directory request (message type 1). On success it yields event 10 with
     * the address book id, the entry count and a short version, and it records the address book
     * id. On failure it yields event 9 with the status.
     */
    private void handleCountReply(byte abyte0[])
	{
        NdrInputStream dis;
        dis = new NdrInputStream(abyte0);
        
        try
        {

            Integer newRequestId = new Integer(dis.readInt());
            if( !pendingRequests.containsKey(newRequestId))
            {
                return;
            }

            pendingRequests.remove(newRequestId);
            
            int status = dis.readInt();
            DirectoryEvent directoryEvent;
            if( STError.VpkSucceeded(status) )
            {
                
                int addressBookId = dis.readInt();
                int numEntries = dis.readInt();
                short protocolVersion = dis.readShort();
                
                directoryEvent = 
                    new DirectoryEvent( this, 
                                        10, 
                                        newRequestId, 
                                        addressBookId, 
                                        numEntries, 
                                        protocolVersion);
                // The id stays in subscribedIds, holding the channel open, until sendRemoveRequest
                // sends message type 2 for the same id.
                Integer listId = new Integer(addressBookId);
                subscribedIds.put(listId, listId);
            }
            else
            {
                directoryEvent = 
                    new DirectoryEvent( this, 
                                        9, 
                                        newRequestId, 
                                        status,
                                        0);
            }
            a(directoryEvent);
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Parses the reply to a list request (message type 0). On success it reads a count of
	 * Directory entries, each built from the stream by the Directory constructor, and yields event
	 * 8. On failure it yields event 7 with the status.
	 */
	private void handleDirectoryReply(byte abyte0[])
	{

        NdrInputStream dis;
        dis = new NdrInputStream(abyte0);
        
        try
        {

            Integer newRequestId = new Integer(dis.readInt());
            if( !pendingRequests.containsKey(newRequestId))
            {
                return;
            }

            pendingRequests.remove(newRequestId);
            
            int status = dis.readInt();
            DirectoryEvent directoryEvent;
            if( STError.VpkSucceeded(status) )
            {
                int numEntries = dis.readInt();
                // Uses the same bound as handleUserListReply, rejecting counts larger than the
                // reply could hold before the array is allocated.
                if( numEntries < 0 || numEntries > abyte0.length )
                {
                    throw new IOException("Invalid entry count: " + numEntries);
                }

                Directory directoryArray[] = new Directory[numEntries];
                
                for(int i = 0; i < numEntries; i++ )
                {
                    directoryArray[i] = new Directory(dis);
                }
                directoryEvent =
                    new DirectoryEvent(this, 
                                       8, 
                                       newRequestId, 
                                       directoryArray);
            }
            else
            {
                directoryEvent = 
                    new DirectoryEvent(this, 
                                       7, 
                                       newRequestId, 
                                       status,
                                       0);
            }
            a(directoryEvent);
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
	}

	
	/**
	 * Fails sent and queued requests alike, because the queue is emptied here and those events
	 * would never be dispatched again. Both tables are then emptied so later replies for those ids
	 * are ignored.
	 */
	private void cancelAll(int statusCode)
	{

        failPending(pendingRequests.elements(), statusCode);
        failPending(queuedEvents.elements(), statusCode);
                
        queuedEvents.removeAllElements();
        pendingRequests.clear();
	}

	private void failPending(Enumeration requests, int statusCode)
	{
		while( requests.hasMoreElements())
		{
			DirectoryEvent directoryEvent = (DirectoryEvent) requests.nextElement();

			// Only list, query, name filter and directory requests have a failure event type;
			// remove requests map to 0 and are dropped without notice.
			int eventType = 0;
			// Each failure event keeps the original request id and carries statusCode. For
			// example, a list request (id 0) becomes event 7, a query (3) or name-filtered query
			// (5) becomes 11, and a directory request (1) becomes 9.
			switch( directoryEvent.getId() )
			{
				case 0:
					eventType = 7;
					break;

                case 3:
                case 5:
                    eventType = 11;
                    break;

				case 1:
					eventType = 9;
					break;

                default:
			}

			if( eventType != 0 )
			{
                a(new DirectoryEvent( this,
                                      eventType,
                                      directoryEvent.getRequestId(), 
                                      statusCode, 
                                      0));
			}
		}
	}

    /**
     * The listener is added before open() so that the channelOpened or channelOpenFailed callback
     * reaches this object.
     */
    private void openChannel()
    {
        channel = channelService.createChannel(26, 
                                               28,
                                               5,
                                               EncLevel.ENC_LEVEL_NONE, 
                                               null, 
                                               new STId("",""));

        channel.addChannelListener(this);
        channel.open();
    }
	
    protected void dispatchEvent(DirectoryEvent directoryevent)
	{ 
        // Event ids map to outgoing requests: 0 list, 1 directory, 2 remove, 3 query, 5
        // name-filtered query. Handled events are marked consumed even when they were only queued,
        // and other ids pass through untouched.
        switch(directoryevent.getId())
        {
            case 0:
                sendListRequest(directoryevent);
                directoryevent.setConsumed(true);
                break;

            case 3:
                sendQueryFromEvent(directoryevent);
                directoryevent.setConsumed(true);
                break;

            case 5:
                sendWithNameFilter(directoryevent);
                directoryevent.setConsumed(true);
                break;

            case 2:
                sendRemoveRequest(directoryevent);
                directoryevent.setConsumed(true);
                break;
                
            case 1:
                sendDirectoryRequest(directoryevent);
				directoryevent.setConsumed(true);
				break;

            default:
        }
    }
	
	/**
	 * channelService must already be set by the constructor or componentLoaded. Registering here
	 * is what lets loggedIn and serviceAvailable run; stop removes both listeners but does not
	 * touch the channel.
	 */
	public void start()
	{
        Debug.println(this + ": Start Called.");
        Debug.stAssert( channelService != null );
        communityService.addServiceListener(this);
        communityService.addLoginListener(this);
	}

	public void stop()
	{
        Debug.println(this + ": Stop Called.");
        communityService.removeServiceListener(this);
        communityService.removeLoginListener(this);
	}

    /**
     * Sends the request id followed by the output of getDirectory().a(dos) as message type 1. The
     * event goes into pendingRequests before sending so its reply can be matched.
     */
    private void sendDirectoryRequest( DirectoryEvent directoryevent)
    {

        // The first request opens the channel and waits in the queue. Later ones arriving before
        // channelOpened only queue, so open() runs once.
        if( channel == null )
        {
            openChannel();
            queuedEvents.addElement( directoryevent );
            return;
        }
        else if( !channel.isOpen() )
        {
            queuedEvents.addElement( directoryevent );
            return;
        }

        Integer newRequestId = directoryevent.getRequestId();
        pendingRequests.put( newRequestId, directoryevent );

        try{
            NdrOutputStream dos = new NdrOutputStream();
            
            dos.writeInt( newRequestId.intValue() );
            directoryevent.getDirectory().a(dos);
            channel.sendMsg((short) 1, dos.toByteArray(), false);
        }
        
        catch( IOException e )
        {
            e.printStackTrace();
        }

    }
	
    /**
     * With no open channel nothing is sent and the event is not queued. Otherwise it sends the
     * request id and a() as message type 2 and drops that value from subscribedIds. If no
     * subscriptions or pending requests remain, the channel is closed here rather than after a
     * reply.
     */
    private void sendRemoveRequest( DirectoryEvent directoryevent)
    {

        if( channel == null || !channel.isOpen() )
        {
            return;
        }

        try{
            NdrOutputStream dos = new NdrOutputStream();
            
            dos.writeInt( directoryevent.getRequestId().intValue() );
            dos.writeInt( directoryevent.a() );
            channel.sendMsg((short) 2, dos.toByteArray(), false);
            subscribedIds.remove(new Integer(directoryevent.a()));

            if(!subscribedIds.isEmpty()||!pendingRequests.isEmpty())
                return;
            
            Debug.println( "destroying Directory channel");
            channel.close(0, null);
            channel.removeChannelListener(this);
            channel = null;
        }
        
        catch( IOException e )
        {
            e.printStackTrace();
        }

    }

	/**
	 * Sends only the request id as message type 0; the reply is handled by handleDirectoryReply.
	 */
	private void sendListRequest(DirectoryEvent directoryevent)
	{
        if( channel == null )
        {
            openChannel();
            queuedEvents.addElement( directoryevent );
            return;
        }
        else if( !channel.isOpen() )
        {
            queuedEvents.addElement( directoryevent );
            return;
        }

        Integer newRequestId = directoryevent.getRequestId();
		pendingRequests.put( newRequestId, directoryevent );

        try{
            NdrOutputStream dos = new NdrOutputStream();
			
            dos.writeInt( newRequestId.intValue() );
            channel.sendMsg((short) 0, dos.toByteArray(), false);
        }
			
        catch( IOException e )
        {
            e.printStackTrace();
        }
	
	}

    private void sendQueryFromEvent(DirectoryEvent directoryevent)
    {
        Integer newRequestId = directoryevent.getRequestId();
		// For example, when c() is true the mode is MODE_FULL (1), otherwise MODE_NONE (0). In
		// neither case is the empty filter below written.
		int mode = directoryevent.c()? MODE_FULL : MODE_NONE;

        sendQuery(directoryevent, 
                  newRequestId, 
                  directoryevent.a(), 
                  directoryevent.getChunkSize(),
                  mode,
                  "");

	}

    private void sendWithNameFilter(DirectoryEvent directoryevent)
    {

        // Passing mode 8 is what makes sendQuery append b() as the filter.
        sendQuery(directoryevent,
                  directoryevent.getRequestId(),
                  directoryevent.a(),
                  directoryevent.getChunkSize(),
                  DirectoryClient.ATTR_NAME_FILTER,
                  directoryevent.b());
    }

    /**
     * Builds message type 3 as int request id, int attrVal, short idCount, int mode, then a UTF
     * filter only for mode 8. The event is recorded in pendingRequests before the bytes are built.
     */
    private void sendQuery( DirectoryEvent directoryevent,
                            Integer newRequestId,
                            int attrVal,
                            short idCount,
                            int mode,
                            String nameFilter)
    {
        if( channel == null )
        {
            queuedEvents.addElement( directoryevent );            
            openChannel();
            return;
        }
        else if( !channel.isOpen() )
        {
            queuedEvents.addElement( directoryevent );
            return;
        }
        pendingRequests.put( newRequestId, directoryevent );

        try{

            NdrOutputStream dos = new NdrOutputStream();

            dos.writeInt( newRequestId.intValue() );
            dos.writeInt( attrVal );
            dos.writeShort( idCount );
            dos.writeInt( mode );

            // the name filter is only sent in name filter mode
            if( mode == ATTR_NAME_FILTER )
            {
                dos.writeUTF(nameFilter);
            }

            channel.sendMsg( (short) 3,
                             dos.toByteArray(),
                             false);
        }
        
        catch( IOException ioexception )
        {
            ioexception.printStackTrace();
        }

    }
	
    /**
     * Message types 0, 1 and 3 go to their handlers, and any other type is ignored. After every
     * message, ignored ones included, the channel is closed if nothing is subscribed or pending,
     * so the reply to the last request shuts it down.
     */
    public void channelMsgReceived( ChannelEvent e)
    {
        Debug.stAssert(e.getChannel() == channel);

        byte[] data = e.getData();

        switch(e.getMessageType())
        {
            case 0:
                handleDirectoryReply( data );
                break;

            case 1:
                handleCountReply( data );
                break;

            case 3:
                handleUserListReply( data );
                break;

            default:
                break;
        }
        
        if (!subscribedIds.isEmpty() || !pendingRequests.isEmpty())
        {
            return;
        }
        else
        {
            Debug.println("destroying Directory channel");
            channel.close(0, null);
            channel.removeChannelListener(this);
            channel = null;
            return;
        }
    }
	
    public void channelClosed(ChannelEvent e)
    {
        Debug.stAssert( e.getChannel() == channel );
        Debug.println("DirectoryImpl.onClosed(Channel, reason, data)");
        Debug.println("Channel closed. reason = " + e.getReason());

        // Reason 0 clears only the subscriptions. Any other reason first raises event 14, then
        // fails every request, then repeats the senseService(26) call made at login.
        if( e.getReason() != 0 )
        {
            a( new DirectoryEvent( this, 14, e.getReason() ));
            cancelAll(e.getReason());
            communityService.senseService(26);
        }
        
        subscribedIds.clear();
        channel.removeChannelListener(this);
        channel = null;
    }
	
    public void channelOpenFailed(ChannelEvent e)
    {
        Debug.stAssert( e.getChannel() == channel );
        Debug.println("DirectoryImpl.onOpenFailed(Channel, reason, data)");
        Debug.println("open Channel failed. reason = " + e.getReason());

        // Unlike channelClosed, the failure events from cancelAll are raised before event 14.
        // Service type 26 is sensed again for one specific reason code only.
        if( e.getReason() != 0 )
        {
            DirectoryEvent eventbuf;            
            eventbuf = new DirectoryEvent(this, 14, e.getReason());
            cancelAll( e.getReason() );

            if( e.getReason() == 0x8000000d )
            {
                communityService.senseService(26);
            }
            a(eventbuf);
        }
        channel.removeChannelListener(this);
        channel = null;        
    }
	
    public void channelOpened( ChannelEvent e )
    {
        Debug.stAssert( e.getChannel() == channel );

        if( queuedEvents.isEmpty() )
        {
            return;
        }
        
        // The queue is copied and emptied before dispatching, because each send method appends to
        // queuedEvents when it finds the channel missing or not open. Without the copy, the loop
        // would run over a vector it can itself grow.
        Vector vector = (Vector) queuedEvents.clone();
        queuedEvents.removeAllElements();

        for(int i = 0; i < vector.size(); i++)
        {
            DirectoryEvent directoryevent = (DirectoryEvent) vector.elementAt(i);
            dispatchEvent(directoryevent);
        }

    }

	/**
	 * Takes a ChannelService only while none is set, and the constructor may already have set it.
	 */
	public void componentLoaded( STCompApi compapi )
	{
        if( channelService == null &&
            compapi instanceof ChannelService)
        {
            channelService = (ChannelService) compapi;
        }
	}
	
	public void processSTEvent( STEvent steventbuf )
	{
		// DirectoryEvents go to dispatchEvent; every other event goes to the superclass.
		if( steventbuf instanceof DirectoryEvent )
        {
          dispatchEvent((DirectoryEvent) steventbuf);
        }
		else
        {
            super.processSTEvent( steventbuf);
        }
		
	}
	
   /**
    * Both services are fetched under the same component name and cast to different interfaces, and
    * the three tables start empty.
    */
   public DirectoryClient( STSession stsession )
        throws DuplicateObjectException
	{ 
        super("com.pelrara.sametime.directory.DirectoryComp", stsession);
        queuedEvents = new Vector();
        pendingRequests = new Hashtable();
        subscribedIds = new Hashtable();
        channelService = (ChannelService) stsession.getCompApi("com.pelrara.sametime.community.STBase");
       
        communityService = (CommunityService) stsession.getCompApi("com.pelrara.sametime.community.STBase");
	}
}
