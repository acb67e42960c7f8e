/*
 * Maps a key format name to a secure media description by building a CryptoPolicy and returning
 * its getSecureDescription string. Null, blank or either no-encryption spelling returns null
 * rather than failing. RC2 and SRTP each pick a cipher suite, both with unencrypted SRTCP. Any
 * other name, or any failure inside CryptoPolicy, surfaces as KeyGeneratorException.
 */
package com.pelrara.sametime.telephony.security;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyGenerator {

	private static final String CLASS_NAME = KeyGenerator.class.getName();
	private static final Logger logger = Logger.getLogger( CLASS_NAME );
    
    public static final String RC2 = "RC2";
    public static final String SRTP = "SRTP";    
    public static final String NO_ENCRYPTION_WITH_SPACE = "No Encryption";
    public static final String NO_ENCRYPTION = "NoEncryption";
    
	public static String generateKey(String keyFormat) throws KeyGeneratorException {

		if (logger.isLoggable( Level.FINEST )) {            
            logger.entering( CLASS_NAME, "generateKey", new Object[] { keyFormat } );
		}
		
        CryptoPolicy cp = null;
        String result = null;

        // Matching is case-insensitive, so "srtp" or "no encryption" are recognised. The trim only
        // guards the blank check, so " RC2" with a leading space reaches the rejection branch
        // below.
        if (keyFormat != null && keyFormat.trim().length() > 0 &&
            !keyFormat.equalsIgnoreCase( NO_ENCRYPTION ) &&
            !keyFormat.equalsIgnoreCase( NO_ENCRYPTION_WITH_SPACE ) ) 
        {
        	try {
	        	if ( keyFormat.equalsIgnoreCase( RC2 )) {
	        		
	        		cp = new CryptoPolicy( CryptoPolicy.ST_RC2, CryptoPolicy.UNENCRYPTED_SRTCP );
	        	}
	        	else if ( keyFormat.equalsIgnoreCase( SRTP )) {
	        		cp = new CryptoPolicy( CryptoPolicy.AES_CM_128_HMAC_SHA1_80, CryptoPolicy.UNENCRYPTED_SRTCP );
	        	}
	        	else {
	        		// An unknown name is thrown here so that the catch below turns it into the
	        		// checked KeyGeneratorException like any other failure.
	        		throw new IllegalArgumentException( keyFormat );
	        	}
	        	
	        	result = cp.getSecureDescription();
        	}
        	catch (Throwable t) {
        		// Catching Throwable means errors as well as exceptions from CryptoPolicy reach
        		// the caller wrapped, with the original as the cause.
        		throw new KeyGeneratorException( t );
        	}
        }

        if (logger.isLoggable( Level.FINEST )) {            
            logger.exiting( CLASS_NAME, "generateKey" );
		}
        
		return result;
	}
}
