package com.pelrara.sametime.tunnelsocket.jvm_utils;

import com.quabetix.ClassAliasResolver;
import com.pelrara.sametime.logging.DebugLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ExplorerVMHandler extends VMHandler implements Runnable
{
	//------------------------------------------------------------------------
	//
	// declarations of method for PAC Utility functions
	//
	//	dnsResolve(), isResolvable(), isInNet(), myIpAddress()
	//
	//------------------------------------------------------------------------

	String doDnsResolve( String host )
	{
		synchronized( Thread_Lock )
			{
				Host_Param            = host;
				IP_Mask_Param         = null;
				Subnet_Param          = null;
				Return_String         = null;
				Return_Boolean        = false;
				Utility_Function      = DO_DNSRESOLVE;
				Utility_Complete      = false;
				RunUtilityThread();

				return( Return_String );
			}
	}


	boolean DoIsResolvable( String host )
	{

		synchronized( Thread_Lock )
			{
				Host_Param            = host;
				IP_Mask_Param         = null;
				Subnet_Param          = null;
				Return_String         = null;
				Return_Boolean        = false;
				Utility_Function      = DO_ISRESOLVABLE;
				Utility_Complete      = false;
				RunUtilityThread();

				return( Return_Boolean );
			}
	}


	boolean doIsInNet( String host, String pattern, String mask )
	{

		synchronized( Thread_Lock )
			{
				Host_Param            = host;
				IP_Mask_Param         = pattern;
				Subnet_Param          = mask;
				Return_String         = null;
				Return_Boolean        = false;
				Utility_Function      = DO_ISINNET;
				Utility_Complete      = false;
				RunUtilityThread();

				return( Return_Boolean );
			}
	}


	String doMyIpAddress()
	{
		synchronized( Thread_Lock )
			{
				Host_Param            = null;
				IP_Mask_Param         = null;
				Subnet_Param          = null;
				Return_String         = null;
				Return_Boolean        = false;
				Utility_Function      = DO_MYIPADDRESS;
				Utility_Complete      = false;
				RunUtilityThread();

				return( Return_String );
			}
	}


	/* *******************/
	/* utility functions */
	/* *******************/

	/**
	 * Returns the DNS IP address of the given host.
	 *
	 * @return (String) The IP address.
	 * @param host (String) Host name
	 */
	public String dnsResolve( String host )
	{
		return( doDnsResolve( host ) );
	}


	/**
	 * Checks whether the given host can be resolved in DNS or not.
	 *
	 * @return (boolean) true if the host is resolvable, otherwise false.
	 * @param host (String) Host name.
	 */
	public boolean isResolvable( String host )
	{
		return( DoIsResolvable( host ) );
	}


	/**
	 * Checks whether the host's IP address falls into the given pattern
	 * and has the given mask.
	 *
	 * @return (boolean) true if the host is in the given subnet, otherwise false.
	 * @param host (String) Host name.
	 * @param pattern (String) IP address pattern.
	 * @param mask (String) Subnet mask.
	 */
	public boolean isInNet( String host, String pattern, String mask )
	{
		return( doIsInNet( host, pattern, mask ) );
	}


	/**
	 * Returns the IP address of the host, where the browser runs on.
	 *
	 * @return (String) IP address of the local host.
	 */
	public String myIpAddress()
	{
		return( doMyIpAddress() );
	} /* myIpAddress() */


	public String getPacFileScript( String url )
	{
		try
			{
				Assert_Permission_Method.invoke( Policy_Engine_Class, NETIO_Permission );
				Assert_Permission_Method.invoke( Policy_Engine_Class, FILEIO_Permission );
				return( super.getPacFileScript( url ) );
			}
		catch( Exception e )
			{
				e.printStackTrace();
				throw new Error( e.getLocalizedMessage() );
			}
	}


	public String getRegKey( String strRootKey, String strSubKey, String strValueName, String strDefValue )
	{
		String retstr   = null;
		Object[] regkey_constructor_args = new Object[3];

		try
			{
				// allow usage of registry methods
				Assert_Permission_Method.invoke( Policy_Engine_Class, REGISTRY_Permission );

				// set regkey root
				if ( strRootKey.equalsIgnoreCase( "HKCU" ) )
					{
						regkey_constructor_args[0] = Get_Root_Key_Method.invoke( RegKey_Class, USER_ROOT_Keys );
					}
				else if ( strRootKey.equalsIgnoreCase( "HKU" ) )
					{
						regkey_constructor_args[0] = Get_Root_Key_Method.invoke( RegKey_Class, USERS_ROOT_Keys );
					}
				else if ( strRootKey.equalsIgnoreCase( "HKLM" ) )
					{
						regkey_constructor_args[0] = Get_Root_Key_Method.invoke( RegKey_Class, LOCALMACHINE_ROOT_Keys );
					}
				else if ( strRootKey.equalsIgnoreCase( "HKC" ) )
					{
						regkey_constructor_args[0] = Get_Root_Key_Method.invoke( RegKey_Class, CLASSES_ROOT_Keys );
					}
				else
					{
						throw new Exception( "Unknown Registry Root: '" + strRootKey + "'" );
					}

				regkey_constructor_args[1] = strSubKey;
				regkey_constructor_args[2] = KEYOPEN_READ_Access_Type;

				Object regkey = RegKey_Constructor.newInstance( regkey_constructor_args );

				Object[] get_value_args = new Object[2];
				get_value_args[0] = strValueName;
				get_value_args[1] = strDefValue;

				retstr = (String)Get_String_Value_Method.invoke( regkey, get_value_args );
			}
		catch( Exception exc )
			{
				exc.printStackTrace();
				throw new Error( exc.getLocalizedMessage() );
			} // end of 'try'

		return( retstr );
	} // end of method getRegKey()


	/* ************************************/
	/* explorer-specific utility functions */
	/* ************************************/

	/**
	 * Reads the proxy settings of the current user from the
	 * Internet Settings registry key.
	 */
	public ExplorerVMHandler()
	{
		String autocfg = null;

		try
			{
				autocfg = getRegKey( "HKCU", "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "AutoConfigURL", "" );
				if ( autocfg.length() > 0 )
					{
						Proxy_Type |= 4;
						Pac_URL = autocfg;
					}

				autocfg = getRegKey( "HKCU", "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable", "0" );
				if ( ( autocfg.length() > 0 )
				     &&
				     ( '\u0001' == autocfg.charAt( 0 ) ) )
					{
						Proxy_Type |= 2;
					}

			}
		catch(Exception e)
			{
				e.printStackTrace();
				throw new Error(e.getLocalizedMessage());
			}
	}


	/* *********************/
	/* dynamic refelection */
	/* *********************/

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
	}

	static Class stringClass = null;

	////////////////////////////////////////////
	//                                        //
	//         implementation of Runnable     //
	//         which runs the PAC utility     //
	//         function selected by           //
	//         Utility_Function on a          //
	//         separate thread.               //
	//                                        //
	////////////////////////////////////////////
	public void run()
	{
		try
			{
				Assert_Permission_Method.invoke( Policy_Engine_Class, NETIO_Permission );
				if ( Utility_Function == DO_MYIPADDRESS )
					{
						Return_String = super.myIpAddress();
					}
				else if ( Utility_Function == DO_ISINNET )
					{
						Return_Boolean = super.isInNet( Host_Param, IP_Mask_Param, Subnet_Param );
					}
				else if ( Utility_Function == DO_ISRESOLVABLE )
					{
						Return_Boolean = super.isResolvable( Host_Param );
					}
				else if ( Utility_Function == DO_DNSRESOLVE )
					{
						Return_String = super.dnsResolve( Host_Param );
					}
				else
					{
						Diagnostics.warn( "run(): Unknown Function" );
					}

			} // end of 'try'
		catch( Exception exc )
			{
				Diagnostics.logException( "run(): Exception", exc );
			}
		Utility_Complete = true;
	} // end of method run()


	////////////////////////////////////////////////////
	//                                                //
	//         all access to the PAC utility          //
	//         functions is synchronized              //
	//         on the Thread_Lock object here         //
	//         and is assumed to be                   //
	//         complete when the                      //
	//         Utility_Complete Boolean is set.       //
	//                                                //
	////////////////////////////////////////////////////
	void RunUtilityThread()
	{
		try
			{
				Utility_Thread = new Thread( this, THREAD_NAME + Thread_Name_Count ++ );
				Utility_Thread.start();
				Utility_Thread.join( Thread_Timeout );  //  wait from 0 to Thread_Timeout ms or until threads completes

				if ( ! Utility_Complete )
					{
						Diagnostics.warn( "RunUtilityThread(): Frozen Thread" );
						Utility_Thread.stop();
					}

				Utility_Thread = null;
			} // end of 'try'
		catch( Exception exc )
			{
				Diagnostics.warn( "RunUtilityThread(): Exception" );
				exc.printStackTrace();
			}

	} // end of method RunUtilityThread()


	//////////////////////////////////////////////////
	//                                              //
	//         class statics                        //
	//                                              //
	//////////////////////////////////////////////////
	final static Object DO_MYIPADDRESS   = new Object();
	final static Object DO_ISINNET       = new Object();
	final static Object DO_ISRESOLVABLE  = new Object();
	final static Object DO_DNSRESOLVE    = new Object();

	static long Thread_Name_Count        = 0;

	// wait only Thread_Timeout msec, then kill thread to complete...but don't wait forever
	final static long Thread_Timeout                = 10000L;

	final static String THREAD_NAME      = "IE PAC Utility Thread #";

	final static Object Thread_Lock      = new Object();
	static Thread Utility_Thread         = null;
	static Object Utility_Function       = null;
	static boolean Utility_Complete      = false;

	static String Host_Param             = null;
	static String IP_Mask_Param          = null;
	static String Subnet_Param           = null;
	static String Return_String          = null;
	static boolean Return_Boolean        = false;


	private static DebugLog Diagnostics		= null;
	//////////////////////////////////////////////////
	//                                              //
	//         class statics for references         //
	//         to com.ms classes                    //
	//         so that we can 'reflect'             //
	//         on them.                             //
	//                                              //
	//////////////////////////////////////////////////
	final static Object KEYOPEN_READ_Access_Type;
	final static Object[] USERS_ROOT_Keys;
	final static Object[] USER_ROOT_Keys;
	final static Object[] LOCALMACHINE_ROOT_Keys;
	final static Object[] CLASSES_ROOT_Keys;
	final static Method Get_String_Value_Method;
	final static Method Get_Root_Key_Method;
	final static Constructor RegKey_Constructor;
	final static Class RegKey_Class;
	final static Object[] REGISTRY_Permission;
	final static Object[] FILEIO_Permission;
	final static Object[] NETIO_Permission;
	final static Method Assert_Permission_Method;
	final static Class Policy_Engine_Class;

	//////////////////////////////////////////////////
	//                                              //
	//         class static init block              //
	//                                              //
	//////////////////////////////////////////////////
	static
	{
		try
			{
				Diagnostics = DebugLog.getLog( "ExplorerVMHandler" );

				Policy_Engine_Class =
					Class.forName( "com.ms.security.PolicyEngine" );

				Class permission_id_class =
					Class.forName( "com.ms.security.PermissionID" );

				RegKey_Class =
					Class.forName( "com.ms.lang.RegKey" );


				// look up the permission ids
				NETIO_Permission = new Object[1];
				NETIO_Permission[0] = ( ClassAliasResolver.findField( permission_id_class,
				                                                                "NETIO" ) ).get( permission_id_class );

				REGISTRY_Permission = new Object[1];
				REGISTRY_Permission[0] = ( ClassAliasResolver.findField( permission_id_class,
				                                                                   "REGISTRY" ) ).get( permission_id_class );

				FILEIO_Permission = new Object[1];
				FILEIO_Permission[0] = ( ClassAliasResolver.findField( permission_id_class,
				                                                                 "FILEIO" ) ).get( permission_id_class );

				CLASSES_ROOT_Keys = new Object[1];
				CLASSES_ROOT_Keys[0] = ( ClassAliasResolver.findField( RegKey_Class,
				                                                             "CLASSES_ROOT" ) ).get( RegKey_Class );

				LOCALMACHINE_ROOT_Keys = new Object[1];
				LOCALMACHINE_ROOT_Keys[0] = ( ClassAliasResolver.findField( RegKey_Class,
				                                                                  "LOCALMACHINE_ROOT" ) ).get( RegKey_Class );

				USER_ROOT_Keys = new Object[1];
				USER_ROOT_Keys[0] = ( ClassAliasResolver.findField( RegKey_Class,
				                                                          "USER_ROOT" ) ).get( RegKey_Class );

				USERS_ROOT_Keys = new Object[1];
				USERS_ROOT_Keys[0] = ( ClassAliasResolver.findField( RegKey_Class,
				                                                           "USERS_ROOT" ) ).get( RegKey_Class );

				KEYOPEN_READ_Access_Type = ( ClassAliasResolver.findField( RegKey_Class,
				                                                                 "KEYOPEN_READ" ) ).get( RegKey_Class );

				Class[] local_params  = new Class[1];
				local_params[0]       = permission_id_class;
				Assert_Permission_Method =
					ClassAliasResolver.findMethod( Policy_Engine_Class,
					                                    "assertPermission",
					                                    local_params );

				local_params    = new Class[3];
				local_params[0] = RegKey_Class;
				local_params[1] = stringClass == null ?
				                  (stringClass = classForName("java.lang.String")) :
				                  stringClass;
				local_params[2] = int.class;
				RegKey_Constructor = RegKey_Class.getConstructor( local_params );

				local_params    = new Class[2];
				local_params[0] = stringClass == null ?
				                  (stringClass = classForName("java.lang.String")) :
				                  stringClass;
				local_params[1] = stringClass == null ?
				                  (stringClass = classForName("java.lang.String")) :
				                  stringClass;
				Get_String_Value_Method =
					ClassAliasResolver.findMethod( RegKey_Class,
					                                    "getStringValue",
					                                    local_params );

				local_params    = new Class[1];
				local_params[0] = int.class;
				Get_Root_Key_Method =
					ClassAliasResolver.findMethod( RegKey_Class,
					                                    "getRootKey",
					                                    local_params );

			} // end of 'try'
		catch( Exception exc )
			{
				exc.printStackTrace();
				throw new Error( exc.getLocalizedMessage() );
			} // end of 'catch'

	} // end of static block


} // end of class ExplorerVMHandler
