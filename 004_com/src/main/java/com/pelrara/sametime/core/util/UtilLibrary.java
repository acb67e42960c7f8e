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
 * Generic library class with static methods used by different Sametime clients.
 */
public class UtilLibrary
{
	private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util");

	// Static data to use native versions of getByAddress() if available
	private static Method s_methodGetByAddressScope;

	private static Method s_methodGetByAddressIface;

	private static boolean s_isAddressScopeSupported;

	static
	{
		try
		{
			// Both factory methods are looked up reflectively. The flag becomes true only if both
			// exist, so either Method is non-null whenever scoped lookups are allowed.
			s_methodGetByAddressScope=Inet6Address.class.getDeclaredMethod("getByAddress",new Class[]
			{ String.class, byte[].class, Integer.TYPE });

			s_methodGetByAddressIface=Inet6Address.class.getDeclaredMethod("getByAddress",new Class[]
			{ String.class, byte[].class, NetworkInterface.class });

			s_isAddressScopeSupported=true;
		}
		catch(NoSuchMethodException e)
		{
			s_isAddressScopeSupported=false;
		}
	}

	/**
	 * remove duplicate strings from a list, keeping the order of first occurrence
	 * 
	 * @param listData
	 * @return
	 */
	public static String[] uniqify(String[] listData)
	{
		// Both key and value are the string itself, so later duplicates collapse. A null element
		// throws NullPointerException.
		Hashtable uniqueList=new Hashtable();

		for(int i=0;i<listData.length;i++)
		{
			uniqueList.put(listData[i],listData[i]);
		}

		String[] result=new String[uniqueList.size()];
		int n=0;

		for(int i=0;i<listData.length;i++)
		{
			// Only the first occurrence removes the entry and gets copied, so order of first
			// occurrence is kept and the result fills exactly.
			if(uniqueList.remove(listData[i])!=null)
			{
				result[n++]=listData[i];
			}
		}

		return result;
	}

	/**
	 * binary search an array
	 * 
	 * @param targetObject
	 * @param randomlyAccessObjects
	 * @param fromIndex
	 * @param toIndex
	 * @return
	 */
	public static int bsearch(Integer targetObject,Integer[] randomlyAccessObjects,int fromIndex,int toIndex)
	{

		// The range is inclusive on both ends and the array must be sorted ascending by int value.
		// When fromIndex is past toIndex, fromIndex is still read, so an out-of-range index can
		// throw.
		if(fromIndex>=toIndex)
		{
			// only one element left to search...
			if(targetObject.equals(randomlyAccessObjects[fromIndex]))
			{
				// found a match!
				return fromIndex;
			}
			else
			{
				// did not find a match
				return -1;
			}
		}

		// search the two buckets... 
		int middleIndex=(fromIndex+toIndex)>>>1;

		// The middle is rounded down, so when the range holds two elements it equals fromIndex.
		// Recursing on (middleIndex, toIndex) would then never shrink the range, which is why both
		// ends are checked here.
		if(middleIndex==fromIndex)
		{
			// only the two boundary elements are left... which element is correct?
			// middleElement would equal the left boundary at the end!

			if(targetObject.equals(randomlyAccessObjects[fromIndex]))
			{
				// found a match!
				return fromIndex;
			}

			if(targetObject.equals(randomlyAccessObjects[toIndex]))
			{
				// found a match!
				return toIndex;
			}

			// did not find a match
			return -1;
		}
		else
		{
			// is the middle element a match? if not, which bucket to pick?
			if(targetObject.equals(randomlyAccessObjects[middleIndex]))
			{
				// found a match!
				return middleIndex;

			}
			else
			{
				if(targetObject.intValue()<randomlyAccessObjects[middleIndex].intValue())
				{
					// hunt in the left bucket
					return bsearch(targetObject,randomlyAccessObjects,fromIndex,middleIndex);
				}
				else
				{
					// hunt in the right bucket
					return bsearch(targetObject,randomlyAccessObjects,middleIndex,toIndex);
				}
			}
		}
	}

