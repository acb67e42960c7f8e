package com.pelrara.sametime.community.kernel.enc.rc2;

import com.pelrara.sametime.community.kernel.enc.EncryptionContext;
import com.pelrara.sametime.community.kernel.enc.EncryptionMethod;
import com.pelrara.sametime.community.kernel.enc.Encryptor;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

public class Rc2Method extends EncryptionMethod
{

    public byte[] encrypt(byte data[], EncryptionContext context)
    {
        byte result[] = ((RC2Encryptor)context.getActiveEncryptor()).getCipher().process(data);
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

    public byte[] decrypt(byte data[], EncryptionContext context)
    {
        byte result[] = ((RC2Encryptor)context.getPendingEncryptor()).getCipher().process(data);
        setStatus(result.length <= 0 ? 3 : 0);
        return result;
    }

    public Encryptor negotiate(EncryptionContext context, Encryptor existing)
    {
        byte key[] = deriveKeyBytes(context.getSessionName());
        RC2Encryptor encryptor = new RC2Encryptor(this);
        encryptor.getCipher().initialize(0, key);
        setStatus(0);
        return encryptor;
    }

    public Encryptor read(EncryptionContext context,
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
        String s = context.getSessionToken();
        if (context.getEncryptors() != null)
            s = context.getSessionName();
        byte key[] = deriveKeyBytes(s);
        encryptor.getCipher().initialize(1, key);
        setStatus(0);
        return encryptor;
    }

    public Encryptor offer(EncryptionContext context)
    {
        byte key[] = deriveKeyBytes(context.getSessionToken());
        RC2Encryptor encryptor = new RC2Encryptor(this);
        encryptor.getCipher().initialize(0, key);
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
