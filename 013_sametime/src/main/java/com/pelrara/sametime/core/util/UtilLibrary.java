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

/** 
 *  Various and sundry utility functions that manipulate raw data.
 */
public class UtilLibrary
{
 	// log init
	private static Logger m_logger = Logger.getLogger( "com.pelrara.sametime.core.util" );

	// These are the access points for IPV6 scoped InetAddress creation.
	// They will be non-null if the JVM supports scoped addresses.
	private static Method s_methodGetByAddressScope;
	private static Method s_methodGetByAddressIface;
	private static boolean s_isAddressScopeSupported;
    /**
     * Looks up the scoped Inet6Address.getByAddress overloads once; both must exist for
     * s_isAddressScopeSupported to be true.
     */
    static
	{
		try
		{
			// It is OK for this to fail (i.e. if we don't find the methods).
			Class parms[] = new Class[3];
			parms[0] = String.class;
			// The byte[] class is taken from an instance so the parameter list matches
			// getByAddress(String, byte[], ...).
			parms[1] = (new byte[4]).getClass();
			parms[2] = Integer.TYPE;
			s_methodGetByAddressScope = Inet6Address.class.getDeclaredMethod("getByAddress", parms);
			// The same array is reused; only the third parameter type changes for the
			// NetworkInterface overload.
			parms[2] = NetworkInterface.class;
			s_methodGetByAddressIface = Inet6Address.class.getDeclaredMethod("getByAddress", parms);
			s_isAddressScopeSupported = true;
		}
		catch (NoSuchMethodException e)
		{
			// Leaving both methods null makes scoped host strings fail with UnknownHostException
			// instead of an NPE.
			s_isAddressScopeSupported = false;
			s_methodGetByAddressScope = null;
			s_methodGetByAddressIface = null;
		}
	}

    /**
     * Removes duplicates in the String array "in" and returns a unique set
     * of Strings.
     *
     * @param in - String array that may contain duplicates.
     * @returns Unique set of Strings (i.e. all duplicates are removed.)
     */
    public static String [] uniqify (String in[]) {
        // Keys map to themselves, so a later equal string overwrites the earlier one without
        // changing the count.
        Hashtable h = new Hashtable();
        
        for (int i = 0; i < in.length; i++) {
            h.put(in [i], in[i]);
        }

        // Sized to the distinct count, so the second pass fills it exactly.
        String result[] = new String[h.size()];
        int size = 0;
        
        // Removing on first sight keeps the first occurrence of each string in input order; later
        // duplicates find nothing and are skipped. For {"a","b","a"} the result is {"a","b"}.
        for (int i = 0; i < in.length; i++) {
            Object x = h.remove(in[i]);
            if (x != null)
                result[size++] = in [i];
        }
        
        return result;
    }

    /**
     * Binary Search. Search for Integer key in Integer[] v.
     * 
     * @param key Key to search for in the Integer[].
     * @param v Sorted list.
     * @param s start index of the Integer[] to search.
     * @param e end index of the Integer[] to search.
     * @return int index of key or -1 if not found.
     */
    public static int bsearch (Integer key, Integer v[], int s, int e) {
        
        // e is inclusive; a single-element range compares only v[s].
        if (s >= e) {
            if (key.equals(v[s])) {
                return s;
            }
            else {
                return -1;
            }
        }

        // The unsigned shift keeps the midpoint non-negative even if s+e overflows int.
        int m = (s+e) >>> 1; // found mid point

        // With two elements left m equals s; both ends are checked directly, as recursing on (m,
        // e) would not shrink the range.
        if (m == s) {
            if (key.equals(v[s])) {
                return s;
            }

            if (key.equals(v[e])) {
                return e;
            }

            return -1;
        }

        if (key.equals(v[m])) {
            return m;
        }
        
        if (key.intValue() < v[m].intValue()) {
            return bsearch (key, v, s, m);
        }

        // m stays in both halves because the recursion bounds are inclusive.
        return bsearch (key, v, m, e);
    }

