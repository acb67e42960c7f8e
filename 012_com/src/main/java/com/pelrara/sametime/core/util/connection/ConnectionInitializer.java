package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.throwable.ThrowableReporter;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one connection's handshake on a helper thread, bounded by the connection timeout. It also
 * listens for the connection closing during setup.
 */
class ConnectionInitializer 
  implements Runnable, ClosedListener
{
   private static final String THREAD_NAME = "Lil' Sam's connection initializer. ";
   private static final int CONNECTION_POLLS_SLEEP = 250;
   private static final int PAUSE_CHECK_SLEEP = 250;

	private static int s_threadCount;
	private Connection m_connection;
	private String m_host;
	private Exception m_initializationException;
	private boolean m_connectionClosed = false;

    private byte[] m_initialMsg = null;
    private byte[] m_initialNgFormatMsg = null;  // use this if establishing a NG format connection (e.g. for IPv6)

   private volatile boolean m_threadStopped = false;
   private volatile boolean m_timerPaused=false;

   String       m_proxyHost = null;
   String       m_proxyPort = null;


    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

	ConnectionInitializer(Connection connection, String host, byte[] initialMsg, byte[] initialNgFormatMsg)
	{
		m_host = host;
		m_connection = connection;
        m_initialMsg = initialMsg;
        m_initialNgFormatMsg = initialNgFormatMsg;
	}

	/**
	 * Blocks until the connection is ready or the timeout ends. On failure it closes the
	 * connection and throws an IOException, which wraps a non-IO cause or reads "Timed out" when
	 * there was no exception.
	 */
	protected void initialize()
		throws IOException
	{
		m_initializationException = null;
		m_connection.setClosedListener(this);
		Thread thread = new Thread(this, THREAD_NAME + ++s_threadCount);

        // All initializations in the VM are serialized on one lock, so that the SOCKS system
        // properties saved here are restored before another attempt reads them.
        synchronized (VMLock.getLocker())
        {
          saveSystemProxySettings();

          thread.start();
          // A timeout of 0 waits with no limit.
          join(thread, m_connection.getTimeout());

          if (thread.isAlive())
          {
            // the initializer thread did not finish in time, tell it to stop
             m_threadStopped = true;
          }

          restoreSystemProxySettings();
        }

		if (!m_connection.isReady())
		{
     		// set to null so we know for sure that onConnectionClosed() does
     		// not get called on this listener.
			m_connection.setClosedListener(null);
			m_connection.close();
		    if(m_logger.isLoggable(Level.FINEST))
		    {
				if (m_connectionClosed)
		        	m_logger.logp(Level.FINEST, getClass().getName(), "initialize", "Connection failed");
                else
		        	m_logger.logp(Level.FINEST, getClass().getName(), "initialize", "Connection timed out");
			}

         IOException ioe = null;
         if (m_initializationException != null)
         {
            if (m_initializationException instanceof IOException)
            {
               ioe = (IOException)m_initializationException;
            }
            else
            {
	           if(m_logger.isLoggable(Level.FINER))
	           		m_logger.logp(Level.FINER, getClass().getName(), "initialize", this + "Exception during initialization ", m_initializationException);
               ioe = new IOException("Exception during initialization.");
            }
         }
         else
         {
            ioe = new IOException("Timed out");
         }

         throw ioe;
		}
	}

  public void run()
  {
     try
    {
    try
    {
     m_connection.resetState();
        m_connection.initializeConnection(m_host, this);
    }
    catch (Exception e)
    {
      m_initializationException = e;
      // Marks the failure as a closed connection rather than a timeout, which changes the log
      // message in initialize().
      m_connectionClosed = true;
      return;
    }

    synchronized (this)
    {
        // now wait for the subclass to get set up, if it needs to
        while (!m_connection.isReadyForInitialSend() && !m_threadStopped)
        {
          try
          {
            // Polls every 250 ms. stopInitializerThread also ends the wait early through
            // notifyAll.
            wait(250);
          }
          catch (InterruptedException e)
          {
            // ignore
          }
        }

        if (!m_threadStopped)
        {
                boolean useNgFormat = false;
                if (m_connection.getConnectionInfo() != null)
                    useNgFormat = m_connection.getConnectionInfo().useNgIpFormat();

                // send the handshake in the format the connection asks for
                if (!useNgFormat && m_initialMsg != null)
                {
                    if(m_logger.isLoggable(Level.FINEST))
                        m_logger.finest("Sending handshake message in old, IPv4 compatible format.");
                    m_connection.sendMessage(m_initialMsg, (byte)0);
                }
                else if (useNgFormat && m_initialNgFormatMsg != null)
                {
                    if(m_logger.isLoggable(Level.FINEST))
                        m_logger.finest("Sending handshake message in new generation IPv6 compatible format.");
                    m_connection.sendMessage(m_initialNgFormatMsg, (byte)0);
                }
        }

        // now wait for the receiver to report in
        while (!m_connection.isReady() && !m_threadStopped)
        {
          try
          {
            wait(250);
          }
          catch (InterruptedException e)
          {
            // ignore
          }
        }

        // mark the initializer thread as done
        m_threadStopped = true;
        }
      }
      catch (Throwable t)
      {
        m_logger.logp(Level.WARNING, getClass().getName(), "run", "Exception on ConnectionInitializer: ", t);
        ThrowableReporter.getInstance().caughtThrowable(t);
      }
    }

  synchronized void stopInitializerThread()
  {
    m_threadStopped = true;
    this.notifyAll();
  }

  /**
   * Waits in 250 ms steps. For example, a 1000 ms timeout gives at most 4 steps, and a timeout
   * that is not a multiple rounds up to the next step. Time spent while pause is in effect
   * does not count against the timeout.
   */
  protected void join(Thread thread, long timeout)
  {
    boolean infinite = (timeout == 0); //infinite

    // there's a small chance we'll pause while we're joining but before we
    // start sleeping in other methods.  This while catches that case and enures
    // that this.join doesn't return until thread is NOT alive.
    while ( (infinite || (timeout > 0)) && (thread.isAlive()) )
    {
        try
        {
           thread.join(PAUSE_CHECK_SLEEP);
        }
        catch (InterruptedException e)
        {
        }
        timeout -= PAUSE_CHECK_SLEEP;
        while (m_timerPaused && thread.isAlive())
        {
            try
            {
                Thread.sleep(PAUSE_CHECK_SLEEP);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
  }

    void pause()
    {
        m_timerPaused=true;
    }

    void resume()
    {
        m_timerPaused=false;
    }

    /**
     * A close during setup stops the waits at once, so initialize() fails without running to the
     * full timeout.
     */
    public synchronized void onConnectionClosed(int errorCode, Connection connection)
    {
        m_connectionClosed = true;
        stopInitializerThread();
    }

   protected void saveSystemProxySettings()
   {
      // remember any socks proxy settings, they are restored when we exit
      try
      {
         Properties props = System.getProperties();
         m_proxyHost = (String)props.get("socksProxyHost");
         m_proxyPort = (String)props.get("socksProxyPort");
      }
      catch (Exception e)
      {
		    if (m_logger.isLoggable(Level.FINER))
		    {
                m_logger.logp(Level.FINER, getClass().getName(), "saveSystemProxySettings", "Failed to get system propeties");
		    }
      }
   }

  protected void restoreSystemProxySettings()
  {
    // A proxy host that was unset before is not removed afterwards. Only values that existed are
    // written back.
    if (m_proxyHost != null)
    {
      Properties props = System.getProperties();
      props.put("socksProxyHost", m_proxyHost);
      if (m_proxyPort != null)
      {
        props.put("socksProxyPort", m_proxyPort);
      }
      System.setProperties(props);
      m_proxyHost = null;
    }
  }
}
