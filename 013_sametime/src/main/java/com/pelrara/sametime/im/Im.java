package com.pelrara.sametime.im;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.logging.ChatLogUtils;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a conversation with another user. You can send and
 * receive text or data messages and add or remove <tt>ImListener</tt> objects
 * to receive notifications when <tt>Im</tt> events occur.
 * <p>
 * 
 * When you receive an <tt>ImEvent</tt> of type <tt>IM_DATA_RECEIVED</tt> or
 * <tt>IM_TEXT_RECEIVED</tt>, you can get the partner associated with the
 * conversation from the event object.
 */

public class Im {

  private final Channel  m_channel;
  private int            m_imType;
  /**
   * Replaced, never mutated, by addImListener and removeImListener; see those methods for why.
   */
  private Vector         m_listeners         = new Vector();
  private ChannelListener m_channelListener;
  /**
   * True until the first channelOpened, which then notifies m_imComp instead of dispatching
   * IM_OPENED.
   */
  private boolean        m_sendImReceived;
  private final ImComp   m_imComp;
  /**
   * Null until channelOpened has parsed the create data.
   */
  private STUserStatus   m_acceptingSideStatus;
  private STUser         m_partner;
  
  
  // Payload kinds inside a message of type 0x0064
  private static final int OM_VPO_TEXT = 1;
  /**
   * Subtype ints written first in every 0x0064 payload; sender and receiver must agree on them.
   */
  private static final int OM_VPO_DATA = 2;

  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.im");

  /**
   * Package private constructor.
   */
  Im(Channel channel, int imType, boolean sendIMReceived, ImComp imComp, STUser partner) {
    m_channel = channel;
    m_imType = imType;
    m_sendImReceived = sendIMReceived;
    m_imComp = imComp;
    m_partner = partner;
    initChannelListener();
  }

  /**
   * Returns the user who this <tt>Im</tt> object was intended for. Don't
   * confuse this with the <tt>Im</tt> partner, as when you opened the IM, the
   * intended user may not have been the user who actually accepted the IM
   * request.
   * <P>
   * 
   * @return STUser The user for whom this <tt>Im</tt> is intended
   * @see Im#getPartnerDetails
   */
  public STUser getToUser() {
    return m_channel.getToUser();
  }

  public Channel getChannel() {
    return m_channel;
  }

  /**
   * Creates the anonymous <tt>ChannelListener</tt> object and adds it as a
   * listener to <tt>m_channel</tt>.
   */
  private void initChannelListener() {
    m_channelListener = new ChannelListener() {
      public void channelOpened(ChannelEvent event) {
        Im.this.channelOpened(event);
      }

      public void channelOpenFailed(ChannelEvent event) {
        Im.this.channelOpenFailed(event);
      }

      public void channelClosed(ChannelEvent event) {
        Im.this.channelClosed(event);
      }

      public void channelMsgReceived(ChannelEvent event) {
        Im.this.onMsgReceived(event);
      }
    };

    m_channel.addChannelListener(m_channelListener);
  }

  /**
   * Cleans up any references to the anonymous <tt>ChannelListener</tt> created
   * in <tt>initChannelListener</tt>.
   */
  private void cleanupChannelListener() {
    m_channel.removeChannelListener(m_channelListener);
    m_channelListener = null;
  }

  /**
   * Adds a listener of type <tt>ImListener</tt>. You can use the listener to be
   * notified when an <tt>ImEvent</tt> occurs.
   * <P>
   * 
   * @param listener the <tt>ImListener</tt> object to add
   */
  public synchronized void addImListener(ImListener listener) {
    // Copy-on-write: a new Vector replaces the field instead of mutating it, so a dispatch already
    // enumerating the old Vector never sees the change. This is why dispatchEvent can read
    // m_listeners without holding the lock.
    Vector newListeners = (Vector)m_listeners.clone();
    newListeners.addElement(listener);
    m_listeners = newListeners;
  }

  /**
   * Removes a listener of type <tt>ImListener</tt>.
   * <P>
   * 
   * @param listener the <tt>ImListener</tt> object to remove
   */
  public synchronized void removeImListener(ImListener listener) {
    Vector newListeners = (Vector)m_listeners.clone();
    newListeners.removeElement(listener);
    m_listeners = newListeners;
  }

