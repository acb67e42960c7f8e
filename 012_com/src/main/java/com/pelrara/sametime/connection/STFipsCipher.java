/*
 * Encrypts and decrypts whole messages with AES through the CL3 library, adding PKCS#7-style
 * padding on encryption and checking and removing it on decryption. init must run first: it builds
 * the CL3 key context, records the direction and fills the IV with random bytes, and setIV may
 * then replace that IV. doFinal validates the input, then sends it to encrypt or decrypt according
 * to the recorded mode, passing the shared currentIV. When SELF_CHECK is on, doFinal also reverses
 * its own output and compares CRC32 checksums, logging any mismatch without changing the result.
 */
package com.pelrara.sametime.connection;

import com.ibm.sslite140.CL3;
import com.ibm.sslite140.CL3Exception;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.security.SecureRandom;
import java.util.zip.CRC32;

// ---------------------------------------------------------------------------
// ---------------------------------------------------------------------------
/** This class provides the FIPS-compliant encryption protocol. */

class STFipsCipher extends STCipher
  {
  // Diagnostics:

  private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics( STFipsCipher.class );

  // Static data:

  private static final int BLOCK_SIZE = 16;     // AES block size in bytes

  /**
   * Static and public, so it switches the round-trip CRC check on or off for every instance at
   * once.
   */
  public static boolean SELF_CHECK = false;     // check encryption consistency

  // Instance data:

  private int mode = -1;                        // encrypt/decrypt mode constant

  /**
   * Stays null until init gets a context back from CL3.aesKey.
   */
  private CL3 cipher = null;                    // CL3 run-time cipher
  /**
   * Holds one AES block; init fills it randomly, setIV overwrites it and getIV hands out copies.
   */
  private byte[] currentIV = new byte[16];      // current IV

  // -------------------------------------------------------------------------

  /** Default constructor: */

  STFipsCipher()
    {
    // The transformation argument is never read, so passing null has no effect.
    this( null );
    }

  /** @param transformation ignored transformation specification (e.g. "AES/CBC/NoPadding"). */

  STFipsCipher( final String transformation )
    {
    //-debug:

    diagnostics.traceOutput( "STFipsCipher" );
    }

  // ---------------------------------------------------------------------------
  // There is no "update" phase; all work is done in doFinal.

  public byte[] doFinal( byte[] in, int offset, int count )
    {
    // Remains null when the input fails isValid or decrypt rejects the padding; failures are
    // logged, not thrown.
    byte[] result = (byte[])null;

    // verify inputs:

    if( !isValid( in, offset, count ) )
      {
      diagnostics.errorOutput( "doFinal: invalid input" );
      }
    else
      {
      byte[] iv = (byte[])null;
      long expectCRC = 0;
      CRC32 crc = null;

      // compute expected checksum:

      if( SELF_CHECK )
        {
        // The IV is copied before the real operation so that the reverse operation starts from the
        // same IV.
        iv = dupe( this.currentIV );

        crc = new CRC32();
        crc.update( in, offset, count );
        expectCRC = crc.getValue();
        // Reset so the same CRC object can then checksum the reversed output for comparison.
        crc.reset();
        }

      // encrypt/decrypt:

      if( this.mode == 0 )
        {
        // encrypt, checksum decryption:

        result = encrypt( this.currentIV, in, offset, count );

        if( SELF_CHECK )
          {
          // Decrypting the padded ciphertext strips the padding again, so its CRC should equal
          // that of the original plaintext.
          crc.update( decrypt( iv, result, 0, result.length ) );
          }
        }
      else
        {
        // decrypt, checksum re-encryption:

        result = decrypt( this.currentIV, in, offset, count );

        // When decrypt returns null, nothing is added to the CRC, so its value stays 0 and the
        // final check reports a mismatch.
        if( SELF_CHECK && result != null )
          {
          // Re-encryption rebuilds the padding from its length alone, so the CRC matches only if
          // every input padding byte held the marker value.
          crc.update( encrypt( iv, result, 0, result.length ) );
          }
        }

      //-final check:

      if( SELF_CHECK )
        {
        long actualCRC = crc.getValue();

        if( actualCRC != expectCRC )
          {
          diagnostics.errorOutput
            ( "doFinal: CRC error: " + expectCRC + " != " + crc.getValue()
              );
          }
        }
      }

    return result;
    }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------

  private byte[] encrypt( byte[] iv, byte[] in, int offset, int count )
    {
    byte[] result = (byte[])null;

    // PKCS #5/PKCS #7 style padding to fill out block:

    result = new byte[ this.getOutputSize( count ) ];
    System.arraycopy( in, offset, result, 0, count );
    // Each pad byte holds the pad length: with count 20 the output is 32 bytes and bytes 20 to 31
    // are 12; with count 16 a full block of sixteen 16s is added.
    for( int n = count; n < result.length; n++ )
      {
      // Add padding so that with regular PKCS#7 code (if we didn't fill
      // up we couldn't use their code) it can remove padding properly:

      result[ n ] = (byte)(result.length - count);
      }

    // ok, now encrypt that sucker:

    CL3.aes
      ( this.cipher,                    // context (cipher)
        0,                              // direction: encrypt
        iv, 0,                          // IV = initialization vector (1st block, CBC)
        /*src*/result, 0,
        /*dst*/result, 0,
        result.length                   // count = number of bytes
        );

    // done:

    return result;
    }

  // ---------------------------------------------------------------------------

  private byte[] decrypt( byte[] iv, byte[] in, int offset, int count )
    {
    byte[] result = (byte[])null;

    // In decrypt mode isValid has already required a multiple of 16; the self-check path passes
    // encrypt output, which is also whole blocks.
    result = new byte[ count ];
    CL3.aes
      ( this.cipher,                // context (cipher)
        1,                          // direction: decrypt
        iv, 0,                      // IV = initialization vector (1st block, CBC)
        /*src*/in, offset,
        /*dst*/result, 0,
        result.length               // count = number of bytes
        );

    // PKCS#5 cheesy padding check (makes sure we could have used PKCS#7 code):

    byte marker = result[ result.length - 1 ];
    // Only the last byte is checked; the byte is signed, so values above 127 read as negative and
    // fail the lower bound.
    if( marker < 1 || marker > BLOCK_SIZE )
      {
      diagnostics.errorOutput
        ( "decrypt(): invalid padding: " + marker
          );
      return (byte[])null;
      }

    // trim off bogus padding:

    byte[] temp = new byte[ result.length - marker ];
    // For 32 decrypted bytes with marker 12, the first 20 bytes are kept.
    System.arraycopy( result, 0, temp, 0, temp.length );

    // done:

    return temp;
    }

  // ---------------------------------------------------------------------------

  public int getBlockSize()
    {
    return BLOCK_SIZE;
    }

  // ---------------------------------------------------------------------------

  public byte[] getIV()
    {
    // A copy is returned so callers cannot change the IV used by later calls.
    return dupe( this.currentIV );
    }

  // ---------------------------------------------------------------------------

  public int getOutputSize( final int inputLength )
    {
    // blocks: make sure there's at least one empty slot:

    int blocks = (inputLength + BLOCK_SIZE) & (~(BLOCK_SIZE - 1));

    // Rounds up past the next multiple of 16, so there is always at least one pad byte: 0 and 15
    // give 16, while 16 and 20 give 32.
    return blocks;
    }

  // ---------------------------------------------------------------------------

  public void init( final int mode, final byte[] key )
    {
    // validate mode:

    if( mode != 0 && mode != 1 )
      {
      diagnostics.errorOutput
        ( "init: invalid mode"
          );
      }
    else if( key == null || key.length == 0 )
      {
      diagnostics.errorOutput
        ( "init: invalid key"
          );
      }
    else
      {
      // ship it:

      try
        {
        // Only the first 32 key bytes are used; a key the library rejects throws CL3Exception,
        // which is logged below.
        this.cipher = CL3.aesKey
          ( key,
            0,
            Math.min( 32, key.length ),
            BLOCK_SIZE
            );
        // Reached only if aesKey succeeded, so a failed init leaves the earlier mode and cipher in
        // place.
        this.mode = (mode == 0)
          ? 0
          : 1;

        // generate a random initial IV:

        new SecureRandom().nextBytes( currentIV );
        }
      catch( CL3Exception e )
        {
        diagnostics.errorOutput
          ( "init: exception on key length " + key.length + "; EXCEPTION: " + e
            );
        }
      }
    }

  // ---------------------------------------------------------------------------

  public void setIV( byte[] iv )
    {
    // verify:

    if( iv == null || iv.length == 0 || iv.length != BLOCK_SIZE )
      {
      // Anything other than exactly 16 bytes is logged and ignored, leaving the current IV
      // untouched.
      diagnostics.errorOutput
        ( "setIV: invalid index: " + ((iv == null) ? "null" : ("size " + iv.length))
          );
      }
    else
      {
      // set:

      System.arraycopy( iv, 0, this.currentIV, 0, BLOCK_SIZE );
      }
    }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------

  private boolean isValid( byte[] in, int offset, int count )
    {
    boolean result = true;

    // verify input:

    if( in == null || count < 1 || in.length < (offset + count) )
      {
      // A count below 1 rejects empty input, so encrypt never gets a zero-length message.
      result = false;

      diagnostics.traceOutput
        ( "isValid: invalid buffer"
          );
      }

    // verify blocking:

    else if( this.mode == 1 && ((count & (BLOCK_SIZE - 1)) != 0) )
      {
      // Since 16 is a power of two, count & 15 equals count mod 16; a decryption input of 40 bytes
      // leaves 8 and is rejected.
      result = false;

      diagnostics.traceOutput
        ( "isValid: invalid blocking; size=" + count + ", mod=" + (count & (BLOCK_SIZE-1))
          );
      }

    // done:

    return result;
    }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------

  private static byte[] dupe( byte[] in )
    {
    byte[] result = dupe( in, 0, in.length );

    return result;
    }

  private static byte[] dupe( byte[] in, int offset, int count )
    {
    byte[] result = null;

    // Returns null instead of throwing when the requested range runs past the end of the array.
    if( in != null && in.length >= (offset + count) )
      {
      result = new byte[ count ];
      System.arraycopy( in, offset, result, 0, result.length );
      }

    return result;
    }

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------

  private static String toHex( byte[] buf )
    {
    String result = toHex( buf, 0, buf.length );

    return result;
    }

  private static String toHex( byte[] buf, int offset, int length )
    {
    final StringBuffer sb = new StringBuffer();

    for( int n = 0; n < length; n++ )
      {
      // Masking turns the signed byte into 0 to 255 so that negative bytes print as two hex
      // digits.
      int b = buf[ offset + n ] & 0xFF;

      // Adds a leading zero so every byte takes two characters, e.g. 0x0A becomes "0A".
      if( b < 0x10 )                      // pad single-digit values
        {
        sb.append( '0' );
        }
      sb.append
        ( Integer.toHexString( b ).toUpperCase()
          );
      }

    String result = sb.toString();

    return result;
    }
  }
