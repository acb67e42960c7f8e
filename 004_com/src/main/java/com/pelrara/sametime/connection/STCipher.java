/*
 * Abstract block cipher whose factory picks the implementation from a process-wide FIPS flag and
 * the requested name. getInstance returns STFipsCipher only when the flag is on and the name
 * contains "AES". Every other request, including RC2 names and AES with the flag off, gets
 * STRC2Cipher.
 */
package com.pelrara.sametime.connection;

import com.pelrara.sametime.diagnostics.STDiagnostics;

public abstract class STCipher {
    private static STDiagnostics diagnostics = STDiagnostics.createDiagnostics(STCipher.class);

    public static final int ENCRYPT_MODE = 0;

    public static final int DECRYPT_MODE = 1;

    /**
     * getInstance reads this on every call, so a change affects only ciphers created afterwards.
     */
    private static boolean fipsEnabled = false;

    protected STCipher() {
    }

    public static STCipher getInstance(String encryptionName) {
        STCipher cipher = null;

        if (getFIPSEnabled() == true && encryptionName.indexOf("AES") != -1) {
            diagnostics.traceOutput(2, "using FIPS compatible encryption");
            cipher = new STFipsCipher(encryptionName);
        } else {
            cipher = new STRC2Cipher();
        }

        return cipher;
    }

    /** @return True if FIPS is enabled. */
    public static boolean getFIPSEnabled() {
        return fipsEnabled;
    }

    /**
     * A toggle to enable or disable FIPS compatible encryption.
     * 
     * @param enabled True if it is enabled.
     */
    public synchronized static void setFIPSEnabled(boolean enabled) {
        fipsEnabled = enabled;
    }

    public abstract int getBlockSize();

    public abstract int getOutputSize(int inputLen);

    public abstract void init(int mode, byte[] key);

    public abstract void setIV(byte[] iv);

    public abstract byte[] getIV();

    public abstract byte[] doFinal(byte input[], int offset, int inputLen);

    /**
     * Processes the whole array through the three-argument form in the mode set by init; a null
     * input throws NullPointerException.
     */
    public byte[] doFinal(byte input[]) {
        return doFinal(input, 0, input.length);
    }
}
