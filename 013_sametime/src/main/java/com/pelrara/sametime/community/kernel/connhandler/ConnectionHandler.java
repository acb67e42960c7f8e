package com.pelrara.sametime.community.kernel.connhandler;

import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgMultiCast;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgMultiSendOnCnls;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgOut;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.UtilLibrary;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.ConnectionFactory;
import com.pelrara.sametime.core.util.connection.ConnectionInfo;
import com.pelrara.sametime.core.util.connection.ConnectionListener;
import com.pelrara.sametime.core.util.connection.HttpConnection;
import com.pelrara.sametime.core.util.connection.RC2Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Owner object for a connection handle.
 *  <p>
 *  This object serves for channels as an interface for sending outgoing
 *  messages, listening to incoming messages and to asynchronous notifications
 *  on connection state. Incoming messages are automatically dispatched to the
 *  channels.
 */

public class ConnectionHandler implements ConnectionListener {

   /** The default socket STIM port. */
   private static final int DEFAULT_ST_PORT   =  1533;

   /** The default HTTP STIM port. */
   private static final int DEFAULT_HTTP_PORT =  8082;


   /** The default connect timeout value. */
   private static final long DEFAULT_CONNECT_TIME_OUT   =  5000;

   /** The default keep alive rate value. */
   private static final long DEFAULT_KEEP_ALIVE_RATE = 60000;

   /** The mask for identification of a keep-alive message */
   private static final byte KEEP_ALIVE_MASK = (byte)0x80;

   /** The actual keep-alive message. It contains only the mask */
   private static final byte[] KEEP_ALIVE_MESSAGE = new byte[] {KEEP_ALIVE_MASK};

   /** The length of the message's length field in a received message. */
   private static  final  int LENGTH_BYTES = 4;

   /** State definition: Receiving the message's first byte. */
   private static final int STATE_RECEIVE_FIRST_BYTE = 0;

   /** State definition: Receiving the length of the message from the STDK. */
   private static final int STATE_RECEIVE_LENGTH     = 1;

   /** State definition: Receiving the message proper from the STDK. */
   private static final int STATE_RECEIVE_MESSAGE    = 2;
   
   /** The MultiCast Channel id prefix. */
   private static final String CHANNEL_ID_PREFIX = "@C ";

   /** The active connection. A null value means that there is no connection. */
   private Connection m_connection = null;

   /** The keep-alive rate for the active or the pending connection.
    *  A value of -1 is replaced by the default rate on connect.
    */
   private long m_keepAliveRate = DEFAULT_KEEP_ALIVE_RATE;

   /** the table of master channal listeners */

   private Hashtable m_masterChannelListeners = new Hashtable();

   /** the table of channal listeners */

   private CnlListenerTable m_channelListeners = new CnlListenerTable();

   /** The connection factory used to create connections */
   private ConnectionFactory m_connectionFactory;

   /** first received byte (msb of size) */
   private byte m_firstByte;

   /** the current state of message reception */
   private int m_receiveState = STATE_RECEIVE_FIRST_BYTE;

   /** indicates if we need to create an encrypted connection **/
   private boolean m_encryptionRequired = false;

   /** the key used for encrytped connection **/
   private byte [] m_key = null;
   
   /** the user name */
   private String m_sessionName = null;

   /**
    * the logger
    */
   private Logger m_logger = Logger.getLogger("com.pelrara.sametime.community.kernel.connhandler");
   
   /**
    * Sets a master channel listener for the specified channel. A channel has
    * one master listener.
    * @param channelId The ID of the channel.
    * @param cnlListener The listener object.
    */
   public synchronized void setMasterCnlListener(int channelId,
                                            MasterCnlListener cnlListener) {
      Integer channelIdKey = new Integer(channelId);
      m_masterChannelListeners.put(channelIdKey, cnlListener);
   }
   
   /**
    * Removes a master cnl listener for the specified channel.
    * @param  channelId The ID of the channel.
    */
   public synchronized void removeMasterCnlListener(int channelId) {
      Integer channelIdKey = new Integer(channelId);
      MasterCnlListener listener = (MasterCnlListener)m_masterChannelListeners.remove(channelIdKey);
      // The master listener is also removed from the per-channel table, in case it was registered
      // there for specific channels.
      m_channelListeners.removeListener(listener);
   }

