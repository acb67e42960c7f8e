package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;

/**
 * Minimal digest abstraction; MD5 is the only algorithm it provides.
 */
abstract class MessageDigest {
    // Diagnostics
    private static Diagnostic logger = null;

    // Implemented Algorithms
    static final String ALGORITHM = "MD5";

    // Methods

    /**
     * Method: reset - Resets Current Message Digest Value
     */
    abstract void reset();

    /**
     * Method: digest - Generates Message Digest Value From Current Data
     */
    abstract byte[] digest();

    /**
     * Method: update - Digest Block of Data
     */
    abstract void update(byte data[], int offset, int length);

    /**
     * Method: update - Digest Block of Data
     */
    abstract void update(byte data[]);

    // Get Instance of MessageDigest

    static MessageDigest getInstance(String algorithm) {
        MessageDigest result = null;

        if (algorithm.trim().toUpperCase().compareTo(ALGORITHM) == 0) {
            result = new MD5Digest();
        } else {
            logger.detail("MessageDigest: ERROR: Digest Type '" + algorithm + "' not Implemented");
        }

        return result;
    }

    // Static Initializer

    static {
        logger = Diagnostic.getDiagnostic("MessageDigest");
    }
}