	/**
	 * convert string to byte array in UTF format
	 * 
	 * @param inputString
	 * @return
	 */
	public static byte[] byteArrayFromString(String inputString)
	{
		byte[] inputBytes=null;
		NdrOutputStream dos=new NdrOutputStream();

		try
		{
			dos.writeUTF(inputString);
			inputBytes=dos.toByteArray();
		}
		catch(IOException somethingWentWrong)
		{
			Debug.stAssert(false);
		}
		finally
		{
			try
			{
				dos.close();
			}
			catch(IOException ignored)
			{}
		}

		// chop off 2 bytes writeUTF puts in stream for the length of the utf stream.
		byte[] returnBytes=new byte[inputBytes.length-2];
		System.arraycopy(inputBytes,2,returnBytes,0,returnBytes.length);

		return returnBytes;
	}

	/**
	 * converts a short to a byte array. use big endian for byte ordering
	 * 
	 * @param input
	 * @return
	 */
	public static byte[] byteArrayFromShort(short input)
	{
		byte ab[]=new byte[2];
		// Big-endian: 0x1234 gives {0x12, 0x34}, and -1 gives {0xFF, 0xFF}.
		ab[0]=(byte)(input>>8);
		ab[1]=(byte)(input&255);
		return ab;
	}

	/**
	 * converts byte array to integer. For the conversion, the byteArray is being assumed to contain an encoded
	 * integer. It being in big-endian formant.
	 * 
	 * @param encodedInteger
	 * @return
	 */
	public static int intFromByteArray(byte[] encodedInteger)
	{
		int value=0;

		for(int i=0;i<4;i++)
		{
			// Masking stops sign extension, so {0,0,1,0xFF} gives 511. Fewer than four bytes
			// throws, and extra bytes are ignored.
			value=(value<<8)|(encodedInteger[i]&0xff); // should work out such that the most significant byte is first.
		}
		return value;
	}

	/**
	 * converts an byte array to a long
	 * @param encodedLong array of bytes representing a long
	 * @return long represented by the array of bytes
	 */
	public static long longFromByteArray(byte[] encodedLong)
	{
		long value=0;
		NdrInputStream dis=new NdrInputStream(encodedLong);
		try
		{
			// Returns 0 if the read fails and stAssert returns.
			value=dis.readLong();

		}
		catch(IOException io)
		{
			Debug.stAssert(false);
		}
		finally
		{

			try
			{
				dis.close();
			}
			catch(IOException ignore)
			{
			}
		}
		return value;

	}

	/**
	 * Run the specified runnable. The permissions passed in are not used. If an exception is thrown
	 * in the runnable it is logged and otherwise ignored.
	 */
	public static void runWithPermissions(String[] permissions,Runnable runnable)
	{
		try
		{
			// Every Throwable, including Errors, is swallowed and logged only at FINER, and the
			// caller cannot tell that the run failed.
			runnable.run();
		}
		catch(Throwable exception)
		{
			if(m_logger.isLoggable(Level.FINER))
			{
				m_logger.logp(Level.FINER,UtilLibrary.class.getName(),"runWithPermissions",
						"runWithPermissions: exception in runnable",exception);
			}
		}
	}

	/**
	 * Run the specified runnable. If an exception is thrown in the runnable it is logged and
	 * otherwise ignored. Convenience method that puts the permission in its own array for you.
	 */
	public static void runWithPermissions(String permission,Runnable runnable)
	{
		runWithPermissions(new String[]
		{ permission }, runnable);
	}

	/**
	 * A function that adds two Hashtables.
	 * @param table1
	 * @param table2
	 * @return Hashtable that includes
	 * all keys from the two tables joined together. 
	 * If a key exists in both tables, then its (key, value) 
	 * pair is taken from the second table.
	 */

	public static Hashtable joinTables(Hashtable table1,Hashtable table2)
	{

		// Keep the original table intact.
		Hashtable result=(Hashtable)table1.clone();

		for(Enumeration e=table2.keys();e.hasMoreElements();)
		{
			Object key=e.nextElement();
			// A key present in both tables takes its value from table2, and table1 is left
			// unchanged by the clone.
			result.put(key,table2.get(key));
		}

		return result;
	}

	/**
	 * A function that subtracts one table from the other.
	 * @param table1
	 * @param table2
	 * @return Hashtable that includes
	 * all keys that exist in table1 and don't exist in table2
	 * (where key is the only relevant field).
	 */

