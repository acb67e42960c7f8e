package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.diagnostics.Diagnostic;

/**
 * Holds one token in byte form, string form or both. Each form is built from the other on first
 * request and then cached. The type decides how the two forms map onto each other.
 */
public class AuthInfo {
    public static final byte TOKEN_NONCE       = 0;
    public static final byte TOKEN_CLEAR_TEXT  = 1;
    public static final byte TOKEN_HASHED      = 2;
    public static final byte TOKEN_ENCRYPTED   = 3;
    public static final byte TOKEN_LTPA        = 4;

    private byte type = 0;
    private byte[] bytes = null;
    private String text = null;

    public byte getType() {
        log.detail( "getType entry... T:"+type );
        return type;
    }

    // returns 255 for a character that is not a hex digit
    private int hexDigitValue(char c) {
        // 255 is outside 0..15, so callers test for it as the failure marker. For a letter, 'c' is
        // 0x63: its low nibble 3 plus 9 gives 12.
        int digit = 255;
        if (c >= '0' && c <= '9')
            digit = c & 0x0f;
        else if ((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))
            digit = (c & 0x0f) + 9;
        return digit;
    }

    /**
     *   convert the token string to a byte array
     */
    private byte[] convertStringToBytes() {
        byte[] stoken = null;
        int tb1 = 0;
        int tb2 = 0;
        int k = 0;
        int i = 0;

        log.detail( "convertStringToBytes - entry... TT:"+type );
        // The result is always 16 bytes, one byte per char keeping the low 8 bits. Shorter text
        // leaves zero fill, and chars past 16 are dropped.
        if (TOKEN_LTPA == type) {
            // set length equal to LTPA token length
            int len = 16;
            stoken = new byte[16];

            if (text.length() < 16)
                len = text.length();

            for (int p = 0; p < len; p++)
                stoken[p] = (byte)text.charAt(p);

            return(stoken);
        }

        // Hex needs two chars per byte, so empty, one-char or odd-length text yields null.
        if ((text.length() < 2) || ((text.length() & 0x01) != 0)) {
            log.detail( "STSecurityToken: invalid ST-TOKEN length" );
            return(stoken);
        }
        // skip the leading '(' only if TOKEN_HASHED
        k = 0;
        int len = text.length() / 2;
        // A hashed string is '(' plus 32 hex chars plus ')'. 34 / 2 - 1 gives 16 bytes, read from
        // index 1, so both parens are skipped.
        if (TOKEN_HASHED == type) {
            len -= 1;
            k = 1;
        }
        // allocate a byte array to hold the formatted string
        stoken = new byte[len];
        // convert the ST-TOKEN into the hex byte array
        for (i = 0; i < len; i++) {
            tb1 = hexDigitValue(text.charAt(k++));
            tb2 = hexDigitValue(text.charAt(k++));
            if (tb1==255 || tb2==255)
                break;

            // High nibble first: "3F" gives 3 << 4 | 15 = 0x3F.
            stoken[i] = (byte)((tb1 << 4) | tb2);
        }
        // check that it was fully converted
        if (i < len) {
            log.detail( "STSecurityToken: invalid ST-TOKEN format" );
            stoken = null;
        }
        return(stoken);
    }

    /**
     *   convert the byte array to a hex string
     */
    private String convertBytesToString() {
        log.detail( "convertBytesToString - entry... Type:"+type );
        StringBuffer token = new StringBuffer();
        int nibble = 0;
        // add a '(' preceding the ST-TOKEN only if TOKEN_HASHED
        if (TOKEN_HASHED == type)
            token.append('(');
        // convert the byte[] to a hex character string
        for (int i = 0; i < bytes.length; i++) {
            // Digits 10..15 plus 55 give 'A'..'F', and 0..9 plus 48 give '0'..'9', so output is
            // upper case. hexDigitValue reads both cases back.
            nibble = (bytes[i] >> 4) & 0x0f;
            if (nibble > 9)
                token.append((char)(nibble + 55));
            else
                token.append((char)(nibble + 48));

            nibble = bytes[i] & 0x0f;
            if (nibble > 9)
                token.append((char)(nibble + 55));
            else
                token.append((char)(nibble + 48));
        }
        // add a ')' after the ST-TOKEN only if TOKEN_HASHED
        if (TOKEN_HASHED == type)
            token.append(')');
        log.detail( "convertBytesToString - L:"+(bytes.length + 2) );
        return(token.toString());
    }

