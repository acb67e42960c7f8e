/*
 * Holds a conference access token as a string plus a type code, converts it lazily to bytes, and
 * builds answers to server challenges. getBytes chooses the conversion by type: a padded 16-byte
 * copy for ACCESS_LTPA, modified UTF-8 for ACCESS_T120_PASSWORD, and hex decoding for the rest.
 * encode then answers a challenge with a Diffie-Hellman exchange plus RC2 for LTPA, the raw bytes
 * for ACCESS_SPAWNED_TOKEN, and otherwise an MD5 digest or RC2 encryption chosen by algorithm
 * name.
 */
package com.pelrara.sametime.connection;

import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.SecureRandom;

public class STAccessToken
{

    private static STDiagnostics Diagnostics = null;
    public static final byte ACCESS_ANY = 0;
    public static final byte ACCESS_TOKEN = 1;
    public static final byte ACCESS_PASSWORD = 2;
    public static final byte ACCESS_SPAWNED_TOKEN = 3;
    public static final byte ACCESS_T120_PASSWORD = 4;
    public static final byte ACCESS_LTPA = 5;
    public static final String ENCRYPTION_MD5;
    public static final String ENCRYPTION_RC2;
    private static final String DEFAULT_ACCESS_TOKEN;
    private String Access_Token_String;
    private byte Access_Token_Type;
    /**
     * Filled on the first getBytes call. A null result from a failed parse or conversion is not
     * kept, so the conversion is tried again on the next call.
     */
    private byte Access_Token_Bytes[];

    /**
     * Sets ACCESS_TOKEN directly. The other constructor would classify DEFAULT_ACCESS_TOKEN the
     * same way, since that string is 34 characters long.
     */
    public STAccessToken()
    {
        Access_Token_String = null;
        Access_Token_Type = 0;
        Access_Token_Bytes = null;
        Access_Token_String = DEFAULT_ACCESS_TOKEN;
        Access_Token_Type = 1;
    }

    public STAccessToken(String token, byte type)
    {
        Access_Token_String = null;
        Access_Token_Type = 0;
        Access_Token_Bytes = null;
        Access_Token_String = token;
        // token must be non-null. A 34-character string (two delimiters around 32 hex digits, i.e.
        // 16 bytes) counts as ACCESS_TOKEN, and any other length as ACCESS_LTPA.
        if(34 == token.length())
            Access_Token_Type = 1;
        else
            Access_Token_Type = 5;
        // Only ACCESS_T120_PASSWORD from the caller overrides the length rule; any other type
        // argument is ignored, so ACCESS_PASSWORD yields ACCESS_TOKEN or ACCESS_LTPA.
        if(4 == type)
            Access_Token_Type = type;
    }

    public byte getAccessTokenType()
    {
        return Access_Token_Type;
    }

    public String getString()
    {
        return Access_Token_String;
    }

    /**
     * Forces the byte conversion, and throws NullPointerException when getBytes returns null.
     */
    public int getLength()
    {
        return getBytes().length;
    }

    public byte[] getBytes()
    {
        if(Access_Token_Bytes == null)
            if(5 == getAccessTokenType())
            {
                // LTPA bytes are always exactly 16: a 20-byte string keeps its first 16 bytes, and
                // a shorter one is padded with zeros.
                Access_Token_Bytes = new byte[16];
                byte parsed[] = parseAccessToken(Access_Token_String, Access_Token_Type);
                int length = parsed.length;
                if(length > 16)
                    length = 16;
                for(int i = 0; i < 16; i++)
                    Access_Token_Bytes[i] = 0;

                for(int k = 0; k < length; k++)
                    Access_Token_Bytes[k] = parsed[k];

            } else
            if(4 == getAccessTokenType())
            {
                if(Access_Token_String != null)
                    try
                    {
                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                        // writeUTF throws UTFDataFormatException above 65535 encoded bytes; the
                        // exception is then logged and the cache stays null.
                        dataoutputstream.writeUTF(getString());
                        dataoutputstream.flush();
                        byte utfBytes[] = bytearrayoutputstream.toByteArray();
                        // drop the two-byte length prefix written by writeUTF
                        Access_Token_Bytes = new byte[utfBytes.length - 2];
                        System.arraycopy(utfBytes, 2, Access_Token_Bytes, 0, utfBytes.length - 2);
                    }
                    catch(Exception exception)
                    {
                        Diagnostics.exceptionOutput("getBytes", exception);
                    }
            } else
            {
                Access_Token_Bytes = parseAccessToken(Access_Token_String, Access_Token_Type);
            }
        return Access_Token_Bytes;
    }

    /**
     * dest needs room for getLength() bytes starting at offset, or arraycopy throws.
     */
    public void getBytes(byte dest[], int offset)
    {
        byte bytes[] = getBytes();
        System.arraycopy(bytes, 0, dest, offset, bytes.length);
    }

