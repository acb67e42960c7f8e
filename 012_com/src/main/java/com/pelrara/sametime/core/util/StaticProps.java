package com.pelrara.sametime.core.util;

/**
 * Contains static flags that are accessible to all classes in
 * Sametime. Initialized at the class static initializer time, it
 * describes the runtime environment (operating system, VM vendor,
 * browser) and holds a few switches that can be set through system
 * properties.
 */
final public class StaticProps
{
	public static final String m_osName = System.getProperty( "os.name"); //$NON-NLS-1$
	public static final String m_osVersion = System.getProperty( "os.version"); //$NON-NLS-1$
	public static final String m_vendor = System.getProperty( "java.vendor"); //$NON-NLS-1$

	// used to init m_JavaPlugIn in the static{} clause below
	private static boolean m_javaPlugin_temp = false;

	public static final boolean m_bMSVendor;
	public static final boolean m_bNSVendor;
	public static final boolean m_JavaPlugIn;
	public static final boolean m_bUnknownVendor;
	private static final String m_browserVersion;

	public static final boolean m_bMacOS;
	public static final boolean m_bMacOSX;
	public static final boolean m_bSunOS;
	public static final boolean m_bAIXOS;
	public static final boolean m_bLinuxOS;
	public static final boolean m_bHPOS;
	public static final boolean m_bSGIOS;
	public static final boolean m_bOS400;
	public static final boolean m_bUnixOS;
	public static final boolean m_bWindowsOS;
	public static final boolean m_b3dot11OS;
	public static final boolean m_bWindowsVista;

	public static final boolean m_bNetscape4;
	public static final boolean m_bNetscape3;
	public static final boolean m_bMacNS4;
	public static final boolean m_bExplorer4;
	public static final boolean m_bMacNS3;

	// Runtime switches, some of which can be overridden by system properties.

	// When true, awareness is case sensitive; AWARENESS_CASE_SENSITIVE=0 turns it off.
	public static boolean m_bCaseSensitive = true;

	public static boolean m_communtityEventsFromLocalServerOnly = false;

	// local IP for UCM, taken from the UCM_LOCAL_IP system property
	public static String m_ucm_local_ip = null;

	public static boolean m_putAllMessagesInDispatcherQueue = true;


	// sender queue sizes (default: not limited)
	public static int m_rc2SenderQueueSize = Integer.MAX_VALUE;
	/**
	 * Integer.MAX_VALUE stands for no limit.
	 */
	public static int m_socketSenderQueueSize = Integer.MAX_VALUE;

	// stat tracing flags
	public static String m_statisticsTraceFileName = "c:\\st_sdk_statistics.csv";
	public static int m_statisticsTimeout = 10;
	public static boolean m_statisticsTraceEnabled = false;

