package com.pelrara.sametime.core.util;

/**
 * Class that dumps debug information.
 * 
 * <p>
 *  The debug level is read at class load time from the public static int m_debugLevel
 *  field of a class named DebugLevel, if such a class exists; otherwise it is 0 and
 *  nothing is printed. A message is printed only when its level is less than or equal
 *  to the current debug level. Methods without a level argument use level 3.
 * </p>
 */
public class Debug
{
    /**
     * A message prints only if its level is less than or equal to this value.
     */
    static public int m_debugLevel = 0;
    
    static
    {
        try
        {
            // Any failure here, such as a missing class or field or a non-static field, silently
            // leaves the level at 0.
            m_debugLevel = Class.forName("DebugLevel").getField("m_debugLevel").getInt(null);
            System.out.println("Debug level set to: " + m_debugLevel);
        }
        catch (Exception ignore)
        {
        }
   
    }

    static public void assert_(boolean p) 
    {
        // Failed assertions are ignored at level 0.
        if (! p)
            if (m_debugLevel != 0)
                throw new RuntimeException("Assertion failed.");
    }

    static public void stAssert(boolean p) 
    {
        assert_(p);
    }

    static public boolean isDebug() 
    {
        return m_debugLevel != 0;
    }

    static public boolean isDebugLevel(int debugLevel) 
    {
        return debugLevel <= m_debugLevel;
    }

    /**
     * Like println, with the time of day before the message.
     */
    static public void printlnT(int debugLevel, String message) 
    {
        if (debugLevel <= m_debugLevel)
            System.err.println(new java.util.Date() + " " + message);
    }

    /**
     * Hex dump with 16 bytes per row: a four-digit offset, the byte values, padding, then an ASCII
     * column. Only the low 16 bits of the offset print, so offset 65536 shows as "0000".
     */
    static public void printByte(int debugLevel, byte[] data) 
    {
        if (debugLevel > m_debugLevel)
            return;
        for (int x = 0; x < data.length; x += 16) 
        {
            // The row layout prints at the fixed level 3, while the bytes print at debugLevel.
            println("");
            printByte(debugLevel, (byte) (x >> 8));
            printByte(debugLevel, (byte) (x & 255));
            print(" -  ");
            int i, j = data.length - x > 16 ? 16 : data.length - x;
            for (i = 0; i < j; i++) 
            {
                printByte(debugLevel, data[x + i]);
                print(" ");
            }

            // Pads a short last row to 16 three-character columns so the ASCII column lines up.
            if (j < 16) 
            {
                for (; i < 16; i++) 
                    print("   ");
            }

            for (i = 0; i < j; i++) 
            {
                // Only bytes 33 to 127 print as characters. Space, control bytes and negative
                // bytes print as dots.
                if ((data[x + i] > 32) && (data[x + i] <= 127)) 
                    print("" + (char) data[x + i]);
                else 
                    print(".");
                
            }
        }

        println("");
    }

    static public void printByte(int debugLevel, byte value) 
    {
        if (debugLevel > m_debugLevel)
            return;
        // Masking gives two digits for negative bytes, so -1 prints as "ff". Single digits get a
        // leading zero, so 10 prints as "0a".
        String r = Integer.toHexString(value & 0xFF);
        if (r.length() < 2) 
            r = "0" + r;
        
        print(r);
    }

    public static void print(int debugLevel, String message) 
    {
        if (debugLevel <= m_debugLevel)
            System.err.print(message);
    }

    static public void print(String message) 
    {
        print(3, message);
    }

    static public void println(int debugLevel, String message) 
    {
        if (debugLevel <= m_debugLevel)
            System.err.println(message);
    }

    static public void println(String message) 
    {
        println(3, message);
    }

    static public void printException(int debugLevel, String message,
            Throwable e) 
    {
        if (debugLevel <= m_debugLevel) 
        {
            if (message != null) 
                System.err.println(message);
            
            // e must be non-null whenever the level passes.
            e.printStackTrace();
        }
    }
}
