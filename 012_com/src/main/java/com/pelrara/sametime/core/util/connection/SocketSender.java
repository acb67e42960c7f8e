package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.PriorityQueue;
import com.pelrara.sametime.core.util.StaticProps;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message writer into the socket.
 */
class SocketSender extends Sender
{
    private Socket                  m_socket = null ;
    private OutputStream            m_outStream = null ;
    protected String                m_sessionName = null;
    protected boolean               m_skipTempSocketTest = false;

    private Logger m_logger = Logger.getLogger("stjavatk.SocketSender");

    private final String lineSeparator = System.getProperty("line.separator");

    /**
     * @param socket the socket to send to
     */
    protected SocketSender( Socket socket ) throws IOException
    {
        super();
        // Replaces the queue made by the Sender constructor. It keeps fifteen levels and adds the
        // configured size from StaticProps.
        m_queue = new PriorityQueue(15, StaticProps.m_socketSenderQueueSize) ;
        m_socket = socket;
        // Obtained once here. An IOException fails construction before any thread exists.
        m_outStream = m_socket.getOutputStream();
    }

    /**
     * Initialization lifecycle method. THIS IS NOT the ctor of the
     * Sender. Initialization may fail, and we *must* know at the time that
     * Sender is actually initiated (e.g., we don't want the Sender()
     * returning, but then wait until the Sender is first activated to find
     * out that it's broken. So we can get a IOException now --- that tells
     * the caller that it's not really a good idea to start that wire
     * connection up ...)
     * <p>
     * <b>Do not create the thread itself in the initialize() method --- it's
     * overkill (you safely can!) & may be evil. The startSender() method
     * provides the infrastructure for creating and setting up the
     * thread: overriding methods should then take place at this point.</b>
     */
    protected void initialize()
    {
    }

    /**
     * Close the socket when we are finished.
     */
    protected void cleanup()
    {
        try
        {
            if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, this.getClass().getName(),
                              "cleanup",
                              "SocketSender: Closing socket");

            // Closing the socket also closes the output stream taken in the constructor.
            m_socket.close();
        }
        catch (IOException e)
        {
            if (m_logger.isLoggable(Level.FINER))
            {
                m_logger.logp(Level.FINER, this.getClass().getName(),
                              "cleanup",
                              "vpSender run: couldn't close socket: " +
                              e.getLocalizedMessage(), e );
            }
        }
    }

    /**
     * Writes the bytes to the socket's output stream, unless the
     * socket is already closed.
     */
    protected void send( byte[] message ) throws IOException
    {
        if (StaticProps.m_statisticsTraceEnabled)
        {
            CoreStatistics.socketSenderQueueGet();
        }

        try
        {
            if ( m_logger.isLoggable(Level.FINEST))
            {
                // Built only at FINEST, because it formats the whole message as text.
                StringBuffer buf = new StringBuffer();
                buf.append(lineSeparator).append(lineSeparator);
                buf.append("BEGIN OUTGOING SocketSender encrypted message chunk").append(lineSeparator);
                buf.append("byte[] chunk size [" + message.length + "]").append(lineSeparator);
                buf.append(TkLogger.formatBytes(message)).append(lineSeparator);
                buf.append("END OUTGOING SocketSender encrypted message chunk").append(lineSeparator);
                m_logger.finest(buf.toString());
            }
            
            // On a closed socket the message is dropped without error, so flush still reports
            // success.
            if (!m_socket.isClosed())
            {
                m_outStream.write( message );
                m_outStream.flush();
            }
            else
            {
                if ( m_logger.isLoggable(Level.FINEST))
                    m_logger.logp(Level.FINEST, this.getClass().getName(),
                                  "send",
                                  "SocketSender.send: Socket closed.") ;
            }
        }
        catch (Throwable t)
        {
            // Any failure, including unchecked ones, becomes a single IOException. The flush and
            // keep-alive code then stop the sender in the same way.
            if ( m_logger.isLoggable(Level.FINEST))
                m_logger.logp(Level.FINEST, this.getClass().getName(),
                              "send",
                              "SocketSender.send: ", t) ;

            // If we're shutting down this happens a lot - just tell the caller
            // we were unable to do what we wanted
            throw new IOException("Socket closed");
        }
    }

    /**
    * @return
    * {@code true}   packet sent
    * {@code false}  packet not sent
    */
    protected boolean sendKeepAlive()
    {
        /*
         * On Linux and Mac clients, a temporary socket to the server is opened
         * first to find out whether the main connection is broken
         */
        if ((StaticProps.m_bLinuxOS || 
             StaticProps.m_bMacOS || 
             StaticProps.m_bMacOSX) &&
            !(STSessionHelperMgr.getInstance().getSTSessionHelper(m_sessionName).isServerApp())  &&
           (!m_skipTempSocketTest))
        {
            try
            {
                // Makes a fresh connect to the same peer address and port and closes it at once.
                // Only whether the connect succeeds matters.
                Socket tmpSocket = new Socket( m_socket.getInetAddress(), m_socket.getPort() );
                tmpSocket.close();
            }
            catch (Exception e)
            {
                if ( m_logger.isLoggable(Level.WARNING))
                    m_logger.log(Level.WARNING, e.getLocalizedMessage(), e );

                // Returns before any keep-alive bytes are written, which stops the sender.
                return false;
            }
        }
        // Reached when the probe succeeds or does not apply to this platform or session.
        return super.sendKeepAlive();
    }


    protected void setSessionName(String name)
    {
        m_sessionName = name;
    }


    protected void skipTempSocketTest()
    {
        // Once set, this stays set for the life of the sender.
        m_skipTempSocketTest = true;
    }

    
    /* (non-Javadoc)
     * @see com.pelrara.sametime.core.util.connection.Sender#queueMessage(byte[], byte)
     */
    public void queueMessage(byte[] message, byte priority)
    {
        // Counts the put before the message is queued; send counts the matching get.
        if (StaticProps.m_statisticsTraceEnabled)
        {
            CoreStatistics.socketSenderQueuePut();
        }

        super.queueMessage(message,priority);
    }
}