  /**
   * Starts the process to open a two-way conversation with the partner.
   * <P>
   * 
   * @see Im#close
   */
  public void open() {
    // Opening an already open channel does nothing, so repeated calls are harmless.
    if (!m_channel.isOpen()) {
      if (m_logger.isLoggable(Level.FINEST)) {
        m_logger.finest("Opening IM with partner: " + m_partner.toString());
      }

      // Null only after channelOpenFailed or channelClosed removed the listener; re-adding here
      // keeps events from a reopened channel flowing to this Im.
      if (m_channelListener == null) {
        initChannelListener();
      }
      m_channel.open();
    }
  }

  /**
   * Closes an existing conversation.
   * <P>
   * 
   * @param reason reason code for an <tt>ImEvent</tt> of type
   *          <tt>IM_CLOSED</tt>
   * 
   * @see Im#open
   */
  public void close(int reason) {
    // Closing a channel that is not open does nothing and dispatches no IM_CLOSED event.
    if (m_channel.isOpen()) {
      if (m_logger.isLoggable(Level.FINEST)) {
        m_logger.finest("Closing IM with partner: " + m_partner.toString());
      }
      m_channel.close(reason, null);
    }
  }

  /**
   * Sends a text message.
   * <P>
   * 
   * @param encrypt whether or not to encrypt the message
   * @param text the text of the message
   */
  public void sendText(boolean encrypt, String text) {

    if (m_logger.isLoggable(Level.FINEST)) {
      m_logger.finest("Sending text to partner: " + m_partner.toString());
    }
    
    if (ChatLogUtils.logChatMessagesOut()) {
      ChatLogUtils.LOGGER_CHAT_MSG_OUT.finest("ST JAVA TK::Sending text to partner: " + 
          m_partner.toString() + " :: Message [" + text + "]");
    }

    if (!m_channel.isOpen()) {
      if (m_logger.isLoggable(Level.WARNING)) {
        m_logger.warning("Message for partner: " + m_partner.toString() + "was dropped "
            + "because the channel is not open.  Dispatching IM_SEND_TEXT_FAILED to any "
            + "ImListener2 listeners.");
      }
      // The channel is not open, so the text is not sent; instead a send-failed event carrying the
      // text is dispatched, and only ImListener2 listeners receive it.
      dispatchEvent(new ImEvent(this, ImEvent.IM_SEND_TEXT_FAILED, -2147475450, encrypt, text));
    } else {
      // Wire format for text: int OM_VPO_TEXT then the UTF string, sent as message type 0x0064;
      // onMsgReceived reads it back in the same order.
      NdrOutputStream opt = new NdrOutputStream();
  
      try {
        opt.writeInt(OM_VPO_TEXT);
        opt.writeUTF(text);
        m_channel.sendMsg((short)0x0064, opt.toByteArray(), encrypt);
  
      } catch (IOException e) {
        if (m_logger.isLoggable(Level.FINER)) {
          m_logger.logp(Level.FINER, getClass().getName(), "sendText", "" + this + ": Failed on sendText" + e.getMessage(), e);
        }
        if (ChatLogUtils.logChatMessagesOut()) {
          ChatLogUtils.LOGGER_CHAT_MSG_OUT.logp(Level.FINER, getClass().getName(), "sendText", "" + this + ": Failed on sendText" + e.getMessage(), e);
        }
        e.printStackTrace();
      }
    }
  }

