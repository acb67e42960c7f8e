package com.pelrara.sametime.chat;

import com.pelrara.sametime.chat.history.ChatHistory2WayQueryReqEvent;
import com.pelrara.sametime.chat.history.ChatHistory2WayQueryReqEventWithSequenceNumber;
import com.pelrara.sametime.chat.history.ChatHistory2WayQueryRespEvent;
import com.pelrara.sametime.chat.history.ChatHistory2WayQueryRespEventWithSequenceNumber;
import com.pelrara.sametime.chat.history.ChatHistoryClient;
import com.pelrara.sametime.chat.history.ChatHistoryClientImpl;
import com.pelrara.sametime.chat.history.ChatHistoryEvent;
import com.pelrara.sametime.chat.history.ChatHistoryListener;
import com.pelrara.sametime.chat.history.ChatHistoryMessageFilter;
import com.pelrara.sametime.chat.history.ChatHistoryNWayQueryReqEvent;
import com.pelrara.sametime.chat.history.ChatHistoryNWayQueryReqEventWithSequenceNumber;
import com.pelrara.sametime.chat.history.ChatHistoryNWayQueryRespEvent;
import com.pelrara.sametime.chat.history.ChatHistoryNWayQueryRespEventWithSequenceNumber;
import com.pelrara.sametime.chat.history.ChatHistoryQueryEvent;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryNWayQueryRequest;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryNWayQueryRequestWithSequenceNumber;
import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesRequest;
import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesRequestWithSequenceNumber;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An instance of this class shall be obtained from the component architecture. The component
 * name is string "com.pelrara.sametime.chat.ChatComp".
 */
public class ChatComp extends STComp implements ChatService {

	/** Chat logger for common chat component. */
	private static final Logger s_logger = Logger
	        .getLogger("com.pelrara.sametime.chat");

	/** The implementation class to which we delegate the real work */
	protected ChatImpl m_impl;

	/** The vector of listeners registered for Chat History Events */
	protected Vector<ChatHistoryListener> m_chatHistoryListeners = new Vector<ChatHistoryListener>();
	
	//The CommunityService instance
	private CommunityService m_communityService;	

	/**
	 * Constructs the ChatComp component
	 * 
	 * @param stSession
	 *            The STSession object
	 */
	public ChatComp(STSession stSession) throws DuplicateObjectException {
		super("com.pelrara.sametime.chat.ChatComp", stSession);

		//obtain the CommunityService instance
		m_communityService = (CommunityService) stSession.getCompApi("com.pelrara.sametime.community.STBase");
		
		// Registers under the same name passed to super, so other components look this one up
		// through STSession by that string.
		stSession.registerComponent("com.pelrara.sametime.chat.ChatComp" , this);
		// m_impl is created after registration; an event or call that arrives in between would
		// find m_impl still null.
		this.m_impl = new ChatImpl(stSession);
	}

	protected void componentLoaded(STCompApi api) {
		
		super.componentLoaded(api);
		
		//obtain the CommunityService instance, in case we did not get it in our contructor
		if (m_communityService == null)	{
			if (api instanceof CommunityService)	{
				m_communityService = (CommunityService) api;
			}
		}
	}

