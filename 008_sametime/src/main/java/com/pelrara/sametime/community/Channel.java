package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Vector;
import com.pelrara.sametime.core.constants.STError;

/**
 * Channel encapsulates a Sametime channel.
 */
public class Channel
{
	/**
	 * Pointer to STBase channel API
	 */
	private STBase			m_vpBase;
	/**
	 * Vector which holds all channel listeners
	 */
	private Vector			m_listenerList		= new Vector();
	/**
	 * The channel ID, uniquely identifies the channel
	 */
	private Integer			m_channelId;
	/**
	 * The service type of this channel
	 */
	private int				m_serviceType		= -1;
	/**
	 * The protocol type of this channel
	 */
	private int				m_prType			= -1;
	/**
	 * The protocol version of this channel
	 */
	private int 			m_prVersion			= -1;
	/**
	 * The encryption level used on this channel
	 */
	private EncLevel		m_encLevel;
	/**
	 * The creation data of this channel
	 */
	private byte[]			m_createData;
	/**
	 * The user instance at the other end of this channel
	 */
	private STUserInstance	m_remoteInfo;
	/**
	 * The user to who this channel is created
	 */
	private STId			m_toId;
	/**
	 * True if this channel is open; false otherwise
	 */
	private boolean			m_isOpen			= false;
	/**
	 * True if this channel is pending; false otherwise
	 */
	private boolean		    m_isPending		 	= false;
	/**
	 * True if this channel is received; false otherwise
	 */
	private boolean		    m_isReceived	 	= false;
	/**
	 * Channel priority
	 */
	private byte			m_priority			= 7;
	/**
	 * The creator of this channel
	 */
	private STUserInstance	m_creator			= null;
	/**
	 * The user to whom this channel is created
	 */
	private STUser			m_toUser;
	
	/**
	 * Create a channel to be created later.
	 *
	 * @param vpBase		Pointer to STBase channel API.
	 * @param serviceType	The service type of this channel.
	 * @param prType		The protocol type of this channel.
	 * @param prVersion		The protocol version of this channel.
	 * @param encLevel		The encryption level to use with this channel.
     * @param data			The create data to use during channel creation.
     * @param toId			The user to create this channel to.
     * @param priority		The channel priority.
	 */
	protected Channel(	STBase vpBase,
						int serviceType,
						int prType,
						int prVersion,
						EncLevel encLevel,
						byte[] data,
						STId toId,
						byte priority)
	{
		// A channel built this way has no id until open() assigns one, and open() asserts that the
		// id is still null.
		m_vpBase		= vpBase;
		m_serviceType	= serviceType;
		m_prType		= prType;
		m_prVersion		= prVersion;
		m_encLevel		= encLevel;
		m_createData	= data;
		m_toId			= toId;
		m_priority		= priority;
		
		m_creator       = null;
	}
	
	/**
	 * Create a channel to be created later.
	 *
	 * @param vpBase		Pointer to STBase channel API.
	 * @param serviceType	The service type of this channel.
	 * @param prType		The protocol type of this channel.
	 * @param prVersion		The protocol version of this channel.
	 * @param encLevel		The encryption level to use with this channel.
     * @param data			The create data to use during channel creation.
     * @param toId			The user to create this channel to.
     * @param priority		The channel priority.
     * @param creator		The creator instance of this channel.
	 */
	protected Channel(	STBase vpBase,
						int serviceType,
						int prType,
						int prVersion,
						EncLevel encLevel,
						byte[] data,
						STId toId,
						byte priority,
						STUserInstance creator)
	{
		m_vpBase		= vpBase;
		m_serviceType	= serviceType;
		m_prType		= prType;
		m_prVersion		= prVersion;
		m_encLevel		= encLevel;
		m_createData	= data;
		m_toId			= toId;
		m_priority		= priority;
		
		m_creator       = creator;
	}

	/**
	 * Create a channel from a channel accepted event.
	 *
	 * @param vpBase	Pointer to the channel API.
	 * @param event		The channel event to grab data from.
	 */
	protected Channel(STBase vpBase, ChannelEvent event)
	{
		Debug.stAssert(event.getId()==ChannelEvent.CHANNEL_ACCEPTED);

		m_vpBase		= vpBase;
		// A channel built from an accepted event already has its id, so open() must not be called
		// on it.
		m_channelId 	= event.getChannelId();
		m_serviceType	= event.getServiceType();
		m_prType 		= event.getProtocolType();
		m_prVersion 	= event.getProtocolVersion();
		m_encLevel 		= event.getEncLevel();
		m_createData 	= event.getData();
		m_remoteInfo	= event.getRemoteInfo();
		// The target id comes from the remote instance, so the event must carry non-null remote
		// info.
		m_toId 			= m_remoteInfo.getId();
		m_priority 		= event.getPriority();
		m_toUser		= event.getToUser();
		
		// The channel starts pending; accept, redirect, close and a destroy notification clear the
		// flag.
		m_isPending     = true;
		m_isReceived    = false;
	}
	
