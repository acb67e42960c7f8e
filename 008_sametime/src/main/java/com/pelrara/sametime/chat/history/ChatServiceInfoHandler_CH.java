package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.ChatServiceInfoHandler;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryNWayQueryRequest;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryNWayQueryRequestWithSequenceNumber;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryProtocol;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryQueryResponse;
import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesRequest;
import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesRequestWithSequenceNumber;
import com.pelrara.sametime.core.comparch.STEvent;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The chat Chat History service info handler.
 *
 * This class is responsible for creating request and response events for Chat
 * History Service with the following event ids:
 * <PRE>
 *  ChatHistoryRequestEvent
 *    CHAT_HISTORY_2WAY_QUERY_REQUESTED           - Request for 2-way conversations
 *    CHAT_HISTORY_2WAY_QUERY_REQUESTED_WITH_PSN  - Request for 2-way conversations with optional PSN
 *    CHAT_HISTORY_NWAY_QUERY_REQUESTED           - Request for n-way conversations
 *    CHAT_HISTORY_NWAY_QUERY_REQUESTED_WITH_PSN  - Request for n-way conversations with optional PSN
 *
 *  ChatHistoryResponseEvent
 *    CHAT_HISTORY_2WAY_QUERY_COMPLETED              - The response for 2-way conversations
 *    CHAT_HISTORY_2WAY_QUERY_COMPLETED_WITH_PSN     - The response for 2-way conversations with optional PSN
 *    CHAT_HISTORY_2WAY_QUERY_REQUEST_FAILED         - Failed to send a request to the server
 *    CHAT_HISTORY_2WAY_QUERY_REQUEST_FAILED_WITH_PSN - Failed to send a request with PSN to the server
 *    CHAT_HISTORY_NWAY_QUERY_COMPLETED              - The response for n-way conversations
 *    CHAT_HISTORY_NWAY_QUERY_COMPLETED_WITH_PSN     - The response for n-way conversations with optional PSN
 *    CHAT_HISTORY_NWAY_QUERY_REQUEST_FAILED         - Failed to send a request to the server
 *    CHAT_HISTORY_NWAY_QUERY_REQUEST_FAILED_WITH_PSN - Failed to send a request with PSN to the server
 *
 *
 * Service state events are also created:
 *    CHAT_HISTORY_SERVICE_AVAILABLE         - Service available event
 *    CHAT_HISTORY_SERVICE_UNAVAILABLE       - Service unavailable event
 * </PRE>
 *
 */
public class ChatServiceInfoHandler_CH extends ChatServiceInfoHandler {                      
  private static final Logger s_logger = Logger.getLogger("com.pelrara.sametime.chat.history");
  
  /**
   * The constructor.
   *
   * @param serviceType the service type
   * @param majorVersion the major version
   * @param minorVersion the minor version
   */
  public ChatServiceInfoHandler_CH(int serviceType, int majorVersion, int minorVersion) {
    super(serviceType, majorVersion, minorVersion);
  }

