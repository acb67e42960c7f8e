package com.pelrara.sametime.connection;

/**
 * Security settings for the connection.
 */

interface STConnectionSecurity
{
    /**
     * Package-private, so only classes in this package can read these settings.
     */
    public static final boolean SECURITY_ENABLED = true;

    public static final int ENCRYPTION_KEY_LENGTH = 16; // 16 bytes (128-bit) key

}
