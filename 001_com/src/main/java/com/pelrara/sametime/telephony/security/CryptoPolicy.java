/*
 * Holds the cipher, authentication and key settings for one secured media session, chosen from a
 * crypto-suite name, together with a master key followed by a master salt. The constructor runs in
 * a fixed order: it sets defaults, overrides them per suite, then either generates a random key or
 * parses a supplied key description, and finally applies the session parameters. That order
 * matters because key generation and parsing use the master key and salt sizes, and the session
 * parameters may then lower the security level the suite chose. getSecureDescription and
 * getInlineKey turn the settings back into text of the form the parser reads.
 */
package com.pelrara.sametime.telephony.security;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every int field starts at -1 to mean unset, and the constructor fills in the fields the chosen
 * suite needs. The fields are package-visible and most have public setters, so their values can
 * change after construction with no consistency check.
 */
public class CryptoPolicy {

    /* cipherType */
    int cipherType = -1; // null or aes-128 in counter mode

    /* cipherKeyLength */
    int cipherKeyLength = -1;

    /* authType */
    int authType = -1; // null or sha1

    /* authKeyLength */
    int authKeyLength = -1;

    /* authTagLength */
    int authTagLength = -1;

    /* security */
    int security = -1; // none, encryption, authentication, encryption_and_authentication

    /* cryptoSuite */
    String cryptoSuite = null; // AES_CM_128_HMAC_SHA1_80, AES_CM_128_HMAC_SHA1_32, F8_128_HMAC_SHA1_80

    /* masterKeysize */
    int masterKeySize = -1; // size in bytes

    /* masterSaltSize */
    int masterSaltSize = -1; // size in bytes

    /**
     * The master key bytes come first and the salt bytes follow, so the length is always
     * masterKeySize plus masterSaltSize once the constructor succeeds. getKey hands out this field
     * itself.
     */
    byte[] key = null; // master key followed by master salt, exchanged base64 encoded

    /**
     * Stored exactly as the second token of an inline key and written back out unchanged by
     * getInlineKey.
     */
    String lifetime = null; // optional life time value, decimal or power of two

    /**
     * Set only from the third inline-key token, using the digits before any colon, so "1:4" gives
     * 1.
     */
    int MKI = -1; // optional Master Key Identifier value

    /**
     * setSessionParams matches the flags as substrings of this text, not as parsed tokens.
     */
    String sessionParams = null; // optional related values such as UNENCRYPTED_SRTP etc.

    private static final String CNAME = CryptoPolicy.class.getName();

    private static final Logger LOGGER = Logger.getLogger(CNAME);

    // cipherType values
    public static final int CIPHER_NULL = 0;
    public static final int CIPHER_AES_128_CM = 1;

    // authType values
    public static final int AUTH_NULL = 0;
    public static final int AUTH_HMAC_SHA1 = 3;

    // security values
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_ENCRYPTION = 1;
    public static final int SECURITY_AUTHENTICATION = 2;
    public static final int SECURITY_ENCRYPTION_AND_AUTHENTICATION = 3;

    // common strings
    public static final String NULL = "NULL";
    public static final String AES_CM_128_HMAC_SHA1_80 = "AES_CM_128_HMAC_SHA1_80";
    public static final String AES_CM_128_HMAC_SHA1_32 = "AES_CM_128_HMAC_SHA1_32";
    public static final String F8_128_HMAC_SHA1_80 = "F8_128_HMAC_SHA1_80";
    public static final String ST_FIPS = "ST_FIPS";
    public static final String ST_RC2 = "ST_RC2";

    public static final String INLINE_KEY = "inline:";

    /**
     * F8_128_HMAC_SHA1_80 is not in this list, and the constructor rejects it.
     */
    public static final String[] SUPPORTED_CRYPTO_SUITES = {AES_CM_128_HMAC_SHA1_80, AES_CM_128_HMAC_SHA1_32, NULL, ST_FIPS, ST_RC2};

