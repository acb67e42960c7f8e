/*
 * Socket input stream whose reads can be cancelled from another thread: a 250 ms socket timeout
 * makes each blocked read wake up regularly, and if cancelRead was called the read throws
 * IOException instead of retrying.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

class InterruptibleInputStream extends FilterInputStream
{

    private boolean cancelled;

    public void cancelRead()
    {
        cancelled = true;
    }

    public int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Unlike a plain read, keeps reading until numBytes arrive; at end of stream it returns what
     * it has, or -1 if nothing was read. Example: numBytes 10, a read of 4 then end of stream
     * returns 4.
     */
    public int read(byte buf[], int offset, int numBytes)
        throws IOException
    {
        int totalBytes = 0;
        do {
            try {
                int bytes = in.read(buf, offset + totalBytes, numBytes - totalBytes);
                if(bytes == -1)
                    return totalBytes > 0 ? totalBytes : bytes;
                totalBytes += bytes;
            }
            catch(InterruptedIOException e) {
                // The flag is cleared, so each cancelRead cancels one read.
                if(cancelled) {
                    cancelled = false;
                    throw new IOException("Interrupted while reading");
                }
                // A timed-out read may still have moved some bytes, and these are counted.
                totalBytes += e.bytesTransferred;
            }
        } while(totalBytes < numBytes);
        return totalBytes;
    }

    public int read()
        throws IOException
    {
        boolean readOK = false;
        int value = 0;
        do {
            if(readOK)
                break;
            try {
                value = in.read();
                readOK = true;
            }
            catch(InterruptedIOException e) {
                if(cancelled) {
                    cancelled = false;
                    throw new IOException("Interrupted while reading");
                }
            }
        } while(true);
        return value;
    }

    public InterruptibleInputStream(Socket socket)
        throws IOException
    {
        super(socket.getInputStream());
        cancelled = false;
        socket.setSoTimeout(250);
    }
}
