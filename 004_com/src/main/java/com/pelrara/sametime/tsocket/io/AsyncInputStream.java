package com.pelrara.sametime.tsocket.io;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.IOException;
import java.io.InputStream;

/**
* The AsyncInputStream provides an asynchronous read from the buffered input
* stream.  Once a read is started, subsequent reads are not allowed until the
* current read has been completed successfully or with an error it is aborted.
*/
public class AsyncInputStream
{
    // diagnostics
    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("AsyncInputStream");
    private static final int LOG_LEVEL = 8;

    // constants
    private static final IOException ReadActiveException = new IOException("read already active");
    /**
     * These exception instances are shared by all streams, so their stack traces do not point at
     * the failing read.
     */
    private static final IOException EndOfStreamException = new IOException("end of stream");

    // input stream information
    private static int refCount = 0;
    private InputStream input = null;
    private AsyncInputStreamListener listener = null;

    // input stream control (synchronized)
    private boolean closed = false;
    private boolean active = false;

    // maintain buffer
    private byte[] buffer = null;

    /**
    * Constructor
    *
    * @param input the input stream to read.
    * @param listener the listener for events associated with this input stream.
    */
    public AsyncInputStream(InputStream input, AsyncInputStreamListener listener)
    {
        this.input = input;
        this.listener = listener;

        // create stream reader thread
        new Thread("AsyncInputStream."+ (++refCount)) {
            public void run() {
                // The reader thread starts in the constructor and runs until close() or the first
                // error.
                streamReader();
            }
        }.start();
    }

    /**
    * Closes the input stream.
    */
    public synchronized void close()
    {
        if (closed == false)
        {
            closed = true;

            // cause read to terminate

            buffer = null;
            active = false;
            // Wakes a reader blocked in wait() so it sees closed and exits.
            notify();
        }
    }

    /**
    * Returns true if the input stream is closed.
    *
    * @return true if the stream is closed.
    */
    public synchronized boolean isClosed()
    {
        return closed;
    }

    /**
    * Starts a read from the input stream into the buffer argument.  The
    * result is delivered to the listener once the read completes.
    *
    * @param buffer a byte array of size greater than zero.
    * @exception IOException is thrown if there is already a read active.
    */
    public synchronized void read(byte[] buffer) throws IOException
    {
        // check for a read already in progress

        diagnostics.traceOutput(LOG_LEVEL, "read: " + buffer.length + " byte buffer");

        if (isActive())
        {
            // Only one read may be outstanding. A second call before readComplete or readError
            // fails.
            throw ReadActiveException;
        }

        // save buffer information, activate reader, and wake-up

        setActive(true);

        this.buffer = buffer;

        // notify is sent while holding the lock, so the reader resumes only after buffer is set.
        notify();
    }

    /**
    * Sets the active attribute of the input stream.
    *
    * @param active true if the read should be active.
    */
    private synchronized void setActive(boolean active)
    {
        this.active = active;
    }

    /**
    * Returns true if a read is being performed.
    *
    * @return true if a read is active.
    */
    public synchronized boolean isActive()
    {
        return active;
    }

    /**
    * Reads from the stream and dispatches the read buffer to the listener
    * when a read is complete with an error or success.
    */
    private void streamReader()
    {
        while (isClosed() == false)
        {
            if (isActive() == false)
            {
                synchronized (this)
                {
                    // wait for a call to the read() method to awaken this
                    // thread if no read is active; the flags are checked again
                    // under the lock, so a read() that came after the check
                    // above is not missed

                    try
                    {
                        while ((active == false) && (closed == false))
                        {
                            wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        diagnostics.traceOutput(LOG_LEVEL, "streamReader: call readError(): " + e);

                        // An interrupt is reported like a read error and ends the reader.
                        listener.readError(e);
                        break;
                    }

                    if (isClosed() == true)
                    {
                        // stream closed externally

                        break;
                    }
                }
            }

            int bytesRead = 0;
            IOException error = null;
            // Copied to a local because close() may clear the field while the read is in progress.
            // The listener gets back the array it passed in.
            byte[] inBuf = buffer;

            try
            {
                long t = System.currentTimeMillis();

                diagnostics.traceOutput(LOG_LEVEL, "streamReader: reading from stream");

                // This blocking read is done outside the lock, so close(), read() and isActive()
                // are not held up by it.
                bytesRead = input.read(inBuf);

                diagnostics.traceOutput(LOG_LEVEL, "streamReader: " + bytesRead +
                    " bytes read from stream in " + (System.currentTimeMillis() - t) + " ms");

                if (bytesRead == -1)
                {
                    // End of stream is delivered as readError, not as readComplete with -1.
                    throw EndOfStreamException;
                }
            }
            catch (IOException e)
            {
                error = e;
            }
            finally
            {
                // Cleared before the callback so readComplete may start the next read without
                // getting the read-already-active error.
                setActive(false);

                if (error == null)
                {
                    listener.readComplete(inBuf, bytesRead);
                }
                else
                {
                    listener.readError(error);
                    break;
                }
            }
        }
        
        // Marks the stream closed on every exit path, so isClosed() reports true once the reader
        // has stopped.
        close();
    }
}