	public static Hashtable subtractTables(Hashtable table1,Hashtable table2)
	{

		Hashtable result=new Hashtable();

		for(Enumeration e=table1.keys();e.hasMoreElements();)
		{
			Object key=e.nextElement();
			if(!table2.containsKey(key))
			{
				result.put(key,table1.get(key));
			}
		}

		return result;
	}

	/**
	 * A function that intersects two Hashtables.
	 * @param table1
	 * @param table2
	 * @return Hashtable that includes
	 * all keys that exist in table1 and in table2
	 * (where key is the only relevant field), with the values of table1.
	 */

	public static Hashtable existInBothTables(Hashtable table1,Hashtable table2)
	{

		Hashtable result=new Hashtable();

		for(Enumeration e=table1.keys();e.hasMoreElements();)
		{
			Object key=e.nextElement();
			if(table2.containsKey(key))
			{
				result.put(key,table1.get(key));
			}
		}

		return result;
	}

	/**
	 * Determines whether this address reqquires normalized gabriel format.
	 * 
	 * @param address an InetAddress object
	 * @return <code>true</code> if Normalized Gabriel Format needs to be used. 
	 */
	public static boolean useNgFormat(InetAddress address)
	{
		// Every non-IPv4 address, IPv6 included, uses the NG format.
		return !(address instanceof Inet4Address);
	}

	/**
	 * Get the InetAddress specified by the given string. If the string contains
	 * a scope identifier (the trailing "%abc" part) use the interface name or
	 * number following the percent delimiter to choose the right interface to
	 * make the connection via.
	 * 
	 * @param host
	 *        is the hostname/IP address to get the InetAddress for (may include
	 *        a trailing % and the interface to use)
	 * @return the InetAddress object for this IP address.
	 * @exception UnknownHostException
	 *            if IP cannot be resolved to InetAddress
	 */
	public static InetAddress getInetAddress(String host) throws UnknownHostException
	{
		InetAddress addr=getScopedInetAddress(host);
		if(addr!=null)
		{
			return addr;
		}
		else
		{
			return getInetAddressByName(host);
		}
	}

	private static InetAddress getInetAddressByName(String hostName) throws java.net.UnknownHostException
	{
		InetAddress retVal=null;

		//see if we should use a local ip override
		if(StaticProps.m_ucm_local_ip!=null)
		{
			// The host is resolved twice, once to list all addresses and once more on a miss. Both
			// lookups can throw UnknownHostException.
			InetAddress[] addrs=InetAddress.getAllByName(hostName);

			InetAddress localIP=InetAddress.getByName(StaticProps.m_ucm_local_ip);

			//find the matching InetAddress from the override
			for(int i=0;i<addrs.length;i++)
			{
				if(addrs[i].equals(localIP))
				{
					retVal=addrs[i];
					break;
				}
			}

			//if the override didn't match, go ahead and try the real thing
			if(retVal==null)
			{
				retVal=InetAddress.getByName(hostName);
			}
		}
		else
		{
			retVal=InetAddress.getByName(hostName);
		}

		return retVal;
	}

	/**
	 * get the address of the local host, using the configured local IP override
	 * if one is set.
	 * 
	 * @return the InetAddress object for this IP address.
	 * @exception UnknownHostException
	 *            if IP can not be resolved to InetAddress
	 */
	public static InetAddress getAddressForLocalHost() throws UnknownHostException
	{
		if(m_logger.isLoggable(Level.FINEST))
		{
			m_logger.logp(Level.FINEST,"UtilLibrary","getAddressForLocalHost","ENTRY");
		}

		InetAddress address=null;

		// Check the static props to over-ride the loop-back address of a machine
		String userSpecifiedLocalHost=StaticProps.m_ucm_local_ip;

		// A configured override bypasses getLocalHost completely. It may carry a "%scope" suffix,
		// which is resolved by getScopedInetAddress.
		if(userSpecifiedLocalHost!=null)
		{
			address=getScopedInetAddress(userSpecifiedLocalHost);
			if(address==null)
			{
				if(m_logger.isLoggable(Level.FINEST))
				{
					m_logger.logp(Level.FINEST,"UtilLibrary","getAddressForLocalHost",
							"not scoped Inet address, calling InetAddress.getByName");
				}

				address=InetAddress.getByName(userSpecifiedLocalHost);
			}
		}
		else
		{
			// Get the loop-back address and verify its validity
			if(m_logger.isLoggable(Level.FINEST))
			{
				m_logger.logp(Level.FINEST,"UtilLibrary","getAddressForLocalHost","caling InetAddress.getLocalHost");
			}

			address=InetAddress.getLocalHost();

			// The interface scan replaces getLocalHost's answer only on these platforms.
			// Elsewhere, a loopback result is returned unchanged.
			if(StaticProps.m_bLinuxOS||StaticProps.m_bMacOS||StaticProps.m_bMacOSX)
			{
				address=validateLocalAddress(address);
			}
		}

		if(m_logger.isLoggable(Level.FINEST))
		{
			m_logger.logp(Level.FINEST,"UtilLibrary","getLocalHost","address = "+address.toString());
		}

		return address;
	}