   /**
    * Sets the listener for the specified channel.
    * @param cnlId The channel ID.
    * @param listener The listener object.
    */
   public synchronized void setListenerForCnl(int cnlId,
                                       CnlMsgListener listener) {
      m_channelListeners.setListenerForCnl(cnlId, listener);
   }

   /**
    * Removes the listener for the specified channel.
    * @param cnlId The channel ID.
    */
   public synchronized void removeListenerForCnl(int cnlId) {
      m_channelListeners.removeListenerForCnl(cnlId);
   }

   /**
    * Changes the keep-alive rate.
    * @param keepAliveRate The new keep-alive rate in millisecond.
    */
   public synchronized void setKeepAliveRate(long keepAliveRate) {
      m_keepAliveRate = keepAliveRate;

      // With no active connection the rate is only stored and is applied in onConnected. A value
      // of -1 becomes the default on the next connect.
      if (m_connection != null)
        m_connection.setKeepAliveParams(keepAliveRate, KEEP_ALIVE_MESSAGE);
   }

   /**
    * Connects to the provided list of connections to establish a live
    * connection.
    * @param sessionName The user name string that should be used as the user
    *                    name sent over the STP connect handshake.
    * @param connections The list of connections at which a connection may be
    *                    created.
    *                    If null, the default connection will be used.
    * @param stpMsg The data sent over the STP connect handshake.
    * @param conMsg The data sent over the STP connect handshake.
    */
   public synchronized void connect(String sessionName,
                                    Connection[] connections,
                                    VpkMsgOut stpMsg,
                                    VpkMsgOut conMsg) {
      Debug.stAssert(m_connection == null);

      // A connect while a connection is active is ignored. close must be called first.
      if (m_connection != null)
         return;

      if (connections == null) {
         // The default list tries a socket on port 1533 and HTTP on port 8082, each with a 5000 ms
         // connect timeout. Only these default connections get the name from setSessionName;
         // caller-supplied connections are left as they are.
         connections = createDefaultConnectionList();

         // Set the user name string on the connections.
         for (int i = 0; i < connections.length; i++) {
            connections[i].setSessionName(m_sessionName);
         }
      }

      // if keep-alive rate value is -1, the the DEFAULT_KEEP_ALIVE_RATE will be used
      if (m_keepAliveRate == -1)
          m_keepAliveRate = DEFAULT_KEEP_ALIVE_RATE;
          
      // The state is reset so the first byte of the new connection is parsed as a frame start,
      // whatever state the previous connection ended in.
      m_receiveState = STATE_RECEIVE_FIRST_BYTE;
      setBytesToReceive(1);

      synchronized(this) {
        m_connectionFactory = new ConnectionFactory();
        m_connectionFactory.connect(connections, sessionName, toOpaque(stpMsg), toOpaque(conMsg), this);
      }
    }

   /**
    * Closes the active connection.
    * @param reason the reason for the close
    */
   public synchronized void close(int reason) {
      // Any pending connect attempt is cancelled as well as the active connection being closed, so
      // close also works while still connecting.
      if (m_connectionFactory != null)
         m_connectionFactory.cancelConnect();

      if (m_connection != null) {
         m_connection.close(reason);
         m_connection = null;
         // The key is dropped with the connection so the next connection starts unencrypted.
         m_key = null;
      }
   }

   /**
    * Retrieves the IP address of the local machine.
    *
    * @return The local IP address, null in a case of some error.
    */
   public InetAddress getLocalAddress() {

      InetAddress localAddress = null;
      InetAddress[] localAddresses;
      try{
         localAddresses = getAllLocalAddresses();
      }
      catch(UnknownHostException ex) {
         return null;
      }
      // return address that has the lowest address value.
      int inx = 0;
      // getAllLocalAddresses never returns an empty array, so index 0 always exists.
      int lowIPValue = UtilLibrary.intFromByteArray(localAddresses[inx].getAddress());
      localAddress = localAddresses[inx];
      
      // The address with the lowest intFromByteArray value wins, so the choice is the same on
      // every call for the same set of addresses.
      for (int cnx = 1; cnx < localAddresses.length; cnx++) {
        int ip = UtilLibrary.intFromByteArray(localAddresses[cnx].getAddress());
        if (ip < lowIPValue) {
          lowIPValue = ip;
          inx = cnx;
        }
      }
      if (m_logger.isLoggable(Level.FINEST))
         m_logger.logp(Level.FINEST, getClass().getName(), 
             "getLocalAddress", "Local machine IP " + localAddresses[inx]);
      localAddress = localAddresses[inx];
      return localAddress;
   }

