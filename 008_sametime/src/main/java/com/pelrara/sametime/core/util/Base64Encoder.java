package com.pelrara.sametime.core.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class Base64Encoder
{
  /**
   * Only static methods.
   */
  private Base64Encoder()
  {
    /*no instances*/
  }

  //////////////////////////////////////////////////////////////////////////////

  public static String encode(final String s) throws UnsupportedEncodingException
  {
    // Encodes the UTF-8 bytes of the string.
    return Base64Encoder.encode(s.getBytes("UTF-8"));
  }

  /**
   * Every 3 input bytes become 4 output characters, so "Man" encodes to "TWFu"; a one-byte tail
   * gives two characters plus "==", a two-byte tail three plus "=".
   */
  public static String encode(final byte[] in)
  {
    ByteArrayOutputStream out;
    int i=0, lim;
    int b0, b1, b2;

    out = new ByteArrayOutputStream();

    for (lim=in.length; i < lim; i++)
      {
	// Masked to 0 to 255 before shifting, or a negative byte would shift in sign bits.
	b0 = in[i] & 0xff;
	out.write(cvt.charAt((b0 >> 2) & 0x3f));
	// The low two bits of the first byte become the top of the second six-bit index.
	b1 = (b0 << 4) & 0x3f;
	// Advancing i here both pulls in the second byte and tells the next steps whether the group
	// ran short.
	if (++i < lim)
	  b1 |= (in[i] & 0xff) >> 4;
	out.write(cvt.charAt(b1));
	if (i < lim)
	  {
	    b2 = (in[i] & 0xff) << 2 & 0x3f;
	    if (++i < lim)
	      b2 |= (in[i] & 0xff) >> 6;
	    out.write(cvt.charAt(b2));
	  }
	else
	  {
	    // Step past the missing byte so the final test below also emits padding.
	    ++i;
	    out.write(fillchar);
	  }
	if (i < lim)
	  out.write(cvt.charAt((in[i] & 0xff) & 0x3f));
	else
	  out.write(fillchar);
      }
    // ByteArrayOutputStream.toString uses the platform charset; every byte written is ASCII.
    return out.toString();
  }

  public static String decode(final String s) throws UnsupportedEncodingException
  {
    // The decoded bytes are read back as UTF-8, matching encode(String).
    return new String(Base64Encoder.decode(s.getBytes("UTF-8")), "UTF-8");
  }

  /**
   * Input is read in groups of 4 characters, so its length is expected to be a multiple of 4.
   */
  public static byte[] decode(final byte[] in)
  {
    ByteArrayOutputStream out;
    int i=0, lim;
    int b0, b1, b2, b3;

    out = new ByteArrayOutputStream();

    // With the increments in the body, this i++ moves to the start of the next group of 4.
    for (lim=in.length; i < lim; i++)
      {
	// indexOf gives -1 for a character outside the alphabet.
	b0 = cvt.indexOf(in[i]);
	// The second character of a group is read without a bounds test, so a group must hold at least
	// two characters.
	i++;
	b1 = cvt.indexOf(in[i]);
	// For "TW", the indexes are 19 and 22, so (19 << 2) | (22 >> 4) = 77, the byte 'M'.
	b2 = ((b0 << 2) | ((b1 >> 4) & 0x3)) & 0xff;
	out.write(b2);
	if (++i < lim)
	  {
	    // Padding ends decoding at once; anything after it is never read.
	    if (fillchar == in[i])
	      break;
	    b0 = cvt.indexOf((char)in[i]);
	    // The low 4 bits of the second index and the top 4 bits of the third make the second byte.
	    b3 = ((b1 << 4) & 0xf0 | ((b0 >> 2) & 0xf)) & 0xff;
	    out.write(b3);
	  }
	if (++i < lim)
	  {
	    if (fillchar == in[i])
	      break;
	    // The low 2 bits of the third index and all 6 bits of the fourth make the third byte.
	    b3 = (((b0 << 6) & 0xc0) | cvt.indexOf((char)in[i])) & 0xff;
	    out.write(b3);
	  }
      }
    return out.toByteArray();
  }

  //////////////////////////////////////////////////////////////////////////////

  private static final int fillchar = '=';

  /**
   * The standard Base64 alphabet; a character's position is its six-bit value.
   */
  private static final String cvt =
  "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
}
