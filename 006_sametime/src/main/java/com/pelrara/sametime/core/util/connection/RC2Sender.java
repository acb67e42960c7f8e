package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;

class RC2Sender extends Sender
{

    private NdrOutputStream outputBuffer;
    private Connection connection;
    private RC2Cipher cipher;

    public RC2Sender(Connection connection1, byte abyte0[])
    {
        connection = connection1;
        outputBuffer = new NdrOutputStream();
        cipher = new RC2Cipher();
        cipher.init(0, abyte0);
    }

    protected void send(byte abyte0[])
        throws IOException
    {
        // Encrypt and send in chunks of at most 4096 bytes
        for(int i = 0; i < abyte0.length; i += 4096)
        {
            int j = abyte0.length - i;
            j = j < 4096 ? j : 4096;
            encryptAndSend(abyte0, i, j);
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

    private void encryptAndSend(byte abyte0[], int i, int j)
        throws IOException
    {
        if(i > 0 || j < abyte0.length)
        {
            byte abyte1[] = new byte[j];
            System.arraycopy(abyte0, i, abyte1, 0, j);
            abyte0 = abyte1;
        }
        byte abyte2[] = cipher.doFinal(abyte0);
        Debug.println(6, "RC2Sender: encrypted message = ");
        Debug.printByte(6, abyte2);
        outputBuffer.reset();
        outputBuffer.writeBytes(abyte2);
        connection.sendMessage(outputBuffer.toByteArray(), (byte)0);
    }

    protected void cleanup()
    {
        Debug.println("RC2Sender: closing real connection");
        connection.close();
    }

    protected boolean sendKeepAlive()
    {
        return true;
    }

    protected void initialize()
    {
    }
}
