/*
 * Static helpers that dedupe and binary-search arrays, convert strings, shorts, ints and longs to
 * and from byte arrays, combine Hashtables as union, difference and intersection, and resolve host
 * text into InetAddress values. Address lookups first go through getScopedInetAddress, which
 * handles "address%scope" text by calling Inet6Address.getByAddress through Method handles looked
 * up once in the static initializer. Text without a scope falls through to plain InetAddress
 * lookups, with StaticProps.m_ucm_local_ip choosing which resolved address wins. All shared state
 * is static and is set only when the class loads.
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

public class UtilLibrary
{
  private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util");

  /**
   * Handles for the two reflective Inet6Address.getByAddress overloads, one taking a numeric scope
   * id and one taking a NetworkInterface; they stay null when lookup fails.
   */
  private static Method s_methodGetByAddressScope = null;
  private static Method s_methodGetByAddressIface = null;
  /**
   * True only when both handles were found, so it guards every invoke against a null Method.
   */
  private static boolean s_isAddressScopeSupported = false;

  /**
   * Keeps the first occurrence of each value in input order, so {"a","b","a"} gives {"a","b"}; a
   * null element makes Hashtable.put throw NullPointerException.
   */
  public static String[] uniqify(String[] values)
  {
    Hashtable table = new Hashtable();

    for (int i = 0; i < values.length; i++)
    {
      table.put(values[i], values[i]);
    }
    String[] result = new String[table.size()];
    int i = 0;
    for (int j = 0; j < values.length; j++)
    {
      // Removing the key on its first hit means later duplicates find nothing and are skipped,
      // which makes the output exactly table.size() long.
      if (table.remove(values[j]) != null)
      {
        result[i] = values[j];
        i++;
      }
    }
    return result;
  }

  /**
   * Needs values sorted ascending, and high is an inclusive index; returns the matching index or
   * -1.
   */
  public static int bsearch(Integer value, Integer[] values, int low, int high)
  {
    if (low >= high)
    {
      if (value.equals(values[low]))
      {
        return low;
      }
      return -1;
    }
    // Addition binds tighter than >>>, so this is (low + high) >>> 1.
    int mid = low + high >>> 1;

    // The recursive calls keep mid as a bound instead of mid - 1 or mid + 1, so two adjacent
    // indices must be settled here or the search would repeat forever; for {1,3,5,7} and 7, (0,3)
    // goes to (1,3), then (2,3), where mid == low and high gives 3.
    if (mid == low)
    {
      if (value.equals(values[low]))
      {
        return low;
      }
      if (value.equals(values[high]))
      {
        return high;
      }
      return -1;
    }
    if (value.equals(values[mid]))
    {
      return mid;
    }
    if (value.intValue() < values[mid].intValue())
    {
      return bsearch(value, values, low, mid);
    }
    return bsearch(value, values, mid, high);
  }

  public static byte[] byteArrayFromString(String text)
  {
    NdrOutputStream stream;
    byte[] encoded = null;
    stream = new NdrOutputStream();
    try
    {
      stream.writeUTF(text);
      encoded = stream.toByteArray();
    }
    catch (IOException e)
    {
      // On failure encoded stays null.
      Debug.stAssert(false);
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (IOException closeException)
      {
      }
    }
    // drop the two-byte length prefix written by writeUTF
    byte[] result = new byte[encoded.length - 2];
    System.arraycopy(encoded, 2, result, 0, result.length);
    return result;
  }

  /**
   * Big-endian: 0x1234 gives {0x12, 0x34}.
   */
  public static byte[] byteArrayFromShort(short value)
  {
    byte[] bytes = new byte[2];
    bytes[0] = (byte)(value >> 8);
    bytes[1] = (byte)(value & 0xFF);
    return bytes;
  }

  /**
   * Reads only the first four bytes, big-endian, and fewer than four throws
   * ArrayIndexOutOfBoundsException; {0,0,1,2} gives 258.
   */
  public static int intFromByteArray(byte[] bytes)
  {
    int i = 0;

    for (int j = 0; j < 4; j++)
    {
      // Masking with 0xFF stops a negative byte from sign-extending over the bits already shifted
      // in.
      i = i << 8 | (bytes[j] & 0xFF);
    }
    return i;
  }

  public static long longFromByteArray(byte[] bytes)
  {
    long value;
    value = 0L;
    NdrInputStream stream = new NdrInputStream(bytes);
    try
    {
      value = stream.readLong();
    }
    catch (IOException e)
    {
      // If the read fails, value keeps its initial 0 and that is returned.
      Debug.stAssert(false);
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (IOException closeException)
      {
      }
    }
    return value;
  }

  /**
   * The permissions argument is not read; the runnable runs on the caller's thread, and any
   * Throwable it raises is logged at FINER and not rethrown.
   */
  public static void runWithPermissions(String[] permissions, Runnable runnable)
  {
    try
    {
      runnable.run();
    }
    catch (Throwable t)
    {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, UtilLibrary.class.getName(), "runWithPermissions", "runWithPermissions: exception in runnable", t);
    }
  }

  public static void runWithPermissions(String permission, Runnable runnable)
  {
    runWithPermissions(new String[] { permission }, runnable);
  }

  /**
   * Union where second wins on a shared key; the clone is shallow, so keys and values are shared
   * with the inputs.
   */
  public static Hashtable joinTables(Hashtable first, Hashtable second)
  {
    Hashtable result = (Hashtable)first.clone();

    Enumeration keys = second.keys();
    while (keys.hasMoreElements())
    {
      Object key = keys.nextElement();
      result.put(key, second.get(key));
    }
    return result;
  }

  /**
   * Keeps the entries of first whose keys are absent from second, with first's values.
   */
  public static Hashtable subtractTables(Hashtable first, Hashtable second)
  {
    Hashtable result = new Hashtable();

    Enumeration keys = first.keys();
    while (keys.hasMoreElements())
    {
      Object key = keys.nextElement();
      if (!second.containsKey(key))
      {
        result.put(key, first.get(key));
      }
    }
    return result;
  }

  /**
   * Intersection by key, taking values from first and ignoring second's values.
   */
  public static Hashtable existInBothTables(Hashtable first, Hashtable second)
  {
    Hashtable result = new Hashtable();

    Enumeration keys = first.keys();
    while (keys.hasMoreElements())
    {
      Object key = keys.nextElement();
      if (second.containsKey(key))
      {
        result.put(key, first.get(key));
      }
    }
    return result;
  }

  /**
   * Any address that is not IPv4, including IPv6, gives true.
   */
  public static boolean useNgFormat(InetAddress address)
  {
    return !(address instanceof Inet4Address);
  }

  /**
   * Scoped text such as "fe80::1%2" is handled first; otherwise a normal name lookup is done.
   */
  public static InetAddress getInetAddress(String host)
    throws UnknownHostException
  {
    InetAddress address = getScopedInetAddress(host);

    if (address != null)
    {
      return address;
    }

    return getInetAddressByName(host);
  }

  private static InetAddress getInetAddressByName(String host)
    throws UnknownHostException
  {
    InetAddress address = null;

    // With a configured local IP, the host's resolved address equal to it is picked; if none
    // matches, the default single lookup is used.
    if (StaticProps.m_ucm_local_ip != null)
    {
      // prefer the resolved address that matches the configured local IP
      InetAddress[] allAddresses = InetAddress.getAllByName(host);
      InetAddress localAddress = InetAddress.getByName(StaticProps.m_ucm_local_ip);

      for (int i = 0; i < allAddresses.length; i++)
      {
        if (allAddresses[i].equals(localAddress))
        {
          address = allAddresses[i];
          break;
        }
      }

      if (address == null)
      {
        address = InetAddress.getByName(host);
      }

    }
    else
    {
      address = InetAddress.getByName(host);
    }
    return address;
  }

  public static InetAddress getAddressForLocalHost() throws UnknownHostException
  {
    if (m_logger.isLoggable(Level.FINEST))
      m_logger.logp(Level.FINEST, "UtilLibrary", "getAddressForLocalHost", "ENTRY");
    InetAddress address;
    Object unused = null;

    // The configured local IP may itself carry a "%scope" suffix, so it goes through the scoped
    // path before getByName.
    String localIp = StaticProps.m_ucm_local_ip;
    if (localIp != null)
    {
      address = getScopedInetAddress(localIp);

      if (address == null) {
        if (m_logger.isLoggable(Level.FINEST)) {
          m_logger.logp(Level.FINEST, "UtilLibrary", "getAddressForLocalHost", "not scoped Inet address, calling InetAddress.getByName");
        }
        address = InetAddress.getByName(localIp);
      }

    }
    else
    {
      if (m_logger.isLoggable(Level.FINEST))
        m_logger.logp(Level.FINEST, "UtilLibrary", "getAddressForLocalHost", "caling InetAddress.getLocalHost");
      address = InetAddress.getLocalHost();
    }

    if (m_logger.isLoggable(Level.FINEST))
      m_logger.logp(Level.FINEST, "UtilLibrary", "getLocalHost", "address = " + address.toString());
    return address;
  }

  public static InetAddress[] getAllInetAddresses(String host)
    throws UnknownHostException
  {
    if (m_logger.isLoggable(Level.FINEST)) {
      m_logger.logp(Level.FINEST, "UtilLibrary", "getAllInetAddresses", "host = " + host);
    }
    InetAddress address = getScopedInetAddress(host);

    if (address != null)
    {
      // A scoped host always resolves to exactly one address.
      return new InetAddress[] { address };
    }

    return InetAddress.getAllByName(host);
  }

  // Resolves "address%scope" where scope is a numeric id or an interface name; returns null if unscoped.
  private static InetAddress getScopedInetAddress(String scopedHost)
    throws UnknownHostException
  {
    if (m_logger.isLoggable(Level.FINEST)) {
      m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "scopedHost = " + scopedHost);
    }
    if (scopedHost == null) return null;

    // 37 is the character code of '%'; text without it is not scoped and gives null so callers
    // fall back to ordinary lookups.
    int percentIndex = scopedHost.indexOf(37);
    if (percentIndex == -1)
    {
      if (m_logger.isLoggable(Level.FINEST)) {
        m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "not scoped");
      }
      return null;
    }

    // Scoped text is rejected, not misread, when the reflective overloads could not be found at
    // class load.
    if (!s_isAddressScopeSupported)
    {
      UnknownHostException unsupported = new UnknownHostException(scopedHost + " (no support for scoped addresses)");
      m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress", scopedHost + "(no support for scoped addresses)", unsupported);
      throw unsupported;
    }

    if (m_logger.isLoggable(Level.FINEST)) {
      m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "getting address by name");
    }
    String hostPart = scopedHost.substring(0, percentIndex);
    String scopePart = scopedHost.substring(percentIndex + 1);
    // Only the part before '%' is resolved; the scope is reattached by the helpers below.
    byte[] addressBytes = InetAddress.getByName(hostPart).getAddress();
    if (m_logger.isLoggable(Level.FINEST)) {
      m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "try numeric scope, addressBytes = " + addressBytes);
    }
    try
    {
      // A decimal scope such as "fe80::1%3" gives scope id 3; anything else, such as "eth0", goes
      // on to the interface lookup.
      int scopeId = Integer.parseInt(scopePart, 10);
      if (m_logger.isLoggable(Level.FINEST)) {
        m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "try numeric scope, scopeId = " + scopeId);
      }
      return getScopedInetAddress(scopedHost, addressBytes, scopeId);
    }
    catch (NumberFormatException notNumeric)
    {
      try
      {
        NetworkInterface networkInterface = NetworkInterface.getByName(scopePart);
        if (m_logger.isLoggable(Level.FINEST)) {
          m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "try NIC scope, addressBytes = " + addressBytes);
        }
        // A missing interface or a SocketException both end in the "unknown scope" exception
        // below.
        if (networkInterface != null) {
          return getScopedInetAddress(scopedHost, addressBytes, networkInterface);
        }
      }
      catch (SocketException socketException) {
      }
      m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress", "throwing unknown host exception");
      throw new UnknownHostException(scopedHost + " (unknown scope)");
    }
  }

  private static InetAddress getScopedInetAddress(String host, byte[] addressBytes, int scopeId)
    throws UnknownHostException
  {
    if (m_logger.isLoggable(Level.FINEST)) {
      m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress(string,byte[],int)", "ENTRY");
    }
    try {
      // A null receiver works because getByAddress is static; any reflective failure, including
      // the target method throwing, is caught below and turned into UnknownHostException(host).
      return (InetAddress)s_methodGetByAddressScope.invoke(null, new Object[] { host, addressBytes, new Integer(scopeId) });
    }
    catch (IllegalAccessException illegalAccess)
    {
    }
    catch (IllegalArgumentException illegalArgument)
    {
    }
    catch (InvocationTargetException invocationTarget)
    {
    }
    m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress(string,byte[],int)", "throwing unknown host exception");
    throw new UnknownHostException(host);
  }

  private static InetAddress getScopedInetAddress(String host, byte[] addressBytes, NetworkInterface networkInterface)
    throws UnknownHostException
  {
    if (m_logger.isLoggable(Level.FINEST)) {
      m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress(string,byte[],NetworkInterface)", "ENTRY");
    }
    try {
      return (InetAddress)s_methodGetByAddressIface.invoke(null, new Object[] { host, addressBytes, networkInterface });
    }
    catch (IllegalAccessException illegalAccess)
    {
    }
    catch (IllegalArgumentException illegalArgument)
    {
    }
    catch (InvocationTargetException invocationTarget)
    {
    }
    // fall back to the numeric scope of the interface
    int interfaceIndex = getInterfaceIndex(networkInterface);
    if (interfaceIndex != -1) {
      return getScopedInetAddress(host, addressBytes, interfaceIndex);
    }

    m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress(string,byte[],NetworkInterface)", "throwing unknown host exception");
    throw new UnknownHostException(host + "(cannot get interface index)");
  }

  // Reads the index from the " index: N " part of NetworkInterface.toString(); -1 if absent.
  private static final int getInterfaceIndex(NetworkInterface networkInterface)
  {
    String text = networkInterface.toString();
    int labelIndex = text.indexOf(" index: ");
    if (labelIndex == -1) return -1;

    // 32 is the character code of a space.
    int start = text.indexOf(32, labelIndex + 1);
    if (start == -1) return -1;
    int end = text.indexOf(32, start + 1);
    if (end == -1) return -1;
    try {
      return Integer.parseInt(text.substring(start + 1, end), 10); } catch (IndexOutOfBoundsException outOfBounds) {
    }
    catch (NumberFormatException notNumeric) {
    }return -1;
  }

  public static boolean isInetAddressValid(InetAddress address)
  {
    return (address != null) && (address.getHostAddress() != null) && (!address.isLoopbackAddress()) && (!address.isLinkLocalAddress()) && (!address.getHostAddress().equals("0.0.0.0")) && (!address.getHostAddress().equals("::")) && (!address.getHostAddress().equals("0:0:0:0:0:0:0:0"));
  }

  static
  {
    try
    {
      // If this first lookup throws NoSuchMethodException, the second is not tried and the flag
      // stays false.
      s_methodGetByAddressScope = Inet6Address.class.getDeclaredMethod("getByAddress", new Class[] { String.class, byte[].class, Integer.TYPE });

      s_methodGetByAddressIface = Inet6Address.class.getDeclaredMethod("getByAddress", new Class[] { String.class, byte[].class, NetworkInterface.class });

      s_isAddressScopeSupported = true;
    }
    catch (NoSuchMethodException noSuchMethod)
    {
    }
  }
}
