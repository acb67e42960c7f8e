package com.pelrara.sametime.telephony.sipfocus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DisplayNameValidator {

    private static final String CNAME = DisplayNameValidator.class.getName();
	private static final Logger logger = Logger.getLogger(DisplayNameValidator.class.getName());

    /**
     * <pre>
     * Checks the UTF-8 bytes of a display name:
     * 
     *    Space, 0x21 and the ASCII characters 0x23-0x5b and 0x5d-0x7e are valid.
     *    A backslash escapes the next byte, which must not be LF, CR or a non-ASCII byte,
     *    and must not end the name.
     *    An unescaped double quote is invalid.
     *    Multi-byte UTF-8 sequences are valid when their continuation bytes are in range 0x80-0xbf.
     * </pre>
     * @param displayName the display name to check
     * @return <code>true</code> if the display name is valid
     */
    public static boolean isValid(String displayName) {
        int index = 0;
        boolean valid = true;
		try {
			// Work on the UTF-8 bytes rather than on the characters
			byte bytes[] = displayName.getBytes("UTF-8");

			// Bytes are signed in Java, so any value below zero is a non-ASCII byte of 0x80 or
			// above.
			while (valid && index < bytes.length) {
				byte ub = bytes[index];
				if (ub == 0x5c) {
					// escape val is escaping...
					if (index + 1 >= bytes.length) {
						// if end of string, invalid
						valid = false;
					}
					else {
						byte nextUb = bytes[index + 1];
						if (nextUb == 0x0a || nextUb == 0x0d || nextUb < 0) {
							// if escaping new-line or a UTF-8 byte, invalid
							valid = false;
						}
						else {
							// skip the escape and its escaped character
							index += 2;
						}
					}
				}
				else if (ub >= 0 && (ub == 0x22 || ub == 0x5c)) {
					// val is " or \ -- not allowed w/o being escaped
					valid = false;
				}
				else if (ub < 0) {
					// UTF-8 sequence, validate accordingly
					int unsignedUb = ub & 0xff;
					// A lead byte from 0x80 to 0xbf or at 0xfe/0xff matches no branch here and
					// leaves index unchanged, so the loop would never end for such a byte.
					if (unsignedUb >= 0xc0 && unsignedUb <= 0xdf) {
						// 2-byte sequence; validate the remaining continuation byte
						if (validateUtf8Cont(bytes, index + 1, 1)) {
							index += 2;
						}
						else {
							valid = false;
						}
					}
					else if (unsignedUb >= 0xe0 && unsignedUb <= 0xef) {
						// 3-byte sequence; validate the remaining continuation bytes
						if (validateUtf8Cont(bytes, index + 1, 2)) {
							index += 3;
						}
						else {
							valid = false;
						}
					}
					else if (unsignedUb >= 0xf0 && unsignedUb <= 0xf7) {
						// 4-byte sequence; validate the remaining continuation bytes
						if (validateUtf8Cont(bytes, index + 1, 3)) {
							index += 4;
						}
						else {
							valid = false;
						}
					}
					else if (unsignedUb >= 0xf8 && unsignedUb <= 0xfb) {
						// 5-byte sequence; validate the remaining continuation bytes
						if (validateUtf8Cont(bytes, index + 1, 4)) {
							index += 5;
						}
						else {
							valid = false;
						}
					}
					else if (unsignedUb >= 0xfc && unsignedUb <= 0xfd) {
						// 6-byte sequence; validate the remaining continuation bytes
						if (validateUtf8Cont(bytes, index + 1, 5)) {
							index += 6;
						}
						else {
							valid = false;
						}
					}
				}
				else if (ub != 0x20 && ub != 0x21 && (ub < 0x23 || ub > 0x5b) && (ub < 0x5d || ub > 0x7e)) {
					// non-escaped ASCII chars outside of these ranges are invalid: 0x20, 0x21, 0x23-5b, 0x5d-7e
					valid = false;
				}
				else {
					// ASCII char in range so this char is valid, so move along
					++index;
				}
			}

			// On failure the index points at the offending byte, except when an escape or sequence
			// runs past the end.
			if (!valid && logger.isLoggable(Level.FINE)) {
				// if index < bytes.length then we will log the integer value of the offending byte
				if (index < bytes.length) {
					byte debug = bytes[index];
					int unsignedInt = debug & 0xff;
					logger.logp(Level.FINE, CNAME, "isValid", "Found character not valid for display name \"" + displayName + "\" at index=" + index + ", byte value is 0x" + Integer.toHexString(unsignedInt));
				}
				else {
					// otherwise log without the offending byte
					logger.logp(Level.FINE, CNAME, "isValid", "Found character not valid for display name \"" + displayName);
				}
			}
		}
		catch (Exception e) {
			// Any encoding or runtime failure counts as invalid, not as an error passed up to the
			// caller.
			logger.logp(Level.WARNING, CNAME, "isValid", e.getMessage(), e);
			valid = false;
		}
        return valid;
    }

    static private boolean validateUtf8Cont(byte bytes[], int index, int remaining) {
    	boolean valid = false;
    	// A sequence truncated by the end of the name is invalid; for example, a 3-byte lead at
    	// the last index needs index + 2 ≤ length.
    	if (index + remaining <= bytes.length) {
			valid = true;
			int counted = 0;
			while (valid && counted < remaining) {
				int b = bytes[index + counted] & 0xff;
				if (b < 0x80 || b > 0xbf) {
					// any remaining continuation byte MUST be within range 0x80 to 0xBF
					// otherwise that character is not valid UTF-8
					valid = false;
				}
				++counted;
			}
		}
    	return valid;
    }

}
