/*
 * Encodes and decodes the two chat history message types: the two-way messages query request and
 * its response. Requests are written with NdrOutputStream as request ID, partner ID, session type
 * code, message filter and compact flag. Responses use the chat history response streams and hold
 * request ID, response code, message count and the messages. Each encoder and decoder catches
 * IOException, logs it at FINE and returns null, so callers must treat null as a failed encode or
 * decode. Each decoder reads its fields in exactly the order its encoder writes them.
 */
package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.chat.ChatSessionType;
import com.pelrara.sametime.chat.history.ChatHistoryMessageFilter;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatHistoryProtocol
{
  private static final Logger s_logger = Logger.getLogger("com.pelrara.sametime.chat.history");

  /**
   * Wire codes for the session type; sessionTypeToInteger and sessionTypeFromInteger must map them
   * the same way in both directions.
   */
  private static final int CSTYPE_INSTANT_MESSAGING = 0;

  private static final int CSTYPE_FILE_TRANSFER = 1;
  
  // ----------------
  // Message types
  // ----------------
  public static final short GET_TWO_WAY_MESSAGES_REQUEST         = 0x0000;

  /**
   * The message type that ChatServiceInfoHandler_CH matches incoming payloads against; requests
   * use the 0x0000 type above.
   */
  public static final short GET_TWO_WAY_MESSAGES_RESPONSE        = 0x0001;
  
  public static byte[] encodeQueryTwoWayMessagesRequest(int requestId, STId partner, 
      ChatSessionType sessionType, ChatHistoryMessageFilter message_filter, boolean is_compact)
  {
    byte[] payload = null;
      
    NdrOutputStream out = new NdrOutputStream();

    try 
    {
      // The order of the fields written here must match decodeQueryTwoWayMessagesRequest, which
      // reads the same sequence back.
      out.writeInt(requestId);
      
      // write the partner ID
      partner.dump(out); 
      
      // Session types other than instant messaging and file transfer throw IOException here, so
      // the method logs the error and returns null.
      out.writeInt(sessionTypeToInteger(sessionType));
      
      encodeChatHistoryMessageFilter(out, message_filter);
      
      out.writeBoolean(is_compact);
      
      // finally, flatten the data into a byte []
      payload = out.toByteArray();
    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.FINE))
      {
        s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(),
          "encodeQueryTwoWayMessagesRequest", "IOException", e);
      }
    }

    return payload;
  }
  
  public static QueryTwoWayMessagesRequest decodeQueryTwoWayMessagesRequest(byte[] payload)
  {
    QueryTwoWayMessagesRequest request = null;
    NdrInputStream in = new NdrInputStream(payload);

    try 
    {
      int requestId = in.readInt();
      
      STId partner = new STId(in);
      
      ChatSessionType sessionType = sessionTypeFromInteger(in.readInt());
      
      ChatHistoryMessageFilter messageFilter = decodeChatHistoryMessageFilter(in);
      
      boolean isCompact = in.readBoolean();
      
      request = new QueryTwoWayMessagesRequest(requestId, partner, sessionType, messageFilter, isCompact);
    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.FINE))
      {
        s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(),
          "decodeQueryTwoWayMessagesRequest", "IOException", e);
      }
    }
    
    return request;
  }
  
  public static byte[] encodeQueryTwoWayMessagesResponse(int requestId, int responseCode, ArrayList<ChatHistoryMessage> messages)
  {
    byte[] payload = null;
      
    // The response is written with the chat history response stream, so
    // decodeQueryTwoWayMessagesResponse must read it with the matching
    // ChatHistoryResponseInputStream.
    ChatHistoryResponseOutputStream out = new ChatHistoryResponseOutputStream();

    try 
    {
      out.writeInt(requestId);
      
      out.writeInt(responseCode);
      
      // A null list is written as a count of zero, and the decoder turns that count back into a
      // null list, not an empty one.
      if (messages == null)
      {
        out.writeInt(0);
      }
      else
      {
        out.writeInt(messages.size());
        
        for (ChatHistoryMessage message : messages)
        {
          ChatHistoryMessage.encode(message, out);
        }
      }
      
      // finally, flatten the data into a byte []
      payload = out.toByteArray();
    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.FINE))
      {
        s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(),
          "encodeQueryTwoWayMessagesResponse", "IOException", e);
      }
    }

    return payload;
  }
  
  public static QueryTwoWayMessagesResponse decodeQueryTwoWayMessagesResponse(byte[] payload)
  {
    QueryTwoWayMessagesResponse response = null;
    ChatHistoryResponseInputStream in = new ChatHistoryResponseInputStream(payload);

    try 
    {
      int requestId = in.readInt();
      
      int responseCode = in.readInt();
      
      int messageCount = in.readInt();
      
      // No list is created for a count of zero or less, so getMessages on the result returns null
      // for an empty response, and the loop below does not run.
      ArrayList<ChatHistoryMessage> messages = (messageCount > 0 ? new ArrayList<ChatHistoryMessage>() : null);

      for (int i = 0; i < messageCount; i++)
      {
        // Each message is decoded in turn from the same stream; an IOException partway through
        // discards the whole response, and null is returned.
        ChatHistoryMessage message = ChatHistoryMessage.decode(in);
        messages.add(message);
      }

      response = new QueryTwoWayMessagesResponse(requestId, responseCode, messages);
    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.FINE))
      {
        s_logger.logp(Level.FINE, ChatHistoryProtocol.class.getName(),
          "decodeQueryTwoWayMessagesResponse", "IOException", e);
      }
    }

    return response;
  }
  
  private static void encodeChatHistoryMessageFilter(NdrOutputStream out, ChatHistoryMessageFilter message_filter) throws IOException
  {
    // Direction is sent as one boolean, true for FORWARD; any other direction is sent as false and
    // decodes as BACKWARD.
    boolean direction = (message_filter.getDirection() == ChatHistoryMessageFilter.Direction.FORWARD);
    long offset = message_filter.getOffset();
    int size = message_filter.getSize();
    long notBefore = message_filter.getNotBefore();
    long notAfter = message_filter.getNotAfter();
    
    // Written as boolean, long, int, long, long; decodeChatHistoryMessageFilter reads the same
    // five fields in this order.
    out.writeBoolean(direction);
    out.writeLong(offset);
    out.writeInt(size);
    out.writeLong(notBefore);
    out.writeLong(notAfter);
  }
  
  private static ChatHistoryMessageFilter decodeChatHistoryMessageFilter(NdrInputStream in) throws IOException
  {
    boolean forward = in.readBoolean();
    long offset = in.readLong();
    int size = in.readInt();
    long notBefore = in.readLong();
    long notAfter = in.readLong();
    
    // Rebuilds the filter through its chained setters and turns the boolean back into FORWARD or
    // BACKWARD.
    ChatHistoryMessageFilter messageFilter = new ChatHistoryMessageFilter().
      setDirection(forward ? ChatHistoryMessageFilter.Direction.FORWARD : ChatHistoryMessageFilter.Direction.BACKWARD).
      setOffset(offset).
      setSize(size).
      setNotBefore(notBefore).
      setNotAfter(notAfter);

    return messageFilter;
  }
  
  private static int sessionTypeToInteger(ChatSessionType sessionType) throws IOException
  {
    int value;

    switch (sessionType)
    {
      case INSTANT_MESSAGING:
        value = CSTYPE_INSTANT_MESSAGING;
        break;

      case FILE_TRANSFER:
        value = CSTYPE_FILE_TRANSFER;
        break;

      default:
        // An unmapped enum value makes encoding fail, so no code is written that the peer could
        // not decode.
        throw new IOException("Unknown session type [" + sessionType + ']');
    }
    
    return value;
  }

  private static ChatSessionType sessionTypeFromInteger(int value) throws IOException
  {
    ChatSessionType sessionType;

    switch (value)
    {
      case CSTYPE_INSTANT_MESSAGING:
        sessionType = ChatSessionType.INSTANT_MESSAGING;
        break;

      case CSTYPE_FILE_TRANSFER:
        sessionType = ChatSessionType.FILE_TRANSFER;
        break;

      default:
        // Any code other than 0 or 1 makes the whole request decode fail.
        throw new IOException("Unknown session type [" + value + ']');
    }
    
    return sessionType;
  }
}
