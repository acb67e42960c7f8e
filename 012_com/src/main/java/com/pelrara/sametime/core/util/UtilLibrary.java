/*
 * Static helpers for strings, byte arrays, Hashtables and IP address lookup. The byte converters
 * put the high byte first, and two of them go through the Ndr stream classes. Host lookups first
 * try the "<host>%<scope>" form. That form is resolved through two Inet6Address.getByAddress
 * overloads, which the static initializer at the end of the class looks up by reflection and which
 * set s_isAddressScopeSupported. Other host names fall back to normal name resolution, which
 * prefers the address set in StaticProps.m_ucm_local_ip.
 */
package com.pelrara.sametime.core.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UtilLibrary {

    private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util");

    /**
     * Returns the distinct names in the order they first appear: ["a","b","a"] gives a table of
     * size 2 and the result ["a","b"]. An empty array gives an empty result, and a null element
     * makes Hashtable.put throw NullPointerException.
     */
    public static String[] uniqify(String[] names) {
        Hashtable tempTable = new Hashtable();
        for (int i=0; i<names.length; i++) {
            tempTable.put(names[i], names[i]);
        }
        String[] buffer = new String[tempTable.size()];
        int ptr = 0;
        for (int i=0; i<names.length; i++) {
            String product = names[i];
            // Only the first occurrence finds the key, because removing it makes later duplicates
            // return null, so each name lands in buffer once and buffer fills exactly.
            if (tempTable.remove(product) != null) {
                buffer[ptr++] = product;
            }
        }
        return buffer;
    }

    /**
     * Binary search over an array sorted in ascending order, where end is an inclusive index and
     * start must be a valid index; returns the index found or -1. Example with [1,3,5,7], num 7,
     * range 0..3: mid 1 (3) goes right to 1..3, mid 2 (5) goes right to 2..3, where mid equals
     * start and arr[3] matches, giving 3.
     */
    public static int bsearch(Integer num, Integer[] arr, int start, int end) {

        if (start >= end)
            return (num.equals(arr[start]) ? start : -1);

        // The unsigned shift halves the sum correctly even if start+end overflows int.
        int mid = (start+end)>>>1;
        // With two elements left, mid equals start and the halves reuse mid, so both ends are
        // tested here; without this check the search would recurse on the same range forever.
        if (mid==start)
            return (num.equals(arr[start])  ? start : (num.equals(arr[end]) ? end : -1));

        if (num.equals(arr[mid]))
            return mid;
        else
            return (num.intValue() < arr[mid].intValue())
                ? bsearch(num, arr, start, mid)
                : bsearch(num, arr, mid, end);
    }

    /**
     * Encodes the string with NdrOutputStream.writeUTF and returns that encoding without its first
     * two bytes.
     */
    public static byte[] byteArrayFromString(String s) {

        byte[] buf = null;
        NdrOutputStream output = new NdrOutputStream();

        try
        {
             output.writeUTF(s);
             buf = output.toByteArray();
        } catch (IOException e) {
            Debug.stAssert(false);
        } finally {
            try { output.close(); } catch (IOException e) { }
        }

        // drop the two-byte length prefix written by writeUTF
        byte[] newBuf = new byte[buf.length - 2];
        System.arraycopy(buf, 2, newBuf, 0, newBuf.length);

        return newBuf;
    }

    /**
     * Big-endian split: 0x1234 gives {0x12, 0x34}, and -1 gives {0xFF, 0xFF}.
     */
    public static byte[] byteArrayFromShort(short s) {
        byte[] data = new byte[2];
        data[0] = (byte)(s >> 8);
        data[1] = (byte)(s & 0xff);
        return data;
    }

    /**
     * Reads the first four bytes as a big-endian int: {0,0,1,0xFF} gives 511. Extra bytes are
     * ignored, and fewer than four throws ArrayIndexOutOfBoundsException.
     */
    public static int intFromByteArray(byte[] data) {
        int ret = 0;
        for (int i=0; i<4; i++) {
            // The mask stops a negative byte from sign-extending over the bits already collected.
            ret = (ret << 8) | (data[i] & 0xff);
        }
        return ret;
    }

    /**
     * Decodes a long with NdrInputStream.readLong; if that throws IOException and Debug.stAssert
     * returns, the result is 0.
     */
    public static long longFromByteArray(byte[] data) {

        long ret = 0;

        NdrInputStream input = new NdrInputStream(data);
        try {
            ret = input.readLong();
        } catch (IOException e) {
            Debug.stAssert(false);
        } finally {
            try { input.close(); } catch (IOException e) { }
        }
        return ret;
    }

    /**
     * Runs the runnable on the calling thread and catches any Throwable it throws, logging it at
     * FINER, so callers never see the failure.
     */
    public static void runWithPermissions(String[] permissions, java.lang.Runnable code) {
        try {
            code.run();
        } catch (Throwable t) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, UtilLibrary.class.getName(), "runWithPermissions", "runWithPermissions: exception in runnable", t);
            }
            return;
        }
    }

    public static void runWithPermissions(String permission, java.lang.Runnable code) {
        runWithPermissions(new String[]{permission}, code);
    }


    /**
     * Shallow copy of table1 overlaid with table2, so table2 wins on shared keys: {a:1,b:2} and
     * {b:3,c:4} give {a:1,b:3,c:4}. Neither input changes.
     */
    public static Hashtable joinTables(Hashtable table1, Hashtable table2) {
        Hashtable joinedTable = (Hashtable)table1.clone();
        for (Enumeration en = table2.keys(); en.hasMoreElements();) {
            Object key = en.nextElement();
            joinedTable.put(key, table2.get(key));
        }
        return joinedTable;
    }

    /**
     * Keeps the entries of table1 whose keys are absent from table2; only the keys of table2
     * matter, not its values.
     */
    public static Hashtable subtractTables(Hashtable table1, Hashtable table2) {
        Hashtable subtractedTable = new Hashtable();
        for (Enumeration en = table1.keys(); en.hasMoreElements();) {
            Object key = en.nextElement();
            if (!table2.containsKey(key)) {
                subtractedTable.put(key, table1.get(key));
            }
        }
        return subtractedTable;
    }

    public static Hashtable existInBothTables(Hashtable table1, Hashtable table2) {
        // returns the entries of table1 whose keys are also found in table2
        Hashtable commonTable = new Hashtable();
        // Values come from table1 even when table2 maps the same key to something else.
        for (Enumeration en = table1.keys(); en.hasMoreElements();) {
            Object key = en.nextElement();
            if (table2.containsKey(key)) {
                commonTable.put(key, table1.get(key));
            }
        }
        return commonTable;
    }

    /**
     * True for any address that is not IPv4, including IPv6 and null.
     */
    public static boolean useNgFormat(InetAddress hostAddress){
        return !(hostAddress instanceof Inet4Address);
    }

    /**
     * A scoped "<host>%<scope>" string is resolved by getScopedInetAddress; any other name goes to
     * normal lookup.
     */
    public static InetAddress getInetAddress(String host) throws UnknownHostException {
        InetAddress address = getScopedInetAddress(host);
        if (address != null) {
            return address;
        }
        return getInetAddressByName(host);
    }

    private static InetAddress getInetAddressByName(String host)
        throws UnknownHostException {

        InetAddress address = null;

        // Use the local ip specified in the configuration file, in case several
        // network interface cards are installed in this computer. It will not
        // depend on the order of the interfaces that InetAddress.getByName()
        // uses.
        if (StaticProps.m_ucm_local_ip != null)  // property is in use
        {
            // Resolution failures for either the host or the configured local ip throw
            // UnknownHostException out of this method.
            InetAddress[] a = InetAddress.getAllByName(host);
            // prefer the address matching the configured local ip
            InetAddress prefer_addr = InetAddress.getByName(StaticProps.m_ucm_local_ip);
            for (int i=0; i<a.length; i++)
            {
                if (a[i].equals(prefer_addr))
                {
                    address = a[i];  //address is same as m_ucm_local_ip
                    break;
                }
            }
            if (address == null)  // there is no address same as m_ucm_local_ip
            {
                address = InetAddress.getByName(host);
            }
        }
        else  // property is not in use
        {
            address = InetAddress.getByName(host);
        }

        return address;
    }

    public static InetAddress getAddressForLocalHost() throws UnknownHostException {
        
        InetAddress address = null;
    
        // Use the local ip specified in the configuration file, in case several
        // network interface cards are installed in this computer. It will not
        // depend on the order of the interfaces that InetAddress.getLocalHost()
        // uses.
        if (StaticProps.m_ucm_local_ip != null) { // property is in use
           String ip = StaticProps.m_ucm_local_ip;
            // The configured local ip may itself carry a "%scope" suffix, so it goes through the
            // scoped parser before plain resolution.
            InetAddress addr = getScopedInetAddress(ip);
            if (addr == null) {
                addr = InetAddress.getByName(ip);
            }
            address = addr;
        } else { // property is not in use
            address = InetAddress.getLocalHost();
        }
        return address;
    }

    /**
     * A scoped host gives a one-element array, because only one scoped address is built.
     */
    public static InetAddress[] getAllInetAddresses(String host) throws UnknownHostException {
        InetAddress address = getScopedInetAddress(host);
        if (address != null) {
            return new InetAddress[] { address };
        }
        return InetAddress.getAllByName(host);
    }

    /**
     * Returns null when the name has no '%', so callers fall back to normal resolution. Otherwise
     * it returns a scoped address or throws UnknownHostException. The string is split at the first
     * '%': "fe80::1%2" uses interface index 2, while "fe80::1%eth0" fails parseInt and is looked
     * up as an interface name.
     */
    private static InetAddress getScopedInetAddress(String hostname) throws UnknownHostException {
        if (hostname == null) {
            return null;
        }
        int sep = hostname.indexOf('%');  // check for "<host>%<scope>" format
        if (sep == -1) {
            return null;                  // let caller handle regular host name
        }
        if (s_isAddressScopeSupported == false) {
            // The system is not compatible to support scope.
            throw new UnknownHostException(hostname + " (no support for scoped addresses)");
        }
        String prefix = hostname.substring(0, sep);
        String suffix = hostname.substring(sep + 1);
        // The part before '%' is resolved normally, and only its raw address bytes are passed on
        // to the scoped constructors.
        byte[] addr = InetAddress.getByName(prefix).getAddress();
        try {
            // Try assuming the suffix is an interface index.
            return getScopedInetAddress(hostname, addr, Integer.parseInt(suffix, 10));
        }
        catch (NumberFormatException ex) {
        }
        // This is reached only when the suffix is not a decimal number; an unknown interface name
        // or a SocketException falls through to the throw below.
        try {
            // Try assuming the suffix is a NetworkInterface name.
            NetworkInterface nif = NetworkInterface.getByName(suffix);
            if (nif != null) {
                return getScopedInetAddress(hostname, addr, nif);
            }
        }
        catch (SocketException ex) {
        }
        throw new UnknownHostException(hostname + " (unknown scope)");
    }

    /**
     * Reflectively calls the static Inet6Address.getByAddress(String, byte[], int), so the target
     * is null. Any reflective failure, including an exception thrown by the method itself, becomes
     * an UnknownHostException with just the host name.
     */
    private static InetAddress getScopedInetAddress(String hostname, byte[] addr, int intScope)
        throws UnknownHostException {
        try {
            return (InetAddress)s_methodGetByAddressScope.invoke(null,
                        new Object[] { hostname, addr, new Integer(intScope) });
        }
        catch (IllegalAccessException ex) {
        }
        catch (IllegalArgumentException ex) {
        }
        catch (InvocationTargetException ex) {
        }
        throw new UnknownHostException(hostname);  // can not scope by interface index
    }

    /**
     * First tries the NetworkInterface overload. If that fails, it recovers the numeric index from
     * the interface's text and retries through the int overload.
     */
    private static InetAddress getScopedInetAddress(String hostname, byte[] addr, NetworkInterface nif)
        throws UnknownHostException {
        try {
            return (InetAddress)s_methodGetByAddressIface.invoke(null,
                        new Object[] { hostname, addr, nif });
        }
        catch (IllegalAccessException ex) {
        }
        catch (IllegalArgumentException ex) {
        }
        catch (InvocationTargetException ex) {
        }
        int intScope = getInterfaceIndex(nif);  // cannot scope by NetworkInterface
        if (intScope == -1) {
            throw new UnknownHostException(hostname + "(cannot get interface index)");
        }
        return getScopedInetAddress(hostname, addr, intScope);
    }

    /**
     * Returns the number after " index: " in the interface's toString, or -1. For "eth0 index: 3
     * x": i is 4, j is the space at 11, k is the space at 13, and substring(12,13) gives 3. If the
     * number is the last thing in the text there is no closing space and the result is -1.
     */
    private final static int getInterfaceIndex(NetworkInterface nif) {
        // Assume interface.toString is in the form:
        // <name> index: <int> <extra info>
        // and find <int>.
        String str = nif.toString();
        final String kr = " index: ";
        int i, j, k;
        if ((i = str.indexOf(kr)) == -1) {
            return -1;
        }
        if ((j = str.indexOf(' ', i + 1)) == -1) {
            return -1;
        }
        if ((k = str.indexOf(' ', j + 1)) == -1) {
            return -1;
        }
        try {
            return Integer.parseInt(str.substring(j + 1, k), 10);
        }
        catch (IndexOutOfBoundsException ex) {
        }
        catch (NumberFormatException ex) {
        }
        return -1;
    }

    public static boolean isInetAddressValid(InetAddress address){
        // An address is not valid if it is only loop back or not valid.
        if (   address == null ||
               address.getHostAddress() == null ||
               address.isLoopbackAddress() ||
               address.isLinkLocalAddress() ||
               address.getHostAddress().equals("0.0.0.0") ||
               address.getHostAddress().equals("::") ||
               address.getHostAddress().equals("0:0:0:0:0:0:0:0")){
            return false;
        }
        return true;
    }

    private static Method s_methodGetByAddressScope;
    private static Method s_methodGetByAddressIface;

    /**
     * False when either reflective lookup in the initializer below fails; getScopedInetAddress
     * then refuses every "%scope" name.
     */
    private static boolean s_isAddressScopeSupported;

    /**
     * Runs when the class is initialized, so both Method fields are set before any scoped lookup
     * can reach them.
     */
    static
    {
        try
        {
            s_methodGetByAddressScope = Inet6Address.class.getDeclaredMethod("getByAddress",
                new Class[] { String.class, byte[].class, int.class });
            s_methodGetByAddressIface = Inet6Address.class.getDeclaredMethod("getByAddress",
                new Class[] { String.class, byte[].class, NetworkInterface.class });
            s_isAddressScopeSupported = true;
        }
        catch (NoSuchMethodException ex) {
            s_isAddressScopeSupported = false;
        }
    }

}