	/* If there are issues with getting the local host, try to choose the best non loopback address*/
	private static InetAddress validateLocalAddress(InetAddress address)
	{

		try
		{

			InetAddress curAddress=address;

			boolean validNIC=validateNetworkAddress(curAddress);

			// validateNetworkAddress is called before the null check. It returns false for null
			// and does not throw, so the order is harmless.
			if((curAddress==null)||!isInetAddressValid(curAddress)||!validNIC)
			{
				if(m_logger.isLoggable(Level.FINEST))
				{
					m_logger.logp(Level.FINEST,"UtilLibrary","getLocalAddress",
							"local address is null or has wrong syntax");
				}

				// if error getting the local address set the currentAddress to non loopback and incremental IP address
				int lowestIPAddress=-1;
				curAddress=null;

				Enumeration e=NetworkInterface.getNetworkInterfaces();
				NetworkInterface ni=null;
				while(e.hasMoreElements())
				{
					ni=(NetworkInterface)e.nextElement();
					Enumeration e2=ni.getInetAddresses();
					while(e2.hasMoreElements())
					{
						InetAddress currentAddress=(InetAddress)e2.nextElement();
						if(m_logger.isLoggable(Level.FINEST))
						{
							m_logger.logp(Level.FINEST,"UtilLibrary","getLocalAddress",
									"currentAddress = "+currentAddress);
						}
						// Only the first four bytes are read, so an IPv6 address is ranked by its
						// leading 32 bits. The value is a signed int, so 128.x.x.x and above sort
						// lower than 10.x.x.x.
						int currentIPAddress=intFromByteArray(currentAddress.getAddress());
						// Take the first valid address
						if(curAddress==null&&isInetAddressValid(currentAddress))
						{
							lowestIPAddress=currentIPAddress;
							curAddress=currentAddress;
							continue;
						}
						else if((curAddress instanceof java.net.Inet4Address)
								&&(currentAddress instanceof java.net.Inet6Address))
						{
							if(m_logger.isLoggable(Level.FINEST))
							{
								m_logger.logp(Level.FINEST,"UtilLibrary","getLocalAddress",
										"Ipv4 wins over Ipv6 sockets");
							}
							continue;
						}
						// Prefer non IPv6 address to IPv6
						else if((curAddress instanceof java.net.Inet6Address)
								&&(currentAddress instanceof java.net.Inet4Address))
						{
							lowestIPAddress=currentIPAddress;
							curAddress=currentAddress;
							continue;
						}
						else if((currentAddress!=null)&&isInetAddressValid(currentAddress))
						{
							if((lowestIPAddress==-1)||(currentIPAddress<lowestIPAddress))
							{
								lowestIPAddress=currentIPAddress;
								curAddress=currentAddress;
							}
						}
					}
				}
			}

			// If no interface held a valid address, the address passed in is kept.
			if(curAddress==null)
			{
				curAddress=address;
			}
			m_logger.logp(Level.FINEST,"UtilLibrary","getLocalAddress","Returning hostName="+
					curAddress.getHostName()+", address="+curAddress.getHostAddress()+", isLoopback="+
					curAddress.isLoopbackAddress());
			return curAddress;
		}
		catch(Exception e)
		{
			// Every failure, including interface enumeration errors, ends in a null return. The
			// caller then dereferences that null when it logs the address.
			m_logger.logp(Level.FINEST,"UtilLibrary","getLocalAddress","Problem resolving hostname: "+address+
					", error = "+e.getMessage()+". Returning null",e);
			return null;
		}
	}