	/**
	 * Runs once at class load. Each final flag must be assigned exactly once on every path through
	 * this block.
	 */
	static
	{
		String val = "";    //$NON-NLS-1$
		String tempStr = "";    //$NON-NLS-1$
		String local_ucm_ip = "";    //$NON-NLS-1$
		String put = "";    //$NON-NLS-1$

		// Under a security manager getProperty can throw a SecurityException; the default is then
		// used.
		try
		{
			// check for Java plug-in enabled
			tempStr = System.getProperty("java.vm.version"); //$NON-NLS-1$
		}
		catch( RuntimeException e )
		{
			tempStr = "";   // if security prevents this, just do the default //$NON-NLS-1$
		}

		// the property may be missing
		if (null != tempStr) m_javaPlugin_temp = (tempStr.indexOf("1.4") != -1 || tempStr.indexOf("1.5") != -1);           //$NON-NLS-1$ //$NON-NLS-2$

		m_bMSVendor = ( -1 != m_vendor.indexOf( "Microsoft")); //$NON-NLS-1$
		m_bNSVendor = ( -1 != m_vendor.indexOf( "Netscape")); //$NON-NLS-1$
		// Substring match on java.vm.version: "1.5.0_22" sets it, and a missing property leaves it
		// false.
		m_JavaPlugIn = m_javaPlugin_temp;
		m_bUnknownVendor = !m_bMSVendor || !m_bNSVendor ;
		m_browserVersion = ( m_bMSVendor || m_bUnknownVendor) ? "N.x" //$NON-NLS-1$
											 : System.getProperty( "browser.version"); //$NON-NLS-1$

		m_bMacOS = m_osName.equalsIgnoreCase( "Mac OS") || m_osName.equalsIgnoreCase( "macos"); //$NON-NLS-1$ //$NON-NLS-2$
		m_bMacOSX = m_osName.equalsIgnoreCase( "Mac OS X"); //$NON-NLS-1$
		m_bSunOS = m_osName.equalsIgnoreCase( "SunOS"); //$NON-NLS-1$
		m_bAIXOS = m_osName.equalsIgnoreCase( "AIX"); //$NON-NLS-1$
		m_bLinuxOS = m_osName.equalsIgnoreCase( "Linux"); //$NON-NLS-1$
		m_bHPOS = m_osName.equalsIgnoreCase( "HP-UX"); //$NON-NLS-1$
		m_bSGIOS = m_osName.equalsIgnoreCase( "IRIX"); //$NON-NLS-1$
		m_bOS400 = m_osName.equalsIgnoreCase( "OS/400"); //$NON-NLS-1$
		// OS/400 counts as Unix here; Mac OS and Mac OS X do not.
		m_bUnixOS = m_bSunOS || m_bAIXOS || m_bLinuxOS || m_bHPOS || m_bSGIOS || m_bOS400;
		// Substring match, so any name containing "Windows" sets it; 16-bit Windows is an exact
		// match below.
		m_bWindowsOS = ( -1 != m_osName.indexOf( "Windows")); //$NON-NLS-1$
		m_b3dot11OS = m_osName.equals( "16-bit Windows"); //$NON-NLS-1$
		m_bWindowsVista = m_osName.indexOf("Vista") != -1;

		// Only the first character is checked, so "4.7" counts as Netscape 4.
		m_bNetscape4 = m_bNSVendor && m_browserVersion.charAt( 0) == '4';
		m_bNetscape3 = m_bNSVendor && m_browserVersion.charAt( 0) == '3';
		m_bMacNS4 = m_bMacOS && m_bNetscape4;
		m_bExplorer4 = m_bMSVendor && -1 != System.getProperty( "java.version").indexOf( "1.1");

		m_bMacNS3 = m_bMacOS && m_bNetscape3;

		tempStr = "";   //$NON-NLS-1$

		// One guard covers all four reads. An exception skips the remaining reads, which keep "",
		// and "" leaves every switch at its default.
		try
		{
			val = System.getProperty( "AWARENESS_CASE_SENSITIVE"); //$NON-NLS-1$

			// switch for community events from local server only
			tempStr = System.getProperty( "LOCAL_COMMUNITY_EVENTS_ONLY"); //$NON-NLS-1$
			
			// check for IP to prefer for UCM
			local_ucm_ip = System.getProperty( "UCM_LOCAL_IP"); //$NON-NLS-1$
			
			// check for put all received messages in "Dispatcher Queue" before processing
			put = System.getProperty( "ALL_MESSAGES_IN_DISPATCHER_QUEUE"); //$NON-NLS-1$
		}
		catch( RuntimeException e )
		{
			val = "";   // if security prevents this, just do the default //$NON-NLS-1$
		}

		// Only "0" turns case sensitivity off; an absent or any other value keeps it on.
		if ( val != null && val.equalsIgnoreCase("0")) //$NON-NLS-1$
		{
			m_bCaseSensitive = false;
		}

		// Only "1" enables it.
		if ( tempStr != null && tempStr.equalsIgnoreCase("1")) //$NON-NLS-1$
		{
			m_communtityEventsFromLocalServerOnly = true;
		}

		// no validation performed on specified address
		if ( local_ucm_ip != null && local_ucm_ip.length() > 0)
		{
			// Any non-empty value is taken as is; an empty value is ignored.
			m_ucm_local_ip = local_ucm_ip;
		}
		
		// Only "0" turns it off.
		if ( put != null && put.equalsIgnoreCase("0")) //$NON-NLS-1$
		{
			m_putAllMessagesInDispatcherQueue = false;
		}
	}
}
