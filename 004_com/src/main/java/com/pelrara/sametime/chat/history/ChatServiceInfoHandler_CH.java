/*
 * Connects chat history events to the wire protocol on a service channel. Outgoing
 * QUERY_TWO_WAY_CHATS_REQUESTED events are encoded with ChatHistoryProtocol and sent as
 * GET_TWO_WAY_MESSAGES_REQUEST messages. Incoming GET_TWO_WAY_MESSAGES_RESPONSE payloads are
 * decoded and become a responded or a failed ChatHistory2WayQueryRespEvent. It also builds the
 * service available and unavailable events, and the failure event raised when a request cannot be
 * sent.
 */
package com.pelrara.sametime.chat.history;

import com.pelrara.sametime.chat.ChatServiceInfoHandler;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryProtocol;
import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesRequest;
import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesResponse;
import com.pelrara.sametime.core.comparch.STEvent;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles chat history service requests and responses.
 *
 */
public class ChatServiceInfoHandler_CH extends ChatServiceInfoHandler
{
  private static final Logger s_logger = Logger.getLogger("com.pelrara.sametime.chat.history");
  /**
   * Creates a handler for the chat history service.
   *
   * @exclude
   */
  public ChatServiceInfoHandler_CH(
		  int serviceType,
		  int proto,
		  int channel_type)
  {
	    super(serviceType, proto, channel_type);
  }
  
  @Override
  public STEvent createResponseEvent(short msg_type, byte[] payload)
  {
    // Stays null for any message type other than the two-way response, so the caller gets null for
    // types this handler does not handle.
    STEvent event = null;
    switch (msg_type)
    {
      case ChatHistoryProtocol.GET_TWO_WAY_MESSAGES_RESPONSE:
        {
          QueryTwoWayMessagesResponse response = ChatHistoryProtocol
              .decodeQueryTwoWayMessagesResponse(payload);
          
          // Decoding returns null when the payload cannot be read, so no request ID is known; the
          // failed event uses -1 as its ID and a fixed failure code.
          if (response == null)
          {
            event = new ChatHistory2WayQueryRespEvent(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED, null, -1, -2147483633);
          }
          else
          {
            // A nonzero response code from the peer marks the query as failed and becomes the
            // event's reason; for example, code 5 on request 12 gives a failed event for request
            // 12 with reason 5.
            if (response.getResponseCode() != 0)
            {
              event = new ChatHistory2WayQueryRespEvent(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED, response, response.getRequestId(), response.getResponseCode());
            }
            else
            {
              event = new ChatHistory2WayQueryRespEvent(this, ChatHistoryEvent.QUERY_TWO_WAY_CHATS_RESPONDED, response, response.getRequestId());
            }
          }
        }
        break;

      default:
        break;
    }

    return event;
  }

  @Override
  public STEvent createServiceAvailablEvent(Object source)
  {
    return new ChatHistoryEvent(source, ChatHistoryEvent.SERVICE_AVAILABLE);
  }

  @Override
  public STEvent createServiceUnavailableEvent(Object source, int reason)
  {
    return new ChatHistoryEvent(source, ChatHistoryEvent.SERVICE_UNAVAILABLE, reason);
  }

  @Override
  public void sendRequestOnChannel(STEvent event)
    throws IOException
  {
    // Only two-way query requests are sent; events with any other ID are ignored and raise no
    // error.
    switch (event.getId())
    {
      case ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUESTED:
        {
          ChatHistory2WayQueryReqEvent chqe = (ChatHistory2WayQueryReqEvent) event;
          QueryTwoWayMessagesRequest request = chqe.getRequest();
          // A request event with no request object cannot be encoded, so it is logged and the
          // caller gets an IOException.
          if (request == null)
          {
            if (s_logger.isLoggable(Level.SEVERE))
              s_logger.severe("sendRequestOnChannel: QUERY_TWO_WAY_CHATS_REQUESTED request can't be sent");

            throw new IOException();
          }
          
          byte[] payload = ChatHistoryProtocol.encodeQueryTwoWayMessagesRequest(request.getRequestId(), request.getPartner(),
              request.getSessionType(), request.getMessageFilter(), request.isCompact());
          
          getChannel().sendMsg(ChatHistoryProtocol.GET_TWO_WAY_MESSAGES_REQUEST, payload, false);
          
          if (s_logger.isLoggable(Level.FINEST))
            s_logger.finest("sendRequestOnChannel: send QUERY_TWO_WAY_CHAT_REQUEST request");
        }
        break;

      default:
        break;
    }
  }

  /**
   * Casts the failed event to ChatHistory2WayQueryReqEvent, so every event that reaches it must be
   * a two-way query request; the failure event has no response, only that request's ID and the
   * given code.
   */
  @Override
  public STEvent createRequestSendFailureEvent(STEvent event, int code)
  {
    // the event id for all of these is QUERY_TWO_WAY_CHATS_REQUEST_FAILED
    return new ChatHistory2WayQueryRespEvent(this,
      ChatHistoryEvent.QUERY_TWO_WAY_CHATS_REQUEST_FAILED, null, ((ChatHistory2WayQueryReqEvent)event).getRequestId(), code);
  }
}
