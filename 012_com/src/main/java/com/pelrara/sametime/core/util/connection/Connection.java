package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for one transport link. A Sender queues outgoing messages and a Receiver reports incoming
 * data through onReceive and its own end through onReceiverStopped, which notifies the
 * ClosedListener once.
 */
public abstract class Connection
{
   protected DataListener    m_dataListener;
   protected ClosedListener  m_closedListener;
   protected Receiver        m_receiver;
   protected Sender          m_sender;
  boolean m_closeRequested = false;
  int     m_closeReason    = 0;
   long      m_timeout;
  private boolean           m_isReady         = false;
  private boolean           m_isStopped       = false;
  private String            m_host            = null;
  protected String          m_sessionName     = null;
   private Logger            m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");
  private static final int  PAUSE_CHECK_CLOSED = 250;

   protected Connection ( long timeout )
   {
      m_timeout = timeout;
   }

  protected abstract void initializeConnection(String hostName, ConnectionInitializer initializer) throws IOException;

  protected boolean isReady()
  {
    return m_isReady;
  }

  public abstract ConnectionInfo getConnectionInfo();

  protected boolean isReadyForInitialSend()
  {
    return m_sender != null && m_receiver != null;
  }

  public InetAddress getLocalAddress()
  {
     try
     {
        return UtilLibrary.getAddressForLocalHost();
     }
     catch (Exception e)
     {
        return null;
     }
  }

   public long getTimeout()
   {
      return m_timeout;
   }

  public String getHost()
  {
    return m_host;
  }

  protected void setHost(String host)
  {
    m_host = host;
  }

  protected void setDataListener(DataListener listener)
  {
    synchronized (this)
    {
      m_dataListener = listener;
      // Wakes a receiver thread blocked in onReceive waiting for a listener, or lets it recheck
      // the stop flags when the listener is cleared.
      notifyAll();
    }
  }

  protected void setClosedListener(ClosedListener listener)
  {
    m_closedListener = listener;
  }

  protected DataListener getDataListener()
  {
    return m_dataListener;
  }

  protected ClosedListener getClosedListener()
  {
    return m_closedListener;
  }

  public void sendMessage(byte[] msg, byte msgType)
  {
    try
    {
      m_sender.queueMessage(msg, msgType);
    }
    catch (Exception e)
    {
        if(m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "sendMessage", "Connection: Unable to send message.", e);
    }
  }

   public void close()
   {
     // Set before the sender and receiver stop, so that onReceiverStopped reports the requested
     // reason instead of the error code.
     m_closeRequested = true;
      if (m_sender != null)
         m_sender.stopSender();
      if (m_receiver != null)
         m_receiver.stopReceiver();
      m_isStopped = true;

     // setting the DataListener to null will cause Connection.onReceive() to
     // stop waititng, if it was waiting for a valid DataListener
      setDataListener(null);
   }

  public void close(int closeReason)
  {
    // Stored before close() so that it is in place by the time the receiver reports that it has
    // stopped.
    m_closeReason = closeReason;
    close();
  }

   /**
    * Ask the Sender to send keep-alive messages
    */
   public void setKeepAliveParams(
      long keepAliveInterval, byte[] keepAliveMessage)
   {
      if (m_sender != null)
      {
         m_sender.setKeepAliveParams(keepAliveInterval, keepAliveMessage);
      }
   }

   public void setBytesToReceive( int numBytes )
   {
      if (m_receiver != null)
         m_receiver.setBytesToReceive(numBytes);
   }

  /**
   * @param data the message received
   */
  synchronized void onReceive(byte[] data)
  {
    // Marks the link ready on the first data received. ConnectionInitializer polls this flag to
    // decide that a handshake succeeded.
    m_isReady = true;

      // the data listener may not be set immediately, so wait until it's set, or m_closeRequested is true
       while (m_dataListener == null && !m_isStopped)
       {
       // The wait is capped at 250 ms so this flag is rechecked even when no notifyAll arrives.
       if (m_closeRequested)
    	   return;

        // wait until dataListener is set or we're told to close
         try
         {
            this.wait(PAUSE_CHECK_CLOSED);
         }
         catch (InterruptedException e)
         {
           // ignore
         }
       }

      if (m_dataListener != null)
         m_dataListener.onReceive(data, this);
  }

  /**
   * Tears down both directions, clears the listener to release any waiting onReceive, then reports
   * the close once. The request flag and reason are reset so a reused connection starts clean.
   */
  void onReceiverStopped()
  {
    if (m_sender != null)
    {
      m_sender.stopSender();
    }
    m_receiver = null;
    m_sender = null;
    m_isReady = false;
    m_isStopped = true;

    // stop any handlers waiting for this connection to be set on
    setDataListener(null);

    if (m_closedListener != null)
    {
      if(!m_closeRequested && m_logger.isLoggable(Level.WARNING))
        m_logger.logp(Level.WARNING, "Connection", "send", "The receiver was stopped because of an error.");
      // error code reported when the receiver stopped without a close request
      int closeReason = -2147483623;
      if(m_closeRequested)
      	closeReason = m_closeReason;
      m_closeReason = 0; //reset closeReason
      m_closeRequested = false; //reset closeRequest
      if (m_closedListener != null)
         m_closedListener.onConnectionClosed(closeReason, this);
    }
  }

   public String toString()
   {
      return getConnectionInfo().toString();
   }

    public void setSessionName(String sessionName)
    {
        m_sessionName = sessionName;
    }

  /**
   * @return whether TLS can be enabled on this connection; a plain connection cannot
   */
  public boolean tlsCapable()
  {
    return false;
  }

  /**
   * @return whether this connection runs over TLS
   */
  public boolean tlsEnabled()
  {
    return false;
  }

  /**
   * Switches the connection to TLS.
   * @return whether TLS was enabled; a connection that is not TLS capable returns false
   */
  public boolean enableTLS()
  {
    return false;
  }

  /**
   * use this to reset state before initialization is begun.
   */
  public void resetState()
  {
    m_isStopped = false;
    m_closeRequested = false;
  }
}