    //Session Parameters
    public static final String KDR = "KDR";
    public static final String UNENCRYPTED_SRTP = "UNENCRYPTED_SRTP";
    public static final String UNENCRYPTED_SRTCP = "UNENCRYPTED_SRTCP";
    public static final String UNAUTHENTICATED_SRTP = "UNAUTHENTICATED_SRTP";
    public static final String FEC_ORDER = "FEC_ORDER";
    public static final String FEC_KEY = "FEC_KEY";
    public static final String WSH = "WSH";

    public CryptoPolicy(String cryptoSuite, String sessionParams) {
    	this(cryptoSuite, null, sessionParams);
    }

    /**
     * A null or unrecognised suite falls through to the last else and throws. Any failure,
     * including a bad key description, is logged at SEVERE and rethrown as an
     * IllegalArgumentException that wraps the cause.
     */
    public CryptoPolicy(String cryptoSuite, String keyDescription, String sessionParams) {
        
        this.cryptoSuite = cryptoSuite;
        this.sessionParams = sessionParams;

        try {
            // These defaults serve the two AES suites. The NULL suite keeps the 16 and 14 byte
            // sizes, so it still gets a 30-byte key.
            cipherKeyLength = 30;
            authType = AUTH_HMAC_SHA1;
            authKeyLength = 20;
            security = SECURITY_ENCRYPTION_AND_AUTHENTICATION;
            masterKeySize = 16; // size in bytes (128-bits)
            masterSaltSize = 14; // size in bytes (112-bits)

            if (cryptoSuite != null && cryptoSuite.equalsIgnoreCase(NULL)) {
                cipherType = CIPHER_NULL;
                authType = AUTH_NULL;
                security = SECURITY_NONE;
            }

            else if (cryptoSuite != null && cryptoSuite.equalsIgnoreCase(AES_CM_128_HMAC_SHA1_80)) {
                cipherType = CIPHER_AES_128_CM;
                authTagLength = 10; // size in bytes (80-bits)
            }

            else if (cryptoSuite != null && cryptoSuite.equalsIgnoreCase(AES_CM_128_HMAC_SHA1_32)) {
                cipherType = CIPHER_AES_128_CM;
                authTagLength = 4; // size in bytes (32-bits)
            }

            else if (cryptoSuite != null && cryptoSuite.equalsIgnoreCase(F8_128_HMAC_SHA1_80)) {
                // F8 mode is not supported
                throw new IllegalArgumentException(cryptoSuite);
            }

            else if (cryptoSuite != null &&
            		 (cryptoSuite.equalsIgnoreCase(ST_FIPS) || cryptoSuite.equalsIgnoreCase(ST_RC2))) {
                // For these suites the key and the salt are 64 bytes each, so a generated or
                // decoded key must be 128 bytes long.
                cipherKeyLength = 128; // size in bits
                authType = AUTH_NULL;
                authKeyLength = 0; // size in bits
                security = SECURITY_ENCRYPTION;
                masterKeySize = 64;
                masterSaltSize = 64;
            }
            else {
                throw new IllegalArgumentException(cryptoSuite);
            }

            // This runs only after the suite branches, because both paths size or check the key
            // from masterKeySize and masterSaltSize.
            if (keyDescription == null)
                createKey();
            else
                decodeKey(keyDescription);
            
            // This runs last so that the session flags can override the cipher and authentication
            // settings chosen above.
            setSessionParams(sessionParams);
        }        
        catch (Throwable t) {
            // Catching Throwable means runtime errors from tokenizing or number parsing are also
            // logged and wrapped.
            LOGGER.logp(Level.SEVERE, CNAME, "ctor", t.getMessage(), t);
            throw new IllegalArgumentException(t.getMessage(), t);
        }
    }