	/**
	 * Get the InetAddresses specified by the given string. If the string
	 * contains a scope identifier (the trailing "%abc" part) use the interface
	 * name or number following the precent delimiter to choose the right
	 * interface to make the connection via.
	 * 
	 * @param sHost
	 *        is the hostname/IP address to get the InetAddress for (may include
	 *        a trailing % and the interface to use)
	 * @return the InetAddresses object for this IP address.
	 * @exception UnknownHostException
	 *            if IP cannot be resolved to InetAddresses
	 */
	public static InetAddress[] getAllInetAddresses(String sHost) throws java.net.UnknownHostException
	{
		if(m_logger.isLoggable(Level.FINEST))
		{
			m_logger.logp(Level.FINEST,"UtilLibrary","getAllInetAddresses","host = "+sHost);
		}

		InetAddress addr=getScopedInetAddress(sHost);
		if(addr!=null)
		{
			InetAddress[] ret=new InetAddress[]
			{ addr };
			return ret;
		}
		else
		{
			return InetAddress.getAllByName(sHost);
		}
	}

	/**
	 * If the address is a scoped inet address getScopedInetAddress will return
	 * the proper scoped InetAddress object.
	 * 
	 * @return If the address is a scoped inet address then the
	 *         Inet6Address[scope_id] will be returned. if the address is
	 *         not a scoped address this will return null.
	 */
	private static InetAddress getScopedInetAddress(String scopedHost) throws UnknownHostException
	{
		if(m_logger.isLoggable(Level.FINEST))
		{
			m_logger.logp(Level.FINEST,"UtilLibrary","getScopedInetAddress","scopedHost = "+scopedHost);
		}

		InetAddress address=null;
		
		if (scopedHost == null){
			return null;
		}

		// Only the first '%' splits host from scope, so "fe80::1%eth0" gives the host "fe80::1"
		// and the scope "eth0".
		int percentLoc=scopedHost.indexOf('%');
		if(percentLoc==-1)	{
			if(m_logger.isLoggable(Level.FINEST)){
				m_logger.logp(Level.FINEST,"UtilLibrary","getScopedInetAddress","not scoped");
			}
			return null;
		}

		// A scoped address throws rather than returning null when the Inet6Address factories were
		// not found. This keeps the literal from falling through to a plain name lookup.
		if(!s_isAddressScopeSupported)
		{
			UnknownHostException e=new UnknownHostException(scopedHost+" (no support for scoped addresses)");
			m_logger.logp(Level.SEVERE,"UtilLibrary","getScopedInetAddress",
					scopedHost+"(no support for scoped addresses)",e);
			throw e;
		}
		else
		{
			if(m_logger.isLoggable(Level.FINEST))
			{
				m_logger.logp(Level.FINEST,"UtilLibrary","getScopedInetAddress","getting address by name");
			}
			// get the address and the scope via NIC or explicit scope ID
			String hostAddress=scopedHost.substring(0,percentLoc);
			String scopeIndex=scopedHost.substring(percentLoc+1);

			// The part before '%' is resolved normally and only its raw bytes are kept, so the
			// name is re-wrapped with the scope.
			InetAddress inetAddress=InetAddress.getByName(hostAddress);
			byte[] addressBytes=inetAddress.getAddress();

			if(m_logger.isLoggable(Level.FINEST))
			{
				m_logger.logp(Level.FINEST,"UtilLibrary","getScopedInetAddress","try numeric scope, addressBytes = "
						+addressBytes);
			}

			int scopeId=0;
			try
			{
				// A scope made only of digits is taken as a numeric scope id. Anything else is
				// tried as an interface name; if no such interface exists, UnknownHostException is
				// thrown.
				scopeId=Integer.parseInt(scopeIndex,10);
				if(m_logger.isLoggable(Level.FINEST))
				{
					m_logger.logp(Level.FINEST,"UtilLibrary","getScopedInetAddress","try numeric scope, scopeId = "
							+scopeId);
				}
				address=getScopedInetAddress(scopedHost,addressBytes,scopeId);
			}
			catch(NumberFormatException e)
			{
				NetworkInterface nic=null;
				try
				{
					nic=NetworkInterface.getByName(scopeIndex);
					if(m_logger.isLoggable(Level.FINEST))
					{
						m_logger.logp(Level.FINEST,"UtilLibrary","getScopedInetAddress","try NIC scope, addressBytes = "
								+addressBytes);
					}
					if(nic!=null)
					{
						return getScopedInetAddress(scopedHost,addressBytes,nic);
					}
				}
				catch(SocketException e2)
				{
					// fall through
				}

				if(m_logger.isLoggable(Level.SEVERE))
				{
					m_logger.logp(Level.SEVERE,"UtilLibrary","getScopedInetAddress","throwing unknown host exception");
				}
				throw new UnknownHostException(scopedHost+" (unknown scope)");
			}
		}

		return address;
	}