  /**
   * Creates a response event in response to an inbound request.
   *
   * The method extracts the Request Id of the original request from the response and
   * creates an appropriate response event of the appropriate type.
   *
   * @param nwkMsgType the message type
   * @param msg the inbound response
   * @return the response event; null if the message type is not handled.
   */      
  public STEvent createResponseEvent(short nwkMsgType, byte[] msg) {
    // The response is decoded once, before the message type is checked, so an unhandled type still
    // costs a decode and then falls through to return null.
    STEvent retEvent = null;
    ChatHistoryQueryResponse representation = ChatHistoryProtocol.decodeQueryTwoWayandNWayMessagesResponse(msg);
    
    // Each branch maps one inbound network type to one response event: 1 is 2-way, 4 is 2-way with
    // PSN, 3 is n-way, 7 is n-way with PSN. Any other type yields null.
    if (nwkMsgType == 1) {
      // 2-way response
      if (representation == null) {
        // An undecodable response still produces a failure event, with request id -1 and the fixed
        // reason -2147483633, so the listener gets a reply, though it cannot be matched to a
        // request.
        retEvent = new ChatHistory2WayQueryRespEvent(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED,
            null, -1, -2147483633);
        return retEvent;
      } 
      // Any nonzero server response code is reported as a failure that carries that code; only 0
      // counts as completed.
      if (representation.getResponseCode() != 0) {
        retEvent = new ChatHistory2WayQueryRespEvent(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED,
            representation, representation.getRequestId(), representation.getResponseCode());
      } else {
        retEvent = new ChatHistory2WayQueryRespEvent(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_RESPONDED,
            representation, representation.getRequestId());
      }  
    } else if (nwkMsgType == 4) {
      // 2-way response with PSN
      if (representation == null) {
        // The PSN variant uses its own failure id (10) and success id (9), not the plain 2-way ids
        // 2 and 1.
        retEvent = new ChatHistory2WayQueryRespEventWithSequenceNumber(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED_WITH_PSN,
            null, -1, -2147483633);
        return retEvent;
      } 
      if (representation.getResponseCode() != 0) {
        retEvent = new ChatHistory2WayQueryRespEventWithSequenceNumber(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED_WITH_PSN,
            representation, representation.getRequestId(), representation.getResponseCode());
      } else {
        retEvent = new ChatHistory2WayQueryRespEventWithSequenceNumber(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_RESPONDED_WITH_PSN,
            representation, representation.getRequestId());
      }  
    } else if (nwkMsgType == 3) {
      // n-way response
      if (representation == null) {
        // For n-way responses the failure id is 7 and the success id is 6.
        retEvent = new ChatHistoryNWayQueryRespEvent(this, ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED,
            null, -1, -2147483633);
        return retEvent;
      } 
      if (representation.getResponseCode() != 0) {
        retEvent = new ChatHistoryNWayQueryRespEvent(this, ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED,
            representation, representation.getRequestId(), representation.getResponseCode());
      } else {
        retEvent = new ChatHistoryNWayQueryRespEvent(this, ChatHistoryEvent.QUERY_N_WAY_CHATS_RESPONDED,
            representation, representation.getRequestId());
      }  
    } else if (nwkMsgType == 7) {
      // n-way response with PSN
      if (representation == null) {
        // For n-way PSN responses the failure id is 13 and the success id is 12.
        retEvent = new ChatHistoryNWayQueryRespEventWithSequenceNumber(this, ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED_WITH_PSN,
            null, -1, -2147483633);
        return retEvent;
      } 
      if (representation.getResponseCode() != 0) {
        retEvent = new ChatHistoryNWayQueryRespEventWithSequenceNumber(this, ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED_WITH_PSN,
            representation, representation.getRequestId(), representation.getResponseCode());
      } else {
        retEvent = new ChatHistoryNWayQueryRespEventWithSequenceNumber(this, ChatHistoryEvent.QUERY_N_WAY_CHATS_RESPONDED_WITH_PSN,
            representation, representation.getRequestId());
      }  
    }
    return retEvent;    
  }  
  
  /**
   * Creates the service available event.
   *
   * @param source the event source
   * @return the service available event
   */      
  public STEvent createServiceAvailablEvent(Object source) {
    return new ChatHistoryEvent(source, ChatHistoryEvent.SERVICE_AVAILABLE);  
  }
     
  /**
   * Creates the service unavailable event.
   *
   * @param source the event source
   * @param reason the event's reason code
   * @return the service unavailable event
   */
  public STEvent createServiceUnavailableEvent(Object source, int reason) {
    return new ChatHistoryEvent(source, ChatHistoryEvent.SERVICE_UNAVAILABLE, reason);
  }

