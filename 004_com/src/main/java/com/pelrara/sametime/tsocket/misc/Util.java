/*
 * Formats connection and buffer data as text for logs. getHeaders joins a URLConnection's header
 * entries into lines, and every hexDump overload delegates to the four-argument form, which prints
 * 16 bytes per line as hex plus an ASCII column.
 */
package com.pelrara.sametime.tsocket.misc;

import java.net.URLConnection;

public class Util {

    static public String getHeaders(URLConnection conn) {
        StringBuffer headers = new StringBuffer();

        try {
            int i = 0;
            // Header indexes are walked from 0 upward, and a null value ends the list, so no count
            // is needed.
            for (;;) {
                String v = conn.getHeaderField(i);
                if (v == null) break;

                String k = conn.getHeaderFieldKey(i);

                // An entry with no key, such as an HTTP status line, is written as its value
                // alone.
                if (k != null) {
                    headers.append(k);
                    headers.append(": ");
                }

                headers.append(v + "\n");
                ++i;
            }

        } catch (Exception ex) {
            /*
             * ignore it.. if it doesnt work, you just get the headers read so far.
             */
        }

        return headers.toString();
    }

    static public String hexDump(byte[] buf) {
        return hexDump(buf, 0, buf.length, buf.length);
    }

    static public String hexDump(byte[] buf, int offset, int len) {
        // Passing the bytes left after offset means the min in the main method leaves len as the
        // limit.
        return hexDump(buf, offset, len, buf.length - offset);
    }

    static public String hexDump(byte[] buf, int numDumpBytes) {
        return hexDump(buf, 0, buf.length, numDumpBytes);
    }

    static public String hexDump(byte[] buf, int offset, int len,
                                 int numDumpBytes) {
        StringBuffer retval = new StringBuffer();

        StringBuffer sub = new StringBuffer(32);
        StringBuffer subAscii = new StringBuffer(32);
        StringBuffer xxx = new StringBuffer(32);

        int i = offset;
        int initialOffset = 0;
        // The end index is offset plus the smaller of len and numDumpBytes. For example, offset 4,
        // len 10 and numDumpBytes 6 give an end of 10.
        numDumpBytes = Math.min(len, numDumpBytes);
        len = i + numDumpBytes;

        if (buf != null && (buf.length - i) > 0 && len > 0) {

            /* add a line.. offset bytes */
            while (i < len) {
                xxx.setLength(0);
                xxx.append(' ');
                // Masking gives 0 to 255, and a single digit such as " a" becomes " 0a".
                xxx.append(Integer.toHexString(buf[i] & 0xFF));
                if (xxx.length() < 3) {
                    xxx.insert(1, '0');
                }
                sub.append(xxx);

                /*
                 * add ascii for cur byte convert if needed.
                 */
                if (buf[i] >= 32 && buf[i] <= 128) {
                    // Negative bytes (0x80 and above) fail the range check and show as '.'.
                    subAscii.append((char) buf[i]);
                } else {
                    subAscii.append('.');
                }

                ++i;
                /* line is full.. output. */
                if ((i - offset) % 16 == 0 || i == len) {
                    // The label counts from 0, not from offset, and is padded to four hex digits,
                    // so 16 becomes 0010.
                    xxx.setLength(0);
                    xxx.append(Integer.toHexString(initialOffset));
                    while (xxx.length() < 4) {
                        xxx.insert(0, '0');
                    }
                    /*
                     * add blanks to pad out the line length to the ascii -- they
                     * must be equal so the ascii lines up at the end
                     */
                    while (sub.length() < 48) {
                        // Sixteen three-character entries make 48, so a short last line is padded
                        // to line up its ASCII column.
                        sub.append("   ");
                    }
                    retval.append("0x");
                    retval.append(xxx);
                    retval.append(sub);
                    retval.append(" ");
                    retval.append(subAscii);
                    retval.append("\r\n");

                    sub.setLength(0);
                    subAscii.setLength(0);
                    initialOffset += 16;
                }
            }

        }

        return retval.toString();
    }

}