	/**
	 * @return A Inet6Address which represents the address with a numeric
	 *         scope_id.
	 */
	private static InetAddress getScopedInetAddress(String host,byte[] addr,int scopeId) throws UnknownHostException
	{
		if(m_logger.isLoggable(Level.FINEST))
		{
			m_logger.logp(Level.FINEST,"UtilLibrary","getScopedInetAddress(string,byte[],int)","ENTRY");
		}

		try
		{
			// Any reflective failure is reported as UnknownHostException for the whole host
			// string, and the cause is dropped.
			return(InetAddress)s_methodGetByAddressScope.invoke(null,new Object[]
			{ host, addr, new Integer(scopeId) });
		}
		catch(IllegalAccessException e)
		{
			if(m_logger.isLoggable(Level.SEVERE))
			{
				m_logger.logp(Level.SEVERE,"UtilLibrary","getScopedInetAddress(string,byte[],int)",
						"throwing unknown host exception");
			}
			throw new java.net.UnknownHostException(host);
		}
		catch(IllegalArgumentException e)
		{
			if(m_logger.isLoggable(Level.SEVERE))
			{
				m_logger.logp(Level.SEVERE,"UtilLibrary","getScopedInetAddress(string,byte[],int)",
						"throwing unknown host exception");
			}
			throw new java.net.UnknownHostException(host);
		}
		catch(InvocationTargetException e)
		{
			if(m_logger.isLoggable(Level.SEVERE))
			{
				m_logger.logp(Level.SEVERE,"UtilLibrary","getScopedInetAddress(string,byte[],int)",
						"throwing unknown host exception");
			}
			throw new java.net.UnknownHostException(host);
		}
	}

	/**
	 * @return A Inet6Address which represents the address scoped to the given
	 *         network interface, falling back to the interface's numeric index.
	 */
	private static InetAddress getScopedInetAddress(String host,byte[] addr,NetworkInterface intf)
			throws java.net.UnknownHostException
	{
		if(m_logger.isLoggable(Level.FINEST))
		{
			m_logger.logp(Level.FINEST,"UtilLibrary","getScopedInetAddress(string,byte[],NetworkInterface)","ENTRY");
		}

		try
		{
			return(InetAddress)s_methodGetByAddressIface.invoke(null,new Object[]
			{ host, addr, intf });
		}
		catch(IllegalAccessException e)
		{
			// If the interface factory fails, the numeric index parsed from the interface's
			// toString is tried instead. Each catch repeats the same fallback.
			int scopeId=getInterfaceIndex(intf);
			if(scopeId==-1)
			{
				if(m_logger.isLoggable(Level.SEVERE))
				{
					m_logger.logp(Level.SEVERE,"UtilLibrary","getScopedInetAddress(string,byte[],NetworkInterface)",
							"throwing unknown host exception");
				}
				throw new java.net.UnknownHostException(host+"(cannot get interface index)");
			}
			else
			{
				return getScopedInetAddress(host,addr,scopeId);
			}
		}
		catch(IllegalArgumentException e)
		{
			int scopeId=getInterfaceIndex(intf);
			if(scopeId==-1)
			{
				if(m_logger.isLoggable(Level.SEVERE))
				{
					m_logger.logp(Level.SEVERE,"UtilLibrary","getScopedInetAddress(string,byte[],NetworkInterface)",
							"throwing unknown host exception");
				}
				throw new java.net.UnknownHostException(host+"(cannot get interface index)");
			}
			else
			{
				return getScopedInetAddress(host,addr,scopeId);
			}
		}
		catch(InvocationTargetException e)
		{
			int scopeId=getInterfaceIndex(intf);
			if(scopeId==-1)
			{
				if(m_logger.isLoggable(Level.SEVERE))
				{
					m_logger.logp(Level.SEVERE,"UtilLibrary","getScopedInetAddress(string,byte[],NetworkInterface)",
							"throwing unknown host exception");
				}
				throw new java.net.UnknownHostException(host+"(cannot get interface index)");
			}
			else
			{
				return getScopedInetAddress(host,addr,scopeId);
			}
		}
	}

