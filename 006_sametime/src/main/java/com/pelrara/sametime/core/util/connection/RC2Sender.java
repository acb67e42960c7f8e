package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;

/**
 * Sends each outgoing message RC2-encrypted through the connection. The cipher is set up once,
 * from the key given at construction.
 */
class RC2Sender extends Sender
{

    private NdrOutputStream outputBuffer;
    private Connection connection;
    private RC2Cipher cipher;

    public RC2Sender(Connection connection, byte key[])
    {
        this.connection = connection;
        outputBuffer = new NdrOutputStream();
        cipher = new RC2Cipher();
        cipher.init(0, key);
    }

    protected void send(byte data[])
        throws IOException
    {
        // Encrypt and send in chunks of at most 4096 bytes
        for(int i = 0; i < data.length; i += 4096)
        {
            // Bytes left, capped at 4096. A 10000-byte message goes out as chunks of 4096, 4096
            // and 1808 bytes, each encrypted and sent as its own message. Empty data sends
            // nothing.
            int length = data.length - i;
            length = length < 4096 ? length : 4096;
            encryptAndSend(data, i, length);
        }

    }

    void stopSender()
    {
        if(m_stopped)
        {
            return;
        } else
        {
            super.stopSender();
            return;
        }
    }

    private void encryptAndSend(byte data[], int offset, int length)
        throws IOException
    {
        // Copies only when a slice is needed. A whole array of at most 4096 bytes is encrypted as
        // it is.
        if(offset > 0 || length < data.length)
        {
            byte chunk[] = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            data = chunk;
        }
        byte encrypted[] = cipher.doFinal(data);
        Debug.println(6, "RC2Sender: encrypted message = ");
        Debug.printByte(6, encrypted);
        // Reset so the buffer holds only this chunk's ciphertext.
        outputBuffer.reset();
        outputBuffer.writeBytes(encrypted);
        connection.sendMessage(outputBuffer.toByteArray(), (byte)0);
    }

    protected void cleanup()
    {
        Debug.println("RC2Sender: closing real connection");
        connection.close();
    }

    protected boolean sendKeepAlive()
    {
        // Reports success without sending anything.
        return true;
    }

    protected void initialize()
    {
    }
}
