package com.pelrara.sametime.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Centralized location for a set of static variables (each only initialized
 * once) that are used throughout the library classes to determine the
 * current platform type, virtual machine type, etc.
 */
public final class StaticProps
{
   /** Operating system string. */
   public static final String m_osName = 
      System.getProperty("os.name");

   /** Operating system version string. */
   public static final String m_osVersion = 
      System.getProperty("os.version");

   /** The Java VM vendor string. */
   public static final String m_vendor = 
      System.getProperty("java.vendor");

   /** Is this JVM being run as a Java plug-in in a browser (best estimate)? */
   private static boolean m_javaPlugin_temp = false; 
   /**
    * Runs before the vendor and plug-in fields below, so m_javaPlugin_temp is set by the time
    * m_JavaPlugIn copies it.
    */
   static
   {
      String ver = "";
      try
      {
         ver = System.getProperty("java.vm.version");
      } 
      catch(RuntimeException e)
      {
          // A security manager may refuse the read; the empty string then leaves the plug-in flag
          // false.
          ver = "";
      }
      if (ver != null)
      {
         // A version such as "1.4.2_05" or "1.5.0" counts as a plug-in; the match is on any
         // substring, so "11.4" would also match.
         m_javaPlugin_temp = ver.indexOf("1.4") != -1 || ver.indexOf("1.5") != -1;
      }
   }

   /** Are we running the MSVM? */
   public static final boolean m_bMSVendor=(m_vendor.indexOf("Microsoft") != -1);

   /** Are we running the Netscape VM? */
   public static final boolean m_bNSVendor=(m_vendor.indexOf("Netscape") != -1);

   /** Is this JVM being run as a Java plug-in in a browser? */
   public static final boolean m_JavaPlugIn = m_javaPlugin_temp;

   /** Are we running an unknown non-Netscape-derived VM? */
   public static final boolean m_bUnknownVendor =
      (!m_bMSVendor || !m_bNSVendor);

   /** The browser version, if known; "N.x" otherwise. */
   private static final String m_browserVersion = (m_bMSVendor || m_bUnknownVendor) ?
       "N.x" :
       System.getProperty("browser.version");

   /** Are we running the Mac operating system? */
   public static final boolean m_bMacOS=(m_osName.equalsIgnoreCase("Mac OS") ||
                                         m_osName.equalsIgnoreCase("macos")); 

   /** Are we running the Mac OS X operating system. */
   public static final boolean m_bMacOSX=(m_osName.equalsIgnoreCase("Mac OS X")); 

   /** Are we running the SunOS operating system? */
   public static final boolean m_bSunOS=(m_osName.equalsIgnoreCase("SunOS"));

   /** Are we running the AIX operating system? */
   public static final boolean m_bAIXOS=(m_osName.equalsIgnoreCase("AIX"));

   /** Are we running the Linux operating system? */
   public static final boolean m_bLinuxOS=(m_osName.equalsIgnoreCase("Linux"));
   
   /** Are we running the HPUX operating system?*/
   public static final boolean m_bHPOS=(m_osName.equalsIgnoreCase("HP-UX") );

   /** Are we running the SGI operating system?*/
   public static final boolean m_bSGIOS=(m_osName.equalsIgnoreCase("IRIX") );

   /**Are we running the iSeries operating system */
   public static final boolean m_bOS400=(m_osName.equalsIgnoreCase("OS/400"));

   /** Are we running one of the UNIX operating systems? */
   public static final boolean m_bUnixOS=(m_bSunOS || m_bAIXOS || m_bLinuxOS || m_bHPOS || m_bSGIOS || m_bOS400);

   /** Background color of lists and trees on UNIX systems. */
   public static final java.awt.Color m_bgColorUnix = java.awt.Color.white;

   /** Are we running a Windows operating system? */
   public static final boolean m_bWindowsOS=(m_osName.indexOf("Windows") != -1) ;

   /** Are we running 16-bit Windows? */
   public static final boolean m_b3dot11OS = m_osName.equals("16-bit Windows");

  /** Are we running Windows Vista OS? */
   public static final boolean m_bWindowsVista=(m_osName.indexOf("Vista") != -1) ;

   /** Are we running Netscape 4.xx? */
   public static final boolean m_bNetscape4=(m_bNSVendor && (m_browserVersion.charAt(0) == '4'));

   /** Are we running the Netscape 3.xx? */
   public static final boolean m_bNetscape3=(m_bNSVendor && (m_browserVersion.charAt(0) == '3'));

