/*
 * Turns storage request events into messages on a server channel and turns the replies back into
 * result events. set and get wrap each request in a StorageRequest and queue it in
 * m_waitingRequests; they open a channel when the service is up and none exists. Once the channel
 * is open, sendWaitingRequests writes the queued requests and moves them into m_sentRequests,
 * keyed by request id. channelMsgReceived matches each reply by its leading id, fills in the
 * request and emits STORAGE_QUERIED or STORAGE_STORED through sendResponse. The channel closes
 * whenever both queues are empty. Timeouts, channel loss, logout and stop end pending requests,
 * while service-availability and one-time-message callbacks keep m_serviceUp current and raise
 * availability and attribute-update events.
 */
package com.pelrara.sametime.storage;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.OTMEvent;
import com.pelrara.sametime.community.OTMServiceListener;
import com.pelrara.sametime.community.OneTimeMsgService;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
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

public class StorageImpl extends STCompImpl implements LoginListener, ChannelListener, ServiceListener, OTMServiceListener{

  /**
   * The message type for STORAGE_GET requests; used for queries.
   */
  public final static short VPCONFIG_STORAGE_GET =       4;

  /**
   * The config flag for STORAGE_GET requests with on-get replies.
   */
  public final static short VPCONFIG_STORAGE_ONGET =    5;

  /**
   * The message type for STORAGE_SET requests; used for stores.
   */
  public final static short VPCONFIG_STORAGE_SET =       6;

  /**
   * The config flag for STORAGE_SET requests with on-set replies.
   */
  public final static short VPCONFIG_STORAGE_ONSET =    7;


  /**
   * The OTM type for subscription.
   */
  public static final short ST_OTM_STORAGE_SUBSCRIBE       =  (short) 0x8001;

  /**
   * The OTM type for unsubscription.
   */
  public static final short ST_OTM_STORAGE_UNSUBSCRIBE     =  (short) 0x8002;

	/**
   * The OTM type for storage updates.
   */
  public static final short ST_OTM_STORAGE_CHANGED         =  (short) 0x8003;

  /**
   * The prot type for the server side attributes service.
   */
  private static final int ST_PROT_TYPE_ATTRIBUTES_SERVER = 0x26;

	/**
	 * Requests already written to the channel that are awaiting a reply, keyed by their Integer
	 * request id. Entries leave on reply, timeout, channel loss, logout or stop.
	 */
	private Hashtable m_sentRequests = new Hashtable();
	/**
	 *	Vector to hold requests that are waiting for the storage channel to open
	 */
	private Vector m_waitingRequests = new Vector();
	private ChannelService m_channelService;
	private CommunityService m_comm;
  private OneTimeMsgService m_otmService;
	private boolean m_serviceUp = false;
	/**
	 * Set through StorageComp.enableBuffering. When true, requests are queued while the service is
	 * down, and waiting requests survive a channel loss.
	 */
	protected boolean m_enableBuffering = false;
	/**
	 * Null whenever no channel exists; createChannel sets it, and destroyChannel and
	 * channelDestroyed clear it.
	 */
	private Channel m_channel;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.storage"); //$NON-NLS-1$