  /**
   * Sends a data message, the contents of which can be a byte array specified
   * by the caller.
   * <P>
   * 
   * @param encrypt whether or not to encrypt the message
   * @param msgType the general type of the message (such as sending a file)
   * @param msgSubType the specific type of the message (such as sending a
   *          file's name)
   * @param data the body of the message
   */
  public void sendData(boolean encrypt, int msgType, int msgSubType, byte[] data) {

    if (m_logger.isLoggable(Level.FINEST)) {
      m_logger.finest("Sending data to partner: " + m_partner.toString());
    }
    
    if (ChatLogUtils.logChatMessagesOut()) {
      ChatLogUtils.LOGGER_CHAT_MSG_OUT.finest("ST JAVA TK::Sending data to partner: " + 
          m_partner.toString() + " :: MsgType [" + msgType + "] MsgSubType [" + msgSubType + "] " +
          "Bytes [" + ChatLogUtils.formatBytes(data) + "]");
    }

    if (!m_channel.isOpen()) {
      if (m_logger.isLoggable(Level.WARNING)) {
        m_logger.warning("Message for partner: " + m_partner.toString() + "was dropped "
            + "because the channel is not open.  Dispatching IM_SEND_DATA_FAILED to any "
            + "ImListener2 listeners.");
      }
      dispatchEvent(new ImEvent(this, ImEvent.IM_SEND_DATA_FAILED, encrypt, msgType, msgSubType, data, -2147475450));
    } else {
      NdrOutputStream opt = new NdrOutputStream();
  
      try {
        // Wire format for data: int OM_VPO_DATA, msgType, msgSubType, length, then the bytes. For
        // example, 3 bytes give four ints followed by 3 bytes.
        opt.writeInt(OM_VPO_DATA);
        opt.writeInt(msgType);
        opt.writeInt(msgSubType);
        if (data != null) {
          opt.writeInt(data.length);
          opt.write(data);
        } else {
          // A null data array is sent as length 0 with no bytes, so the receiver gets an empty
          // array rather than null.
          opt.writeInt(0);
        }
        m_channel.sendMsg((short)0x0064, opt.toByteArray(), encrypt);
  
      } catch (IOException e) {
        if (m_logger.isLoggable(Level.FINER)) {
          m_logger.logp(Level.FINER, getClass().getName(), "sendData", "" + this + ": Failed on sendData" + e.getMessage(), e);
        }
        if (ChatLogUtils.logChatMessagesOut()) {
          ChatLogUtils.LOGGER_CHAT_MSG_OUT.logp(Level.FINER, getClass().getName(), "sendData", "" + this + ": Failed on sendData" + e.getMessage(), e);
        }
        e.printStackTrace();
      }
    }
  }

  /**
   * Checks if the conversation is open.
   * <P>
   * 
   * @return boolean <tt>true</tt> if the conversation is open, otherwise
   *         <tt>false</tt>
   * 
   * @see Im#close
   */
  public boolean isOpen() {
    return m_channel.isOpen();
  }

  /**
   * Return information about the partner.
   * <P>
   * 
   * @return STUserInstance The partner's details.
   * @see Im#getToUser()
   */
  public STUserInstance getPartnerDetails() {
    return m_channel.getRemoteInfo();
  }

  /**
   * Return information about the partner.
   * <P>
   * 
   * @return STUser The partner's details.
   * @see Im#getToUser()
   */
  public STUser getPartner() {
    return m_partner;
  }

  /**
   * Returns the user status of the partner who accepted the IM.
   * 
   * @return STUserStatus
   */
  public STUserStatus getAcceptingSideStatus() {
    return m_acceptingSideStatus;
  }

  /**
   * Returns the IM type
   * 
   * @return int
   */
  public int getType() {
    return m_imType;
  }

  /**
   * Returns the encryption level type for the IM channel
   * 
   * @return EncLevel
   */
  public EncLevel getEncLevel() {
    return m_channel.getEncLevel();
  }