   /** Are we running Netscape 4.xx on the Mac? */
   public static final boolean m_bMacNS4= (m_bMacOS && m_bNetscape4);

   /** Are we running MSIE 4.xx? */
   public static final boolean m_bExplorer4=(m_bMSVendor && 
                     System.getProperty("java.version").indexOf("1.1") != -1);
   
   /** Are we running Netscape 3.x on the Mac? */
   public static final boolean m_bMacNS3= (m_bMacOS && m_bNetscape3);

   /** Is awareness case sensitive. (Defaults to true). */
   static public boolean m_bCaseSensitive = true;

   /** Accept community events from the local server only? (Defaults to false).*/
   static public boolean m_communtityEventsFromLocalServerOnly = false ;
   
   /** Local Ip address when the server is on alias. (Defaults to null). */
   static public String m_ucm_local_ip = null ;
   
   /** If this flag is set to true all the incoming messages will be put in the
    * dispatcher thread queue. (Defaults to true). 
    */
   static public boolean m_putAllMessagesInDispatcherQueue = true ;
   
   /**
    * Maximum size of the RC2 sender message queue.
    */
   static public int m_rc2SenderQueueSize = Integer.MAX_VALUE;  // by default, allow as many as will fit
   
   /**
    * Maximum size of the Socket sender message queue.
    */
   static public int m_socketSenderQueueSize = Integer.MAX_VALUE;  // by default, allow as many as will fit
   
   /**
    * Path and file name of the statistics trace.
    */
   static public String m_statisticsTraceFileName = "c:\\st_sdk_statistics.csv";
   
   /**
    * Statistics timer timeout.
    */
   static public int m_statisticsTimeout = 10;
   
   /**
    * Statistics tracing enabled.
    */
   static public boolean m_statisticsTraceEnabled = false;
   
   /**
    * Runs after all the field initializers above, so each property below replaces the default
    * already assigned.
    */
   static 
   {
      // Read the system properties that override the defaults above.
      String value = "";
      String local_events_only = "";
      String ucm_local_ip = "";
	  String put_all_messages = "";
	  
      // All four reads share one try; if one throws, the later ones keep their empty default and
      // so leave their flags unchanged.
      try {          
          value = System.getProperty("AWARENESS_CASE_SENSITIVE");
          local_events_only = System.getProperty("LOCAL_COMMUNITY_EVENTS_ONLY");
          ucm_local_ip = System.getProperty("UCM_LOCAL_IP");
          put_all_messages = System.getProperty("ALL_MESSAGES_IN_DISPATCHER_QUEUE");
      } 
      catch(RuntimeException e)
      {
          value = "";
      }

      // Only the exact value "0" turns case sensitivity off; an unset property or any other value
      // keeps it true.
      if( value != null ) {
         if( value.equalsIgnoreCase("0") )
            m_bCaseSensitive = false;
      }

      if( local_events_only != null ) {
         // Only "1" enables local-only community events; anything else leaves the default false.
         if( local_events_only.equalsIgnoreCase("1") )
            m_communtityEventsFromLocalServerOnly = true;
      }
      
      if( ucm_local_ip != null ) {
    	  // An empty UCM_LOCAL_IP is treated as unset, so m_ucm_local_ip stays null and address
    	  // lookups fall back to normal resolution.
    	  if( ucm_local_ip.length() > 0 )
    		  m_ucm_local_ip = ucm_local_ip ;
      }
      
      
      if( put_all_messages != null )
      {
          // Only "0" turns dispatcher queueing off.
          if( put_all_messages.equalsIgnoreCase("0") )
        	  m_putAllMessagesInDispatcherQueue = false ;
      }
      
      
      Logger log = Logger.getLogger( "com.pelrara.sametime.core.util" );
      // The check is at INFO but the records are at FINER, so they appear only when the logger
      // also passes FINER.
      if( log.isLoggable(Level.INFO) )
      {
    	  log.logp(Level.FINER, "StaticProps", "static initializer", "AWARENESS_CASE_SENSITIVE = " + m_bCaseSensitive ) ;
    	  log.logp(Level.FINER, "StaticProps", "static initializer", "LOCAL_COMMUNITY_EVENTS_ONLY = " + m_communtityEventsFromLocalServerOnly ) ;
    	  log.logp(Level.FINER, "StaticProps", "static initializer", "UCM_LOCAL_IP = " + m_ucm_local_ip ) ;
    	  log.logp(Level.FINER, "StaticProps", "static initializer", "ALL_MESSAGES_IN_DISPATCHER_QUEUE = " + m_putAllMessagesInDispatcherQueue ) ;
      }
   }
}