	/**
	 * Creates a client for querying the chat history service.
	 * 
	 * @return a new instance of the ChatHistoryClient interface
	 */
	public ChatHistoryClient createChatHistoryClient() {
        if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, this.getClass().getName(), "createChatHistoryClient",
			        "Creating ChatHistoryClient");
		return (new ChatHistoryClientImpl(this));
	}

	/**
	 * Since this class is the component which receives all the server events, it dispatches them
	 * to all chat history listeners and calls the appropriate callback methods
	 * 
	 * @param ev The STEvent object
	 */
	protected void processChatHistoryEvent(ChatHistoryEvent ev) {
		// Uses the Vector held at the start of the loop; add and remove replace the reference with
		// a copy, so listeners changing during dispatch do not disturb this enumeration.
		Enumeration listEn = m_chatHistoryListeners.elements();
		while (listEn.hasMoreElements()) {
			ChatHistoryListener listener = (ChatHistoryListener) listEn.nextElement();
			
			if(s_logger.isLoggable(Level.FINEST))
				s_logger.finest("processChatHistoryEvent: event ID = " + ev.getId());
			
			// IDs 0, 5, 8 and 11 are the request event types made below and are not handled here;
			// any ID not listed is silently ignored.
			switch (ev.getId()) {
				
				// Service availability events go to every listener; each new listener also gets
				// one through addChatHistoryListener.
				case ChatHistoryEvent.SERVICE_AVAILABLE:
					listener.serviceAvailable();
					break;
				case ChatHistoryEvent.SERVICE_UNAVAILABLE:
					listener.serviceUnavailable(ev.getReason());
					break;					
				
				case ChatHistoryEvent.QUERY_TWO_WAY_CHATS_RESPONDED:
					listener.twoWayMessagesResponseReceived(((ChatHistory2WayQueryRespEvent) ev).getResponse());
					break;
				case ChatHistoryEvent.QUERY_N_WAY_CHATS_RESPONDED:
					listener.nWayMessagesResponseReceived(((ChatHistoryNWayQueryRespEvent) ev).getResponse());
					break;
				case ChatHistoryEvent.QUERY_TWO_WAY_CHATS_RESPONDED_WITH_PSN:
					listener.twoWayMessagesResponseReceivedWithSequenceNumber(((ChatHistory2WayQueryRespEventWithSequenceNumber) ev).getResponse());
					break;
				case ChatHistoryEvent.QUERY_N_WAY_CHATS_RESPONDED_WITH_PSN:
					listener.nWayMessagesResponseReceivedWithSequenceNumber(((ChatHistoryNWayQueryRespEventWithSequenceNumber) ev).getResponse());
					break;					
				// Failure events also come from the create methods below when the service is down,
				// with a null response and the fixed reason code.
				case ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED:
					ChatHistory2WayQueryRespEvent twoWayQueryEventFailed = (ChatHistory2WayQueryRespEvent) ev;
					listener.twoWayMessagesResponseFailed(twoWayQueryEventFailed.getRequestId(),twoWayQueryEventFailed.getReason());
					break;
				case ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED:
					ChatHistoryNWayQueryRespEvent nWayQueryEventFailed = (ChatHistoryNWayQueryRespEvent) ev;
					listener.nWayMessagesResponseFailed(nWayQueryEventFailed.getRequestId(),nWayQueryEventFailed.getReason());
					break;
				case ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED_WITH_PSN:
					ChatHistory2WayQueryRespEventWithSequenceNumber twoWayQueryWithSequenceNumberEventFailed = (ChatHistory2WayQueryRespEventWithSequenceNumber) ev;
					listener.twoWayMessagesResponseFailedWithSequenceNumber(twoWayQueryWithSequenceNumberEventFailed.getRequestId(),twoWayQueryWithSequenceNumberEventFailed.getReason());
					break;
				case ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED_WITH_PSN:
					ChatHistoryNWayQueryRespEventWithSequenceNumber nWayQueryWithSequenceNumberEventFailed = (ChatHistoryNWayQueryRespEventWithSequenceNumber) ev;
					listener.nWayMessagesResponseFailedWithSequenceNumber(nWayQueryWithSequenceNumberEventFailed.getRequestId(),nWayQueryWithSequenceNumberEventFailed.getReason());
					break;					
			}
		}
	}

	/**
	 * Intercepts events sent from the Server and calls the processChatHistoryEvent method which
	 * determines which event was sent and from what service.
	 * 
	 * @param ev The STEvent object
	 * @see #processChatHistoryEvent
	 */
	protected void processSTEvent(STEvent ev) {
		// Only chat history events are handled here; all other events go to the base component.
		if (ev instanceof ChatHistoryEvent) {
			processChatHistoryEvent((ChatHistoryEvent) ev);
		}
		else {
			super.processSTEvent(ev);
		}
	}

	/**
	 * Adds a chat history listener.
	 * 
	 * @param listener The listener object
	 */
	public synchronized void addChatHistoryListener(ChatHistoryListener listener) {
		// Copy-on-write: the Vector is replaced rather than mutated, so a dispatch already running
		// keeps its snapshot. Adding the same listener twice makes it receive each event twice.
		Vector endUsers = (Vector) m_chatHistoryListeners.clone();
		endUsers.addElement(listener);
		m_chatHistoryListeners = endUsers;
		
		// 80 is the chat history service type
		if (m_impl.isServiceUp(80)) {
			sendEvent(new ChatHistoryEvent(this, ChatHistoryEvent.SERVICE_AVAILABLE));
		}
	}

	/**
	 * Removes a chat history listener.
	 * 
	 * @param listener The listener object
	 */
	public synchronized void removeChatHistoryListener(ChatHistoryListener listener) {
		// Also copy-on-write; removeElement drops only the first occurrence of the listener.
		Vector endUsers = (Vector) m_chatHistoryListeners.clone();
		endUsers.removeElement(listener);
		m_chatHistoryListeners = endUsers;
	}

	/**
	 * Sends a nWay messages request
	 * 
	 * @param requestId the request Id
	 * @param groupId the group id of the request
	 * @param chatSessionInfo the chat sesseion information
	 * @param stFilter the filter
	 * @param sentByMeOnly send by me only
	 */
	public void queryNWayMessages(int requestId, String groupId,
			ChatSessionType chatSessionInfo, ChatHistoryMessageFilter stFilter, boolean sentByMeOnly) {

		// The event is sent whether the service is up or not; when it is down, listeners get the
		// failure callback instead of a request being sent.
		sendEvent(createNwayChatHistoryEvent(requestId, groupId, chatSessionInfo, stFilter, sentByMeOnly));
	}
	
	/**
	 * Creates a nWay messages request
	 * 
	 * @param requestId the request Id
	 * @param groupId the group id of the request
	 * @param sessionType the session type information
	 * @param stFilter the filter
	 * @param sentByMeOnly send by me only
	 * @return the request
	 */	
	public ChatHistoryQueryEvent createNwayChatHistoryEvent(int requestId, String groupId, 
			ChatSessionType sessionType, ChatHistoryMessageFilter stFilter, boolean sentByMeOnly) {
		
		ChatHistoryQueryEvent requestEvent = null; 
		// The service state is checked when the event is made, not when it is sent.
		if ( m_impl.isServiceUp(80) ) {	
			ChatHistoryNWayQueryRequest request = new ChatHistoryNWayQueryRequest
					(requestId, groupId, sessionType, stFilter, sentByMeOnly);
			requestEvent = new ChatHistoryNWayQueryReqEvent(this, 
					ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUESTED, 
					request);
		}
		else {
			// A failure event stands in for the request when the service is down, so callers
			// always get a callback for requestId.
			requestEvent = new ChatHistoryNWayQueryRespEvent(this, ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED, 
			        null, requestId, -2147483635);
		}
		
		return requestEvent;	
	}
	
	/**
	 * Sends a 2 way messages request
	 * 
	 * @param requestId the request id
	 * @param personId the other person id
	 * @param sessionType the session type information
	 * @param stFilter the filter
	 * @param sentByMeOnly send by me only
	 */
	public void queryTwoWayMessages(int requestId, STId personId, ChatSessionType sessionType,
			ChatHistoryMessageFilter stFilter, boolean sentByMeOnly) {
		
		sendEvent(createTwoWayChatHistoryEvent(requestId, personId, sessionType, stFilter, sentByMeOnly));
	}
	
	/**
	 * Creates a 2 way messages request
	 * 
	 * @param requestId the request id
	 * @param peerId the person id
	 * @param sessionType the session type information
	 * @param stFilter the filter
	 * @param sentByMeOnly send by me only
	 * @return the request
	 */
	public ChatHistoryQueryEvent createTwoWayChatHistoryEvent(int requestId, STId peerId, 
			ChatSessionType sessionType, ChatHistoryMessageFilter stFilter, boolean sentByMeOnly) {
		
		ChatHistoryQueryEvent requestEvent = null; 
		if ( m_impl.isServiceUp(80) ) {	
			QueryTwoWayMessagesRequest request = new QueryTwoWayMessagesRequest
					(requestId, peerId, sessionType, stFilter, sentByMeOnly);
			requestEvent = new ChatHistory2WayQueryReqEvent(this, 
					ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED, 
					request);
		}
		else {
			// Uses the failure ID for a plain two-way query.
			requestEvent = new ChatHistory2WayQueryRespEvent(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED, 
			        null, requestId, -2147483635);
		}
		
		return requestEvent;	
	}

	/**
	 * Sends a 2 way messages request with sequence number
	 * 
	 * @param requestId the request id
	 * @param personId the person id
	 * @param fromSequenceNumber start sequence number
	 * @param toSequenceNumber end sequence number
	 * @param sessionType the session type information
	 * @param stFilter the filter
	 * @param sentByMeOnly send by me only
	 */	
	public void queryTwoWayMessagesWithSequenceNumber(int requestId, STId personId, 
			long fromSequenceNumber, long toSequenceNumber, ChatSessionType sessionType,
			ChatHistoryMessageFilter stFilter, boolean sentByMeOnly) {
		sendEvent(createTwoWayChatHistoryEventWithSequenceNumber(requestId, personId,
		        fromSequenceNumber, toSequenceNumber, sessionType, stFilter, sentByMeOnly));
	}
	
	/**
	 * Creates a 2 way messages request with sequence number
	 * 
	 * @param requestId the request id
	 * @param peerId the person id
	 * @param fromSequenceNumber start sequence number
	 * @param toSequenceNumber end sequence number
	 * @param sessionType the session type information
	 * @param stFilter the filter
	 * @param sentByMeOnly send by me only
	 * @return the request
	 */
	public ChatHistoryQueryEvent createTwoWayChatHistoryEventWithSequenceNumber(int requestId, STId peerId, 
			long fromSequenceNumber, long toSequenceNumber,	ChatSessionType sessionType,
			ChatHistoryMessageFilter stFilter, boolean sentByMeOnly) {
		
		ChatHistoryQueryEvent requestEvent = null; 
		if ( m_impl.isServiceUp(80) ) {	
			QueryTwoWayMessagesRequestWithSequenceNumber request = new QueryTwoWayMessagesRequestWithSequenceNumber
					(requestId, peerId, fromSequenceNumber, toSequenceNumber, sessionType, stFilter, sentByMeOnly);
			requestEvent = new ChatHistory2WayQueryReqEventWithSequenceNumber(this, 
					8, 
					request);		
		}
		else {
			// When the service is down, this variant reports the plain two-way failure (ID 2)
			// rather than the sequence-number failure (ID 10), so listeners get
			// twoWayMessagesResponseFailed.
			requestEvent = new ChatHistory2WayQueryRespEvent(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED, 
			        null, requestId, -2147483635);
		}
		
		return requestEvent;	
	}
	
	/**
	 * Sends a nWay messages request with sequence number
	 * 
	 * @param requestId the request id
	 * @param groupId the group id
	 * @param fromSequenceNumber start sequence number
	 * @param toSequenceNumber end sequence number
	 * @param sessionType the session type information
	 * @param stFilter the filter
	 * @param sentByMeOnly send by me only
	 */	
	public void queryNWayMessagesWithSequenceNumber(int requestId, String groupId,
			long fromSequenceNumber, long toSequenceNumber,
			ChatSessionType sessionType, ChatHistoryMessageFilter stFilter, boolean sentByMeOnly) {

		sendEvent(createNwayChatHistoryEventWithSequenceNumber(requestId, groupId,
		        fromSequenceNumber, toSequenceNumber, sessionType, stFilter, sentByMeOnly));
	}
	
	/**
	 * Creates a nWay messages request with sequence number
	 * 
	 * @param requestId the request id
	 * @param chatId the chat id
	 * @param fromSequenceNumber start sequence number
	 * @param toSequenceNumber end sequence number
	 * @param sessionType the session type information
	 * @param stFilter the filter
	 * @param sentByMeOnly send by me only
	 * @return the request
	 */	
	public ChatHistoryQueryEvent createNwayChatHistoryEventWithSequenceNumber( int requestId, String chatId,
			long fromSequenceNumber, long toSequenceNumber,
			ChatSessionType sessionType, ChatHistoryMessageFilter stFilter, boolean sentByMeOnly) {
		
		ChatHistoryQueryEvent requestEvent = null;
		
		if ( m_impl.isServiceUp(80) ) {
			ChatHistoryNWayQueryRequestWithSequenceNumber request = null;
			request = new ChatHistoryNWayQueryRequestWithSequenceNumber(requestId,
					chatId, fromSequenceNumber, toSequenceNumber, sessionType, stFilter,
			        sentByMeOnly);
			requestEvent = new ChatHistoryNWayQueryReqEventWithSequenceNumber(this,
			        11,
			        request);
		} else {
			// Likewise reports the plain n-way failure (ID 7) rather than ID 13, so listeners get
			// nWayMessagesResponseFailed.
			requestEvent = new ChatHistoryNWayQueryRespEvent(this,
			        ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED, null, requestId,
			        -2147483635);
		}
		
		return requestEvent;	
	}

}