  /**
   * Handles an incoming -- actually outgoing -- Channel event opening the
   * channel to the partner.
   * <P>
   * 
   * @param event the <tt>ChannelEvent</tt> to process
   */
  private void channelOpened(ChannelEvent event) {

    Channel channel = event.getChannel();
    
    if (m_logger.isLoggable(Level.FINEST)) {
      String sCreator = channel.getCreator() == null ? "" : 
        channel.getCreator().toString();
      String sRemoteInfo = channel.getRemoteInfo() == null ? "" : 
        channel.getRemoteInfo().toString();
      String sIntendedUser= channel.getToUser() == null ? "" : 
        channel.getToUser().toString();
      
      m_logger.finest("Channel opened, creator = " + sCreator + " :: remoteInfo = " + sRemoteInfo +
          " :: intended user = " + sIntendedUser);
    }

    try {
      // Create data layout, in order: reserved int, unknown int, IM reference int, then the
      // acceptor status as short type, int mask and UTF text. Only the status fields are used; the
      // others are read just to advance the stream.
      NdrInputStream ip = new NdrInputStream(channel.getCreateData());
      int reserved = ip.readInt();
      int unk1 = ip.readInt();
      int imRef = ip.readInt();
      short acceptorStatusType = ip.readShort();
      int acceptorStatusMask = ip.readInt();
      String acceptorStatusText = ip.readUTF();

      m_acceptingSideStatus = new STUserStatus(acceptorStatusType, acceptorStatusMask, acceptorStatusText);

    } catch (IOException e) {
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, getClass().getName(), "channelOpened",
          "" + this + " Failed on channelCreated" + e.getMessage(), e);
      }
      e.printStackTrace();
    }

    // The open is reported even when the create data cannot be read. The first open of a received
    // IM is reported to the component instead of to listeners, and the flag is cleared so a later
    // reopen dispatches IM_OPENED normally.
    if (m_sendImReceived) {
      m_imComp.notifyImReceived(this);
      m_sendImReceived = false;
    } else {
      dispatchEvent(new ImEvent(this, ImEvent.IM_OPENED));
    }
  }

  /**
   * Handles an open channel failed event to the partner.
   * <P>
   * 
   * @param event the <tt>ChannelEvent</tt> to process
   */
  private void channelOpenFailed(ChannelEvent event) {
    // The listener is detached on failure and on close; open() reattaches it when
    // m_channelListener is null, so an Im can be opened again after either.
    cleanupChannelListener();
    dispatchEvent(new ImEvent(this, ImEvent.IM_OPEN_FAILED, event.getReason(), event.getData()));
  }

  /**
   * Handles a channel closed event.
   * <P>
   * 
   * @param event the <tt>ChannelEvent</tt> to process
   */
  private void channelClosed(ChannelEvent event) {
    cleanupChannelListener();
    dispatchEvent(new ImEvent(this, ImEvent.IM_CLOSED, event.getReason(), event
        .getData()));
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Channel listener
  // ///////////////////////////////////////////////////////////////////////////
  /**
   * Handles an incoming channel event.
   * <P>
   * 
   * @param event the <tt>ChannelEvent</tt> to process
   */
  private void onMsgReceived(ChannelEvent event) {
    // Only message type 0x0064 carries IM text or data; every other channel message type is
    // ignored here.
    if (event.getMessageType() != 0x0064) {
      return;
    }

    try {
      byte[] msgData = event.getData();
      NdrInputStream ip = new NdrInputStream(msgData);

      int subType = ip.readInt();
      // Subtypes other than OM_VPO_TEXT and OM_VPO_DATA fall through with no event and no log.
      switch (subType) {
      case OM_VPO_TEXT: {
        if (m_logger.isLoggable(Level.FINEST)) {
          m_logger.finest("Text received from partner: " + m_partner.toString());
        }
        String text = ip.readUTF();
        
        if (ChatLogUtils.logChatMessagesIn()) {
          ChatLogUtils.LOGGER_CHAT_MSG_IN.finest("ST JAVA TK::Text received from partner: " + 
              m_partner.toString() + " :: Message [" + text + "]");
        }
        dispatchEvent(new ImEvent(this, ImEvent.IM_TEXT_RECEIVED, event.isEncrypted(), text));
        break;
      }
      case OM_VPO_DATA: {
        if (m_logger.isLoggable(Level.FINEST)) {
          m_logger.finest("Data received from partner: " + m_partner.toString());
        }
        int msgType = ip.readInt();
        int msgSubType = ip.readInt();
        int dataLength = ip.readInt();
        // Rejects a negative or oversized length before allocating, so a malformed message cannot
        // force a huge or negative array allocation; the bound is the whole message size, which
        // always exceeds the real payload because the header ints come first.
        if (dataLength < 0 || msgData == null || dataLength > msgData.length) {
          throw new IOException("Invalid data length: " + dataLength);
        }
        byte[] data = new byte[dataLength];
      
        // The logged bytes are the freshly allocated, still zero-filled array, because the payload
        // is read into it only after this log line; the log shows the length, not the received
        // content.
        if (ChatLogUtils.logChatMessagesIn()) {
          ChatLogUtils.LOGGER_CHAT_MSG_IN.finest("ST JAVA TK::Data received from partner: " + 
              m_partner.toString() + " :: MsgType [" + msgType + "] MsgSubType [" + msgSubType + "] " +
              "Bytes [" + ChatLogUtils.formatBytes(data) + "]");
        }
        
        // A single read may fill fewer than dataLength bytes without failing; only end of stream
        // (-1) turns the payload into null, so listeners can see a null data array even when the
        // length was non-zero.
        if (ip.read(data) == -1) {
          data = null;
        }
        dispatchEvent(new ImEvent(this, ImEvent.IM_DATA_RECEIVED, event.isEncrypted(), msgType, msgSubType, data));
        break;
      }
      }
    } catch (IOException e) {
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(Level.FINER, getClass().getName(), "onMsgReceived", "" + this + ": Failed on channelSent"
          + e.getMessage(), e);
      }
      e.printStackTrace();
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Event dispatch
  // ///////////////////////////////////////////////////////////////////////////
  /**
   * Dispatches an <tt>ImEvent</tt> to any <tt>ImListener</tt> objects
   * registered for notification.
   * <P>
   * 
   * @param event the <tt>ImEvent</tt> to dispatch
   */
  private void dispatchEvent(ImEvent event) {
    // Takes one snapshot of the listener list; listeners added or removed during this dispatch,
    // including from inside a callback, only affect later events.
    Vector vec = m_listeners;
    Enumeration enumNum = vec.elements();
    
    if (m_logger.isLoggable(Level.FINEST)) {
      m_logger.finest("Dispatching event: " + getEventIdString(event) + " IM partner = " + m_partner.toString());
    }
    
    // An IM_CLOSED event with no listeners is expected (for example after every listener has gone
    // away), so only other events warn when dropped.
    if (ImEvent.IM_CLOSED != event.getId() && vec.size() == 0) {
      m_logger.warning("IM contains no listeners. IM event [" + getEventIdString(event) + "] dropped!");
    }

    while (enumNum.hasMoreElements()) {
      ImListener listener = (ImListener) enumNum.nextElement();
      switch (event.getId()) {
        case ImEvent.IM_OPENED:
          listener.imOpened(event);
          break;
        case ImEvent.IM_OPEN_FAILED:
          listener.openImFailed(event);
          break;
        case ImEvent.IM_CLOSED:
          listener.imClosed(event);
          break;
        case ImEvent.IM_TEXT_RECEIVED:
          listener.textReceived(event);
          break;
        case ImEvent.IM_DATA_RECEIVED:
          listener.dataReceived(event);
          break;
        // Send-failure events reach only ImListener2 implementations; plain ImListener objects
        // silently skip them.
        case ImEvent.IM_SEND_TEXT_FAILED:
          if (listener instanceof ImListener2)
            ((ImListener2)listener).sendTextFailed(event);
          break;
        case ImEvent.IM_SEND_DATA_FAILED:
          if (listener instanceof ImListener2)
            ((ImListener2)listener).sendDataFailed(event);
          break;
      }
    }
  }

  /**
   * Returns an empty string for an event id not in this list.
   */
  private String getEventIdString(ImEvent event) {

    String eventId = "";

    switch (event.getId()) {
      case ImEvent.IM_OPENED:
        eventId = "ImEvent.IM_OPENED";
        break;
      case ImEvent.IM_OPEN_FAILED:
        eventId = "ImEvent.IM_OPEN_FAILED";
        break;
      case ImEvent.IM_CLOSED:
        eventId = "ImEvent.IM_CLOSED";
        break;
      case ImEvent.IM_TEXT_RECEIVED:
        eventId = "ImEvent.IM_TEXT_RECEIVED";
        break;
      case ImEvent.IM_DATA_RECEIVED:
        eventId = "ImEvent.IM_DATA_RECEIVED";
        break;
      case ImEvent.IM_SEND_TEXT_FAILED:
        eventId = "ImEvent.IM_SEND_TEXT_FAILED";
        break;
      case ImEvent.IM_SEND_DATA_FAILED:
        eventId = "ImEvent.IM_SEND_DATA_FAILED";
        break;
    }
    return eventId;
  }
}
