/*
 * Static helpers for removing duplicate strings, converting between primitives and big-endian
 * bytes, and binary search over sorted Integer arrays.
 */
package com.pelrara.sametime.core.util;

import java.io.IOException;
import java.util.Hashtable;

public class UtilLibrary 
{
    public static String[] uniqify(String[] raw) 
    {
        Hashtable buffer = new Hashtable();
        for (int x = 0; x < raw.length; x++)
            buffer.put(raw[x], raw[x]);
        
        String[] result = new String[buffer.size()];
        // Each string is removed from the table at its first occurrence, so later duplicates find
        // nothing and are skipped; {"a","b","a"} gives {"a","b"} in first-seen order.
        for (int x = 0, y = 0; x < raw.length; x++) 
        {
            if (buffer.remove(raw[x]) != null)
                result[y++] = raw[x];
        }

        return result;
    }

    public static byte[] byteArrayFromShort(short value) 
    {
        byte[] result = new byte[2];
        // High byte first: 0x1234 gives {0x12, 0x34}.
        result[0] = (byte) (value >> 8);
        result[1] = (byte) (value & 0xFF);
        return result;
    }

    /**
     * Both bounds are inclusive, the values must be sorted ascending, and -1 means not found.
     * Searching for 7 in {1,3,5,7} from 0 to 3 visits center 1, then range 1..3 with center 2,
     * then range 2..3 where center equals lower, so both ends are checked and 3 is returned.
     */
    public static int bsearch(Integer value, Integer[] values, int lower, int higher) 
    {
        if (lower >= higher) 
        {
            if (value.equals(values[lower]))
                return lower;
            else
                return -1;
        }

        int center = (lower + higher) / 2;

        if (center == lower) 
        {
            if (value.equals(values[lower])) 
                return lower;
            else 
            {
                if (value.equals(values[higher])) 
                    return higher;
                else
                    return -1;
            }
        } 
        else 
        {
            if (value.equals(values[center])) 
                return center;
            else if (value.intValue() < values[center].intValue()) 
                return bsearch(value, values, lower, center);
            else 
                return bsearch(value, values, center, higher);
            
        }
    }

    public static byte[] byteArrayFromString(String text) 
    {
        byte[] encoded = null;

        try 
        {
            NdrOutputStream out = new NdrOutputStream();
            out.writeUTF(text);
            encoded = out.toByteArray();
        }
        catch (IOException ignore) 
        {
            // assert_ throws only when the debug level is non-zero; otherwise the failure goes
            // unreported.
            Debug.assert_(false);
        }

        // Drop the two-byte length prefix written by writeUTF
        byte[] result = new byte[encoded.length - 2];
        System.arraycopy(encoded, 2, result, 0, result.length);

        return result;
    }

    public static long longFromByteArray(byte[] data) 
    {
        long r = 0;
        try 
        {
            NdrInputStream in = new NdrInputStream(data);
            // Reads the first eight bytes big-endian, so {0,0,0,0,0,0,1,0} gives 256 and any later
            // bytes are ignored. Fewer than eight bytes cause an EOFException, and 0 is returned
            // unless the debug assertion throws.
            r = in.readLong();
        } 
        catch (IOException ignore) 
        {
            Debug.assert_(false);
        }

        return r;
    }
}
