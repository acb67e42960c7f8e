package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.IOException;

/**
* The TunnelSocket creates an open tunnel connection to the ST server using
* the underlying tunnel connection transport types.
* <br>
* @see TunnelConnection
* @see DirectConnection
*/
public class TunnelSocket
{
    // diagnostics
    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("TunnelSocket");

    // tunnel connection listener
    private TunnelConnectionListener listener = null;

    /**
    * Default constructor.
    */
    public TunnelSocket()
    {
        this(null);
    }

    /**
    * Constructor with a tunnel connection listener.
    *
    * @param listener the tunnel connection listener.
    */
    public TunnelSocket(TunnelConnectionListener listener)
    {
        this.listener = listener;
    }

    /**
    * Opens the first tunnel connection successfully created using the array
    * of TunnelConnection objects.
    *
    * @param list an array of uninitialized TunnelConnection objects.
    * @return an opened TunnelConnection or <P>null<P> if none can be opened.
    */
    public TunnelConnection open(TunnelConnection[] list)
    {
        TunnelConnection socket = null;

        // Entries are tried in array order, and the loop ends at the first one that opens. An
        // empty array returns null. Every element must be non-null, because it is dereferenced
        // before the try.
        for (int i = 0; (i < list.length) && (socket == null); i += 1)
        {
            diagnostics.traceOutput("open: preparing " +
                list[i] + " (" + list[i].typeName() + ") ; " +
                "timeout " + list[i].timeout());

            if (listener != null)
            {
                listener.prepare(list[i]);
            }

            // open tunnel conenction

            try
            {
                // connection type specific initialization

                (new Initializer()).initialize(list[i]);

                diagnostics.traceOutput("open: connection opened");

                if (listener != null)
                {
                    listener.opened(list[i]);
                }

                // wrap the connection for tracing at high log levels
                if (STDiagnostics.getLogLevel() >= 5)
                {
                    // Only the returned value is wrapped. The listener's prepare, opened and error
                    // callbacks always receive the unwrapped entry.
                    socket = new TunnelConnectionWrapper(list[i]);
                }
                else
                {
                    socket = list[i];
                }
            }
            catch (Exception e)
            {
                // A failed entry is reported and skipped, never rethrown, so the caller sees
                // failure only as a null result.
                diagnostics.traceOutput("open: connection exception: " +
                    e.getLocalizedMessage());

                if (listener != null)
                {
                    listener.error(list[i], e);
                }
            }
        }

        if (socket == null)
        {
            // unable to connection using the list of TunnelConnection objects.

            diagnostics.traceOutput("open: all connections failed");
        }

        return socket;
    }

    /**
    * This class initializes TunnelConnection objects in its own thread
    * limiting the length of time allowed to initialize the connection the
    * the connection's specified timeout.
    */
    private class Initializer implements Runnable
    {
        private TunnelConnection tunnel = null;
        private boolean stopped = false;
        private Exception error = null;

        /**
        * Initialize an uninitialized tunnel connection.
        *
        * @param socket a tunnel connection to intialize.
        * @exception Exception is thrown on errors and timeout.
        */
        void initialize(TunnelConnection socket) throws Exception
        {
            tunnel = socket;

            // start initializer thread

            (new Thread(this, this.getClass().getSimpleName())).start();

            // wait for thread to exit

            synchronized (this)
            {
                try
                {
                    // The opener thread may already have finished and called notify before this
                    // block was entered. Checking stopped first keeps that early notify from being
                    // missed, which would mean waiting out the full timeout.
                    if (stopped == false)
                    {
                        // Object.wait(0) has no time limit, so a timeout of 0 waits until open()
                        // returns.
                        wait(tunnel.timeout());
                    }
                }
                catch (InterruptedException e)
                {
                    // make sure we throw the InterruptedException

                    error = e;
                }

                // On timeout the opener thread is left running, and whatever open() later does or
                // throws is not reported to the caller.
                if (stopped == false)
                {
                    stopped = true;

                    // signal connection timeout error

                    error = new IOException("connection timeout: " + tunnel.timeout() + "ms");
                }

                if (error != null)
                {
                    // throw the exception caught in this class

                    throw error;
                }
            }
        }

        /**
        * Initialize the tunnel connection.  This method is run in the
        * its own thread.
        */
        public void run()
        {
            try
            {
                // connection type specific initialization

                tunnel.open();
            }
            catch (Exception e)
            {
                // save the exception for the initialize() method to throw

                error = e;
            }

            // signal the thread blocked in the initialize() method to
            // continue running.

            synchronized (this)
            {
                // error is written before this block. Taking the same lock makes it visible to
                // initialize(), which reads it only after seeing stopped.
                stopped = true;
                notify();
            }
        }
    }
}
