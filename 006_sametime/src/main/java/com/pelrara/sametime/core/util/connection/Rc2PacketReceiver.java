/*
 * Turns length-prefixed encrypted frames from an underlying connection into a plain byte stream
 * for the base receiver. onStart registers this object as listener, and onReceive runs a
 * three-state machine that tells the connection how many bytes to deliver next. Each decrypted
 * payload is written into a pipe, which readBytes drains with readFully. Closing the connection or
 * calling closeInput closes the pipe's writing end, so readers hit end of stream once buffered
 * bytes are used up.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

// Referenced classes of package com.pelrara.sametime.core.util.connection:
//            ConnectionListener, ReceiveListener, PacketReceiver, Connection, 
//            RC2Connection

class Rc2PacketReceiver extends PacketReceiver
    implements ConnectionListener, ReceiveListener
{

    private static final byte headerFlag[] = {
        -128
    };
    private RC2Cipher cipher;
    /**
     * Holds 0 while waiting for the header byte, 1 for the three remaining length bytes, and 2 for
     * the payload.
     */
    private int state;
    /**
     * Holds the top byte of the frame length, kept from state 0 until the other three bytes arrive
     * in state 1.
     */
    private byte lengthHighBits;
    private Connection connection2;
    private DataInputStream pipeInput;
    private PipedOutputStream pipeOutput;
    private RC2Connection rc2Connection;

    protected Rc2PacketReceiver(Connection connection1, byte abyte0[], RC2Connection rc2connection)
        throws IOException
    {
        super(rc2connection);
        state = 0;
        connection2 = connection1;
        rc2Connection = rc2connection;
        cipher = new RC2Cipher();
        cipher.init(1, abyte0);
        try
        {
            pipeOutput = new PipedOutputStream();
            PipedInputStream pipedinputstream = new PipedInputStream(pipeOutput);
            pipeInput = new DataInputStream(pipedinputstream);
        }
        catch(IOException ioexception)
        {
            Debug.stAssert(false);
        }
    }

    protected void readBytes(byte abyte0[])
        throws IOException
    {
        pipeInput.readFully(abyte0);
    }

    protected void closeInput()
    {
        try
        {
            pipeOutput.close();
        }
        catch(IOException ioexception)
        {
            Debug.stAssert(false);
        }
    }

    // Each frame: one byte with the high length bits, three more length bytes,
    // then the encrypted payload, which is decrypted into the pipe
    public void onReceive(byte abyte0[], Connection connection1)
    {
        switch(state)
        {
        case 0:
            Debug.stAssert(abyte0.length == 1);
            // Only a byte from 0 to 127 is taken as a header. Otherwise the state stays 0 and no
            // new byte count is requested.
            if((abyte0[0] & 0xffffff80) == 0)
            {
                lengthHighBits = abyte0[0];
                state = 1;
                connection2.setBytesToReceive(3);
            }
            break;

        case 1:
            Debug.stAssert(abyte0.length == 3);
            // Builds the length big-endian. For example, a header 0x01 with bytes 0x00 0x02 0x03
            // gives 0x01000203, which is 16777731. The clear top bit keeps the result from going
            // negative.
            int i = lengthHighBits & 0xff;
            for(int j = 0; j < abyte0.length; j++)
                i = i << 8 | abyte0[j] & 0xff;

            if(Debug.isDebugLevel(5))
                Debug.println(5, "Expected message length = " + i);
            // A length above 100,000,000 bytes is not accepted; the next bytes are read as a length again.
            if(i > 100000000)
                break;
            state = 2;
            connection2.setBytesToReceive(i);
            break;

        case 2:
            // Resets to wait for the next frame's header before this payload is handled.
            state = 0;
            connection2.setBytesToReceive(1);
            Debug.println(6, "RC2Receiver: encrypted message = ");
            Debug.printByte(6, abyte0);
            // Each frame is decrypted alone. Readers of the pipe see only plain bytes, with no
            // frame borders.
            abyte0 = cipher.doFinal(abyte0);
            try
            {
                pipeOutput.write(abyte0);
            }
            catch(IOException ioexception)
            {
                Debug.stAssert(false);
            }
            break;

        default:
            Debug.stAssert(false);
            break;
        }
    }

    /**
     * Resets the state so reception starts at a header byte, even after an earlier frame was cut
     * off.
     */
    protected void onStart() throws IOException
    {
        state = 0;
        connection2.setBytesToReceive(1);
        connection2.setReceiveListener((ReceiveListener)this);
        connection2.setConnectionListener((ConnectionListener)this);
    }

    /**
     * Detaches both listeners but leaves the pipe open.
     */
    protected void releaseResources()
    {
        connection2.setReceiveListener((ReceiveListener)null);
        connection2.setConnectionListener((ConnectionListener)null);
    }

    public void onConnectionClosed(int i, Connection connection1)
    {
        try
        {
            // Lets a reader blocked in readFully get an EOFException instead of waiting forever.
            pipeOutput.close();
        }
        catch(IOException ioexception)
        {
            Debug.stAssert(false);
        }
    }

}
