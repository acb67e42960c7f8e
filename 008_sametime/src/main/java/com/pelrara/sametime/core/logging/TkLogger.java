package com.pelrara.sametime.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named toolkit logger over java.util.logging, with a hex dump helper for message bytes.
 */
public class TkLogger
{
    private Logger m_logger;

    private TkLogger(Logger logger)
    {
        m_logger = logger;
    }

    public static TkLogger getTkLogger(String name)
    {
        // Each call makes a new wrapper around the java.util.logging logger of that name.
        return new TkLogger(Logger.getLogger(name));
    }

    public boolean isLoggable(Level level)
    {
        return m_logger.isLoggable(level);
    }

    public void warning(String msg)
    {
        m_logger.warning(msg);
    }

    public void logp(Level level, String sourceClass, String sourceMethod, String msg)
    {
        m_logger.logp(level, sourceClass, sourceMethod, msg);
    }

    /**
     * Rows of 16 bytes: a four-digit hex offset, the bytes in hex, then the bytes 33 to 127 as
     * characters and all others as dots.
     */
    public static String formatBytes(byte[] data)
    {
        String lineSeparator = System.getProperty("line.separator");
        StringBuffer buf = new StringBuffer();
        // Empty data gives an empty string.
        for (int x = 0; x < data.length; x += 16)
        {
            if (x > 0)
                buf.append(lineSeparator);
            // The offset is printed as two bytes, so only its low 16 bits show: 65536 prints as
            // 0000.
            appendHex(buf, (byte) (x >> 8));
            appendHex(buf, (byte) (x & 255));
            buf.append(" -  ");
            // The bytes in this row: 16, or the rest in the last row; 20 bytes give rows of 16 and
            // 4.
            int i, j = data.length - x > 16 ? 16 : data.length - x;
            for (i = 0; i < j; i++)
            {
                appendHex(buf, data[x + i]);
                buf.append(' ');
            }
            // Three spaces per missing byte keep the character column aligned in a short last row.
            for (; i < 16; i++)
                buf.append("   ");
            for (i = 0; i < j; i++)
            {
                byte b = data[x + i];
                // Bytes are signed, so 128 to 255 are negative here and print as dots.
                buf.append((b > 32 && b <= 127) ? (char) b : '.');
            }
        }
        return buf.toString();
    }

    private static void appendHex(StringBuffer buf, byte value)
    {
        // Masking gives 0 to 255 instead of a sign-extended int, so -1 prints as "ff".
        String r = Integer.toHexString(value & 0xFF);
        if (r.length() < 2)
            buf.append('0');
        buf.append(r);
    }
}