	/**
	 * Adds a <b>ChannelListener</b> to the channel.
	 *
	 * @param listener  The channel listener.
	 */
	public synchronized void addChannelListener(ChannelListener listener)
	{
		// Copy-on-write: the dispatch loops enumerate whichever Vector they read, so changes go
		// into a fresh copy and a dispatch in progress keeps the old list. A listener added during
		// dispatch is first called on the next event.
		Vector l = (Vector)m_listenerList.clone();

		// Duplicates are kept, so a listener added twice is called twice per event.
		l.addElement(listener);

		m_listenerList = l;
	}
	
	/**
	 * Removes a <b>ChannelListener</b> from the channel.
	 *
	 * @param listener  The channel listener.
	 */
	public synchronized void removeChannelListener(ChannelListener listener)
	{
		Vector l = (Vector)m_listenerList.clone();

		// removeElement drops only the first match, so a listener added twice needs two removals.
		l.removeElement(listener);

		m_listenerList = l;
	}
	
	/**
	 * Opens this channel.
	 */
	public synchronized void open()
	{
	    //
	    // Make sure we haven't already opened this channel
	    //
	    Debug.stAssert(m_channelId == null);
	    
	    //
	    // Generate a channel id for this channel
	    //
		m_channelId = STCompPart.getUniqueId();	

		// channelDestroyed clears the id again, which is what lets a destroyed channel pass the
		// assert and be opened a second time. Options are always sent as 0.
		m_vpBase.createChannel(this,			// channel
								m_toId,			// toId
								m_serviceType,	// With Service 
								m_prType,		// of Type 
								m_prVersion, 	// and Version
								m_encLevel, 	// Encryption Level
								m_createData,	// Create Data 
								0, 				// Options
								m_priority,		// Priority
								m_creator);		// Creator
	}

	/**
	 * Accepts the received channel.
	 *
	 * @param encLevel	The encryption level to accept this channel.
	 * @param data	The data to accept this channel.
	 */
	public void accept(EncLevel encLevel, byte[] data)
	{
		// The default 7 equals the initial priority, so it only raises a priority that the
		// accepted event set below 7.
		accept(encLevel, data, (byte)7);
	}
	
	/**
     * Accepts a received channel with a given acceptor instance.
     * 
     * @param encLevel	The encryption level required for the accepted channel.
     * @param data      The data for the accepted channel.
     * @param acceptor  The local user instance accepting the channel.
     */
    public void accept(EncLevel encLevel, byte[] data, STUserInstance acceptor)
    {
        accept(encLevel, data, (byte)7, acceptor);
    }

    /**
     * Accepts a received channel, raising its priority to the provided
     * priority if that is higher and at most 15.
     * 
     * @param encLevel	The encryption level required for the accepted channel.
     * @param data	    The data for the accepted channel.
     * @param priority	Suggested priority for this channel.
     */
    public synchronized void accept(EncLevel encLevel, byte[] data, byte priority)
    {
        // The priority check in the full overload only raises. With m_priority 7, a request of 10
        // gives 10, while 20 or 5 leave 7. A negative byte never raises it.
        accept(encLevel, data, priority, null);
    }

    /**
     * Accepts a received channel with a given acceptor instance,
     * raising its priority to the provided priority if that is
     * higher and at most 15.
     * 
     * @param encLevel  The encryption level required for the accepted channel.
     * @param data      The data for the accepted channel.
     * @param priority  Suggested priority for this channel.
     * @param acceptor  The local user instance accepting the channel.
     */
    public synchronized void accept(EncLevel encLevel, byte[] data, byte priority, STUserInstance acceptor)
    {
        //
        // Make sure we have a channel id for this channel.
        //
        Debug.stAssert(m_channelId != null);

        //
        // Set our priority based on the feasible value.
        //
        if (priority > m_priority && priority <= 15)
            m_priority = priority;

        // The flags change before acceptChannel is called, and the priority passed on is the
        // possibly raised field, not the argument.
        m_isPending     = false;
        m_isReceived    = true;

        //
        // Notify Community of the accept
        //
        m_vpBase.acceptChannel(		this, 
									m_serviceType, 
									m_prType, 
									m_prVersion,
									encLevel,
									data,
									m_remoteInfo,
									m_priority,
									acceptor);
    }

