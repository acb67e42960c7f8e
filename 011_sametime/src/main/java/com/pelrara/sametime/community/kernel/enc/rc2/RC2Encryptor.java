/*
 * Holds the RC2 cipher for one encryptor built by Rc2Method, and serializes that encryptor as the
 * parent's data followed by a zero int; reading checks only that zero int.
 */
package com.pelrara.sametime.community.kernel.enc.rc2;

import com.pelrara.sametime.community.kernel.enc.Encryptor;
import com.pelrara.sametime.core.util.enc.RC2Cipher;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

public class RC2Encryptor extends Encryptor
{
    RC2Cipher cipher;

    public void writeTo(NdrOutputStream stream)
        throws IOException
    {
        super.writeTo(stream);
        // This zero int is the only field this type adds, and readFrom rejects any other value.
        stream.writeInt(0);
    }

    public void readFrom(NdrInputStream stream)
        throws IOException
    {
        int i = stream.readInt();
        if (i != 0)
            throw new IOException("Message of the wrong length");
        else
            return;
    }

    RC2Cipher getCipher()
    {
        return cipher;
    }

    public RC2Encryptor(Rc2Method method)
    {
        super(method);
        cipher = new RC2Cipher();
    }
}