  /**
   * Sends out a request for a 2-way or n-way history chat.
   *
   * @param event the event
   */      
  public void sendRequestOnChannel(STEvent event) throws IOException {
    // Request event ids 0, 8, 5 and 11 map to outbound network types 0, 5, 2 and 6. Any other id
    // is ignored without sending or throwing.
    if (event.getId() == ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED) {
      QueryTwoWayMessagesRequest req = ((ChatHistory2WayQueryReqEvent)event).getRequest();
      // A request event with no payload is reported as an IOException, which the caller can turn
      // into a send-failure event.
      if (req == null) {
        s_logger.severe("sendRequestOnChannel: QUERY_TWO_WAY_CHATS_REQUESTED request can't be sent");
        throw new IOException();
      }
      byte[] reqBytes = ChatHistoryProtocol.encodeQueryTwoWayMessagesRequest(
        req.getRequestId(), req.getPartner(), req.getSessionType(), req.getMessageFilter(), req.isCompact());
      // The last argument passed to sendMsg is false for all four request kinds.
      this.getChannel().sendMsg((short) 0, reqBytes, false);
      if (s_logger.isLoggable(Level.FINEST)) s_logger.finest("sendRequestOnChannel: send QUERY_TWO_WAY_CHAT_REQUEST request");
    } else if (event.getId() == ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED_WITH_PSN) {
      // The PSN form also encodes the not-before and not-after offsets, between the partner and
      // the session type.
      QueryTwoWayMessagesRequestWithSequenceNumber req = ((ChatHistory2WayQueryReqEventWithSequenceNumber)event).getRequest();
      if (req == null) {
        s_logger.severe("sendRequestOnChannel: QUERY_TWO_WAY_CHATS_REQUESTED_WITH_PSN request can't be sent");
        throw new IOException();
      }
      byte[] reqBytes = ChatHistoryProtocol.encodeQueryTwoWayMessagesRequestWithSequenceNumber(
        req.getRequestId(), req.getPartner(), req.getNotBeforeOffset(), req.getNotAfterOffset(), req.getSessionType(), req.getMessageFilter(), req.isCompact());
      this.getChannel().sendMsg((short) 5, reqBytes, false);
      if (s_logger.isLoggable(Level.FINEST)) s_logger.finest("sendRequestOnChannel: send QUERY_TWO_WAY_CHATS_REQUESTED_WITH_PSN request");
    } else if (event.getId() == ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUESTED) {
      ChatHistoryNWayQueryRequest req = ((ChatHistoryNWayQueryReqEvent)event).getRequest();
      if (req == null) {
        s_logger.severe("sendRequestOnChannel: QUERY_TWO_WAY_CHAT_REQUEST request can't be sent");
        throw new IOException();
      }
      // The n-way forms identify the conversation by sid where the 2-way forms use the partner.
      byte[] reqBytes = ChatHistoryProtocol.encodeQueryNWayMessagesRequest(
        req.getRequestId(), req.getSid(), req.getSessionType(), req.getMessageFilter(), req.isCompact());
      this.getChannel().sendMsg((short) 2, reqBytes, false);
      if (s_logger.isLoggable(Level.FINEST)) s_logger.finest("sendRequestOnChannel: send QUERY_TWO_WAY_CHAT_REQUEST request");
    } else if (event.getId() == ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUESTED_WITH_PSN) {
      ChatHistoryNWayQueryRequestWithSequenceNumber req = ((ChatHistoryNWayQueryReqEventWithSequenceNumber)event).getRequest();
      if (req == null) {
        s_logger.severe("sendRequestOnChannel: QUERY_N_WAY_CHATS_REQUESTED_WITH_PSN request can't be sent");
        throw new IOException();
      }
      byte[] reqBytes = ChatHistoryProtocol.encodeQueryNWayMessagesRequestWithSequenceNumber(
        req.getRequestId(), req.getSid(), req.getNotBeforeOffset(), req.getNotAfterOffset(), req.getSessionType(), req.getMessageFilter(), req.isCompact());
      this.getChannel().sendMsg((short) 6, reqBytes, false);
      if (s_logger.isLoggable(Level.FINEST)) s_logger.finest("sendRequestOnChannel: send QUERY_N_WAY_CHATS_REQUESTED_WITH_PSN request");
    }
  }
       
  /**
   * Creates the request send failure event.
   *
   * @param event the event 
   * @param reason the reason code
   * @return the send request failure event
   */
  public STEvent createRequestSendFailureEvent(STEvent event, int reason) {
    // Each send failure is reported as the matching response event with a null response, keeping
    // the original request id so the caller can match it.
    if (event.getId() == ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED) {
      return new ChatHistory2WayQueryRespEvent(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED, null, 
          ((ChatHistory2WayQueryReqEvent)event).getRequestId(), reason);
    } else if (event.getId() == ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED_WITH_PSN) {
      // The 2-way PSN failure is built with id 2, while decoded 2-way PSN failures use id 10.
      return new ChatHistory2WayQueryRespEventWithSequenceNumber(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED, null, 
          ((ChatHistory2WayQueryReqEventWithSequenceNumber)event).getRequestId(), reason);
    } else if (event.getId() == ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUESTED) {
      return new ChatHistoryNWayQueryRespEvent(this, ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED, null, 
          ((ChatHistoryNWayQueryReqEvent)event).getRequestId(), reason);
    } else if (event.getId() == ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUESTED_WITH_PSN) {
      // The n-way PSN failure is built with id 7, while decoded n-way PSN failures use id 13.
      return new ChatHistoryNWayQueryRespEventWithSequenceNumber(this, ChatHistoryEvent.QUERY_N_WAY_CHATS_REQUEST_FAILED, null, 
          ((ChatHistoryNWayQueryReqEventWithSequenceNumber)event).getRequestId(), reason);
    } else {  //should never happen
      // An unrecognised event is returned unchanged rather than wrapped.
      return event;
    }  
  }
}