   /**
    * Checks if the active connection ready.
    *
    * The active connection is ready for sending and receiving messages.
    * @return  <code>true</code> if the connection is ready, <code>false</code> otherwise.
    */
   public synchronized boolean isReady() {
      if (m_connection != null)
        return true;
      else
        return false;
   }

   /**
    * Send a message on the active connection.
    *
    * @return  <code>true</code> if the connection is ready, <code>false</code> otherwise.
    */
   public synchronized boolean send(VpkMsgOut msg, byte priority) {
     // Returns false without queuing when not connected, so the caller must handle a dropped send.
     if (m_connection != null)
     {
       m_connection.sendMessage(toOpaque(msg),  priority);
       return true;
     }
     if (m_logger.isLoggable(Level.WARNING))
         m_logger.logp(Level.WARNING, "ConnectionHandler", "send", 
         "The connection handler was NULL. Returning false on the send().");
     return false;
   }

   /**
    * Returns information about the current conection.
    *
    * @return info Connection information.
    */
   public ConnectionInfo getConnectionInfo() {
      return (m_connection == null) ? null : m_connection.getConnectionInfo();
   }

   /**************************
    * ConnectionListener API *
    **************************/

   /**
    * Encrypts the connection.
    * @param key The encryption key to use.
    */
   public void encryptConnection(byte[] key) {
       Debug.stAssert(m_key == null);

       // don't allow a re-encrypt of the connection at present
       if (m_key != null)
           return;

       m_key = key;

       // if we're on a receive boundary create the re-encrypted connection
       if (m_receiveState == STATE_RECEIVE_FIRST_BYTE){
             createEncryptedConnection();
       }
       // we're not on a receive boundary - defer connection creation
       else {
           if (m_logger.isLoggable(Level.FINEST))
               m_logger.logp(Level.FINEST, getClass().getName(), 
                   "encryptConnection", "defering encrypted connection to next receive.");
           m_encryptionRequired = true;
       }
   }

   /**
    * Called to notify the object that a connection has been closed.
    */
   public void onConnectionClosed(int reason, Connection conn) {
      // Clearing the key lets a later connection be encrypted again. Clearing m_connection makes
      // onReceive and send ignore the closed link.
      synchronized(this) {
         // The closed connection is discarded.
         m_connection = null;
         m_connectionFactory = null;
         m_key = null;
      }

      // Iterating over a shallow copy lets listeners add or remove master listeners during the
      // callback without disturbing this loop. The callbacks run outside the handler's lock.
      Hashtable clonedTable = (Hashtable)m_masterChannelListeners.clone();
      for(Enumeration e=clonedTable.elements();e.hasMoreElements();) {
         MasterCnlListener listener = (MasterCnlListener)e.nextElement();
         listener.onConnectionClosed(reason, this);
      }
   }

   /**
    * Called when the conn. fectory notifies the the connection succeeded.
    */
   public void onConnected(Connection conn) {
      // Sets the keep-alive parameters on the connection
      synchronized(this) {
        // A successful connect ends the pending factory. The stored keep-alive rate, possibly set
        // before connecting, takes effect only now.
        m_connectionFactory = null;
        m_connection = conn;
        m_connection.setKeepAliveParams(m_keepAliveRate, KEEP_ALIVE_MESSAGE);
      }

      Hashtable clonedTable = (Hashtable)m_masterChannelListeners.clone();
      for(Enumeration e=clonedTable.elements();e.hasMoreElements();) {
         MasterCnlListener listener = (MasterCnlListener)e.nextElement();
         listener.onConnected(this);
      }
   }

