/*
 * Resolves names to users and groups through a channel to a remote lookup service that is opened
 * on demand, and passes group-content requests to a helper, reporting every result as an event.
 * Requests come in through processSTEvent or resolveNames. When no channel is open, the first
 * request starts opening one, and later requests wait in m_waitingToResolve until channelOpened
 * sends them all. Each sent request raises m_repliesToReceive and records its id, and each reply
 * lowers the count; at zero the channel is closed and dropped. A close or failed open fails every
 * queued and unanswered request with its reason and resets both counters.
 */
package com.pelrara.sametime.lookup;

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
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.pelrara.sametime.core.constants.STError;

class LookupImpl extends STCompImpl
	implements ChannelListener, LoginListener, ServiceListener {

    /**
     * Message type used both to send resolve requests and to recognise their replies in
     * channelMsgReceived.
     */
    private static final short VP_RESOLVE = 2;
	/**
	 * Object type codes read from each match in readObjectEntry; any other value hits the
	 * assertion and leaves the match null.
	 */
	private static final int TYPE_USER = 1;
	private static final int TYPE_GROUP= 2;
    
	/** The channel we use to talk to the lookup service. */
	private Channel m_channel;
    
	/** True if the channel.open request has already been called. */
	private boolean m_requestedChannelOpen = false;
    
	/** How may requests have we made to the comm server, but not yet got a reply? 
      * Incremented when we send a request, and decremented when we receive
      * the reply; reset when the channel closes */
    private int m_repliesToReceive = 0;

	/** Resolve ids of the requests sent but not yet answered. */
	private Vector m_sentResolveIds = new Vector();
    
	/**
	 * Needed by initChannel and by GroupGetterImpl; stays null until the constructor or
	 * componentLoaded finds a channel service.
	 */
	private ChannelService m_channelService;
	private CommunityService m_comm;
	private GroupGetterImpl m_groupGetter;
        
    /**
     * Requests made while no channel is open; channelOpened drains it by sending each one, and
     * channelClosed drains it by failing each one.
     */
    private Vector m_waitingToResolve = new Vector();
    
	/** The logger. */
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.lookup");
	/**
	 * Prefix for FINEST messages; the constructor sets it to include the session's string form.
	 */
	private String m_logHeader = "";


	/**
	 * Both lookups ask the session for the same component name, so one object that implements both
	 * interfaces fills both fields; any handle still missing is supplied later through
	 * componentLoaded.
	 */
	public LookupImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.lookup.LookupComp", session);
		m_logHeader = "[LOOKUP::" + getSession().toString() + "] ";

		m_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
		if (null != m_channelService)
			m_groupGetter = new GroupGetterImpl(getSession(), this);

		m_comm = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
		if (null != m_comm) {
			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);
			// When the session is already logged in, the service is sensed at once rather than
			// waiting for the loggedIn callback.
			if (m_comm.isLoggedIn()) {
				m_comm.senseService(21);
			}
		}
	}

	public void start() {
		if ((m_logger.isLoggable(Level.FINER))) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "start",this + ": Start Called.");
		}
	}

	/**
	 * Removes the listeners so a stopped component gets no more login or service callbacks, then
	 * stops and drops the group getter, after which the group requests find it null.
	 */
	public void stop() {
		super.stop();

		if (m_comm != null) {
			m_comm.removeLoginListener(this);
			m_comm.removeServiceListener(this);
		}

		if (null != m_groupGetter) {
			m_groupGetter.stop();
			m_groupGetter = null;
		}

		if ((m_logger.isLoggable(Level.FINER))) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "stop",this + ": Stop Called.");
		}
	}

	/**
	 * When a component is loaded in the parent session, we get a handle to it here.
	 */
	public void componentLoaded(STCompApi api) {
		// The null checks stop a second load from replacing a handle, creating a second group
		// getter or adding the listeners twice.
		if (null == m_channelService && api instanceof ChannelService) {
			m_channelService = (ChannelService)api;
			m_groupGetter = new GroupGetterImpl(getSession(), this);
		}
		
		if (null == m_comm && api instanceof CommunityService) {
			m_comm = (CommunityService)api;
			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);
			if (m_comm.isLoggedIn()) {
				m_comm.senseService(21);
			}
		}
	}

	public void resolveNames(Integer resolveId, String[] names,
							 boolean onlyUnique, boolean exhaustiveLookup, 
							 boolean resolveUsers, boolean resolveGroups) {
		if (m_logger.isLoggable(Level.FINEST)) {
			// Joins the names with commas and trims the last one, so ["a","b"] logs as "a,b"; an
			// empty array logs as an empty list.
			String s = "";
			for (int i = 0; i < names.length; i++) {
				s = s + names[i] + ",";
			}
			if (s.length() > 0) {
				s = s.substring(0,s.length()-1);
			}
			m_logger.finest(m_logHeader + "LookupImpl.resolveNames(" + s + ")");
		}
        
		// When neither users nor groups are wanted, the request fails at once with a fixed code
		// and no channel is touched.
		if (!resolveGroups && !resolveUsers) {
			sendEvent(new ResolveImplEvent(this, ResolveImplEvent.RESOLVE_NAMES_FAILED, resolveId,
										   -2147287040));
		} else {

			CommResolveRequest req = new CommResolveRequest(resolveId, names,
															onlyUnique, exhaustiveLookup,
															resolveUsers, resolveGroups);

			// With an open channel the request goes out directly; otherwise it waits in the queue,
			// including the request that triggers the open.
			if (m_channel != null && m_channel.isOpen()) {
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.finest(m_logHeader + "Channel exists, call sendResolveMessage");
				}
				sendResolveMessage(req);
			} else {
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.finest(m_logHeader + "Channel does not exist, m_requestedChannelOpen=" + m_requestedChannelOpen);
				}
				// The flag stays set while an open is pending; channelOpened and channelClosed
				// clear it.
				if (!m_requestedChannelOpen) {
					m_requestedChannelOpen = true; // open the channel only once; later requests just wait in m_waitingToResolve
					initChannel();
				}
				// channelOpened will send this queued request once the open completes, or
				// channelClosed will fail it.
				logRequest(req);
			}
		}
	}

	/**
	 * Delegates to the group getter, which exists only once a channel service has been found.
	 */
	public void getGroupContent(Integer requestId, STGroup group) {
		Debug.stAssert(m_groupGetter != null);
		m_groupGetter.getGroupContent(requestId, group);
	}// getGroupContent()

	private void getGroupsSize(Integer requestId, STId[] ids) {
		Debug.stAssert(m_groupGetter != null);
		m_groupGetter.getGroupsSize(requestId, ids);
	}// getGroupsSize()

	public void channelOpened(ChannelEvent evt) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest(m_logHeader + "channelOpened");
		}
		Debug.stAssert(evt.getChannel() == m_channel);
		// Clearing the flag lets a later request open a fresh channel after this one closes.
		m_requestedChannelOpen = false;
      
		// send the requests waitingToResolve
		for (int i = 0; i < m_waitingToResolve.size(); i++) {
			sendResolveMessage((CommResolveRequest)m_waitingToResolve.elementAt(i));
		}
		m_waitingToResolve.removeAllElements();
	}//channelOpened()
    
	public void channelMsgReceived(ChannelEvent evt) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest(m_logHeader + "channelMsgReceived");
		}
		Debug.stAssert(evt.getChannel() == m_channel);
		// Only VP_RESOLVE replies count against m_repliesToReceive; other message types are
		// ignored.
		if (evt.getMessageType() == VP_RESOLVE) {
			handleResolved(evt.getData());
			// The count drops even when handleResolved could not parse the reply, so a bad reply
			// still lets the channel close.
			m_repliesToReceive--;
			if (m_repliesToReceive == 0) {
				// we have no outstanding requests, so close the channel
				if (m_logger.isLoggable(Level.FINEST)) {
				    m_logger.finest(m_logHeader + "channelMsgReceived - no more waiting requests so destroy the channel and remove listener.");
			    }
			    // Nulling m_channel makes the next resolveNames see no channel and start a new
			    // open.
			    m_channel.close(0, null);
			    m_channel.removeChannelListener((ChannelListener)this);
			    m_channel = null;
			}
		}
	}

	public void channelClosed(ChannelEvent evt) {
		int i;
		// The reason is formatted as hex only for the log line.
		String s = "0x" + Integer.toHexString(evt.getReason());
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest(m_logHeader + "channelClosed " + " Reason = " + s);
		}

		// Uses the event's channel rather than m_channel, which channelMsgReceived may already
		// have set to null.
		evt.getChannel().removeChannelListener((ChannelListener)this);

		m_requestedChannelOpen = false;
      
		// fail all waitingToResolve with the close reason
		for (i = 0; i < m_waitingToResolve.size(); i++) {
			CommResolveRequest req = (CommResolveRequest)m_waitingToResolve.elementAt(i);
			sendEvent(new ResolveImplEvent(this, ResolveImplEvent.RESOLVE_NAMES_FAILED, 
										   req.m_resolveId, evt.getReason()));
		} 
		m_waitingToResolve.removeAllElements();

		// fail the requests already sent but not answered, and reset the reply count
		for (i = 0; i < m_sentResolveIds.size(); i++) {
			sendEvent(new ResolveImplEvent(this, ResolveImplEvent.RESOLVE_NAMES_FAILED, 
										   (Integer)m_sentResolveIds.elementAt(i), evt.getReason()));
		}
		m_sentResolveIds.removeAllElements();
		// Reset together with the cleared id list, so a later channel starts counting from zero.
		m_repliesToReceive = 0;
      
		// When the service is unavailable, it is sensed again so serviceAvailable can fire once it
		// returns.
		if (evt.getReason() == STError.ST_SERVICE_NONAVAIL) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "channelClosed","LOOKUP SERVICE IS DOWN");
			}
			// sense the lookup service again
			m_comm.senseService(21); 
		}
	}// channelClosed()

	public void channelOpenFailed(ChannelEvent evt) {
		String s = "0x" + Integer.toHexString(evt.getReason());
		if (m_logger.isLoggable(Level.WARNING)) {
			m_logger.warning(m_logHeader + "Channel Open Failed!  Reason = " + s);
		}
        
		// A failed open needs the same cleanup as a close: waiting and sent requests fail with the
		// event's reason and the open flag is cleared.
		channelClosed(evt); //since this method does what we want on failure, just call it
	}



	/********************************************************************************
	 *Internal Methods
	 ********************************************************************************/


    
	/************************************************************************
	 *STChannel
	 ***********************************************************************/
	private void initChannel() {
		// Called only from resolveNames while no channel is open and no open is pending; the
		// result arrives later through channelOpened or channelOpenFailed.
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest(m_logHeader + "LookupImpl.initChannel()");
		}
        
		Debug.stAssert(m_channelService != null);    	
		m_channel = m_channelService.createChannel(21, 21,
												   0, EncLevel.ENC_LEVEL_NONE, null, null);
		// The listener is added before open so the open's result events reach this object.
		m_channel.addChannelListener(this);
		m_channel.open();
	}//initChannel()



	/** Creates an NDR stream from the user names requested, and sends them to
      * the comm server.  The reply will be received asynchronously later */
	private boolean sendResolveMessage(CommResolveRequest req) {
		// Encodes the request with req.dump into a byte array and sends it as VP_RESOLVE. On
		// IOException it returns false with nothing sent and the counter and id list unchanged;
		// callers ignore the return value.
		byte[] buf;
		NdrOutputStream os;
		int i;

		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest(m_logHeader + "Entering sendResolveMessage");
		}
		Debug.stAssert(m_channel != null && m_channel.isOpen());

		os = new NdrOutputStream();
		try {
			req.dump(os);
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "sendResolveMessage","IO Exception:\n" + e);
			}
			// Error not reported through an STEvent
			return false;
		} catch (Exception e) {
			m_logger.logp(Level.WARNING, "LookupImpl", "sendResolveMessage",
						  "LookupImpl.sendResolveMessage Exception",e);
		}

		buf = os.toByteArray();

		if ((m_logger.isLoggable(Level.FINER))) {
			//Create the string buffer here to use as a parameter
			StringBuffer names = new StringBuffer();
			for (i = 0; i < req.m_names.length; i++) {
				names.append(req.m_names[i]);
				names.append(", ");
			}
			m_logger.logp(Level.FINER, this.getClass().getName(), "sendResolveMessage","Resolving: id " + req.m_resolveId + " " + names.toString());
		}

		// The count and id are recorded after the send; channelClosed uses them to fail unanswered
		// requests and channelMsgReceived uses the count to decide when to close.
		m_channel.sendMsg(VP_RESOLVE, buf, false);
      
		m_repliesToReceive++;
		m_sentResolveIds.addElement(req.m_resolveId);
		return true;
	}//sendResolveMessage()



	/**
	 * Reads the reply's layout: resolve id, result code, result count, then that many entries, all
	 * inside a mark that skipMarks closes. A read error or a negative count logs and drops the
	 * reply without sending any event.
	 */
	private void handleResolved(byte[] buf) {
		int resolveId, numResults, resultCode;
		ResolveResponse[] entries;
		ResolveImplEvent replyEvt;

		// read the buf to find the resolve results
		NdrInputStream ndrInput = new NdrInputStream(buf);
		try {
			ndrInput.loadMark();
			resolveId = ndrInput.readInt();
			// The id is removed as soon as it is read, before the rest is parsed, so a later close
			// will not fail this request again.
			m_sentResolveIds.removeElement(new Integer(resolveId));
			resultCode = ndrInput.readInt();
			numResults = ndrInput.readInt();
			if (numResults < 0) {
				throw new IOException("Invalid number of resolve results: " + numResults);
			}
			Vector results = new Vector();
			for (int i = 0; i < numResults; ++i) {
				results.addElement(readResolvedUserEntry(ndrInput));
			}
			entries = new ResolveResponse[results.size()];
			results.copyInto(entries);
			ndrInput.skipMarks();
		} catch (java.io.IOException ioex) {
			if ((m_logger.isLoggable(Level.FINER))) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "handleResolved","IOExeption while reading resolve results " + ioex);
			}
			return;
		}

		// A result code of zero gives NAMES_RESOLVED; any other code gives a failure event
		// carrying that code and whatever entries were read.
		if (resultCode == 0) {
			replyEvt = new ResolveImplEvent(this, ResolveImplEvent.NAMES_RESOLVED,
											new Integer(resolveId), entries);
			if ((m_logger.isLoggable(Level.FINER))) {
				StringBuffer names = new StringBuffer();
				for (int i = 0; i < entries.length; i++) {
					names.append(entries[i].m_resolveString);
					names.append(", ");
				}
				m_logger.logp(Level.FINER, this.getClass().getName(), "handleResolved","Resolve Success, id: " + resolveId + " " + names.toString());
			}
		} else {
			replyEvt = new ResolveImplEvent(this, ResolveImplEvent.RESOLVE_NAMES_FAILED,
											new Integer(resolveId), resultCode, entries);
			if ((m_logger.isLoggable(Level.FINER))) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "handleResolved","Resolve Failed, id: " + resolveId + " reason: " + resultCode);
			}
		}

		sendEvent(replyEvt);
	}//handleResolved()





    
	private void logRequest(CommResolveRequest req) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest(m_logHeader + "logRequest() - incrementing # of waitingToResolve");
		}
		m_waitingToResolve.addElement(req);
	}

    
	/**
	 * Each match carries name, title, department and type. The id pairs the name with the
	 * community name from the channel's remote info, so this depends on m_channel, which is still
	 * set while channelMsgReceived parses the reply.
	 */
	private STObject readObjectEntry(NdrInputStream ndrInput) throws IOException
	{

		String commName, objName, title, dept;
		int objType;
		STObject match;

		objName = ndrInput.readUTF();
		commName = m_channel.getRemoteInfo().getCommunityName();
		STId id = new STId(objName, commName);
		title = ndrInput.readUTF();
		dept = ndrInput.readUTF();
		objType = ndrInput.readInt();
		match = null;

		switch (objType) {
			case TYPE_USER: 
				match = new STUser(id, title, dept);
				break;
			case TYPE_GROUP: 
				match = new STGroup(id, title, dept);
				break;
			default:
				Debug.stAssert(false);
		}

		return match;
	}
    
	/**
	 * Reads one result: status code, the string that was resolved, a match count, then that many
	 * objects, bracketed by its own mark. A negative count is rejected as an IOException.
	 */
	private ResolveResponse readResolvedUserEntry(NdrInputStream ndrInput) throws IOException
	{
		int numObjs, i;
		ResolveResponse resolveResp= new ResolveResponse();

		ndrInput.loadMark();
		resolveResp.m_statusCode = ndrInput.readInt();
		resolveResp.m_resolveString = ndrInput.readUTF();
		numObjs = ndrInput.readInt();
		if (numObjs < 0) {
			throw new IOException("Invalid number of matches: " + numObjs);
		}
		Vector matches = new Vector();
		for (i = 0; i < numObjs; i++) {
			matches.addElement(readObjectEntry(ndrInput));
		}
		resolveResp.m_matches = new STObject[matches.size()];
		matches.copyInto(resolveResp.m_matches);
		ndrInput.skipMarks();

		return resolveResp;
	}//readResolvedUserEntry()





	/************************************************************************
	 *ServiceListener
	 ***********************************************************************/   
	public void serviceAvailable(ServiceEvent s) {
       
		// Only service type 21 produces a LookupEvent with id 101; other services are ignored.
		if (s.getServiceType() == 21) {
			sendEvent(new LookupEvent(this, 101));
            
		}
	}

	public void loggedIn(LoginEvent evt) {
		// The service is sensed on every login, so availability is checked again after each
		// reconnect.
		m_comm.senseService(21);
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest(m_logHeader + "Logged into " + evt.getHost());
		}
	}

	public void loggedOut(LoginEvent evt) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest(m_logHeader + "Logged out of " + evt.getHost());
		}
	}

	/************************************************************************
	 ************* Events .
	 ***********************************************************************/
    
	public void processSTEvent(STEvent event) {

		// Resolve and group-content events are handled here; all other events go to the base
		// class.
		if (event instanceof ResolveImplEvent) {
			processResolveImplEvent((ResolveImplEvent)event);
		} else if (event instanceof GroupContentEvent) {
			processGroupContentEvent((GroupContentEvent)event);
		} else {
			super.processSTEvent(event);
		}
	}   
    
	protected void processResolveImplEvent (ResolveImplEvent resolveEvent)
	{
		switch (resolveEvent.getId ()) {
			// Id 1 is a resolve request; marking it consumed records that it was handled. Other
			// ids pass through untouched.
			case 1:
				resolveNames(resolveEvent.getResolveId(), resolveEvent.getNamesList(), 
							 resolveEvent.getOnlyUnique(), resolveEvent.getExhaustiveLookup(), 
							 resolveEvent.getResolveUsers(), resolveEvent.getResolveGroups());
				resolveEvent.setConsumed (true);
				break;
		}
	}

	protected void processGroupContentEvent (GroupContentEvent groupEvent)
	{
		switch (groupEvent.getId()) {
			// Id 1 asks for a group's members, and id 2 asks for the sizes of several groups.
			case 1:
				getGroupContent(groupEvent.getRequestId(), groupEvent.getGroup());
				groupEvent.setConsumed (true);
				break;
			case 2:
				getGroupsSize(groupEvent.getRequestId(), groupEvent.getGroupIds());
				groupEvent.setConsumed (true);
				break;
		}
	}

	/*********************************************************************
	 ********* Group getter callbacks
	 ********************************************************************/
    
	public void gotGroupContent(Integer requestId, STGroup group, STObject[] entries) {
		// The group getter calls this and the three methods below with its results, and each turns
		// them into a GroupContentEvent for listeners.
		sendEvent(new GroupContentEvent(this, 
										GroupContentEvent.GOT_GROUP_CONTENT,
										requestId, group, entries));
	}//gotGroupContent()

	public void groupContentFailed(Integer requestId, int result) {
		sendEvent(new GroupContentEvent(this, 
										GroupContentEvent.GROUP_CONTENT_FAILED,
										requestId, result));
	}//groupContentFailed()

	public void gotGroupsSize(Integer requestId, GroupSizeResponse[] entries) {
		sendEvent(new GroupContentEvent(this, 
										GroupContentEvent.GOT_GROUPS_SIZE,
										requestId, entries));
	}//gotGroupsSize()

	public void groupsSizeFailed(Integer requestId, int result) {
		sendEvent(new GroupContentEvent(this, 
										GroupContentEvent.GROUPS_SIZE_FAILED,
										requestId, result));
	}//groupsSizeFailed()
} // End of the LookupImpl class