	public StorageImpl(STSession STSession) throws DuplicateObjectException {
		super("com.pelrara.sametime.storage.StorageComp", STSession); //$NON-NLS-1$
		// The same component API is looked up under three interfaces; any that are null here can
		// still be filled in later by componentLoaded.
		m_channelService = (ChannelService)STSession.getCompApi("com.pelrara.sametime.community.STBase"); //$NON-NLS-1$
		m_comm = (CommunityService)STSession.getCompApi("com.pelrara.sametime.community.STBase");//$NON-NLS-1$
		if( null != m_comm){
			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);
		}
   		m_otmService = (OneTimeMsgService)STSession.getCompApi("com.pelrara.sametime.community.STBase");  //$NON-NLS-1$
      	if( null != m_otmService)
	  		m_otmService.addOTMServiceListener(this);

	}
	public void start(){
		Debug.stAssert(m_channelService != null);
		Debug.stAssert(m_comm != null);
	}

	public void stop(){
		super.stop();
		// Pending requests are dropped below without any response events, so listeners get no
		// failure for them.
		destroyChannel();
		m_sentRequests.clear();
		m_waitingRequests.removeAllElements();
	}
	/**
	 * Get notified when community services and channel services become available.
	 */
	public void componentLoaded(STCompApi api)
	{
		// Registration happens here only when the constructor found no community service. The
		// senseService call lets a later serviceAvailable set m_serviceUp.
		if ( null == m_comm && api instanceof CommunityService){
			m_comm = (CommunityService)api;
			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);
			m_comm.senseService(24); // storage service type
		}
		if ( null == m_channelService && api instanceof ChannelService)
			m_channelService = (ChannelService) api;

		if ( null == m_otmService && api instanceof OneTimeMsgService){
			m_otmService = (OneTimeMsgService) api;
	  		m_otmService.addOTMServiceListener(this);
		}
    }
	/* ChannelEvent callback, called when storage channel is opened
	 * if there are waiting requests
	 * sends them now, otherwise closes the channel
	 */
	public void channelOpened(ChannelEvent channelEvent) {
		// loggedIn opens a channel even when nothing is queued; such a channel is closed again
		// right here.
		if( m_waitingRequests.size() > 0)
			sendWaitingRequests();
		else
			destroyChannel();

	}

	/* ChannelEvent callback,
	 * reads server responses to storage requests
	 * calls sendResponse(..) to notify  the intended client
	 */
	public void channelMsgReceived(ChannelEvent channelEvent) {
		if( m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, getClass().getName(), "channelMsgReceived", //$NON-NLS-1$
							"StorageImp.channelMsgReceived : ChannelEvent received"); //$NON-NLS-1$
		// A reply begins with the request id; the rest of the stream is parsed by the matched
		// request's readResponse.
		NdrInputStream is = new NdrInputStream(channelEvent.getData());
		try{
			int requestId = is.readInt();
			// Removing, rather than getting, means a second reply with the same id finds nothing
			// and is ignored.
			StorageRequest request = (StorageRequest)m_sentRequests.remove(new Integer(requestId));
			// request may be null when the server answered pending requests
			// after the channel close was requested
			if( null != request){
				request.readResponse(is);
				sendResponse(request);
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		// The channel is closed when idle. The next set or get reopens it through createChannel,
		// provided m_serviceUp is true.
		if( m_waitingRequests.isEmpty() && m_sentRequests.isEmpty())
			destroyChannel();
	}

	public void channelClosed(ChannelEvent event) {
		channelDestroyed(event.getReason());
	}
	public void channelOpenFailed(ChannelEvent event) {
		channelDestroyed(event.getReason());
	}

		/**
		 * Sent requests always fail with Integer.MIN_VALUE. Waiting requests get the
		 * service-unavailable code only when that is the close reason, and Integer.MIN_VALUE
		 * otherwise.
		 */
		private void channelDestroyed(int reason){
			/* update vars */
			m_channel.removeChannelListener(this);
			m_channel = null;

			Enumeration k =m_sentRequests.elements();
			while(k.hasMoreElements()){
				StorageRequest request = (StorageRequest)k.nextElement();
				request.m_rc = Integer.MIN_VALUE;
				sendResponse(request);
			}
			m_sentRequests.clear();

		/* 				Determine Error code */
			int error;
			if( reason == -2147483635) // service unavailable
				error = -2147483635;
			else {
				error = Integer.MIN_VALUE;
			 	if( m_logger.isLoggable(Level.FINEST))
							m_logger.logp(Level.FINEST, getClass().getName(), "channelDestroyed", //$NON-NLS-1$
								"Storage Impl, Channel destroyed reason:" + reason); //$NON-NLS-1$
			}
				//generate response events...
			Enumeration j = m_waitingRequests.elements();
			while(j.hasMoreElements()){
				StorageRequest request = (StorageRequest)j.nextElement();
				request.m_rc = error;
				sendResponse(request);
			}
			// With buffering on, waiting requests stay queued after their failure response.
			// serviceAvailable later opens a channel for them, and channelOpened sends them.
			if( !m_enableBuffering)
				m_waitingRequests.removeAllElements();

			// Only a service-unavailable close marks the service down; other close reasons leave
			// m_serviceUp unchanged.
			if( reason == -2147483635){
				/* server unavailable event */
				m_serviceUp = false;
				sendEvent(new StorageEvent(this,StorageEvent.STORAGE_SERVICE_UNAVAILABLE));
				if( isServerSupportingStorage())
					m_comm.senseService(24);
			}
		}

		/**
		 * Drops all pending requests when logged out.
		 */
		public void loggedOut(LoginEvent loginEvent){
			// Both queues are emptied without response events, and the channel itself is left
			// alone.
			m_sentRequests.clear();
			m_waitingRequests.removeAllElements();
			m_serviceUp = false;
		}

	public String toString(){
		return "{StorageImpl}";  //$NON-NLS-1$
	}

	/**
	 * Iterates a clone so entries can be removed from m_sentRequests during the loop. Example:
	 * with timeout 60000 and a current time of 1000000, the cutoff is 940000, so a request issued
	 * at 940000 or earlier fails with Integer.MIN_VALUE. Requests still in m_waitingRequests are
	 * not checked.
	 */
	public void checkTimeout(int timeout){
		Hashtable h = (Hashtable) m_sentRequests.clone();
		long cutoff = System.currentTimeMillis() - timeout;

		Enumeration e = h.elements();

		while( e.hasMoreElements()){
			StorageRequest r = (StorageRequest) e.nextElement();
			if( r.m_issueTime <= cutoff){
				r.m_rc = Integer.MIN_VALUE;
				sendResponse(r);
				m_sentRequests.remove(r.m_requestId);
			}
		}
	}
	/* Opens a storage channel to the server, sends the storeAttr request
	 * calls sendResponse(..) when response arrives
	 */
	public void set(Integer requestId, Vector requestList,STUser stUser){
		StorageRequest request = new StorageRequest(requestId,VPCONFIG_STORAGE_SET,requestList,stUser);
		// There are three outcomes for a queued request. If the service is up and there is no
		// channel, one is created. If the channel is already open, the request is sent now. If the
		// channel exists but is still opening, the request waits for channelOpened. With the
		// service down and buffering on, the request only waits in the queue.
		if( m_serviceUp || m_enableBuffering){
			m_waitingRequests.addElement(request);
			if( m_serviceUp && null == m_channel)
				createChannel();
			else if( null != m_channel && m_channel.isOpen())
				sendWaitingRequests();
			}
		// if the service is down and buffering is off, fail the request immediately
		if( !m_serviceUp && !m_enableBuffering) {
				request.m_rc = -2147483635;
				sendResponse(request);
			}
		}
	/* Opens a storage channel to the server, send a queryAttr request
	 * Calls sendResponse(..) when response arrives
	 */
	public void get(Integer requestId, Vector requestList, STUser stUser){
		StorageRequest request = new StorageRequest(requestId,VPCONFIG_STORAGE_GET,requestList,stUser);
		// Follows the same queueing rules as set; only the request type differs, which later
		// routes the reply to sendOnGetResponse.
		if( m_serviceUp || m_enableBuffering) {
			m_waitingRequests.addElement(request);
			if( m_serviceUp && null == m_channel)
				createChannel();
			else if (null != m_channel && m_channel.isOpen())
				sendWaitingRequests();
		}
		if( !m_serviceUp && !m_enableBuffering) {
				request.m_rc = -2147483635;
				sendResponse(request);
		}
	}

	private void createChannel(){
    // Callers must ensure no channel exists. set and get check this, while loggedIn and
    // serviceAvailable call it without checking.
    Debug.stAssert(m_channel == null);
		m_channel = m_channelService.createChannel(24,
                                                   25,
                                                   1,
                                                   EncLevel.ENC_LEVEL_NONE,
                                                   null,
                                                   null);
		m_channel.addChannelListener(this);
		m_channel.open();
	}

	private void sendRequest(StorageRequest request){
		try{
			NdrOutputStream os = new NdrOutputStream();
			request.writeToStream(os);
			byte[] data = os.toByteArray();
			// The request type, VPCONFIG_STORAGE_GET or VPCONFIG_STORAGE_SET, is used as the
			// channel message type. If serialization throws, the exception is only printed, and
			// sendWaitingRequests still records the request as sent, so it ends by reply, timeout
			// or channel loss.
			m_channel.sendMsg(request.m_type,data,false);
		} catch (IOException e){ e.printStackTrace();}
	}

	private void destroyChannel(){
		if( null != m_channel){
			m_channel.close(0, null);
			m_channel.removeChannelListener(this);
			m_channel = null;
		}
	}

	private void sendResponse(StorageRequest request){
		// Chooses the reply event by request type: gets become STORAGE_QUERIED and sets become
		// STORAGE_STORED.
		switch(request.m_type){
			case VPCONFIG_STORAGE_GET:
				sendOnGetResponse(request);
				break;
			case VPCONFIG_STORAGE_SET:
				sendOnSetResponse(request);
				break;
			default:
				System.err.println("StorageComp: Unhandled send response type"); //$NON-NLS-1$
		}
	}

	private void sendOnGetResponse(StorageRequest request){
		Vector v = null;
		Vector failed = null;
		Vector unchanged = null;
		// rc 0 reports the returned and unchanged lists with no failures. Any rc other than 0 or
		// 17 reports every requested item as failed and returns no attributes.
		switch(request.m_rc){
	  		case 0:
				v = request.m_response;
				unchanged = request.m_unchangedAttributeKeys;
        		break;

        case 17:
	       	v = request.m_response;
	       	unchanged = request.m_unchangedAttributeKeys;
	       // build the list of requested attribs missing from the reply
	       	Vector all_attribs = new Vector();
					if (null != request.m_response)
						all_attribs.addAll(request.m_response);
					if (null != request.m_unchangedAttributeKeys)
						all_attribs.addAll(request.m_unchangedAttributeKeys);
	        	failed = generateDiffList(request.m_data, all_attribs);
	        	break;
	    default:
			failed = request.m_data;
		}
		StorageEvent evt = new StorageEvent(this,	StorageEvent.STORAGE_QUERIED,
											request.m_requestId,
											request.m_rc,
											v,
											unchanged,
											failed,
											request.m_stUser);

		sendEvent(evt);
	}

	private void sendOnSetResponse(StorageRequest request){
		// The attribute list reported for a store is the requested list itself, and no failed list
		// is given.
		StorageEvent evt = new StorageEvent(this,	StorageEvent.STORAGE_STORED,
												request.m_requestId,
												request.m_rc,
												request.m_data,
												request.m_stUser);
		sendEvent(evt);
	}
	/* Returns the requested attribs whose keys are missing from the response */
	 private Vector generateDiffList(Vector data,Vector response){
		Vector diff = new Vector();

		Enumeration e = data.elements();
		while(e.hasMoreElements()){
			boolean found = false;
			Object o = e.nextElement();
			int key = (o instanceof STAttribute)?(((STAttribute)o).getKey()): ((Integer)o).intValue();
			for (int i = 0; (null != response) && (i < response.size()); i++)
			{
				Object attr = response.elementAt(i);
				int rKey = (attr instanceof STAttribute)?(((STAttribute)attr).getKey()): ((Integer)attr).intValue();
				if (key == rKey) {
					found = true;
					break;
				}
			}
			if( !found)
				diff.addElement(o);
			}
		return diff;
	}

  public void processSTEvent(STEvent stEvent) {
    if ( stEvent instanceof StorageEvent) {
	    StorageEvent evt = (StorageEvent)stEvent;
			// Set and get requests carry their list and user from the event. A timeout event
			// carries only m_timeout.
			switch (evt.getId()) {
			  case StorageEvent.STORAGE_SET:
			    set(evt.m_requestId, evt.m_requestList,evt.getSTUser());
          evt.setConsumed(true);
                    break;
			  case StorageEvent.STORAGE_GET:
			    get(evt.m_requestId, evt.m_requestList,evt.getSTUser());
          evt.setConsumed(true);
                    break;
          case StorageEvent.STORAGE_TIMEOUT:
                    checkTimeout(evt.m_timeout);
				    evt.setConsumed(true);
                default:
		    }
    	} else
    	super.processSTEvent(stEvent);
    }
	public void serviceAvailable(ServiceEvent serviceEvent) {
		// Only the first availability signal for this service type acts, while the service is
		// marked down. Waiting requests get a fresh channel, and channelOpened then sends them.
		if( !m_serviceUp && serviceEvent.getServiceType() == 24 ){
			m_serviceUp = true;
			STEvent evt = new StorageEvent(this,StorageEvent.STORAGE_SERVICE_AVAILABLE);
			sendEvent(evt);
			if( m_waitingRequests.size() > 0){
				createChannel();
	            // Reset the time for outstanding connects.
		    Enumeration e = m_waitingRequests.elements();
			while(e.hasMoreElements())
		            ((StorageRequest) e.nextElement()).m_issueTime = System.currentTimeMillis();
		    }
		}
	}

	public void loggedIn(LoginEvent loginEvent) {
	    /* subscribe to storage updates by one time msg */
		m_otmService.sendOTM(
				getUniqueId(),
				new STId("",""),
				-2147483610,
				0,
				0,
				ST_OTM_STORAGE_SUBSCRIBE, new byte[0] );
		if( isServerSupportingStorage() ){
			createChannel();
			m_comm.senseService(24);
		}


	}

	 private void sendWaitingRequests(){
		 // A no-op unless the channel is open and something is queued. Requests are sent in queue
		 // order and each is recorded under its id before the queue is cleared.
		 if( null != m_channel && m_waitingRequests.size() > 0 && m_channel.isOpen()){
			Enumeration e = m_waitingRequests.elements();
			while(e.hasMoreElements()){
				StorageRequest request = (StorageRequest) e.nextElement();
				sendRequest(request);
				m_sentRequests.put(request.m_requestId,request);
			}
			m_waitingRequests.removeAllElements();
		 }
	 }
	 public void otmRecieved(OTMEvent otmEvent) {
		int serviceType = otmEvent.getServiceType();

		// If this protocol has an unsupported version, we return.
		if( otmEvent.getPrVersion() < 0) return;

		short msgType = otmEvent.getMsgType();

		// Dispatch based on the message type.
		if( serviceType == -2147483610 )
          switch(msgType){
            case ST_OTM_STORAGE_CHANGED :
                    try{
                    byte[] data = otmEvent.getData();
                    NdrInputStream is = new NdrInputStream(data);
                    // The payload is a count followed by that many ints. The bound keeps the count
                    // within the remaining bytes: for a 12-byte payload, (12 - 4) / 4 = 2, so a
                    // count of 3 is rejected, the exception is printed and no event is sent.
                    int n = is.readInt();
                    if( n < 0 || n > (data.length - 4) / 4)
                        throw new IOException("Invalid attribute count: " + n); //$NON-NLS-1$
                    StorageEvent evt = new StorageEvent(this, StorageEvent.STORAGE_ATTRIB_UPDATED);
                    evt.m_updatedAttribList = new int[n];
                    for( int i = 0; i < n; i++)
                        evt.m_updatedAttribList[i] = is.readInt();
                    sendEvent(evt);
                    }catch ( IOException ex){ ex.printStackTrace();}
            	   break;
            default:
			      break;
          }
	}
	private boolean isServerSupportingStorage(){
		boolean result = false;
		int serverVersion = m_comm.getLogin().getServerVersion();
		// The high 16 bits are taken as major and the low 16 bits as minor. Example: 0x001E0019
		// gives major 0x1E and minor 0x19, which returns true, while 0x001E0018 returns false.
		short wMajor = (short)(serverVersion >> 16);
		short wMinor = (short)serverVersion;
		if( wMajor > 0x1E || (wMajor == 0x1E && wMinor >= 0x19))
			result = true; // means yes, server supports storage service
		return result;
	}

	public void sendOTMDenied(OTMEvent otmEvent) {}
	/**
	 * StorageComp checks this when adding a listener, to tell the new listener the service is
	 * already available.
	 */
	protected boolean isServiceUp() {
		return m_serviceUp;
	}
}