   /**
    * Called when all connections at the connection list fail.
    */
   public void onConnectFailed() {
     synchronized(this) {
        m_connectionFactory = null;
     }
      Hashtable clonedTable = (Hashtable)m_masterChannelListeners.clone();
      for(Enumeration e=clonedTable.elements();e.hasMoreElements();) {
         MasterCnlListener listener = (MasterCnlListener)e.nextElement();
         listener.onConnectFailed(this, -2147483129);
      }
   }

   /**
    * Called when a protocol violation occured.
    */
   public void onProtocolErrorOccured() {
      Hashtable clonedTable = (Hashtable)m_masterChannelListeners.clone();
      for(Enumeration e =clonedTable.elements();e.hasMoreElements();) {
         MasterCnlListener listener = (MasterCnlListener)e.nextElement();
         listener.onProtocolErrorOccured(this);
      }
   }

   /**
    * Called when a data is received on the connection.
    */
   public void onReceive(byte[] buffer, Connection conn) {

      VpkMsgIn message = null;

      // Data arriving after close or loss of the connection is ignored, leaving the receive state
      // as it was.
      if (m_connection == null)
        return;

      switch (m_receiveState) {

        case STATE_RECEIVE_FIRST_BYTE:
          Debug.stAssert(buffer.length == 1);
          // A first byte with the high bit set is a one-byte keep-alive, not the top of a length.
          // State stays at STATE_RECEIVE_FIRST_BYTE so the next byte is read as a fresh frame
          // start.
          if ((buffer[0] & KEEP_ALIVE_MASK) != 0) // keep-alive message
            break;

          m_firstByte = buffer[0];
          m_receiveState = STATE_RECEIVE_LENGTH;
          // The first byte already holds the top length byte, so only three more are requested.
          setBytesToReceive(LENGTH_BYTES - 1);
          break;

        case STATE_RECEIVE_LENGTH:
        {
          Debug.stAssert(buffer.length == LENGTH_BYTES - 1);
          // Convert the four length bytes to a signed int.
          int expectedMsgLength = m_firstByte & 0xff;
          for (int i = 0; i < buffer.length; ++i) {
            expectedMsgLength = (expectedMsgLength << 8) | (buffer[i] & 0xff);
          }
          if (m_logger.isLoggable(Level.FINEST))
          {
              m_logger.logp(Level.FINEST, getClass().getName(), "onReceive",
                          "Expected message length = " + expectedMsgLength);
          }
// If the received length is zero, it should be ignored
// (its treated as if we were at the STATE_RECEIVE_FIRST_BYTE state
          if (expectedMsgLength == 0)
          {
            if (m_logger.isLoggable(Level.FINEST))
              m_logger.logp(Level.FINEST, getClass().getName(), "onReceive",
                            "Reset state to STATE_RECEIVE_FIRST_BYTE");
            m_receiveState = STATE_RECEIVE_FIRST_BYTE;
            setBytesToReceive(1);
            break;
          }
          // A length above 100,000,000 bytes is not accepted; the state is
          // left unchanged so the next bytes are read as a length again.
          if (expectedMsgLength > 100000000)
          {
            if (m_logger.isLoggable(Level.FINEST))
              m_logger.logp(Level.FINEST, getClass().getName(), "onReceive",
                            "Skip to set bytes");
            break;
          }
          m_receiveState = STATE_RECEIVE_MESSAGE;
          setBytesToReceive(expectedMsgLength);
        }
        break;

        case STATE_RECEIVE_MESSAGE:
          try
          {
            message = new VpkMsgIn(buffer);
            // Reception is reset to the frame boundary before dispatch. If a listener or the
            // parser throws, the next byte is still read as the start of a new frame.
            m_receiveState = STATE_RECEIVE_FIRST_BYTE;
            setBytesToReceive(1);
            dispatchMessage(message);
          }
          catch (IOException e) {
            m_logger.logp(Level.SEVERE, getClass().getName(), "onReceive",
                          "ConnHandler: error dispatching message: ", e);
            StringBuffer info = new StringBuffer();
            info.append("Received buffer");
            if (buffer != null)
            {
              info.append(" length = ");
              info.append(buffer.length);
              info.append(", buffer: ");
              info.append(Arrays.toString(buffer));
              if (message != null)
              {
                info.append(", message type = ");
                info.append(message.getType());
                info.append(", channelId = ");
                info.append(message.getChannelId());
              }
            }
            else
              info.append(" is null");
            m_logger.logp(Level.SEVERE, getClass().getName(), "onReceive", info.toString());
            break;
          }
          // The deferred encryption is applied only after a whole message has been read and
          // dispatched. The wrapped connection therefore starts at a frame boundary and never in
          // the middle of a message.
          if (m_encryptionRequired) {
              createEncryptedConnection();
              m_encryptionRequired = false;
          }
          break;

        default:
          Debug.stAssert(false);
      }
   }