    /**
     * Returns the NDR representation of a UTF-8 encoded String as a byte array
     *
     * The NDR representation is ... <<conformant varying char array>> ...
     **/
    static public byte[] byteArrayFromString(String s)
    {
        byte[] ret = null;
	    NdrOutputStream dos = new NdrOutputStream();
	    try
	    {
	        // The output starts with two bytes before the characters, which are removed below.
	        dos.writeUTF(s);
       		ret =  dos.toByteArray();
    	} catch(IOException ioex)
    	{
    		// On failure ret stays null and the length access below throws.
    		Debug.stAssert(false);
    	}
	    finally {
	    	try {
                if (dos != null) {
                    dos.close();
                }
    		} catch (IOException e) {
     		}
	    }

	    // strip the two leading bytes written before the characters
	    byte strippedRet[] = new byte[ret.length-2];
	    // For "ab" a four-byte stream becomes the two bytes of the characters alone.
	    System.arraycopy(ret, 2, strippedRet, 0, strippedRet.length);
	    return strippedRet;
    }
    
    /* Returns the byte array from a short. */
    static public byte[] byteArrayFromShort(short s)
    {
        byte ret[] = new byte[2];
        // Big-endian: 0x1234 gives {0x12, 0x34}.
        ret[0] = (byte) (s >> 8);
        ret[1] = (byte) (s & 0x00FF);
        return ret;
    }

    static public int intFromByteArray(byte[] v)
    {
        int x = 0;
        for (int i = 0; i < 4; ++i)
            x = (x<<8) | (v[i] & 0xFF);
	    return x;
    }

    static public long longFromByteArray(byte[] v)
  {
    long l = 0;
    NdrInputStream dis=new NdrInputStream(v);
    try
  {
    // On IOException the assert fires and 0 is returned.
    l=dis.readLong();
  }catch (IOException e)
  {
  Debug.stAssert(false);
  }
  finally {
  try {
      if (dis != null) {
          dis.close();
    }
  } catch (IOException e) {
  }
  }    
   return l;
  }

