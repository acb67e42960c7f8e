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

    protected void receive(byte abyte0[]) throws IOException
    {
        readFully(input, abyte0);
    }

    protected void cleanup()
    {
        input = null;
    }

    protected void readFully(DataInputStream datainputstream, byte abyte0[]) throws IOException
    {
        if(!StaticProps.m_bNSVendor)
        {
            datainputstream.readFully(abyte0);
            return;
        }
        // Read byte by byte, retrying whenever the read times out
        try
        {
            int i = 0;
            for(int j = 0; j < abyte0.length; j++)
            {
                boolean flag;
                do
                {
                    flag = false;
                    try
                    {
                        i = datainputstream.read();
                    }
                    catch(InterruptedIOException interruptedioexception)
                    {
                        flag = true;
                    }
                } while(flag);
                if(i >= 0)
                    abyte0[j] = (byte)i;
                else
                    throw new EOFException();
            }

        }
        catch(NullPointerException nullpointerexception)
        {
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
            input.close();
        }
        catch(IOException ioexception)
        {
            return;
        }
    }
}
