package com.pelrara.sametime.core.util;

/**
 * Property Bag.
 * <p>
 * This class is used as a central location that tracks
 * what operating system we are running on and what browser we are using.
 * The static variables allow any class to access this information globally.
 */

public final class StaticProps {
    
    /**
     * Name of OS this client is running on
     */
    public static final String m_osName = System.getProperty("os.name");
    /**
     * detailed version of OS this client is running on
     */
    public static final String m_osVersion = System.getProperty("os.version");
    
    /** The vendor of the browser that this client is running on.
     * Common values: Netscape or Microsoft. */
    public static final String m_vendor = System.getProperty("java.vendor");
    
    /**
     * we have an applet running on a pure Java plugin
     */
    public static final boolean m_JavaPlugIn;
    /**
     * Staging variable so the final m_JavaPlugIn is assigned exactly once in the static block.
     */
    private static boolean m_javaPlugin_temp = false;
    static {
    	String vmVersion = "";
    	try{
    		vmVersion = System.getProperty("java.vm.version");
    	} catch (RuntimeException re) {}
        if (vmVersion != null) {
            // A substring test, so any vm version string containing "1.4" or "1.5" anywhere in it
            // sets the flag.
            m_javaPlugin_temp = (vmVersion.indexOf("1.4") != -1 ||
                                vmVersion.indexOf("1.5") != -1);
        }
        m_JavaPlugIn = m_javaPlugin_temp;
    }
    
    /** Browser is Microsoft */
    public static final boolean m_bMSVendor = (m_vendor.indexOf("Microsoft") != -1);
    /** Browser is Netscape */
    public static final boolean m_bNSVendor = (m_vendor.indexOf("Netscape") != -1);
    
    /** The vendor of the browser that this client is running on is not supported.
     * Common values: Microsoft or Netscape. */
    public static final boolean m_bUnknownVendor =  ( !m_bMSVendor || !m_bNSVendor );
    
    /**
     * browser non-Ms should only be using just character.
     */
    private static final String m_browserVersion;
    static {
        // Depends on m_bUnknownVendor being initialized first. Static fields are initialized in
        // textual order, so this block must stay below it.
        if ( !m_bMSVendor && !m_bUnknownVendor ) {
            m_browserVersion =  System.getProperty("browser.version");
        } else {
            // Placeholder used when browser.version is not read. Its first character is 'N', so
            // the Netscape version checks below give false.
            m_browserVersion = "N.x";
        }
    }
    
    /** OS is macOS */
    public static final boolean m_bMacOS = (m_osName.equalsIgnoreCase("Mac OS") ||
                                            m_osName.equalsIgnoreCase("macos"));
    /** OS is MacX */
    public static final boolean m_bMacOSX = m_osName.equalsIgnoreCase("Mac OS X");
    /** OS is SunOS */
    public static final boolean m_bSunOS = m_osName.equalsIgnoreCase("SunOS");
    /** OS is AIXOS */
    public static final boolean m_bAIXOS = m_osName.equalsIgnoreCase("AIX");
    /** OS is LinuxOS */
    public static final boolean m_bLinuxOS = m_osName.equalsIgnoreCase("Linux");
    /** OS is HPOS */
    public static final boolean m_bHPOS = m_osName.equalsIgnoreCase("HP-UX");
    /** OS is SGIOS */
    public static final boolean m_bSGIOS = m_osName.equalsIgnoreCase("IRIX");
    /** OS is OS400 */
    public static final boolean m_bOS400 = m_osName.equalsIgnoreCase("OS/400");
    /** OS is any of the previous 6 */
    public static final boolean m_bUnixOS = (m_bSunOS || m_bAIXOS ||
                                            m_bLinuxOS || m_bHPOS ||
                                            m_bSGIOS || m_bOS400);

    /** OS is any flavor of Windows */
    public static final boolean m_bWindowsOS = (m_osName.indexOf("Windows") != -1);
    /** OS is 16-bit Windows */
    public static final boolean m_b3dot11OS = m_osName.equals("16-bit Windows");
    /** OS is Windows Vista */
    public static final boolean m_bWindowsVista = (m_osName.indexOf("Vista") != -1);
    
    /** Browser is Netscape 4.x*/
    public static final boolean m_bNetscape4 = (m_bNSVendor && m_browserVersion.charAt(0) == '4');
    /** Browser is Netscape 3.x*/
    public static final boolean m_bNetscape3 = (m_bNSVendor && m_browserVersion.charAt(0) == '3');
    
    /** Browser is Netscape 4.x running on Mac */
    public static final boolean m_bMacNS4 = m_bMacOS && m_bNetscape4;

    /** Browser is Explorer 4.x */
    public static final boolean m_bExplorer4 = (m_bMSVendor && System.getProperty("java.version").indexOf("1.1") != -1);
    
    /** Browser is Netscape 3.x running on Mac */
    public static final boolean m_bMacNS3 = m_bMacOS && m_bNetscape3;

    /** Is Awareness case sensitive ? */
    public static boolean m_bCaseSensitive = true;
    static {
        String caseSensProp = "";
     try{
       caseSensProp = System.getProperty("AWARENESS_CASE_SENSITIVE");
     }catch(RuntimeException ex){}
    	
        if ( caseSensProp != null ) {
            // Only the exact value "0" turns case sensitivity off; any other value, or no property
            // at all, leaves it on.
            if ( caseSensProp.equalsIgnoreCase("0") ) {
                // value is explicitly set as "0" => case insensitive.
                m_bCaseSensitive = false;
            }
        }
    }
}