    /**
     * Redirect the channel to a new destination.
     * 
     * @param  newTo        The New user to send this channel.
     * @param  encLevel     The encryption level to redirect this channel.
     */
    public void redirect(STId newTo, EncLevel encLevel)
	{
		redirect(newTo, encLevel, false);
	}
	
	/**
     * Redirect the channel to a new destination.
     * 
     * @param  newTo            The New user to send this channel.
     * @param  encLevel         The encryption level to redirect this channel.
     * @param  redirectContinue Denotes this channel as a temp or permanent change.
     */
    public synchronized void redirect(STId newTo, EncLevel encLevel, boolean redirectContinue)
    {
        //
        // Make sure we have a channel id for this channel.
        //
        Debug.stAssert(m_channelId != null);

        // Redirect passes the stored create data, not new data, along with the new target.
        m_isPending = false;
        m_isReceived = true;
        
        //
        // inform the Community of the redirect
        //
        m_vpBase.redirectChannel(	this,
									newTo,
									encLevel, 
									m_createData,
									redirectContinue);
									
    }

    /**
     * Sends a message over the channel.
     * 
     * @param  msgType      The type of message to send.
     * @param  data         The data to send with this message.
     * @param  encrypt      Denotes if this message should be encrypted
     */
    public synchronized void sendMsg(short msgType, byte[] data, boolean encrypt)
    {
        //
        // Make sure we have a channel id for this channel.
        //
        Debug.stAssert(m_channelId != null);

		// Sending before open() or after a destroy notification fails the id assert.
		m_vpBase.sendOnChannel(	this, msgType, data, encrypt);
    }

    /**
     * Closes this channel with the given reason and data.
     * 
     * @param  reason   The reason for destroying this channel.
     * @param  data     The data to accompany this destroy notice.
     */
    public synchronized void close(int reason, byte[] data)
    {
        //
        // Make sure we have a channel id for this channel.
        //
        Debug.stAssert(m_channelId != null);

        m_isPending = false;
        m_isReceived = true;
        
        //
        // destroy the channel on the transport
        //
		m_vpBase.destroyChannel(	this, 
									reason, 
									data);
    }

    /**
     * Pend the channel for accept at a later date.
     */
    public void pend()
    {
    	// Only m_isReceived changes; m_isPending stays as the constructor left it.
    	m_isReceived = true;
    }

    /**
	 * Notifies all channel listeners that a channel has been
	 * created.
	 *
	 * @param event   The channel open success event.
	 */
	protected void channelCreated(ChannelEvent event)
	{
		// The values reported by the event replace those given to the constructor, so the getters
		// reflect what was reported. The target id and creator keep their requested values.
		m_serviceType = event.getServiceType();
		m_prType 		= event.getProtocolType();
		m_prVersion 	= event.getProtocolVersion();
		m_encLevel 		= event.getEncLevel();
		m_createData 	= event.getData();
		m_remoteInfo	= event.getRemoteInfo();
		m_priority 		= event.getPriority();
		
		// This is set before dispatch, so listeners see isOpen() as true.
		m_isOpen = true;

		//
		// pass thru the event
		//
		event.setSource(this);
		// Both source and channel point at this channel, so listeners may use either.
		event.setChannel(this);

		// Unlike the destroy dispatch, this loop runs without the channel lock.
		for (Enumeration e=m_listenerList.elements(); e.hasMoreElements(); )
		{
			ChannelListener l = (ChannelListener)e.nextElement();

			l.channelOpened(event);
		}

	}
	