   /**
    * Converts a message to its opaque format.
    */
   public byte[] toOpaque (VpkMsgOut msg) {
      try {
         // The serialized message is written through NdrOutputStream.writeBytes, which gives the
         // wire form the connection sends. On an IOException the result is null.
         NdrOutputStream opaqueMsg = new NdrOutputStream();
         byte[] msgBuf = msg.toByteArray();
         opaqueMsg.writeBytes(msgBuf);
         return opaqueMsg.toByteArray();
      }
      catch(IOException e) {
         Debug.stAssert(false); // should never happen
      }
      return null;
   }


/*****************************************************************************/


   /**
    * Sets the desired connection to required number of bytes.
    *
    * If the connection is null nothing is set.
    *
    * @param length number of bytes to receive.
    */
   private synchronized void setBytesToReceive(int length) {
      if (m_connection != null) {
        m_connection.setBytesToReceive(length);
      }
   }

   /**
    * Dispatches a message to the apropriate channels.
    *
    * @param message the message being dispatched
    * @throws IOException thrown when an IO error occurs reading the message
    */
   private void dispatchMessage(VpkMsgIn message) throws IOException {

      int channelId = message.getChannelId();
      CnlMsgListener cnlListener = null;

      switch (message.getType()) {

        // Messages handled by the master listener of the channel
        case -32768:
        case -32767:
        case -32729:
        case -32728:
        case 2:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 17:
        case 24:
        case 26:
        case 30:
        case 31:
        case 37:
        case 38:
        case 41:
        case 43:
        case 44:
             Integer channelIdKey = new Integer(channelId);
             cnlListener = (CnlMsgListener)m_masterChannelListeners.get(channelIdKey);
        break;

        // Type 3 prefers the channel's specific listener and falls back to its master listener.
        case 3:
           // First search a specific channel handler
           cnlListener = m_channelListeners.getListenerForChannel(channelId);
           // If not found look for a master channel handler
           if (cnlListener == null) {
              // channelIdKey is declared in the preceding case group. It is only assigned here,
              // since both groups share the switch block's scope.
              channelIdKey = new Integer(channelId);
              cnlListener = (CnlMsgListener)m_masterChannelListeners.get(channelIdKey);
           }
           break;

      // Messages handled by the specific listener of the channel
      case 4:
      case 6:
      case 42:
            cnlListener = m_channelListeners.getListenerForChannel(channelId);
            break;


         case 5:
            dispatchMultiSendOnChannels(message);
            return;

         // Announcement: sent to every master listener
         case 25:
            // Each master listener is given its own clone() of the message rather than the shared
            // instance.
            Hashtable clonedTable = (Hashtable)m_masterChannelListeners.clone();
            for(Enumeration e=clonedTable.elements();e.hasMoreElements();) {
               cnlListener = (CnlMsgListener)e.nextElement();
               cnlListener.onReceive((VpkMsgIn)message.clone());
            }
            return;
                  
         case 34:
            Debug.stAssert(channelId == 0);
            // Type 34 carries no STText field for the sender; type 49 carries one. The flag tells
            // the parser which layout to read.
            dispatchMultiCast(message, false);
            return;
            
         case 49:
            Debug.stAssert(channelId == 0);
            dispatchMultiCast(message, true);
            return;

         // Unknown types are dropped after a FINER log line. No listener sees them.
         default:
            if (m_logger.isLoggable(Level.FINER))
               m_logger.logp(Level.FINER, getClass().getName(),
                             "dispatchMessage", 
                             "ConnectionHandler: Unknown message type " + message.getType());
            return;
      }

      // Sends the message to its channel handler
      if (cnlListener != null) {
         cnlListener.onReceive(message);
      }
      else if (m_logger.isLoggable(Level.FINER)){
              if (m_logger.isLoggable(Level.FINER))
         m_logger.logp(Level.FINER, getClass().getName(),
                       "dispatchMessage","Message received on a" +
                       " non-existing channel: " + message);
      }
   }
  
