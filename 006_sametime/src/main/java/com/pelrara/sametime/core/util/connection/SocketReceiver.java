/*
 * Reads fixed-size blocks from a socket for the Receiver base class. Normally receive is a plain
 * readFully. When StaticProps.m_bNSVendor is set, the socket gets a one-second read timeout and
 * reads go byte by byte. Each timed-out read is retried, so control returns every second without
 * losing data. interruptReading closes the stream to end a pending read.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.StaticProps;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

// Referenced classes of package com.pelrara.sametime.core.util.connection:
//            Receiver, Connection

class SocketReceiver extends Receiver
{

    private DataInputStream input;

    protected void receive(byte data[]) throws IOException
    {
        readFully(input, data);
    }

    protected void cleanup()
    {
        input = null;
    }

    protected void readFully(DataInputStream in, byte data[]) throws IOException
    {
        if(!StaticProps.m_bNSVendor)
        {
            // Blocks until data is full; if the stream ends partway through, readFully throws
            // EOFException.
            in.readFully(data);
            return;
        }
        // Read byte by byte, retrying whenever the read times out
        try
        {
            int nextByte = 0;
            for(int j = 0; j < data.length; j++)
            {
                boolean timedOut;
                do
                {
                    timedOut = false;
                    try
                    {
                        nextByte = in.read();
                    }
                    catch(InterruptedIOException interruptedioexception)
                    {
                        // InterruptedIOException covers the socket timeout set in the constructor;
                        // bytes already stored are kept and the same index is read again.
                        timedOut = true;
                    }
                } while(timedOut);
                if(nextByte >= 0)
                    data[j] = (byte)nextByte;
                else
                    throw new EOFException();
            }

        }
        catch(NullPointerException nullpointerexception)
        {
            // After cleanup the stream is null, which this path reports as an IOException.
            throw new IOException("stream closed");
        }
    }

    protected SocketReceiver(Socket socket, Connection connection)
        throws IOException
    {
        super(connection);
        input = null;
        if(StaticProps.m_bNSVendor)
            socket.setSoTimeout(1000);
        input = new DataInputStream(socket.getInputStream());
    }

    protected void initialize() throws IOException
    {
    }

    protected void interruptReading()
    {
        try
        {
            // Closing makes a blocked read fail with an IOException, which ends the receive; a
            // failure to close is ignored.
            input.close();
        }
        catch(IOException ioexception)
        {
            return;
        }
    }
}
