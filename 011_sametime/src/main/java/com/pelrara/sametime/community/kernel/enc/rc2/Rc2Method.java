/*
 * Implements the RC2 encryption method. The offer, negotiate and read methods each build an
 * RC2Encryptor whose cipher is keyed from a user id in the shared EncData. The encrypt and decrypt
 * methods pass data through the cipher of the active or the pending encryptor. Every operation
 * records its outcome with setStatus: 0 on success, and 3 on an empty result or a failed stream
 * read.
 */
package com.pelrara.sametime.community.kernel.enc.rc2;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.community.kernel.enc.EncryptionMethod;
import com.pelrara.sametime.community.kernel.enc.Encryptor;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

public class Rc2Method extends EncryptionMethod
{

    public byte[] encrypt(byte data[], EncData context)
    {
        // Encrypt uses the active encryptor and decrypt uses the pending one, so the context must
        // hold an RC2Encryptor in the matching slot or this cast fails.
        byte result[] = ((RC2Encryptor)context.getActiveEncryptor()).getCipher().doFinal(data);
        setStatus(result.length <= 0 ? 3 : 0);
        return result;
    }

    public EncLevel getLevel()
    {
        return EncLevel.ENC_LEVEL_RC2_40;
    }

    public short getCode()
    {
        return 0;
    }

    public byte[] decrypt(byte data[], EncData context)
    {
        byte result[] = ((RC2Encryptor)context.getPendingEncryptor()).getCipher().doFinal(data);
        setStatus(result.length <= 0 ? 3 : 0);
        return result;
    }

    public Encryptor negotiate(EncData context, Encryptor existing)
    {
        byte key[] = deriveKeyBytes(context.getAcceptorId());
        RC2Encryptor encryptor = new RC2Encryptor(this);
        // The cipher is set to mode 1 here and in offer, and to mode 0 in read; negotiate keys
        // from the acceptor id, while offer keys from the creator id.
        encryptor.getCipher().init(1, key);
        setStatus(0);
        return encryptor;
    }

    public Encryptor read(EncData context,
        NdrInputStream stream)
    {
        RC2Encryptor encryptor = new RC2Encryptor(this);
        try
        {
            encryptor.readFrom(stream);
        }
        catch (IOException e)
        {
            setStatus(3);
            return null;
        }
        String s = context.getCreatorId();
        // The creator id is used unless the context already has an encryptor list, in which case
        // the acceptor id is used instead.
        if (context.getEncryptors() != null)
            s = context.getAcceptorId();
        byte key[] = deriveKeyBytes(s);
        encryptor.getCipher().init(0, key);
        setStatus(0);
        return encryptor;
    }

    public Encryptor offer(EncData context)
    {
        byte key[] = deriveKeyBytes(context.getCreatorId());
        RC2Encryptor encryptor = new RC2Encryptor(this);
        encryptor.getCipher().init(1, key);
        setStatus(0);
        return encryptor;
    }

    // The key is five bytes of the NDR encoding, starting after its first two bytes.
    protected byte[] deriveKeyBytes(String s)
    {
        byte encoded[] = null;
        try
        {
            NdrOutputStream stream = new NdrOutputStream();
            stream.writeUTF(s);
            // The key depends only on this string, so any party that knows the same id derives the
            // same five bytes.
            stream.writeByte(0);
            stream.writeInt(s.length());
            encoded = stream.toByteArray();
        }
        catch (IOException e)
        {
            Debug.println((new StringBuffer()).append("").append(e).toString());
        }
        byte key[] = new byte[5];
        for (int i = 0; i < key.length; i++)
            key[i] = encoded[i + 2];

        return key;
    }
}