   /**
    * Dispatch MultiCast message to all channels listening on this connection
    * 
    * @param message Recieved message.
    * @param isSending STText field exists or not.
    * @throws IOException if failed.
    */
   private void dispatchMultiCast(VpkMsgIn message, boolean isSending) throws IOException {
      if (m_logger.isLoggable(Level.FINEST))
         m_logger.logp(Level.FINEST, getClass().getName(),
                       "dispatchMultiCast", 
                        "ConnectionHandler: Got MultiCast message");
      
          // The readBoolean call runs as a method argument, so the flag is consumed whether or not
          // stAssert checks it, and the sender is then read from the next field.
          Debug.stAssert(message.readBoolean());
    
          STUserInstance sender = new STUserInstance(message, isSending);
          short cnlType = message.readShort();
          byte[] data = message.readBytes();
            
          int count = message.readInt();
          // every channel id is written as UTF and takes at least two bytes
          if (count < 0 || count > message.available() / 2)
             throw new IOException("Invalid MultiCast channel count: " + count);
          int[] channels = new int[count];
          Integer channelId = null;
    
          for (int i = 0; i < channels.length; i++)
          {
            String channelID = message.readUTF();
            if (channelID.toUpperCase().startsWith(CHANNEL_ID_PREFIX))
            {
              try
              {
                // The id after the "@C " prefix is hexadecimal, and the prefix test ignores case.
                // For example, "@c 1a" targets channel 26. An entry that does not parse is logged
                // and skipped, and the remaining entries are still processed.
                channelId = Integer.valueOf(channelID.substring(CHANNEL_ID_PREFIX.length()), 16);
                sendMultiCastMsgToListeners(channelId, sender, cnlType, data, isSending);
              }
              catch (NumberFormatException ex)
              {
                if (m_logger.isLoggable(Level.FINER))
                {
                  m_logger.logp(Level.FINER, getClass().getName(), 
                                   "dispatchMultiCast", "MultiCast Message", ex);
                }
              }
              
            }
            else if (m_logger.isLoggable(Level.FINER))
            {
              m_logger.logp(Level.FINER, getClass().getName(), "dispatchMultiCast", 
                         "Invalid MultiCast Channel id: " + channelID);
            }
         }
     }

   /**
    * Send MultiCast messages to master channel listeners.
    * 
    * @param channelId Id of the receiver channel.
    * @param sender The sender.
    * @param cnlType The channel type attribute.
    * @param data Data to send.
    * @param isSending STText field exists or not.
    * @throws IOException if failed.
    */
   private void sendMultiCastMsgToListeners( Integer channelId, 
                                             STUserInstance sender, 
                                             short cnlType, 
                                             byte[] data, 
                                             boolean isSending) throws IOException {
         // A multicast goes only to the master listener of the target channel. If none is
         // registered, that channel's copy is silently dropped.
         CnlMsgListener cnlListener = (CnlMsgListener) m_masterChannelListeners.get(channelId);
         if (cnlListener == null)
            return;
         VpkMsgMultiCast multiCastMsg;
         multiCastMsg = new VpkMsgMultiCast(channelId.intValue(), sender, 
                                            cnlType, data, isSending);
         // Each target channel receives a message rebuilt for that one channel, not the original
         // multicast frame.
         cnlListener.onReceive(new VpkMsgIn(multiCastMsg.toByteArray()));
       }
  
   
   /**
    * Dispatches Multi send on Channel message
    *
    * @param message the message being dispatched
    * @throws IOException thrown when an IO error occurs reading the message
    */
   private void dispatchMultiSendOnChannels(VpkMsgIn message) throws IOException {

      if (m_logger.isLoggable(Level.FINEST))
         m_logger.logp(Level.FINEST, getClass().getName(),
                       "dispatchMultiSendOnChannels", 
                        "ConnectionHandler: Got multi-Send message");

      //get the channels list
      int len = message.readInt();
      // every channel id takes four bytes of the message
      if (len < 0 || len > message.available() / 4)
         throw new IOException("Invalid multi-send channel count: " + len);
      int channels[] = new int[len];

      for (int i = 0; i < len; i++) {
         channels[i] = message.readInt();
      }

      // Everything left after the channel list is the payload. It is copied once and reused in
      // every per-listener message.
      byte [] buffer = new byte[message.available()];
      message.readFully(buffer);


      // split the ch list by multi-listeners
      Hashtable listenerTable = m_channelListeners.splitChListByListener(channels);

      // send the messages to receivers

      for (Enumeration e = listenerTable.keys() ; e.hasMoreElements();) {
         // Keys are listeners and each value is the Vector of that listener's channels. Each
         // listener gets one message listing only its own channels, with the same payload.
         CnlMsgListener cnlListener = (CnlMsgListener)e.nextElement();
         Vector vec = (Vector)listenerTable.get(cnlListener);
         cnlListener.onReceive(createMultiSendOnChannelMsg(vec, buffer));
      }
   }