	/**
	 * Notifies all channel listeners that a channel has been
	 * destroyed.
	 *
	 * @param event   The channel destroyed event.
	 */
	protected void channelDestroyed(ChannelEvent event)
	{
		// The flag is captured before clearing, so the branch below can tell a close of an open
		// channel from a failed open.
		boolean wasOpen = m_isOpen;
		m_isOpen = false;
        m_isPending = false;

		//
		// pass thru the event
		//
		event.setSource(this);
		event.setChannel(this);

		//
		// synchronize on the channel while dispatching the close
		//

		synchronized(this)
		{
			// Holding the lock during dispatch blocks open, accept, sendMsg and close from other
			// threads until every listener has run. The dispatching thread can still call them
			// because the lock is reentrant.
			for (Enumeration e=m_listenerList.elements(); e.hasMoreElements(); )
			{
				ChannelListener l = (ChannelListener)e.nextElement();

				//
				// if we had been open and the reason is not -2147483635,
				// then call channelClosed
				//

				if (wasOpen && event.getReason()!=STError.ST_SERVICE_NONAVAIL)
					l.channelClosed(event);

				//
				// otherwise call channelOpenFailed
				//

				else
					l.channelOpenFailed(event);
			}

			// The id is cleared only after all listeners ran, so the id asserts in sendMsg and
			// close still pass inside a callback. Afterwards open() may assign a new id.
			m_channelId = null;
		}

	}

	/**
	 * Notifies all channel listeners that a message
	 * has been received on this channel.
	 *
	 * @param event   The channel message event.
	 */
	protected void channelSent(ChannelEvent event)
	{
		// Each incoming message is delivered to listeners through channelMsgReceived.
		event.setSource(this);
		event.setChannel(this);

		for (Enumeration e=m_listenerList.elements(); e.hasMoreElements(); )
		{
			ChannelListener l = (ChannelListener)e.nextElement();

			l.channelMsgReceived(event);
		}

	}
	
	/**
	 * Gets the channel id for this channel.
	 *
	 * @return  The channel id.
	 */
	protected Integer getChannelId()
	{
		// This is null before open() and after a destroy notification has been dispatched.
		return m_channelId;
	}
	
	/**
	 * Gets the service type of this channel.
	 *
	 * @return  The service type.
	 */
	public int getServiceType()
	{
		return m_serviceType;
	}
	
	/**
	 * Gets the protocol type of this channel.
	 *
	 * @return  The protocol type.
	 */
	public int getProtocolType()
	{
		return m_prType;
	}
	
	/**
	 * Gets the protocol version of this channel.
	 *
	 * @return  The protocol version.
	 */
	public int getProtocolVersion()
	{
		return m_prVersion;
	}
	
	/**
	 * Lowers the protocol version of this channel to the given
	 * version if that is lower.
	 *
	 * @param  version	The minimum acceptable protocol version.
	 */
	public void setProtocolVersion(int version)
	{
		// This only lowers the version. With version 3, passing 2 gives 2, while passing 4 keeps
		// 3.
		if (m_prVersion > version)
			m_prVersion = version;
	}
	
	/**
	 * Gets the encryption level of this channel.
	 *
	 * @return  The encryption level.
	 */
	public EncLevel getEncLevel()
	{
		return m_encLevel;
	}
	
	/**
	 * Gets the creation data of this channel.
	 *
	 * @return  The creation data.
	 */
	public byte[] getCreateData()
	{
		// It returns the stored array itself, which for accepted or created channels is the same
		// array the event holds.
		return m_createData;
	}
	
	/**
	 * Gets the remote instance at the other side of this channel.
	 *
	 * @return  The user instance at the other side of the channel.
	 */
	public STUserInstance getRemoteInfo()
	{
		return m_remoteInfo;
	}
	
	/**
	 * Gets a value indicating whether this channel is currently
	 * open.
	 *
	 * @return  True if this channel is open; otherwise false.
	 */
	public boolean isOpen()
	{
		return m_isOpen;
	}
	
	/**
     * Gets a value indicating whether this channel is currently pending.
     * 
     *
     * @return True if this channel is pending; otherwise false.
     */
    public boolean isPending()
    {
        return m_isPending;
    }
    
    /**
     * Gets a value indicating whether this channel is currently received.
     *
     * @return  True if this channel is received; otherwise false.
     */
    protected boolean isReceived()
    {
        return m_isReceived;
    }
    
    /**
     * Gets this channel's priority
     * 
     * @return the channel priority
     */
    public byte getPriority()
    {
        return m_priority;
    }
    
    /**
     * Returns the user to whom this channel is created.
     * 
     * @return the user
     */
    public STUser getToUser()
    {
    	// This is set only by the accepted-event constructor; it is null for channels opened with
    	// open().
    	return m_toUser;
    }
    
    /**
     * Returns the creator who created the channel.
     * 
     * @return the creator
     */
    public STUserInstance getCreator()
    {
    	// This is null for accepted channels and for channels built with the constructor that
    	// takes no creator.
    	return m_creator;
    }
}
