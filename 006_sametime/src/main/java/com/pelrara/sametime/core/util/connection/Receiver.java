package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;

/**
 * Reads messages on its own thread and passes each one to the connection. This goes on until
 * stopped, or until any throwable ends the loop.
 */
abstract class Receiver
    implements Runnable
{

    private Connection connection;
    private int bufferSize;
    private int bytesRead;
    private byte buffer[];
    private static int threadCount = 0;
    private Thread thread;
    private boolean stopped;

    protected abstract void receive(byte data[])
        throws IOException;

    /**
     * Sizes the read: later loop passes hand receive a fresh array of this size.
     */
    protected void setBytesToReceive(int size)
    {
        buffer = new byte[size];
        bufferSize = size;
        bytesRead = 0;
    }

    public void run()
    {
        Debug.println("Receiver: run started");
        try
        {
            // Checked once per message. Stopping takes effect only after the current receive
            // returns, or after interruptReading makes it throw.
            while(!stopped)
            {
                receive(buffer);
                if(Debug.isDebugLevel(8))
                {
                    String text = new String(buffer);
                    Debug.printlnT(2, "Data Received: " + text);
                }
                connection.onReceive(buffer);
            }
        }
        catch(Throwable throwable)
        {
            // An exception, including one caused by interruptReading, ends the loop and falls
            // through to shutdown.
            Debug.printException(4, "Exception on Receiver: ", throwable);
        }
        shutdown();
        thread = null;
        Debug.println("Receiver: run exiting.");
    }

    protected abstract void interruptReading();

    protected abstract void cleanup();

    public void startReceiver()
        throws IOException
    {
        Debug.stAssert(thread == null);
        // A second start while a thread exists is ignored.
        if(thread != null)
        {
            return;
        } else
        {
            thread = new Thread(this, "Aunt Zelma's VP Listener " + ++threadCount);
            // Runs on the caller's thread before the thread starts, so an IOException here reaches
            // the caller and the thread is never started.
            initialize();
            thread.start();
            return;
        }
    }

    void stopReceiver()
    {
        if(stopped)
        {
            return;
        } else
        {
            // Set before interrupting, so the loop exits when the blocked read returns.
            stopped = true;
            interruptReading();
            bufferSize = 1;
            bytesRead = 0;
            buffer = new byte[bufferSize];
            return;
        }
    }

    protected Receiver(Connection connection)
        throws IOException
    {
        this.connection = null;
        stopped = false;
        thread = null;
        this.connection = connection;
        bufferSize = 1;
        bytesRead = 0;
        buffer = new byte[bufferSize];
    }

    protected abstract void initialize()
        throws IOException;

    protected void shutdown()
    {
        // Clearing connection below makes this run at most once. The connection hears of the stop
        // before cleanup runs.
        if(connection == null)
        {
            return;
        } else
        {
            connection.onReceiverStopped();
            cleanup();
            connection = null;
            return;
        }
    }
}