    /**
     *   generates a new type of token from the current token
     */
    public void configure(byte tt, byte[] iv, byte[] key) {
        // Converts this token in place to type tt. iv and key are read only by the hash and cipher
        // branches.
        log.detail( "convertTokenType - entry...  tt:"+tt+" TT:"+type );
        // Hashed, LTPA and reserved tokens are one-way, and a same-type request changes nothing.
        // All of these return with bytes and text untouched.
        if( TOKEN_HASHED==type ) {
            log.detail( "STSecurityToken: can't convert hashed token" );
            log.detail( "convertTokenType - early exit! AAA" );
            return;
        } else if( TOKEN_LTPA == type || TOKEN_RESERVED == type ) {
            log.detail( "STSecurityToken: can't convert type TOKEN_LTPA" );
            log.detail( "convertTokenType - early exit! BBB" );
            return;
        } else if( type==tt ) {
            log.detail( "convertTokenType - early exit! CCC" );
            return;

        } else if ((TOKEN_NONCE==type && TOKEN_CLEAR_TEXT==tt) ||
                   (TOKEN_CLEAR_TEXT==type && TOKEN_NONCE==tt)) {
            // nonce and clear text only vary in how they are represented and therefore conversion is easy
            type = tt;
            log.detail( "convertTokenType - early exit! DDD" );
            return;

        } else if( TOKEN_HASHED == tt ) {
            // hash iv followed by the token bytes
            Digest md5 = Digest.create("MD5");

            // iv goes in before the token bytes, and reversing the order gives a different digest.
            // A null iv fails when its length is read.
            md5.update(iv);
            // getBytes still sees the old type here, so the current text is parsed by the old
            // type's rules.
            md5.update(getBytes());
            bytes = md5.digest();

        } else if( TOKEN_ENCRYPTED == tt ) {
            // iv is the initial vector, key is the cipher key
            log.detail( "encrypting token..." );
            SymmetricCipher cipher = SymmetricCipher.getInstance("RC2/CBC/PKCS5Padding");
            cipher.init(0, key);
            cipher.setIv(iv);
            bytes = cipher.encrypt(getBytes());
        } else {
            // iv is the initial vector, key is the cipher key
            log.detail( "decrypting token..." );
            // Every target type other than hashed or encrypted lands here, such as encrypted back
            // to nonce.
            SymmetricCipher cipher = SymmetricCipher.getInstance("RC2/CBC/PKCS5Padding");
            cipher.init(1, key);
            cipher.setIv(iv);
            bytes = cipher.encrypt(getBytes());
        }
        // The cached string no longer matches the new bytes. Clearing it makes getString rebuild
        // it for the new type.
        type = tt;
        text = null;
        log.detail( "convertTokenType - exit! TBlen:"+bytes.length );
    }

    public int getBytesLength() {
        log.detail( "getBytesLength entry..." );
        return(getBytes().length);
    }

    /**
     * dst needs getBytesLength() free bytes from dstOffset, or arraycopy throws
     * IndexOutOfBoundsException.
     */
    public void copyTo(byte[] dst, int dstOffset) {
        byte[] src = getBytes();
        System.arraycopy(src, 0, dst, dstOffset, src.length);
    }

    public byte[] getBytes() {
        // A null result from a bad hex string is not cached, so each call parses again and returns
        // null again.
        if (null==bytes && null!=text) {
            // cache the byte[] format of the token
            if (TOKEN_CLEAR_TEXT == type)
                bytes = text.getBytes();

            else
                bytes = convertStringToBytes();       // convert the String to a byte array
        }
        return(bytes);
    }

    /**
     * Get the length of the String representation of the token,
     * which generally differs from the length of getBytes().
     */
    public int getStringLength() {
        log.detail( "getStringLength entry..." );
        return(getString().length());
    }

    public String getString() {
        if (null==text && null!=bytes) {
            // cache the String format of the token
            if (TOKEN_CLEAR_TEXT== type)
                text = new String(bytes);

            else
                text = convertBytesToString();
        }
        return(text);
    }

    public byte getTokenType() {
        return(type);
    }

    /**
     * A null array becomes empty, so getBytes on this path starts non-null. The string form is
     * derived on first use.
     */
    public AuthInfo(byte tt, byte[] esTBytes) {
        log.detail( "STSecurityToken - constructor entry... tt:"+tt+" bytesL:["+(null == esTBytes ? 0 : esTBytes.length)+"]" );

        type = tt;
        bytes = esTBytes;
        if (null == this.bytes)
            this.bytes = new byte[0];
    }


    public AuthInfo(byte tt, String testToken) {
        log.detail( "STSecurityToken - constructor entry... tt:"+tt+" String:["+testToken+"]" );

        type = tt;
        text = testToken;
        // null is treated as empty, which has length 0 and so ends in the last branch below.
        if ( null == text )
            text = new String();

        log.detail( "String Length:"+text.length() );
        // guess the token type from the string length
        if ( 32==text.length() || 1==type ) {
            if ( 1== type )
                log.detail( "possible ST-TOKEN detected... (TOKEN_CLEAR_TEXT)");

            else
                log.detail( "possible ST-TOKEN detected... (nonce)" );
        } else if ( 34==text.length() || 16==text.length() ) {
            if ( 34==text.length() && '('==text.charAt(0) && ')'==text.charAt(33) ) {
                log.detail( "possible ST-TOKEN detected... (AccessToken)" );
            } else if (0!=type) {
                log.detail( "probable LTPA token detected... AAA" );
                type = 4;
            } else {
                log.detail( "must be a password nonce..." );
            }
        } else {
            // neither a length of 32, 34 nor 16
            if (3 == tt) {
                log.detail( "TOKEN_ENCRYPTED token detected... CCC" );
                type = tt;
            } else {
                log.detail( "probable LTPA token detected... BBB" );
                type = 4;
            }
        }
    }

    /**
     * Fields initialize in text order. logTarget has no initializer, so the value set here is not
     * overwritten afterwards. A missing target class fails class init with NoClassDefFoundError.
     */
    private static Diagnostic log = Diagnostic.getDiagnostic((AuthInfo.logTarget == null ? (AuthInfo.logTarget = loadClass("com.pelrara.sametime.streamedmedia.a.mtk7212")) : AuthInfo.logTarget).getName());
    static Class logTarget;
    static Class loadClass(String s) {
        try { return Class.forName(s); }
        catch( ClassNotFoundException ex ) { throw new NoClassDefFoundError( ex.getMessage() ); }
    }

    public static final byte TOKEN_RESERVED    = 5;
}