    protected byte[] parseAccessToken(String token, int type)
    {
        byte result[] = null;
        if(token == null)
        {
            Diagnostics.errorOutput("No access token provided");
            return result;
        }
        // For ACCESS_LTPA this returns the stored string's bytes in the platform default charset,
        // not the token argument.
        if(5 == type)
        {
            result = Access_Token_String.getBytes();
            return result;
        }
        int length = token.length();
        // The hex form needs an even length so that the two delimiters plus pairs of digits fit;
        // neither delimiter character is checked.
        if((length & 1) != 0)
        {
            Diagnostics.errorOutput("parseAccessToken: Invalid access token: odd length");
            return result;
        }
        // hex digits between the enclosing delimiter characters
        int count = (length - 2) / 2;
        // Example: "(1A2B)" has length 6, so count is 2; the loop reads characters 1-2 and 3-4 and
        // produces 0x1A and 0x2B.
        result = new byte[count];
        int index;
        for(index = 0; index < count; index++)
        {
            int high = getNibble(token.charAt(index * 2 + 1));
            int low = getNibble(token.charAt(index * 2 + 2));
            // A non-hex character stops the loop, and the check below then rejects the whole
            // token.
            if(high == 255 || low == 255)
                break;
            result[index] = (byte)(high << 4 | low);
        }

        if(index < count)
        {
            Diagnostics.errorOutput("Invalid access token: format");
            result = null;
        }
        return result;
    }

    /**
     * Maps a hex digit to 0-15 from its low four bits: '7' (0x37) gives 7, while 'c' (0x63) and
     * 'C' (0x43) both give 3 + 9 = 12. Any other character is logged and gives the out-of-range
     * sentinel 255.
     */
    protected int getNibble(char c)
    {
        int nibble;
        if(c >= '0' && c <= '9')
            nibble = c & 0xf;
        else
        if(c >= 'a' && c <= 'f')
            nibble = (c & 0xf) + 9;
        else
        if(c >= 'A' && c <= 'F')
            nibble = (c & 0xf) + 9;
        else
        {
            Diagnostics.errorOutput((new StringBuilder()).append("getNibble: invalid char = ").append(c).toString());
            nibble = 255;
        }
        return nibble;
    }

    /**
     * The algorithm and stAccessToken arguments are used only for types other than ACCESS_LTPA and
     * ACCESS_SPAWNED_TOKEN; there, an algorithm name that matches neither constant returns null.
     */
    public byte[] encode(String algorithm, byte challenge[], STAccessToken stAccessToken)
    {
        byte result[] = null;
        if(5 == getAccessTokenType())
        {
            Diagnostics.notifyOutput("STAccessToken encode entry... LTPA! using 1/2K from server...");
            byte tokenBytes[] = null;
            if(Access_Token_String != null)
                tokenBytes = Access_Token_String.getBytes();
            DiffieHellman diffiehellman = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
            // A new random private key is drawn on each call, so the LTPA answer differs every
            // time, even for the same challenge.
            byte privateKey[] = diffiehellman.generatePrivateKey(new SecureRandom());
            byte publicKey[] = diffiehellman.generatePublicKey(privateKey);
            // The challenge serves as the server's public value, and the agreed value supplies the
            // RC2 key.
            byte agreedValue[] = diffiehellman.generateAgreedValue(privateKey, challenge);
            byte cipherKey[] = new byte[16];
            int offset = 0;
            // skip a leading sign byte on odd-length values
            if(1 == (agreedValue.length & 1))
                offset = 1;
            // cipherKey is filled only when the agreed value has at least 16 bytes, taking the
            // first 16 after any skipped leading byte. The IV below likewise takes the challenge's
            // first 16 bytes only when it is that long.
            if(agreedValue.length >= 16)
            {
                for(int j = 0; j < 16; j++)
                    cipherKey[j] = agreedValue[offset++];

            }
            byte iv[] = new byte[16];
            if(challenge.length >= 16)
            {
                for(int l = 0; l < 16; l++)
                    iv[l] = challenge[l];

            }
            STCipher stcipher = STCipher.getInstance(ENCRYPTION_RC2);
            stcipher.init(0, cipherKey);
            stcipher.setIV(iv);
            byte encrypted[] = stcipher.doFinal(tokenBytes);
            int pos = 0;
            int start = 0;
            if(1 == (publicKey.length & 1))
                start = 1;
            // The answer is the public key, minus its leading byte when its length is odd,
            // followed by the ciphertext: a 65-byte key and 24 bytes of ciphertext give 64 + 24 =
            // 88 bytes.
            result = new byte[(publicKey.length + encrypted.length) - start];
            for(int k1 = start; k1 < publicKey.length; k1++)
                result[pos++] = publicKey[k1];

            for(int l1 = 0; l1 < encrypted.length; l1++)
                result[pos++] = encrypted[l1];

        } else
        if(3 == getAccessTokenType())
            result = getBytes();
        else
        if(ENCRYPTION_MD5.equals(algorithm))
        {
            // The digest covers the challenge first, then this token's bytes.
            STMessageDigest stmessagedigest = STMessageDigest.getInstance(algorithm);
            stmessagedigest.update(challenge);
            stmessagedigest.update(getBytes());
            result = stmessagedigest.digest();
        } else
        if(ENCRYPTION_RC2.equals(algorithm))
        {
            byte rc2Key[] = new byte[16];
            // The key is the first 16 bytes of the other token, which must be non-null and at
            // least that long; the whole challenge is used as the IV.
            System.arraycopy(stAccessToken.getBytes(), 0, rc2Key, 0, 16);
            STCipher cipher = STCipher.getInstance(algorithm);
            cipher.init(0, rc2Key);
            cipher.setIV(challenge);
            result = cipher.doFinal(getBytes());
        }
        return result;
    }

    static 
    {
        Diagnostics = null;
        ENCRYPTION_MD5 = new String("MD5");
        ENCRYPTION_RC2 = new String("RC2/CBC/PKCS5Padding");
        DEFAULT_ACCESS_TOKEN = new String("(00000000000000000000000000000000)");
        Diagnostics = STDiagnostics.createDiagnostics("STAccessToken");
    }
}