	/**
	 * Parse the toString() of NetworkInterface to get an interface index: the
	 * token following " index: ".
	 * 
	 * @param intf
	 *        is the NetworkInterface from which to extract the interface index.
	 * @return An int of the interface index or -1 if one cannot be gotten.
	 */
	private final static int getInterfaceIndex(NetworkInterface intf)
	{
		final String INDEX=" index: ";
		final char spaceChar=' ';

		String intfString=intf.toString();

		int labelPos=intfString.indexOf(INDEX);
		if(labelPos==-1)
		{
			return -1;
		}

		// The search starts one past the match, so it finds the space after "index:". The number
		// must then be followed by another space, otherwise -1 is returned. For example "name:eth0
		// index: 2 addresses:" gives 2.
		int spaceBeforeNumber=intfString.indexOf(spaceChar,labelPos+1);
		if(spaceBeforeNumber==-1)
		{
			return -1;
		}

		int spaceAfterNumber=intfString.indexOf(spaceChar,spaceBeforeNumber+1);
		if(spaceAfterNumber==-1)
		{
			return -1;
		}

		try
		{
			int interfaceIndex=Integer.parseInt(intfString.substring(spaceBeforeNumber+1,spaceAfterNumber),10);
			return interfaceIndex;
		}
		catch(IndexOutOfBoundsException outEx)
		{
			return -1;
		}
		catch(NumberFormatException numEx)
		{
			return -1;
		}
	}

	/**
	 * Determines whether this address is usable: not null, not loopback,
	 * not link-local and not the unspecified address.
	 * @param address an InetAddress object
	 * @return true if the address is valid
	 */
	public static boolean isInetAddressValid(InetAddress address)
	{
		// The null check on getHostAddress keeps the string compares below from failing.
		if(address==null||(address!=null&&address.getHostAddress() == null)){
			return false;
		}

		boolean addressIsValid=!address.isLoopbackAddress()&&!address.isLinkLocalAddress();

		// Wildcard addresses are rejected by their textual form, in both the compressed and the
		// full IPv6 spelling.
		addressIsValid=addressIsValid&&!address.getHostAddress().equals("0.0.0.0");
		if(address instanceof Inet6Address)
		{
			addressIsValid=addressIsValid&&!address.getHostAddress().equals("::");
			addressIsValid=addressIsValid&&!address.getHostAddress().equals("0:0:0:0:0:0:0:0");
		}

		return addressIsValid;
	}

	/**
	 * Check if given InetAddress is present in Java's internal network interface tables 
	 * 
	 * @param binding	InetAddress to check bind
	 * @return			true if given InetAddress found internally
	 */
	public static boolean validateNetworkAddress(InetAddress binding)
	{
		Enumeration nis = null;
		boolean nicPresent = false;

		try
		{
			nis = NetworkInterface.getNetworkInterfaces();
			
			// The scan stops at the first match. Any error, including a null enumeration, is
			// logged and returns false.
			while (!nicPresent && nis.hasMoreElements())
			{
				NetworkInterface ni = (NetworkInterface)nis.nextElement();
				Enumeration addrs = ni.getInetAddresses();
				while (!nicPresent && addrs.hasMoreElements())
				{
					InetAddress addr = (InetAddress) addrs.nextElement();
					if (addr.equals(binding))
					{
						nicPresent = true;
					}
				}
			}
		}
		catch(Throwable t)
		{
			if (m_logger.isLoggable(Level.SEVERE))
			{
				m_logger.logp(Level.SEVERE,"UtilLibrary","validateNetworkAddresses",t.getMessage(),t);
			}
		}

		if (m_logger.isLoggable(Level.FINER))
		{
			m_logger.finer("ValidateNetworkAddress ["+binding+"]: "+nicPresent);
		}
		return nicPresent;
	}	
}
