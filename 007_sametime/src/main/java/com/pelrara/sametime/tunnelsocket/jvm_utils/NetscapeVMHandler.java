/*
 * Adapts VMHandler to a Netscape-style browser VM. Each network or file operation first calls
 * PrivilegeManager.enablePrivilege, found by reflection, and then delegates to the superclass. The
 * constructor looks that method up first and only then calls getUserPrefs, which invokes it.
 * getUserPrefs reads the user's prefs.js into Properties. From those prefs the constructor sets
 * Proxy_Type, and also sets either the JVM proxy system properties or Pac_URL. The overrides print
 * and swallow exceptions, returning null or false instead.
 */
package com.pelrara.sametime.tunnelsocket.jvm_utils;

import com.quabetix.ClassAliasResolver;
import com.pelrara.sametime.logging.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

public class NetscapeVMHandler extends VMHandler
{
	public NetscapeVMHandler()
	{
		Class pm_class          = null;
		Object result           = null;

		Class[] priv_method_args = new Class[1];

		Net_Permission          = null;
		File_Permission         = null;
		Prefs                   = null;

		try
			{
				if ( null != ( pm_class = Class.forName( "netscape.security.PrivilegeManager" ) ) )
					{
						result = pm_class.newInstance();

						priv_method_args[0] = stringClass == null ?
						                      (stringClass = classForName("java.lang.String")) :
						                      stringClass;

						// cache the 'enablePrivilege()' method so we don't have to look it up every time we need to exec it.
						Privilege_Method = ClassAliasResolver.findMethod( pm_class,
						                                                       "enablePrivilege",
						                                                       priv_method_args );
						if ( null == Privilege_Method )
							{
								throw new Exception( "Unable to find method netscape.security.PrivilegeManager.enablePrivilege()" );
							}

						Net_Permission = new Object[1];
						// Each permission is a one-element array so it can be passed directly as
						// the argument list to Method.invoke on the static enablePrivilege.
						Net_Permission[0] = "30Capabilities";

						File_Permission = new Object[1];
						File_Permission[0] = "UniversalFileRead";
					} // end of 'if'

				// getUserPrefs returns an empty Properties rather than null when reading fails, so
				// the lookup below then falls back to "0".
				Prefs = getUserPrefs();

				// Mapping: pref 0 gives Proxy_Type 0; pref 1 (manual) gives 2 and copies hosts and
				// ports into system properties; pref 2 gives 4 and takes Pac_URL from the prefs.
				// Any other number leaves Proxy_Type as inherited. A non-numeric value throws
				// NumberFormatException, which the outer catch prints.
				switch ( Integer.parseInt( Prefs.getProperty( "network.proxy.type", "0" ) ) )
					{
						case 0 :
							{
								Proxy_Type = 0;
							}
							break;

						case 1 :
							{
								Proxy_Type = 2;
								Privilege_Method.invoke( null, Net_Permission );

								// Each protocol's host and port are copied only when that
								// protocol's host pref exists. The SOCKS port defaults to 1080
								// when absent.
								Properties props = System.getProperties();

								if ( null != Prefs.getProperty( "network.proxy.http", null ) )
									{
										Diagnostics.info( "setting HTTP proxy info" );
										props.put( "http.proxyHost", Prefs.getProperty( "network.proxy.http" ) );
										props.put( "http.proxyPort", Prefs.getProperty( "network.proxy.http_port" ) );
									}

								if ( null != Prefs.getProperty( "network.proxy.ssl", null ) )
									{
										Diagnostics.info( "setting HTTPS proxy info" );
										props.put( "https.proxyHost", Prefs.getProperty( "network.proxy.ssl" ) );
										props.put( "https.proxyPort", Prefs.getProperty( "network.proxy.ssl_port" ) );
									}

								if ( null != Prefs.getProperty( "network.hosts.socks_server", null ) )
									{
										Diagnostics.info( "setting SOCKS proxy info" );
										props.put( "socksProxyHost", Prefs.getProperty( "network.hosts.socks_server" ) );
										props.put( "socksProxyPort", Prefs.getProperty( "network.hosts.socks_serverport", "1080" ) );
									}

								System.setProperties( props );
							}

							break;

						case 2 :
							{
								Proxy_Type = 4;
								// If autoconfig_url is absent, Pac_URL becomes the literal "0"
								// rather than null.
								Pac_URL = Prefs.getProperty( "network.proxy.autoconfig_url", "0" );

							}
							break;

						default :
							break;

					} // end of 'switch'

			} // end of 'try'
		catch ( Exception exc )
			{
				exc.printStackTrace();
			}
	} // end of constructor


	public String dnsResolve( String host )
	{
		String retstr = null;

		try
			{
				// The privilege is enabled on every call, immediately before the superclass does
				// the network work. Any failure returns null.
				Privilege_Method.invoke( null, Net_Permission );
				retstr = super.dnsResolve( host );
			}
		catch( Exception exc )
			{
				exc.printStackTrace();
			} // end of 'catch'

		return( retstr );

	} // end of method dnsResolve()


	public boolean isResolvable( String host )
	{
		boolean retbool = false;

		try
			{
				Privilege_Method.invoke( null, Net_Permission );
				retbool = super.isResolvable( host );
			} // end of 'try'
		catch ( Exception exc )
			{
				exc.printStackTrace();
			} // end of 'catch'

		return( retbool );

	} // end of method isResolvable()