   /**
    * create Multi send msg to all channels at vec
    */
   private VpkMsgIn createMultiSendOnChannelMsg(Vector vec, byte [] data) {
      VpkMsgIn msg = null;

      try {
         // On an IOException the result is null, and dispatchMultiSendOnChannels passes that null
         // on to the listener.
         VpkMsgMultiSendOnCnls multiSend = new VpkMsgMultiSendOnCnls(vec, data);
         byte [] msgData = multiSend.toByteArray();
         msg = new VpkMsgIn(msgData);
      }
      catch (IOException e) {
         Debug.stAssert(false); // should never happen
      }

      return msg;
   }

/*****************************************************************************/

   /**
    * Creates an default list of connections
    * @return array of connections
    */
   private Connection[] createDefaultConnectionList() {
      Connection[] connections = new Connection[2];
      connections[0] = new SocketConnection(DEFAULT_ST_PORT, DEFAULT_CONNECT_TIME_OUT);
      connections[1] = new HttpConnection(DEFAULT_HTTP_PORT, DEFAULT_CONNECT_TIME_OUT);

      return connections;
   }
   
   /**
    * Returns the InetAddress objects of the local machine.
    *
    * @return InetAddresses of the local host.
    * @throw UnknownHostException In case when a network lookup generates any
    * execption.
    */
   private InetAddress[] getAllLocalAddresses() throws UnknownHostException {
      try{
         String localMachine = UtilLibrary.getAddressForLocalHost().getHostName();
         if (m_logger.isLoggable(Level.FINEST))
            m_logger.logp(Level.FINEST, getClass().getName(), 
                "getAllLocalAddresses", "Local Machine name = " + localMachine);                          
         // Any lookup failure, including an empty result, reaches the caller as
         // UnknownHostException. getLocalAddress then needs only one catch.
         InetAddress addresses[] = InetAddress.getAllByName(localMachine);
         if (addresses == null || addresses.length == 0)
            throw new UnknownHostException("Couldn't lookup " + localMachine);
         return addresses;
      }
      // Any lookup failure is reported as an UnknownHostException.
      catch( Exception e ){
         if ( e instanceof UnknownHostException )
            throw ( UnknownHostException )e;
         else
            throw new UnknownHostException( "Exception during lookup: " + e );
      }
   }         
   /**
    * Create the encrypted connection
    */
    private void createEncryptedConnection() {
       if (m_logger.isLoggable(Level.FINEST))
           m_logger.logp(Level.FINEST, getClass().getName(),
                         "createEncryptedConnection", 
                         "ConnectionHandler: encrypting connection");
       // The new wrapper replaces m_connection, so every later send and receive goes through it. A
       // Connection obtained earlier from getConnection keeps referring to the unwrapped one.
       m_connection = new RC2Connection(m_connection, m_key);
   }
    
    /*
     * Get the active connection.
     */
    public Connection getConnection() {
      return m_connection;
    }

    /**
     * @param sessionName The sessionName to set.
     */
    public void setSessionName(String sessionName) {
      m_sessionName = sessionName;
    }
}   // End ConnectionHandler.
