package com.pelrara.sametime.storagesa;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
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
 * Queues storage get and set requests, opens a storage channel to the server on demand, and turns
 * each server reply into a StorageEvent. A request sits in m_waitingRequests until the channel is
 * open, then moves to m_sentRequests until its reply arrives or the channel goes away. Both tables
 * are keyed by the caller's request id, so a repeated id replaces the earlier request.
 */
public class StorageExecuter implements LoginListener, ChannelListener
{
	//==========================================================
	// 
	// Static (and constant) fields
	// 
	//==========================================================
	
	public static final short VPCONFIG_STORAGE_GET       = 0x0004;
	public static final short VPCONFIG_STORAGE_ONGET     = 0x0005;
	public static final short VPCONFIG_STORAGE_SET       = 0x0006;
	public static final short VPCONFIG_STORAGE_ONSET     = 0x0007;	
	public static final short ST_OTM_STORAGE_SUBSCRIBE = (short)0x8001;
	public static final short ST_OTM_STORAGE_UNSUBSCRIBE = (short)0x8002;
	public static final short ST_OTM_STORAGE_CHANGED = (short)0x8003;


    //==========================================================
	// 
	// StorageExecuter fields 
	// 
	//==========================================================
	
	private Hashtable                m_sentRequests       = new Hashtable();
	private Hashtable                m_waitingRequests    = new Hashtable();  
	private ChannelService           m_channelService;
	private STSession        m_session;
	private CommunityService        m_comm;
	protected boolean				 m_enableBuffering    = false;
	private Channel                  m_channel;
	private STId              m_serverId;
	
	//==========================================================
	// 
	// Other instance fields 
	// 
	//==========================================================
	
	private Logger m_logger = Logger.getLogger(
		"com.pelrara.sametime.storagesa");
	
	//==========================================================
	// 
	// StorageExecuter methods
	// 
	//==========================================================
	