    public int getAuthKeyLength() {
        return authKeyLength;
    }
    public void setAuthKeyLength(int authKeyLength) {
        this.authKeyLength = authKeyLength;
    }
    public int getAuthTagLength() {
        return authTagLength;
    }
    public void setAuthTagLength(int authTagLength) {
        this.authTagLength = authTagLength;
    }
    public int getAuthType() {
        return authType;
    }
    public void setAuthType(int authType) {
        this.authType = authType;
    }
    public int getCipherKeyLength() {
        return cipherKeyLength;
    }
    public void setCipherKeyLength(int cipherKeyLength) {
        this.cipherKeyLength = cipherKeyLength;
    }
    public int getCipherType() {
        return cipherType;
    }
    public void setCipherType(int cipherType) {
        this.cipherType = cipherType;
    }
    public int getSecurity() {
        return security;
    }
    public void setSecurity(int security) {
        this.security = security;
    }
    public String getCryptoSuite() {
        return cryptoSuite;
    }
    public int getMasterKeySize() {
        return masterKeySize;
    }
    public void setMasterKeySize(int masterKeySize) {
        this.masterKeySize = masterKeySize;
    }
    public int getMasterSaltSize() {
        return masterSaltSize;
    }
    public void setMasterSaltSize(int masterSaltSize) {
        this.masterSaltSize = masterSaltSize;
    }
    
    public String getSessionParams() {
    	return sessionParams;
    }
    
    /**
     * A null argument leaves every other field as it is. For example, text containing both
     * UNENCRYPTED_SRTP and UNAUTHENTICATED_SRTP zeroes all cipher and auth settings. When neither
     * flag is present, only security changes and the cipher and auth fields keep their current
     * values.
     */
    public void setSessionParams(String params) {
        sessionParams = params;
        
        if (sessionParams != null) {
            boolean unencryptedSrtp = sessionParams.contains(UNENCRYPTED_SRTP);
            boolean unauthenticatedSrtp = sessionParams.contains(UNAUTHENTICATED_SRTP);
            
            if (unencryptedSrtp && unauthenticatedSrtp) {
                security = SECURITY_NONE;
                cipherType = CIPHER_NULL;
                cipherKeyLength = 0;
                authType = AUTH_NULL;
                authKeyLength = 0;
                authTagLength = 0;
            }
            else if (unencryptedSrtp && !unauthenticatedSrtp) {
                security = SECURITY_AUTHENTICATION;
                cipherType = CIPHER_NULL;
                cipherKeyLength = 0;
            }
            else if (!unencryptedSrtp && unauthenticatedSrtp) {
            	security = SECURITY_ENCRYPTION;
                authType = AUTH_NULL;
                authKeyLength = 0;
                authTagLength = 0;
            }
            else if (!unencryptedSrtp && !unauthenticatedSrtp){
            	security = SECURITY_ENCRYPTION_AND_AUTHENTICATION;
            }
        }
    }
    
