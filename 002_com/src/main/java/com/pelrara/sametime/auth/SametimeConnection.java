/*
 * Base class for a multiplexed connection that carries several logical channels over one
 * reader/writer pair of packet handlers. A thread started by start runs run, which takes frames
 * from the reader. Control frames (type 0) go by their first payload byte: 6 is a challenge that
 * handleControlRequest answers with an encoded access token, and 1 is a status that
 * handleControlStatus applies. Other frames go by type to the MessageHandler registered in the
 * channels table, keyed by the channel byte as a Character. openControlChannel queues an open
 * request and blocks on this object's monitor until handleControlStatus or markStopped moves
 * status off STATUS_PENDING. So setReader, setWriter and start must come before it.
 */
package com.pelrara.sametime.auth;

import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.tunnelsocket.ConnectionType;
import com.pelrara.sametime.util.pac.PACService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class SametimeConnection implements Runnable, ConnectionHandler, MessageTypes
{
	  /**
	   * Sent as a UTF string inside the open request built by openControlChannel.
	   */
	  public static final String VERSION = new String("3.0.0.0");

	  public static int STATE_UNKNOWN = -1;
		
	  public static int STATE_OPENED = 0;

	  public static final byte STATUS_CLOSED = 5;
	  public static final byte STATUS_AUTH_FAILED = 4;
	  public static final byte STATUS_PENDING = 3;
	  public static final byte STATUS_BUSY = 2;
	  
	  public static final byte REASON_SHUTDOWN = 1;
	  public static final byte REASON_NONE = 0;
	  public static final byte STATUS_NO_RESOURCES = 2;
		
	  public static final byte STATE_READY = 1;
		
	  public static final byte PDU_DATA = 0;
	  public static final byte PDU_CONTROL = 0;
		
	  public static final byte PDU_OPEN    = 0x03;
	  public static final byte PDU_CLOSE   = 0x02;
	  public static final byte PDU_PING    = 0x01;
	  public static final byte PDU_ERROR   = 0x00;
	  
	  private ConnectionListener listener;
	  protected int port;
	  protected String host;
	  protected int proxyPort;
	  protected String proxyHost;
	  private byte status;
	  private Hashtable channels;
	  protected PacketHandler reader;
	  protected PacketHandler writer;
	  private AccessToken accessToken;
	  private boolean running;
	  private Thread thread;
	  private byte nextChannel;
	  /**
	   * Changed only through setState, which also wakes threads waiting on this object.
	   */
	  private int state = STATE_UNKNOWN;

	  protected void dispatchEvent(ConnectionEvent ce)
	  {
		  if (getListener() != null) {
			  getListener().handleConnectionEvent(ce);
		  }
		}

	  public synchronized void setListener(ConnectionListener l)
	  {
		listener = l;
	  }

	  public synchronized ConnectionListener getListener()
	  {
		return listener;
	  }

	  public void closeChannels()	
	  {
	    stop();
	    Hashtable newChannels = null;
	    synchronized(channels)
	    {
	    	newChannels = (Hashtable)channels.clone();
	    }
	    Enumeration enu = newChannels.elements();
	    while(enu.hasMoreElements())
	    {
	      MessageHandler mh = (MessageHandler)enu.nextElement();
	      mh.handle((byte) 1);
	    }
	  }

	  public int getPort()	
	  {
	    return port;
	  }

	  public String getRemoteHost()
	  {
	    return host;
	  }

	  public int getProxyPort()
	  {
	    return proxyPort;
	  }

	  public String getProxyHost()
	  {
	    return proxyHost;
	  }

	  public abstract InetAddress getLocalAddress();

	  public abstract void connect(PACService pacService, AccessToken accessToken, String proxyHost, int proxyPort, int ConnSndBuf, int ConnRcvBuf, int loopCount, int timeout, String logDetail, int logCycle, int statCycle, int sendDelay, int receiveDelay, int receivePriority, int sendPriority, ConnectionType connectionType, String realm) throws ConnectionException;

	  public void sendControl(byte controlCode, byte channel, byte[] data) throws Exception
	  {
	    writer.enqueueData(controlCode, channel, data);
	  }

	  public AccessToken getAccessToken()
	  {
	    return accessToken;
	  }

	  public int getState()
	  {
	    return state;
	  }
		
	  protected synchronized void setState(int newState)
	  {
	    state = newState;
	    notifyAll();
	  }

	  // Answers a server challenge with the encoded access token
	  private void handleControlRequest(byte[] data)	
	  {
	    try
	    {
	      MessageHandler h;
	      int dataLen = 0;
	      byte[] rsp = null;
	      AccessToken at = null;
	      byte channel = 0;
	      // The request length is a big-endian 16-bit value in bytes 3 and 4, and the request data
	      // starts at byte 5; for example, bytes 0x01 and 0x02 give a length of 258.
	      int len=(((data[3] & 0xFF) << 8) | (data[4] & 0xFF));
	      byte[] requestData = new byte[len];
	      System.arraycopy(data,5,requestData,0,requestData.length);
	      
	      // Channel 0 is the control channel: the challenge is hashed with MD5 together with the
	      // connection's token bytes, and the reply keeps channel 0.
	      if(data[1] == 0)
	      {
	        if(null != accessToken)
	        {
	          at = accessToken;
	          rsp = at.encode(AccessToken.MD5_ALGORITHM, requestData, null);
					
	          dataLen = rsp.length;
	        }
	      }
	      else
	      {
	        channel = data[1];
	        h = (MessageHandler)channels.get(new Character((char)channel));
	        if(null != h)
	        {
	          if(null != accessToken)
	          {
	          	// For any other channel, the handler's description for that channel becomes a UTF
	          	// token. It is RC2-encrypted with the first 16 bytes of the connection token as
	          	// key and the challenge as IV.
	          	at = new AccessToken(h.describe(channel), AccessToken.TYPE_UTF);
	            rsp = at.encode(AccessToken.RC2_TRANSFORM, requestData, accessToken);
	            if(rsp != null)
	              dataLen = rsp.length;
	          }
	        }
	        data[1] = 0;
	      }		
	      // Reply layout: byte 0 is 7, byte 1 the channel, byte 2 the token type (0 when no token
	      // was used), bytes 3 and 4 the big-endian length, then the encoded bytes. With no token
	      // or handler, a bare 5-byte reply is still sent.
	      byte[] packet_data = new byte[dataLen + 5];
	      packet_data[0] = 7;
	      packet_data[1] = channel;
				
	      if(null != at)
	        packet_data[2] = at.getType();
	      else
	        packet_data[2] = 0;

	      packet_data[3] = (byte)((dataLen >> 8) & 0xFF);
	      packet_data[4] = (byte)(dataLen & 0xFF);
	      if(dataLen > 0)
	        System.arraycopy(rsp,0,packet_data,5,dataLen);
	      writer.enqueueData(PDU_CONTROL, (byte)0, packet_data);
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	    }
	  }

	  private void handleControlStatus(byte[] data) 
	  {
	    MessageHandler h = null;
	    
	    // A status for channel 0 settles the open request: 0 marks the connection opened and any
	    // other value marks it unknown. setState then wakes the thread blocked in
	    // openControlChannel.
	    if(data[1] == 0)
	    {
	      status = data[2];
	      if(status == 0)
	        setState(STATE_OPENED);
	      else
	        setState(STATE_UNKNOWN);
	    }
	    else
	    {
	      byte[] stat_data = null;	
	      
	      // Bytes after the first three go to the handler as status data, or null when there are
	      // none; a non-zero status code also drops the channel once it has been dispatched.
	      int len = data.length - 3;
	      if(len != 0)
	      {
	        stat_data = new byte[len];
	        System.arraycopy(data,3,stat_data,0,len);
	      }
	      h = (MessageHandler)channels.get(new Character((char)data[1]));
	      if(h != null)
	        h.dispatch(data[2],stat_data);
	      if(data[2] != 0)
	        channels.remove(new Character((char)data[1]));
	    }
	  }

	  public void run()
	  {
	    byte[] data = null;
	    try
	    {
	      while (true)
	      {
	        Frame2 f = reader.takePacket();
	        // Checked after takePacket returns, so stop ends the loop once the reader is woken; a
	        // null frame ends it too.
	        if (running == false)
	          break;
	        if(f == null) {
	          break;
	        }
	        try
	        {
	         
	          if(f.getType() == PDU_CONTROL)
	          {
	            data = f.getPayload();
	            
	            switch(data[0])
	            {
	              case 6:
	                handleControlRequest(data);
	                break;
	              case 1:
	                handleControlStatus(data);
	                break;
	              default:
	                System.out.println("STConnection: Unknown Control PDU received.");
	                break;
	            }
	          }
	          else
	          {
	            MessageHandler mh = (MessageHandler)channels.get(new Character((char)f.getType()));
	            if(mh != null)
	              mh.process(f.getPayload());
	          }
	        }
	        catch(Exception e)
	        {
	          // The inner catch keeps the loop alive after one bad frame; an exception from
	          // takePacket reaches the outer catch instead.
	          System.out.println("STConnection.run() " + e.getMessage());
	          e.printStackTrace();			
	        }
	      }
	    }
	    catch(Exception e)
	    {
	      if (true == running)
	        e.printStackTrace();
	      return;
	    }
	    finally
	    {
	      // Tell every channel that the connection closed, then mark it stopped
	      Hashtable newChannels = null;
	      synchronized(channels)
	      {
	      	newChannels = (Hashtable)channels.clone();
	      }

	      Enumeration enu = newChannels.elements();
	      while(enu.hasMoreElements())
	      {
	        MessageHandler mh = (MessageHandler)enu.nextElement();
	        mh.handle((byte) 1);
	      }
	      // Runs on every exit path, including the early return in the outer catch, so a blocked
	      // openControlChannel is woken.
	      markStopped();
	    }
	  }

	  protected byte nextChannelId()
	  {
	    // Returns the current id and then advances it; the constructor starts it at 1, and the
	    // byte wraps from 127 to -128.
	    return(nextChannel++);
	  }

	  public void closeChannel(byte channel, byte[] data) throws Exception
	  {
	    byte pd[] = null;
	    // Close request: byte 0 is 4, byte 1 the channel, then the caller's data. The channel is
	    // removed after queuing, so later frames for it are dropped by run.
	    pd = new byte[2 + data.length];
	    pd[0] = 4;
	    pd[1] = channel;
	    System.arraycopy(data,0,pd,2,data.length);
	    writer.enqueueData(PDU_CONTROL, (byte)0, pd);
	    channels.remove(new Character((char)channel));
	  }

	  public byte openChannel(MessageHandler h, byte sameService, byte sameEncode, byte[] data) throws Exception
	  {
	    byte[] pd = null;
	    // The id is the caller's sameService value, not one taken from nextChannelId. The handler
	    // is registered before the request is queued, so a quick reply finds it.
	    byte channel = sameService;	
	    
	    pd = new byte[3 + data.length];
	    channels.put(new Character((char) channel),h);

	    pd[0] = 0;
	    pd[1] = channel;
	    pd[2] = sameEncode;
	    System.arraycopy(data,0,pd,3,data.length);
	    writer.enqueueData(PDU_CONTROL, (byte)0, pd);

	    return channel;
	  }

	  public synchronized void openControlChannel(String userID, String realm, AccessToken accessToken) throws ConnectionConfigException, ProtocolException, Exception
	  {
	    ByteArrayOutputStream outbaos;
	    DataOutputStream dout;
	    
	    this.accessToken = accessToken;
	    status = STATUS_PENDING;

	    outbaos = new ByteArrayOutputStream();
	    dout = new DataOutputStream(outbaos);
			
	    byte[] open_data = null;
	    try
	    {
	        // The first six bytes are placeholders. After the rest is written, bytes 3 and 4 get
	        // the length of everything after byte 4: 20 bytes in all give length 15, written as
	        // 0x00 and 0x0F.
	        dout.writeByte(0);
	        dout.writeByte(0);
	        dout.writeByte(0);
	        dout.writeByte(0);
	        dout.writeByte(0);
	        dout.writeByte(0);
	        if(userID != null)
	          dout.writeUTF(userID);
	        
	        // The token must be non-null; its type byte follows the user id, and each UTF field
	        // carries a 2-byte length prefix.
	        dout.writeByte(this.accessToken.getType());
	        dout.writeUTF(VERSION);
	        if(realm != null)
	          dout.writeUTF(realm);
	        
	        open_data = outbaos.toByteArray();

	        int len = open_data.length - 5;
	        open_data[3] = (byte)(len >> 8);
	        open_data[4] = (byte)(len);
	    }
	    catch(IOException e)
	    {
	        e.printStackTrace();
	        throw new Exception("Failure occured while creating Open Protocol Request PDU.");
	    }

	    writer.enqueueData(SametimeConnection.PDU_CONTROL,(byte)0,open_data);

	    try
	    {
	        // A status byte of 3 keeps waiting. Other values not leading to the opened state are
	        // mapped: 4 to an authentication failure, 2 to a resource failure, 6 to too many
	        // users, and anything else, including 5 set by markStopped, to a generic exception.
	        while(status == STATUS_PENDING)
	          this.wait();
	        if(getState() != SametimeConnection.STATE_OPENED)
	        {
	        	System.out.println("STConnection: ERROR: Failed to create Control Connection!!!");
	        	if(status == STATUS_AUTH_FAILED)
	        	{
	        		System.out.println("STConnection: ERROR: Authentication failure!");
	        	   throw new ProtocolException("Authentication failed");
	        	}
	        	else if(status == STATUS_NO_RESOURCES)
	        	{
	        		System.out.println("STConnection: ERROR: Resource failure!");
	        	   throw new ConnectionConfigException("No Server resources");
	        	}
					
	        	else if(status == 6)
	        	{
	        		System.out.println("STConnection: ERROR: Too many users!");
	        	   throw new ConnectionFailedException("Too Many Users");	           
	        	}
	        	else
	        	{
	        		System.out.println("STConnection: ERROR: Unknown failure creating control channel!");
	        	   throw new Exception("Protocol failure creating control channel");
	        	}
	        }
	     }
	     catch(InterruptedException e)
	     {
	       e.printStackTrace();
	       throw new Exception("Failure occured while waiting for Control Protocol to be opened.");
	     }
	     catch(IllegalMonitorStateException e)
	     {
	        e.printStackTrace();
	        throw new Exception("Failure occured while waiting for Control Protocol to be opened.");
	     }
	  }

	  public void setWriter(PacketHandler writer)
	  {
	    this.writer = writer;
	  }

	  public void setReader(PacketHandler reader)
	  {
	    this.reader = reader;
	  }

	  public void stop()
	  {
	    running = false;
	    // Waking the reader's waiters lets the connection thread leave takePacket and see the
	    // cleared flag.
	    reader.setRunning(false);
	    reader.wakeWaiters();
	  }

	  public void markStopped()
	  {
	    running = false;
	    synchronized(this)
	    {
	      // Turns an open request still pending into STATUS_CLOSED so openControlChannel stops
	      // waiting.
	      if(status == STATUS_PENDING)
	        status = STATUS_CLOSED;
	      notifyAll();
	    }
	  }

	  public void start()
	  {
	     running = true;
	     // The new thread executes run until stopped or the reader runs out of frames.
	     thread = new Thread(this, "Connection Thread");
	     thread.start();
	  }

	  public SametimeConnection()
	  {
	    nextChannel = 1;
	    thread = null;
	    running = false;
	    accessToken = null;
	    writer = null;
	    reader = null;
	    channels = new Hashtable();
	    status = STATUS_PENDING;
	    proxyHost = null;
	    proxyPort = -1;
	    host = null;
	    port = -1;
	    listener = null;
	  }
}