    /**
	 * Create a StorageExecuter.
	 * 
	 * @param	session			The SDK to which this component is tied.
	 * @param	serverId		The server with which the storage channel is opened.
	 */
	public StorageExecuter(STSession session, STId serverId)
	{
		// Store these now since the session will become invalid once
		// we've been removed from it.
		m_session  = session;
		m_serverId = serverId;
	
        // Extract instances for STcomponent API
		m_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
        m_comm =  (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
        
        // Login listener.
	    if (null != m_comm)
	    {
		    m_comm.addLoginListener(this);
	    } 
	}

    public void start()
	{

		Debug.stAssert(null != m_channelService);
		Debug.stAssert(null != m_comm);
	}
 
    public void stop()
	{
		destroyChannel();
		m_sentRequests.clear();
		m_waitingRequests.clear();
	}

    public void componentLoaded(STCompApi compApi)
    {
        // Need to put login listener here
        if ((null == m_comm) && (compApi instanceof CommunityService))
        {
            // Community service is available now; listen for logins.
            m_comm = (CommunityService)compApi;
            m_comm.addLoginListener(this);
        }
        if ((null == m_channelService)  && (compApi instanceof ChannelService))
        {
            // Creation of channel service now possible.
            m_channelService = (ChannelService)compApi;
        }
    }
    
    
    //==========================================================
	//
	// Implements ChannelListener
	//
	//==========================================================
	
	public void channelOpened(ChannelEvent ce)
	{
		// If there are waiting storage requests 
		// then ask the channel to send them to the server.
		if (m_waitingRequests.size() > 0)
		{
			// A channel opened with requests queued flushes them all. A channel opened with
			// nothing to send is closed at once rather than kept idle.
			sendWaitingRequests();
		}
		else
		{
			destroyChannel();
		}
	}
    
	public void channelMsgReceived(ChannelEvent ce)
	{
		NdrInputStream ndrIn = new NdrInputStream(ce.getData());
		try
		{
			int requestId     = ndrIn.readInt();
			// Removing the entry here means a second reply for the same id finds nothing and is
			// ignored. Replies for unknown ids are dropped quietly in the same way.
			StorageRequest request = (StorageRequest) m_sentRequests.remove(new Integer(requestId));
			
			if (null != request)
			{
				// If reading the reply throws, the request has already been removed from
				// m_sentRequests, so no response event is ever sent for it.
				request.readResponse(ndrIn);
				sendResponse(request);
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		// If there are no outstanding requests then 
		// it's time to quit.
		if (m_waitingRequests.isEmpty() && m_sentRequests.isEmpty())
		{
			// The channel lives only while work is outstanding. The next get or set opens a new
			// one.
			destroyChannel();	
		}
	}
	
	public void channelClosed(ChannelEvent ce)
	{
		channelDestroyed(ce.getReason());
	}

	public void channelOpenFailed(ChannelEvent ce)
	{
		channelDestroyed(ce.getReason());
	}
	 
    //==========================================================
	//
	// Implements LoginListener
	//
	//==========================================================
	
	/* 
     * Invoked when the LoginService logged you in.
     */
    public void loggedIn(LoginEvent arg0)
    {
        // If the server supports storage then create channel 
	    if (isServerSupportingStorage())
	    {   
	        // Older servers get no channel at login. A later get or set still calls createChannel,
	        // because that path does no version check.
	        createChannel();
	    }  
    }
	/* 
     * Invoked when the LoginService logged out.
     */
    public void loggedOut(LoginEvent arg0)
    {
    	// Clear out any waiting or sent messages since there will be
    	// no chance of a response.
      	m_sentRequests.clear();
      	// Queued requests are dropped without any response event, unlike channelDestroyed, which
      	// reports an error for each one.
      	m_waitingRequests.clear(); 
    }
	
	//==========================================================
	//
	// Overrides Object
	//
	//==========================================================
	
	/**
	 * Create a string representation of this object.
	 */
	public String toString()
	{
		return "{StorageExecuter}";
	}
	
	//==========================================================
	//
	// Channel request methods methods
	//
	//==========================================================
	
	public void set(Integer requestId, Vector sortedAttribKeys, STUser stUser)
    {
        // Create and Queue a set Request
		StorageRequest request = new StorageRequest(requestId, VPCONFIG_STORAGE_SET, sortedAttribKeys, stUser);
		
		// Queue the request first so that a channel opening in response to createChannel finds it
		// in m_waitingRequests.
		m_waitingRequests.put(request.m_requestId, request);
		
		// If no channel has been created yet then create one.
		if (null == m_channel)
		{
			createChannel();
		}
		// only if the channel is ready for use
		// should we send the messages, otherwise,
		// we'll wait until channelOpened() is called.
		else if (m_channel.isOpen())
		{
			// A channel that exists but is not yet open needs nothing here, because channelOpened
			// will flush the queue.
			sendWaitingRequests();
		}
	}
	
	public void get(Integer requestId, Vector sortedAttribKeys, STUser stUser)
    {
		// Create and Queue a get Request
		StorageRequest request = new StorageRequest(requestId, VPCONFIG_STORAGE_GET, sortedAttribKeys, stUser);
		
		m_waitingRequests.put(request.m_requestId, request);
		
		// If no channel has been created yet then create one.
		if (null == m_channel)
		{
			createChannel();
		}
		// only if the channel is ready for use
		// should we send the messages, otherwise,
		// we'll wait until channelOpened() is called.
		else if (m_channel.isOpen())
		{
			sendWaitingRequests();
		}
	}
    
    /**
	 * Create a channel over which we send storage messages.
	 */
	private void createChannel()
	{
		// The callers create a channel only when m_channel is null, so at most one channel is held
		// at a time.
		Debug.stAssert(null == m_channel);
		m_channel = m_channelService.createChannel(
			24, 38,
			1, EncLevel.ENC_LEVEL_NONE,
			null, m_serverId);
			
		m_channel.addChannelListener(this);
		// Requests are sent from channelOpened, once the open succeeds.
		m_channel.open();
	}
	
	
    /**
	 * Send a storage request object over the channel to the server.
	 * This method is for internal use.
	 * 
	 * @param	request	The storage request to send.
	 */
	private void sendRequest(StorageRequest request)
	{
		try 
		{
			NdrOutputStream ndrOut = new NdrOutputStream();
			request.writeToStream(ndrOut);
			byte buffer[] = ndrOut.toByteArray();
			// An IOException while building the message is only printed. The caller still moves
			// the request to m_sentRequests, so it waits there until the channel closes.
			m_channel.sendMsg(request.m_type, buffer, false);
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
	}

    /**
	 * Destroy the instance's channel, provided it exists.
	 * This method is for internal use only.
	 */
	private void destroyChannel()
	{
		// Nulling m_channel lets the next get or set create a fresh channel.
		if (null != m_channel)
		{
			m_channel.close(0, null);
			// The listener is removed right after close so this object stops receiving events from
			// the closed channel.
			m_channel.removeChannelListener(this);
			m_channel = null;
		}
	}
	
	/**	
	 * The channel has been destroyed. Do clean up, notify our 
	 * dependents and try to release this execuiter.
	 */
	private void channelDestroyed(int reason)
	{	
		// Remove self as listener to facilitate garbage collection.
		m_channel.removeChannelListener(this);
		// This assumes m_channel is still set. If destroyChannel has already cleared it, the call
		// above throws a NullPointerException.
		m_channel = null;
		
		// If still have some sent requests then it means that 
		// we've lost connectivity with the channel.  Notify
		// the originator of the requests.
		Enumeration sentRequestOrder = m_sentRequests.elements();
		
		while (sentRequestOrder.hasMoreElements())
		{
			StorageRequest request = (StorageRequest) sentRequestOrder.nextElement();
			// Requests already sent get Integer.MIN_VALUE whatever the close reason. The caller
			// cannot know whether the server applied a set, so it must not simply resend it.
			request.m_rc = Integer.MIN_VALUE;
			// this will report a disconnect error for each request i.e 
			// if the request is set then this error will be conveyed to the client to prevent
			// it from doing duplicate set    
			sendResponse(request);
		}
		m_sentRequests.clear();

		// Now notify all listeners that their requests couldn't
		// be processed.
		int rc;
		// Only this one reason code is passed through to waiting requests. Any other reason
		// becomes Integer.MIN_VALUE.
		if (reason == -2147483635)
		{
			rc = -2147483635;
		}
		else
		{
			if (m_logger.isLoggable(Level.FINER))
			{
				m_logger.logp(Level.FINER, 
					getClass().getName(), 
					"channelDestroyed", 
					"Storage executer, Channel destroyed reason:" + reason);
			}
			
			rc = Integer.MIN_VALUE;	
		}
		
		Enumeration waitingRequestOrder = m_waitingRequests.elements();
		
		while (waitingRequestOrder.hasMoreElements())
		{
			StorageRequest request = (StorageRequest) waitingRequestOrder.nextElement();
			request.m_rc = rc;
			// this will report the error for each request i.e 
			// if the request is set then this error will be conveyed to the client to prevent
			// it from doing duplicate set    
			sendResponse(request);
		}

        // With buffering enabled, the waiting requests are kept after their error events have gone
        // out, so a later channel can still send them. Their callers will then receive a second
        // response.
        if (!m_enableBuffering)
		{
			m_waitingRequests.clear();
		}
	}	
	private void sendResponse(StorageRequest request)
	{
		switch (request.m_type)
		{
		    case VPCONFIG_STORAGE_GET:
                sendOnGetResponse(request);
                break;
            case VPCONFIG_STORAGE_SET:
                sendOnSetResponse(request);
                break;
            default:
            	if(m_logger.isLoggable(Level.WARNING))
            	{	
        			m_logger.warning("StorageComp: " + "Unhandled send response type");
        		}
		}
	}
	
	private void sendOnSetResponse(StorageRequest request)	     
    {
        // The event carries the original request data, so the caller can see which attributes the
        // set was about.
        sendEvent(new StorageEvent(this,StorageEvent.STORAGE_STORED,request.m_requestId,request.m_rc,request.m_data,request.m_stUser));
    }
   
    private void sendOnGetResponse(StorageRequest request)
	{
		Vector diffList    = null;
		Vector attrValues  = null;
		
		if(m_logger.isLoggable(Level.FINE))
	    {
	        m_logger.fine("StorageExecuter.sendOnGetResponse :: Enter method");
	    }
		switch (request.m_rc)
	    {
	    	case 0:
	    	{
	    	    if(m_logger.isLoggable(Level.FINE))
	            {
	                m_logger.fine("StorageExecuter.sendOnGetResponse :: STError.ST_OK");
	            }
	    	    attrValues = request.m_response;
	            break;
	        }
	    	// Code 17 is a partial result: the attributes that were found, plus a diff list naming
	    	// the requested ones that were not.
	    	case 17:
	    	{
	    	    if(m_logger.isLoggable(Level.FINE))
	            {
	    	        m_logger.fine("StorageExecuter.sendOnGetResponse :: STError.STORAGE_ATTRIB_NOT_EXIST");
	            }
	    	    attrValues = request.m_response;    
	            // Create the list of attributes that didn't exist.
	    		// For each of the attributes that we asked for see if it's
	    		// in the result. If not then add to the diff list.
	    		diffList = generateDiffList(request.m_data, request.m_response);
	            break;
	        }
	    	default:
	        {
	    	    if(m_logger.isLoggable(Level.FINE))
	            {
	                m_logger.fine("StorageExecuter.sendOnGetResponse :: failed or unknown responses");
	            };
	            
	        	// On failure, every requested key is reported as missing and no values are
	        	// returned.
	        	diffList   = request.m_data;
	            break;
	        }
	    }
		
		StorageEvent event = new StorageEvent(this,StorageEvent.STORAGE_QUERIED, request.m_requestId, request.m_rc,
                                              attrValues, diffList, request.m_stUser);
		if(m_logger.isLoggable(Level.FINE))
        {
        	m_logger.fine("StorageEvent data : m_requestId ==> " + request.m_requestId + ", stUser ID ==> " + request.m_stUser);
        }
        
        // Send the event
        sendEvent(event);		
	}
	/**
	 * Returns the requested entries whose keys do not appear in the received list, keeping request
	 * order. Entries may be STAttribute objects or Integer keys. A null received list counts as
	 * empty, so everything requested is returned. For example, a request for keys 1, 2 and 3 with
	 * a reply holding 2 gives 1 and 3.
	 */
	private Vector generateDiffList(Vector requestedAttrib, Vector receivedAttrib)
    {
        // for each attribute requested see if it's in the
        // responsed attributes, if found then return
        // otherwise add it in the difference list
        Vector diffAttrList = new Vector(); 
        Enumeration data = requestedAttrib.elements();
    	while (data.hasMoreElements())
    	{
            Object object  = data.nextElement();
            boolean found = false;;
            int key;
            if(object instanceof STAttribute)
            {
                key = ((STAttribute)object).getKey();
            }
            else
            {
                Integer keyValue = (Integer)object;
                key = keyValue.intValue();
            }
    		for(int i = 0; null != receivedAttrib && i < receivedAttrib.size();i++)
    		{
                Object val = receivedAttrib.elementAt(i);
                int key1;               
    		    if(val instanceof STAttribute)
                {
                    key1 = ((STAttribute)val).getKey();
                }
                else
                {
                    Integer temp = (Integer)val;
                    key1 = temp.intValue();
                }
    		    if(key == key1)
    	    	{
    	    		found = true;
    	    		break; 		
    	    	}
    		}
            if(!found)
    	    {
    		    diffAttrList.addElement(object);
    	    }
        }
        return diffAttrList;
	}

	 /**	
     * Send all waiting requests over the open channel.
     */
	private void sendWaitingRequests()
	{
		if (null != m_channel && m_waitingRequests.size() > 0)
		{
			if ( m_channel.isOpen()) 
			{
				Enumeration enumeration = m_waitingRequests.elements();
				while (enumeration.hasMoreElements())
				{
					StorageRequest request = (StorageRequest) enumeration.nextElement();
					sendRequest(request);
					// Move to sent state.
					m_sentRequests.put(request.m_requestId, request);
				}
				// The queue is cleared after the loop, not during it, so the Hashtable enumeration
				// is never modified while in use.
				m_waitingRequests.clear();
			}
		}
	}
	//  To ensure server supports storage 
    private boolean isServerSupportingStorage()
	{
		// The server version packs the major number in the high 16 bits and the minor in the low
		// 16 bits. For example, 0x001E0019 gives major 30 and minor 25, which passes the check.
		int version = m_comm.getLogin().getServerVersion();
		// major version in the high 16 bits, minor in the low 16 bits
		short major = (short)(version >> 16);
	    // Both halves are cast to short. A half of 0x8000 or above becomes negative and so fails
	    // the comparison.
	    short minor = (short)(version & 0x0000FFFF);
        
		// server version 30.25 or later
		boolean b=false;
		if((major > 0x001E) || ((major == 0x001E) && (minor >= 0x0019)))
	      b = true;
		return b;
	}
	
	/**
	 * Send an event to the dependents of this object.
	 * 
	 * @param	event	The event to send.
	 */
	private void sendEvent(STEvent event)
	{	
		// Grab the MessageDispatcher from the session and send it off.
		if ((null == m_session) || (null == m_session.getDispatcher()))
		{
			if (m_logger.isLoggable(Level.WARNING))
			{
				m_logger.warning("Unable to send event, ID = 0x" + 
					Integer.toHexString(event.getId()) + " - " +
					((null == m_session)
					? "STSession is null."
					: "MessageDispatcher is null."));
			}
		} else
			m_session.getDispatcher().sendEvent(event); 
	}
}