    /**
     * The output is the suite name, a space and the inline key, followed by a space and the
     * session parameters when they are present.
     */
    public String getSecureDescription() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(cryptoSuite).append(' ');
        buffer.append(getInlineKey()); // e.g. inline:<base64 encoded key> [| lifetime] [| MKI ':' length]
        if (sessionParams != null) {
            buffer.append(' ').append(sessionParams);
        }
        return buffer.toString();
    }

    /**
     * key must be set before this is called, because it is base64-encoded here. The optional parts
     * are joined with '|', matching the layout that decodeKey splits.
     */
    public String getInlineKey() {
        StringBuffer buffer = new StringBuffer();
        String base64Key = Base64Util.encode(key);
        buffer.append(INLINE_KEY).append(base64Key);
        if (lifetime != null) {
        	buffer.append('|').append(lifetime);
        }
        // A positive MKI is needed here, so the unset value -1 or a parsed 0 adds nothing.
        if (MKI > 0) {
        	// Master Key Identifier
        	buffer.append('|').append(4); // for now just hard code '4'
        }
        return buffer.toString();
    }
    
    public byte[] getKey() {
        return key;
    }
    
    /**
     * The generator fills the master key first and the salt second, and both go into one array in
     * that order. For an AES suite that makes 16 + 14 = 30 bytes.
     */
    private void createKey() throws Exception {
    	
        long now = System.currentTimeMillis();
    	
    	// create master key
        SIPJSSEProvider provider = SIPJSSEProvider.getSIPJSSEProvider();
        SecureRandom rng = provider.getSecureRandom("SHA1PRNG");
        
        byte[] array = new byte[masterKeySize + masterSaltSize];
        ByteBuffer buffer = ByteBuffer.wrap(array);
        byte[] masterKey = new byte[masterKeySize];
        rng.nextBytes(masterKey);
        buffer.put(masterKey);

        // create master salt
        byte[] masterSalt = new byte[masterSaltSize];
        rng.nextBytes(masterSalt);
        buffer.put(masterSalt);
        
        // The rewind does not change the contents. array() returns the same backing array that was
        // wrapped above.
        buffer.rewind();
        key = buffer.array();

        if (LOGGER.isLoggable(Level.FINE)) {
        	long elapsed = System.currentTimeMillis() - now;
            LOGGER.logp(Level.FINE, CNAME, "createKey", "cryptoSuite=" + cryptoSuite + " elapsed time=" + elapsed);
        }
        
        return;
    }
    
    /**
     * The argument may be bare base64 or may start with "inline:". For example,
     * "inline:KEY|2^20|1:4" gives the key text KEY, the lifetime "2^20" and an MKI of 1.
     * StringTokenizer merges consecutive '|' characters, so "KEY||1:4" stores "1:4" as the
     * lifetime and leaves MKI unset. An empty value after the prefix makes nextToken throw
     * NoSuchElementException.
     */
    private void decodeKey(String base64Key) throws Exception {
    	
    	if (base64Key.startsWith(INLINE_KEY)) {
    		String value = base64Key.substring(INLINE_KEY.length());
        	// e.g. inline:<base64 encoded key> [| lifetime] [| MKI ':' length]
        	StringTokenizer tokenizer = new StringTokenizer(value, "|");
        	base64Key = tokenizer.nextToken(); // base64 encoded key
        	if (tokenizer.hasMoreTokens()) {
        		lifetime = tokenizer.nextToken();
        	}
        	if(tokenizer.hasMoreTokens()) {
        		String mki = tokenizer.nextToken();
        		int colon = mki.indexOf(':');
        		MKI = Integer.parseInt(colon < 0 ? mki : mki.substring(0, colon));
        	}
    	}

        byte[] array = Base64Util.decode(base64Key);
        // Rejecting other lengths keeps the layout of key bytes followed by salt bytes that the
        // rest of the class relies on.
        if (array.length != (masterKeySize + masterSaltSize)) {
        	throw new IllegalArgumentException("invalid key length " + array.length);
        }
        
        key = array;

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(
                    Level.FINE, 
                    CNAME, 
                    "decodeKey", 
                    "cryptoSuite=" + cryptoSuite
                    );
        }
    }

    /**
     * Each byte becomes exactly two lowercase hex digits. Masking with 0xFF maps negative bytes to
     * 0 through 255, and a leading zero pads values below 16, so 0x0A gives "0a".
     */
    public String getKeyHex() {
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < key.length; i++) {
            if ((key[i] & 0xFF) < 0x10)
                buffer.append('0');
            buffer.append(Long.toString(key[i] & 0xFF, 16));
        }
        return buffer.toString();
    }
    
    /**
     * When key is null, this falls back to Object's default text. Otherwise it calls getInlineKey
     * and getKeyHex, both of which need key to be set.
     */
    public String toString() {
    	StringBuffer buffer = new StringBuffer();
        if (key != null) {
            buffer.append(getInlineKey());
            buffer.append(" key len=").append(key.length);
            buffer.append("\nhex=").append(getKeyHex());
            buffer.append("\ncipherType=").append(cipherType);
            buffer.append(" cipherKeyLength=").append(cipherKeyLength);
            buffer.append(" authType=").append(authType);
            buffer.append(" authKeyLength=").append(authKeyLength);
            buffer.append(" authTagLength=").append(authTagLength);
            buffer.append(" security=").append(security);
            buffer.append(" cryptoSuite=").append(cryptoSuite);
            buffer.append(" masterKeySize=").append(masterKeySize);
            buffer.append(" masterSaltSize=").append(masterSaltSize);
            buffer.append(" lifetime=").append(lifetime);
            buffer.append(" MKI=").append(MKI);
            buffer.append(" sessionParams=").append(sessionParams);
        }
        else {
        	buffer.append(super.toString());
        }
        return buffer.toString();
    }
}
