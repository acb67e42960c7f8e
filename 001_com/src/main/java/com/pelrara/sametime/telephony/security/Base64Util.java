package com.pelrara.sametime.telephony.security;

import java.util.Base64;

/**
 * Base64 for the SRTP inline keys of CryptoPolicy.
 */
class Base64Util {

    static String encode(byte[] data) {
        // Standard alphabet with padding and no line breaks.
        return Base64.getEncoder().encodeToString(data);
    }

    static byte[] decode(String base64) {
        // Input that is not Base64 makes the decoder throw IllegalArgumentException.
        return Base64.getDecoder().decode(base64);
    }
}
