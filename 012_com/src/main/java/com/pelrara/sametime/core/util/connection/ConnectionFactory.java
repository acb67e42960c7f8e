package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.throwable.ThrowableReporter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tries candidate connections one at a time on its own thread and reports the first that
 * initializes, or a failure, to the listener.
 */
public class ConnectionFactory implements Runnable 
{
	private static final String THREAD_NAME = "Alex's connection factory thread, LTD. ";
	private static int c_threadCount = 0;

	private Connection[] m_connectionsToTry;
	private ConnectionListener m_listener;
	private String m_host;
	private boolean m_isConnecting = false;
	private ConnectionInitializer m_initializer = null;
	private boolean m_canceled = false;
    private byte[] m_initialMsg = null;

    private byte[] m_initialNgFormatMsg = null;
        // use this if establishing a NG format connection (e.g. for IPv6)

        private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

        
	/**
	 *
	 * @param connectionsToTry The connections to try in order, connecting with the first one that initializes
	 */
	public void connect(Connection[] connectionsToTry, String host, byte[] initialMsg, byte[] initialNgFormatMsg,
			ConnectionListener listener)
	{
		// Only one connect may be in progress per factory. m_isConnecting stays true if run() ends
		// in a Throwable.
		Debug.stAssert(!m_isConnecting);
        m_host = host;
		m_listener = listener;

		m_connectionsToTry = connectionsToTry;
        m_initialMsg = initialMsg;
        m_initialNgFormatMsg = initialNgFormatMsg;

		Thread thread = new Thread(this, THREAD_NAME + ++c_threadCount);
		thread.start();
	}

	public synchronized void cancelConnect()
	{
		m_canceled = true;
        if(m_logger.isLoggable(Level.FINER))
      		m_logger.logp(Level.FINER, getClass().getName(), "cancelConnect", "ConnectionFactory: canceling connect request");
		try
		{
			// m_initializer is null before the first attempt and between attempts, so a
			// NullPointerException here is expected and ignored.
			m_initializer.stopInitializerThread();
		}
		catch (NullPointerException e)
		{
			// trying to stop an already stopped or uninitialized Initializer is
			// legal
		}
	}

	public void run() 
	{
        try
        {
            m_isConnecting = true;

            Connection connectionToUse = null;

            Debug.stAssert(m_connectionsToTry != null);
            Debug.stAssert(m_listener != null);

            synchronized (this)
            {
                // Clears any cancel from an earlier run. A cancel issued before this line is
                // therefore lost.
                m_canceled = false;
            }

            // try each connection in order until one initializes or we're canceled
            for (int i = 0; i < m_connectionsToTry.length && !m_canceled; ++i) 
            {

                if(m_logger.isLoggable(Level.FINEST))
                  m_logger.logp(Level.FINEST, getClass().getName(),"run", "ConnectionFactory: Trying connection " + m_connectionsToTry[i]);

                try
                {
                    // this will throw an exception unless it makes the connection
                    m_initializer = new ConnectionInitializer(m_connectionsToTry[i], m_host, m_initialMsg, m_initialNgFormatMsg);
                    m_initializer.initialize();
                    connectionToUse = m_connectionsToTry[i];
                    break;
                }
                catch (IOException e)
                {
                    // The next candidate is tried. Any exception other than IOException ends the
                    // whole run through the outer catch, and the listener then gets neither
                    // callback.
                    connectionToUse = null;
                    // go ahead and try next one.
                }
            }

            m_initializer = null;
            if (connectionToUse != null)
            {
                if(m_logger.isLoggable(Level.FINER))
                    m_logger.logp(Level.FINER, getClass().getName(), "run", "ConnectionFactory: Connection initialized:\n" + connectionToUse);
                // we've found a connection that works
                m_listener.onConnected(connectionToUse);
                // Listeners are installed after onConnected. Setting the data listener releases a
                // receiver thread that may already be waiting in Connection.onReceive with data.
                connectionToUse.setClosedListener(m_listener);
                connectionToUse.setDataListener(m_listener);
            }
            else
            {
                // we must have been canceled, or all of them failed to connect
                m_listener.onConnectFailed();
            }

            m_isConnecting = false;
        }
        catch (Throwable t)
        {
            m_logger.logp(Level.WARNING, getClass().getName(), "run", "Exception on ConnectionFactory: ", t);
            ThrowableReporter.getInstance().caughtThrowable(t);
        }
	}
    
    public void setConnectionsToTry (Connection[] connections)
    {
        m_connectionsToTry = connections;    
    }
    
    public Connection[] getConnectionsToTry ()
    {
        return m_connectionsToTry;
    }
}