	public boolean isInNet( String host, String pattern, String mask )
	{
		boolean retbool = false;

		try
			{
				Privilege_Method.invoke( null, Net_Permission );
				retbool = super.isInNet( host, pattern, mask );
			} // end of 'try'
		catch ( Exception exc )
			{
				exc.printStackTrace();
			} // end of 'catch'

		return( retbool );

	} // end of method isInNet()


	public String myIpAddress()
	{
		String retstr = null;

		try
			{
				Privilege_Method.invoke( null, Net_Permission );
				retstr = super.myIpAddress();
			} // end of 'try'
		catch ( Exception exc )
			{
				exc.printStackTrace();
			} // end of 'catch'

		return( retstr );

	} // end of method myIpAddress()


	public Vector getManualProxySettings()
	{
		Vector retvec = null;

		try
			{
				Privilege_Method.invoke( null, Net_Permission );
				retvec = super.getManualProxySettings();
			} // end of 'try'
		catch ( Exception exc )
			{
				exc.printStackTrace();
			} // end of 'catch'

		return( retvec );

	} // end of method getManualProxySettings()


	public String getPacFileScript( String url )
	{
		String retstr = null;
		try
			{
				Privilege_Method.invoke( null, Net_Permission );
				// Both network and file privileges are enabled before the superclass fetches the
				// script.
				Privilege_Method.invoke( null, File_Permission );
				retstr = super.getPacFileScript( url );
			} // end of 'try'
		catch ( Exception exc )
			{
				exc.printStackTrace();
			} // end of 'catch'
		return( retstr );

	} // end of method getPacFileScript()


	/**
	 * Parses Netscape preference lines into key/value pairs. Worked example: user_pref("a.b",
	 * "x"); gives key a.b, taken between the first pair of quotes. The value is the text after the
	 * following comma up to the last ')', which is "x" with its quotes, trimmed and then unquoted
	 * to x.
	 */
	public Properties getUserPrefs()
	{
		final String PERF_LINE     = "user_pref";

		Properties retprops  = null;
		BufferedReader reader= null;

		String userhomedir   = null;

		File prefsfile;
		File propsfile;

		String prefLine      = null;
		String key           = null;
		String value         = null;
		int valLen           = 0;
		int keyStart         = 0;
		int keyEnd           = 0;
		int valStart         = 0;

		retprops = new Properties();

		try
			{
				// read user's prefs file
				Privilege_Method.invoke( null, Net_Permission );
				Privilege_Method.invoke( null, File_Permission );

				userhomedir = System.getProperty( "user.home" );

				// Appends a separator when missing. An empty user.home makes charAt throw; the
				// outer catch prints it and the empty props are returned.
				if ( userhomedir.charAt( userhomedir.length() - 1 ) != File.separatorChar )
					{
						userhomedir = userhomedir + File.separator;
					}

				prefsfile = new File( userhomedir + "prefs.js" );

				// Falls back to properties.js. If neither file exists, FileReader throws and
				// whatever was parsed so far (nothing) is returned.
				if ( ! prefsfile.exists() )
					{
						propsfile = new File( userhomedir + "properties.js" );
						prefsfile = propsfile;
					}

				reader = new BufferedReader( new FileReader( prefsfile ) );

				while ( null != ( prefLine = reader.readLine() ) )
					{
						if ( prefLine.indexOf( PERF_LINE ) >= 0 )
							{
								// pref line
								try
									{
										// A malformed line, such as one with no quotes or no ')',
										// throws here or below. The inner catch silently skips
										// that line and parsing continues.
										keyStart = prefLine.indexOf( '"' ) + 1;
										keyEnd = prefLine.indexOf( '"', keyStart );
										key = prefLine.substring( keyStart, keyEnd );

										valStart = prefLine.indexOf( ',', keyEnd );
										valStart++;

										key = prefLine.substring( keyStart, keyEnd );

										value = prefLine.substring( valStart,
										                            prefLine.lastIndexOf( ')' ) );
										if ( null != key )
											{
												// strip the surrounding " marks from quoted setting values
												value = value.trim();
												valLen = value.length() - 1;
												// Quotes are stripped only when the value has at
												// least two characters, so a lone " is kept as is.
												if ( valLen > 0 )
													{
														if ('"' == value.charAt( 0 ) &&
														        '"' == value.charAt( valLen ) )
														{
															value = value.substring( 1,
															                         valLen );
														}
													}
												// Duplicate keys resolve to the last occurrence in
												// the file.
												retprops.put( key, value );
											} // end of 'if'
									} // end of 'try'
								catch( Exception exc )
									{}

							} // end of 'if'
					} // end of overall loop

			} // end of 'try 2'
		catch ( Exception exc )
			{
				exc.printStackTrace();
			} // end of 'catch 2'

		return( retprops );
	} // end of method getUserPrefs()


	/**
	* Returns class for the given class name
	* @param clsname (String)
	*/
	static Class classForName( String clsname )
	{
		try
			{
				return( Class.forName( clsname ) );
			}
		catch( ClassNotFoundException e )
			{
				throw new NoClassDefFoundError( e.getMessage() );
			}
	} // end of classForName()


	/**
	 * These are set only when PrivilegeManager is found; otherwise they stay null.
	 */
	private Method Privilege_Method = null;
	private Object[] Net_Permission = null;
	private	Object[] File_Permission= null;
	private Properties Prefs= null;

	/**
	 * The String class is resolved lazily and cached on first use.
	 */
	static Class stringClass = null;

	private static DebugLog Diagnostics		= null;
	static {
		Diagnostics = DebugLog.getLog( "NetscapeVMHandler" );
		// Turns on verbose output for this handler's log from class load.
		Diagnostics.setVerbose( true );
	}
}
