package com.pelrara.sametime.connection;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.security.InvalidKeyException;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher implementation.
 */
class STFipsCipher extends STCipher {

    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics(STFipsCipher.class);

    /**
     * AES block size; it must stay a power of two because getOutputSize and isValid use
     * BLOCK_SIZE-1 as a bit mask.
     */
    private static final int BLOCK_SIZE = 16;   // size, in bytes, of each block

    /**
     * Static and public, so switching it affects every instance at once.
     */
    public static boolean SELF_CHECK = false;   // control to run internal value checking
                                                //   (adds extra CPU burden if on...)

    private int mode = -1;
    private Cipher aesCipher = null;
    private SecretKey secKey = null;
    private byte[] currentIV = new byte[BLOCK_SIZE];

    /**
     * Initializes a default instance.
     */
    STFipsCipher() {
        this(null);
    }

    /**
     * Initializes an instance using the specified cipher mode.
     * @param pMode Cipher mode (currently ignored)
     */
    STFipsCipher(String pMode) {
        diagnostics.traceOutput("STFipsCipher");
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.connection.STCipher#doFinal(byte[], int, int)
     */
    @Override
    public byte[] doFinal(byte[] pBuff, int pOffset, int pSize) {
        byte[] output = null;
        byte[] entryIV = null;      // (self checking) snapshot IV at entry...
        long entryCRC = 0;        // (self checking) starting CRC value for data
        CRC32 crc = null;         // (self checking) CRC holder
        // Invalid input gives a null result with only a log entry, as do the caught cipher
        // exceptions below; callers must check for null.
        if (!isValid(pBuff, pOffset, pSize)) {
            diagnostics.errorOutput("doFinal: invalid input");
        } else {
            try {
                // Snapshot the input CRC before the cipher runs, so the round trip below can be
                // compared against the original bytes.
                if (SELF_CHECK) {
                    entryIV = dupe(currentIV);
                    crc = new CRC32();
                    crc.update(pBuff, pOffset, pSize);
                    entryCRC = crc.getValue();
                    // Cleared so the same holder then sums only the round-tripped data.
                    crc.reset();
                }
                // Any mode other than ENCRYPT_MODE, including the initial -1 before a successful
                // init, takes the decrypt path.
                if ( mode == Cipher.ENCRYPT_MODE ) {
                    output = encrypt(currentIV, pBuff, pOffset, pSize);
                    if (SELF_CHECK) {
                        // Decrypting the fresh output must give back the input; a mismatch is only
                        // logged, and the output is still returned.
                        crc.update(decrypt(entryIV, output, 0, output.length));
                    }
                } else {
                    output = decrypt(currentIV, pBuff, pOffset, pSize);
                    if (SELF_CHECK) {
                        crc.update(encrypt(entryIV, output, 0, output.length));
                    }
                }
                if (SELF_CHECK) {
                    if (crc.getValue() != entryCRC) {
                        diagnostics.errorOutput("doFinal: CRC error: " +entryCRC+ " != " +crc.getValue());
                    }
                }
            } catch (BadPaddingException e) {
                diagnostics.errorOutput("doFinal: BadPaddingException: " + e.getMessage());
                output = null;
            } catch (IllegalBlockSizeException e) {
                diagnostics.errorOutput("doFinal: IllegalBlockSizeException: " + e.getMessage());
                output = null;
            } catch (InvalidKeyException e) {
                diagnostics.errorOutput("doFinal: InvalidKeyException: " + e.getMessage());
                output = null;
            } catch (ShortBufferException e) {
                diagnostics.errorOutput("doFinal: ShortBufferException: " + e.getMessage());
                output = null;
            } finally {
                entryIV = null;
                crc = null;
            }
        }
        return output;
    }

    /**
     * Encrypts the input data starting at the given offset.
     * @param pIV Initialization vector
     * @param pBuff Input buffer
     * @param pOffset Offset into the input buffer
     * @param pSize Size of the input data
     * @return Encrypted data
     */
    private byte[] encrypt(byte[] pIV, byte[] pBuff, int pOffset, int pSize)
        throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, ShortBufferException {
        // pad manually: every pad byte holds the number of pad bytes
        byte[] temp = null;
        // Always at least one byte longer than the input, so the pad byte count is 1 to 16.
        temp = new byte[getOutputSize(pSize)];
        System.arraycopy(pBuff, pOffset, temp, 0, pSize);
        for (int i = pSize; i < temp.length; i++) {
            // Every pad byte holds the pad count, e.g. 20 input bytes give 32 output bytes and 12
            // pad bytes of value 12.
            temp[i] = (byte)(temp.length - pSize);
        }
        aesCipher.init(Cipher.ENCRYPT_MODE, secKey);
        // Runs in place on temp; NoPadding accepts this only because temp is always a whole number
        // of blocks.
        aesCipher.doFinal(temp, 0, temp.length, temp);
        return temp;
    }

    /**
     * Decrypts the input data starting at the given offset.
     * @param pIV Initialization vector
     * @param pBuff Input buffer
     * @param pOffset Offset into the input buffer
     * @param pSize Size of the input data
     * @return Decrypted data
     */
    private byte[] decrypt(byte[] pIV, byte[] pBuff, int pOffset, int pSize)
        throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, ShortBufferException {
        // strip the manual padding: the last byte holds the number of pad bytes
        byte[] temp = null;
        temp = new byte[pSize];
        aesCipher.init(Cipher.DECRYPT_MODE, secKey);
        aesCipher.doFinal(pBuff, pOffset, pSize, temp);
        // Java bytes are signed, so a last byte above 127 reads as negative and fails the range
        // check below.
        int tempPadding = temp[temp.length-1];
        if (tempPadding < 1 || tempPadding > BLOCK_SIZE) {
            diagnostics.errorOutput("decrypt(): invalid padding: " +tempPadding);
            throw new BadPaddingException("invalid padding: " +tempPadding);
        }
        // Result length is the input size minus the pad count, e.g. 32 bytes with a last byte of
        // 12 give 20 bytes.
        byte[] realTemp = new byte[temp.length - tempPadding];
        System.arraycopy(temp, 0, realTemp, 0, realTemp.length);
        temp = realTemp;
        return temp;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.connection.STCipher#getBlockSize()
     */
    @Override
    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.connection.STCipher#getIV()
     */
    @Override
    public byte[] getIV() {
        return dupe(currentIV);
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.connection.STCipher#getOutputSize(int)
     */
    @Override
    public int getOutputSize(int pBufferLength) {
        // E.g. 20 & ~15 = 16, plus 16 gives 32; 32 gives 48, a whole extra pad block, and 0 gives
        // 16.
        return ((pBufferLength & (~(BLOCK_SIZE-1))) + BLOCK_SIZE);  // next multiple of BLOCK_SIZE, always at least one pad byte
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.connection.STCipher#init(int, byte[])
     */
    @Override
    public void init(int pMode, byte[] pKey) {
        // 0 means encrypt and 1 means decrypt; other values are only logged and leave the previous
        // state unchanged.
        if ((pMode != 0) && (pMode != 1)) {
            diagnostics.errorOutput("init: invalid mode");
        } else if (pKey == null || pKey.length == 0) {
            diagnostics.errorOutput("init: invalid key");
        } else {
            try {
                mode = (pMode==0)?Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE;
                aesCipher = Cipher.getInstance("AES/ECB/NoPadding");
                // Cipher init rejects key lengths AES does not accept, and that rejection is only
                // logged below.
                secKey = new SecretKeySpec(pKey, 0, pKey.length, "AES");
                aesCipher.init(pMode, secKey);
                // A new IV is chosen on every successful init; getIV hands out copies of it.
                for (int ii=0; ii < currentIV.length; ii++) {
                    currentIV[ii] = (byte)(0xFF & (int)(Math.random() * 255));
                }
            } catch (InvalidKeyException e) {
                diagnostics.errorOutput("init: InvalidKeyException: " + e.getMessage());
            } catch (Exception e) {
                diagnostics.errorOutput("init: exception on key length " +pKey.length+ "; EXCEPTION: " + e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.pelrara.sametime.connection.STCipher#setIV(byte[])
     */
    @Override
    public void setIV(byte[] pIV) {
        // The IV must be exactly one block; any other length is only logged and the current IV
        // stays.
        if (pIV == null || pIV.length == 0 || pIV.length != BLOCK_SIZE) {
            diagnostics.errorOutput("setIV: invalid index: " +(pIV==null?"null":"size "+pIV.length));
        } else {
            // Copied into the existing array, so later changes to the caller's array have no
            // effect.
            System.arraycopy(pIV, 0, currentIV, 0, BLOCK_SIZE);
        }
    }

    /**
     * Verify that the current input is valid.
     * @param pBuff Total input buffer
     * @param pOffset Location within input buffer where data starts
     * @param pSize Size of this chunk
     * @return true if everything appears in order and ready for managed work, otherwise false
     */
    private boolean isValid(byte[] pBuff, int pOffset, int pSize) {
        boolean valid = true;
        // Empty input is rejected, as is any range running past the end of the buffer.
        if ( pBuff == null || pSize < 1 || pBuff.length < pOffset + pSize ) {
            diagnostics.traceOutput("isValid: invalid buffer");
            valid = false;
        } else if (mode == Cipher.DECRYPT_MODE && (pSize & (BLOCK_SIZE-1)) != 0) {
            // decryption input must be a whole number of blocks
            diagnostics.traceOutput("isValid: invalid blocking; size=" +pSize+ ", mod=" +(pSize&(BLOCK_SIZE-1)));
            valid = false;
        }
        return valid;
    }

    /**
     * Create a duplicate of the provided buffer.
     * @param pBuff Byte array
     * @return Corresponding byte array duplicate
     */
    private static byte[] dupe(byte[] pBuff) {
        return dupe(pBuff, 0, pBuff.length);
    }

    /**
     * Create a duplicate of a part of the provided buffer.
     * @param pBuff Byte array
     * @param pOffset Starting offset (if not 0)
     * @param pLength Length of part to duplicate
     * @return Corresponding byte array duplicate
     */
    private static byte[] dupe(byte[] pBuff, int pOffset, int pLength) {
        byte[] clone = null;
        // Yields null, not an exception, when the requested range runs past the end of the buffer.
        if ((pBuff != null) && ((pOffset+pLength) <= pBuff.length)) {
            clone = new byte[pLength];
            System.arraycopy(pBuff, pOffset, clone, 0, clone.length);
        }
        return clone;
    }

    /**
     * Return hex presentation of the given buffer.
     * @param pBuff Byte array
     * @return Input data "as hex"
     */
    private static String toHex(byte[] pBuff) {
        return toHex(pBuff, 0, pBuff.length);
    }

    /**
     * Return hex presentation of the given buffer.
     * @param pBuff Byte array
     * @param pOffset Offset at which to start the conversion
     * @param pSize Number of bytes to convert
     * @return Input data "as hex"
     */
    private static String toHex(byte[] pBuff, int pOffset, int pSize) {
        StringBuffer sb = new StringBuffer();
        for (int ii=0; ii < pSize; ii++) {
            int nVal = (0xFF & (int)pBuff[pOffset+ii]);
            // Pads with a leading zero so each byte prints as two characters, e.g. 10 becomes
            // "0A".
            if (nVal < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(nVal).toUpperCase());
        }
        return sb.toString();
    }
}