	/** Executes the specified runnable, logging any exception it throws.
	 * The permissions are not used.
	 * @param permissions The names of the permissions.
	 * @param runnable The runnable that is to be executed.
	*/
	public static void runWithPermissions(String[] permissions, Runnable runnable)
	{
        try
		{
			// Every Throwable, Errors included, is caught and only logged at FINER, so the caller
			// never sees the failure.
			runnable.run();
		}
		catch (Throwable t)
		{
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER, UtilLibrary.class.getName(), "runWithPermissions", "runWithPermissions: exception in runnable", t);
		}

	}

	/** Executes the specified runnable, logging any exception it throws.
	 * The permission is not used.
	 * @param permission The name of the permission.
	 * @param runnable The runnable that is to be executed.
	*/
	public static void runWithPermissions(String permission, Runnable runnable)
	{
	    runWithPermissions(new String[] {permission}, runnable);
	}
	/** Performs a union of the given tables.
	 * @param t1 The first table.
	 * @param t2 The second table.
	 * 
	 * @returns A Hashtable object taht is a union of t1 and t2.
	 */
	public static Hashtable joinTables(Hashtable t1, Hashtable t2)
	{
		// t1 is cloned so neither input changes; on a key in both tables the value from t2 wins.
		Hashtable result = (Hashtable) t1.clone();
		
		for(Enumeration e = t2.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			Object val = t2.get(key);
			result.put(key, val);
		}
		
		return result;
	}

	/** Returns a table that contains all values from the t1 that are not in t2.
	 * @param t1 The first table.
	 * @param t2 The second table.
	 * 
	 * @returns A Hashtable object containing all values t1[i] where i not belongs to k[t2].
	 */
	public static Hashtable subtractTables(Hashtable t1, Hashtable t2)
	{
		Hashtable result = new Hashtable();
		
		for(Enumeration e = t1.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			// Only keys are compared; values in t2 are ignored.
			if(!t2.containsKey(key))
			{
				Object val = t1.get(key);
				result.put(key, val);
			}
		}
		
		return result;
	}
	
	/** Returns a table that contains all values from the t1 that are in t2.
	 * @param t1 The first table.
	 * @param t2 The second table.
	 * 
	 * @returns A Hashtable object containing all values t1[i] where i belongs to k[t2].
	 */
	public static Hashtable existInBothTables(Hashtable t1, Hashtable t2)
	{
		Hashtable result = new Hashtable();
		
		for(Enumeration e = t1.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			// Values are always taken from t1, never t2.
			if(t2.containsKey(key))
			{
				Object val = t1.get(key);
				result.put(key, val);
			}
		}
		
		return result;
	}

	/**
	 * Returns true if the address is not an IPv4 address.
	 */
	public static boolean useNgFormat(InetAddress address)
	{
		// Any non-IPv4 address, including IPv6, gives true.
		return !(address instanceof Inet4Address);
	}

	/**
	 * Determine an InetAddress from a string host specification
	 * @param host Host string specification. If the spec uses IPV6 scope,
	 *  it must be with an integer interface number
	 *  (localhost%numericScope) or with a named interface (example
	 * localhost%eth2; if supported).
	 *
	 * @return An InetAddress associated with the host string
	 */
	public static InetAddress getInetAddress(String host) throws UnknownHostException
	{
		// Scoped strings containing '%' are handled first; a plain name goes to ordinary
		// resolution.
		InetAddress scopedInetAddr = getScopedInetAddress(host);
		if (scopedInetAddr != null)
		{
			return scopedInetAddr;
		}
		return getInetAddressByName(host);
	}

	private static InetAddress getInetAddressByName(String host) throws UnknownHostException
	{
		InetAddress returnedInetAddress = null ;
		
		// With a local IP configured, the one of the host's addresses equal to it is preferred;
		// with no match, the default single lookup result is used.
		if( StaticProps.m_ucm_local_ip != null )
		{
			// Get Inet address of local IP from property 
			InetAddress[] hostIpAddresses = InetAddress.getAllByName(host) ;
			InetAddress localIpAddresses = InetAddress.getByName(StaticProps.m_ucm_local_ip) ;
				
			for (int i=0 ; i<hostIpAddresses.length ; ++i)
			{
				if( hostIpAddresses[i].equals(localIpAddresses) )
				{
					returnedInetAddress = hostIpAddresses[i] ;
					break ;
				}
			}
			
			if( returnedInetAddress == null )
				returnedInetAddress = InetAddress.getByName(host) ;
		}
		else
			returnedInetAddress = InetAddress.getByName(host) ;
		
		return returnedInetAddress;
	}
	
	/**
	* Determine an InetAddress for the local host
	*/

	public static InetAddress getAddressForLocalHost() throws UnknownHostException
	{
		if (m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, "UtilLibrary", "getAddressForLocalHost", "ENTRY");

		InetAddress returnedInetAddress = null;
	    String addr = StaticProps.m_ucm_local_ip;
		if( addr != null)
		{
			// A configured local IP may itself carry an IPv6 scope.
			returnedInetAddress = getScopedInetAddress(addr);
			if (returnedInetAddress == null)
			{
				if (m_logger.isLoggable(Level.FINEST))
					m_logger.logp(Level.FINEST, "UtilLibrary", "getAddressForLocalHost", "not scoped Inet address, calling InetAddress.getByName");
				returnedInetAddress = InetAddress.getByName(addr);
			}
		} 
		else
		{
			if (m_logger.isLoggable(Level.FINEST))
				m_logger.logp(Level.FINEST, "UtilLibrary", "getAddressForLocalHost", "caling InetAddress.getLocalHost");

			returnedInetAddress = InetAddress.getLocalHost();
		}
		if (m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, "UtilLibrary", "getLocalHost", "address = " + returnedInetAddress.toString());

		return returnedInetAddress ;
	}
	
	/**
	 * Resolves a host name into all its internet addresses, also accepting
	 * IPV6 scoped host specifications.
	 *
	 * @param host host name as String
	 * @return the list of all internet addresses that the host name can be resolved into.
	 */
	public static InetAddress[] getAllInetAddresses(String host) throws UnknownHostException
	{

		if (m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, "UtilLibrary", "getAllInetAddresses", "host = " + host);
		InetAddress scoped = getScopedInetAddress(host);
		// A scoped host resolves to just one address.
		return (scoped != null)? (new InetAddress[] { scoped }) : InetAddress.getAllByName(host);
	}

	/**
	 * Helper method: create and return the scoped InetAddress associated with
	 * the parameter scopedHost.
	 *
	 * @param scopedHost
	 * @return the scoped InetAddress derived from scopedHost. If scopedHost is
	 *  not scoped, a null is returned. If scopedHost is scoped but the JVM
	 *  doesn't support scopes, a UnknownHostException is thrown.
	 * @throws UnknownHostException
	 */
	private static InetAddress getScopedInetAddress(String scopedHost) throws UnknownHostException
	{
		if (m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "scopedHost = " + scopedHost);

		if (scopedHost == null)
		{
			return null;
		}
		InetAddress scopedInetAddress;
		// Let's go, see if it is an IPV6 scope case.
		int percentOffset = scopedHost.indexOf('%');
		if (percentOffset == -1)
		{
			if (m_logger.isLoggable(Level.FINEST))
				m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "not scoped");

			return null;
		}
		// A '%' without JVM support throws instead of returning null, so callers never retry it as
		// a plain name.
		if (!s_isAddressScopeSupported)
		{
			// Scopes are not supported, throw an unknown host exception.
			UnknownHostException e = new UnknownHostException(scopedHost + " (no support for scoped addresses)");
			m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress", scopedHost + "(no support for scoped addresses)", e);
			throw e;
		}

		if (m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "getting address by name");

		// ok, the JVM supports scoped addresses
		String address = scopedHost.substring(0, percentOffset);
		String scope   = scopedHost.substring(percentOffset + 1);
		// The part before '%' is resolved first, so a name as well as a literal address works.
		byte addressBytes[] = InetAddress.getByName(address).getAddress();
		if (m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "try numeric scope, addressBytes = " + addressBytes);
		// Note, if scope is not an integer, it will solve to a NumberFormatException
		try
		{
			// A numeric scope such as "fe80::1%3" uses scope id 3; otherwise the text is tried as
			// an interface name like "eth2".
			int scopeId = Integer.parseInt(scope, 10);
			if (m_logger.isLoggable(Level.FINEST))
				m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "try numeric scope, scopeId = " + scopeId);

			scopedInetAddress = getScopedInetAddress(scopedHost, addressBytes, scopeId);
		}
		catch (NumberFormatException nfe)
		{
			try
			{
				NetworkInterface nic = NetworkInterface.getByName(scope);
				if (m_logger.isLoggable(Level.FINEST))
					m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress", "try NIC scope, addressBytes = " + addressBytes);

				if (nic != null)
				{
					scopedInetAddress = getScopedInetAddress(scopedHost, addressBytes, nic);
					return scopedInetAddress;
				}
			}
			catch (SocketException e) {}
			m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress", "throwing unknown host exception");
			// Reached both for an unknown interface name and for a SocketException during its
			// lookup.
			throw new UnknownHostException(scopedHost + " (unknown scope)");
		}
		return scopedInetAddress;
	}



	/**
	*  Creates an InetAddress with numeric scope IPV6 address.
	* @param scopedHost String representation of a host with a scope.
	* @param addressBytes Host raw bytes representation.
	* @param scope Numeruc scope ID.
	* @return InetAddress An InetAddress with the specified scope. 
	*/
	private static InetAddress getScopedInetAddress(String scopedHost, byte[] addressBytes, int scope)
		throws UnknownHostException
	{
		if (m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress(string,byte[],int)", "ENTRY");

		Object o;
		Object args[] = new Object[3];
		args[0] = scopedHost;
		args[1] = addressBytes;
		args[2] = new Integer(scope);
		try
		{
			// Any reflection or invocation failure is reported as UnknownHostException naming the
			// host.
			o = s_methodGetByAddressScope.invoke(null, args);
		}
		catch (IllegalAccessException e)
		{
			m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress(string,byte[],int)", "throwing unknown host exception");
			throw new UnknownHostException(scopedHost);
		}
		catch (IllegalArgumentException e)
		{
			m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress(string,byte[],int)", "throwing unknown host exception");
			throw new UnknownHostException(scopedHost);
		}
		catch (InvocationTargetException e)
		{
			m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress(string,byte[],int)", "throwing unknown host exception");
			throw new UnknownHostException(scopedHost);
		}
		return (InetAddress) o;
	}

	/**
	 *  Creates an InetAddress with named scope IPV6 address.
	 * @param scopedHost String representation of a host with a scope.
	 * @param addressBytes Host raw bytes representation.
	 * @param ni NetworkInterface object using the named scope.
	 * @return InetAddress An InetAddress with the specified scope.
	 */
	private static InetAddress getScopedInetAddress(String scopedHost, byte[] addressBytes, NetworkInterface ni)
		throws UnknownHostException
	{
		if (m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, "UtilLibrary", "getScopedInetAddress(string,byte[],NetworkInterface)", "ENTRY");

		Object o;
		Object args[] = new Object[3];
		args[0] = scopedHost;
		args[1] = addressBytes;
		args[2] = ni;
		try
		{
			o = s_methodGetByAddressIface.invoke(null, args);
		}
		catch (IllegalAccessException iae)
		{
			// Try to get the index and then use the numeric scope API
			int scope = getInterfaceIndex(ni);
			if (scope == -1)
			{
				m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress(string,byte[],NetworkInterface)", "throwing unknown host exception");
				throw new UnknownHostException(scopedHost + "(cannot get interface index)");
			}
			o = getScopedInetAddress(scopedHost, addressBytes, scope);
		}
		catch (IllegalArgumentException iae)
		{
			// Try to get the index and then use the numeric scope API
			int scope = getInterfaceIndex(ni);
			if (scope == -1)
			{
				m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress(string,byte[],NetworkInterface)", "throwing unknown host exception");
				throw new UnknownHostException(scopedHost + "(cannot get interface index)");
			}
			o = getScopedInetAddress(scopedHost, addressBytes, scope);
		}
        catch (InvocationTargetException e)
		{
			// Try to get the index and then use the numeric scope API
			int scope = getInterfaceIndex(ni);
			if (scope == -1)
			{
				m_logger.logp(Level.SEVERE, "UtilLibrary", "getScopedInetAddress(string,byte[],NetworkInterface)", "throwing unknown host exception");
				throw new UnknownHostException(scopedHost + "(cannot get interface index)");
			}
			o = getScopedInetAddress(scopedHost, addressBytes, scope);
		}
		return (InetAddress) o;
	}

	/**
	 * Extracts the network interface index from the string representation
	 * of the network interface (the token following " index: ").
	 * Returns -1 if the index cannot be found.
	 */
	private static final int getInterfaceIndex(NetworkInterface ni)
	{
		String s = ni.toString();
		int i = s.indexOf(" index: ");
		if (i == -1)
		{
			return -1;
		}
		// Skips " index" to the space after the colon; the number lies between that space and the
		// next.
		int e = s.indexOf(' ', i + 1);
		if (e == -1)
		{
			return -1;
		}
		int t = s.indexOf(' ', e + 1);
		if (t == -1)
		{
			return -1;
		}
		try
		{
			// For "name:eth0 (eth0) index: 2 addresses:" this parses "2". A missing trailing space
			// yields -1 even with an index present.
			int index = Integer.parseInt(s.substring(e + 1, t), 10);
			return index;
		}
		catch (IndexOutOfBoundsException ie)
		{
			}
		catch (NumberFormatException ne)
		{
			}
		return -1;
	}
	
	
	/**
	 * Check the validity of an InetAddress
	 * @param inetAddress the InetAddress to be checked
	 * @returns return true if the InetAddresss is a valid one
	*/
	public static boolean isInetAddressValid(InetAddress inetAddress)
	{
		// Null, loopback, link-local and all-zero IPv4 or IPv6 addresses are invalid, covering
		// both textual forms of the IPv6 zero address.
		if(inetAddress == null || inetAddress.getHostAddress() == null ||inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress() || inetAddress.getHostAddress().equals("0.0.0.0") || inetAddress.getHostAddress().equals("::") || inetAddress.getHostAddress().equals("0:0:0:0:0:0:0:0"))
		{
			return false;
		}
		return true;
	}
}
