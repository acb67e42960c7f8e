/*
 * Supplies the helper functions a proxy auto-config (PAC) script calls, and loads and runs such a
 * script through the page's JavaScript bridge to choose a connection route for a URL.
 * findProxyForURL fetches the script once through getPacFileScript, which follows an INS file to
 * its AutoConfigJSURL target via iniFindKey and sniffs the body when the MIME type is not
 * recognised. It then appends JS_PAC_LIB, with the applet name substituted, and evals the whole
 * text in the page. The library's JavaScript stubs forward to the applet's
 * getPacFileMethodProvider(), whose method names and argument lists match the public helpers here.
 * Script_Evaluated is the state that spans calls: it stops the script from being fetched again,
 * and Reset clears it. Many helpers catch every exception, print it and return a default such as
 * false, 0, -1 or null instead of failing.
 */
package com.pelrara.sametime.tunnelsocket.jvm_utils;

import com.pelrara.sametime.logging.DebugLog;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Each instance keeps its own script state in Proxy_Type, Script_Evaluated and Pac_URL, while all
 * instances share the one static Diagnostics logger.
 */
public class VMHandler
{
   /**
    * JavaScript text appended after the fetched PAC script so that both are defined by a single
    * eval. Each stub forwards to document.applets["{applet}"].getPacFileMethodProvider().
    * findProxyForURL replaces every {applet} with the applet's "name" parameter, so the
    * placeholder here must stay identical to APPLET_TAG. regExpMatch and shExpMatch run in the
    * page itself. shExpMatch escapes each dot, turns each * into .* and anchors the result, so
    * "*.corp.local" becomes "^.*\.corp\.local$", which regExpMatch then tests case-insensitively.
    */
   public static final String JS_PAC_LIB = new StringBuffer()
         .append ("\n")
         .append ("\n")
         .append ("//------------------------------\n")
         .append ("// PAC JavaScript Library\n")
         .append ("//------------------------------\n")
         .append ("function trace(s)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().trace(s);\n")
         .append ("}\n")
         .append ("function dateRange(a1, a2, a3, a4, a5, a6, a7)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().dateRange(a1, a2, a3, a4, a5, a6, a7);\n")
         .append ("}\n")
         .append ("function dnsDomainIs(host, domain)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().dnsDomainIs(host, domain);\n")
         .append ("}\n")
         .append ("function dnsDomainLevels(host)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().dnsDomainLevels(host);\n")
         .append ("}\n")
         .append ("function dnsResolve(host)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().dnsResolve(host);\n")
         .append ("}\n")
         .append ("function isInNet(host, pattern, mask)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().isInNet(host, pattern, mask);\n")
         .append ("}\n")
         .append ("function isPlainHostName(host)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().isPlainHostName(host);\n")
         .append ("}\n")
         .append ("function isResolvable(host)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().isResolvable(host);\n")
         .append ("}\n")
         .append ("function localHostOrDomainIs(host, domain)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().localHostOrDomainIs(host, domain);\n")
         .append ("}\n")
         .append ("function myIpAddress()\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().myIpAddress();\n")
         .append ("}\n")
         .append ("function regExpMatch(text, pattern)\n")
         .append ("{\n")
         .append ("   var rexp    = new RegExp(pattern, \"gi\");\n")
         .append ("   var result  = rexp.test(text);\n")
         .append ("   document.applets[\"{applet}\"].getPacFileMethodProvider().trace(\"regExpMatch(): \\\"\" + text + \"\\\", \\\"\" + pattern + \"\\\"; \" + result);\n")
         .append ("   return result;\n")
         .append ("}\n")
         .append ("function shExpMatch(text, pattern)\n")
         .append ("{\n")
         .append ("   var tmp = pattern;\n")
         .append ("   tmp = tmp.replace(/\\./g, \"\\\\.\");\n")
         .append ("   tmp = tmp.replace(/\\*/g, \"\\.\\*\");\n")
         .append ("   return regExpMatch(text, \"^\" + tmp + \"$\");\n")
         .append ("}\n")
         .append ("function timeRange(a1, a2, a3, a4, a5, a6, a7)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().timeRange(a1, a2, a3, a4, a5, a6, a7);\n")
         .append ("}\n")
         .append ("function weekdayRange(a1, a2, a3)\n")
         .append ("{\n")
         .append ("   return document.applets[\"{applet}\"].getPacFileMethodProvider().weekdayRange(a1, a2, a3);\n")
         .append ("}\n")
         .append ("// end PAC JavaScript Library")
         .toString ();

   /**
    * Values for Proxy_Type; getProxyType reports the field, which starts as NO_PROXY.
    */
   public static final int NO_PROXY         = 0;
   public static final int MANUAL_PROXY     = 2;
   public static final int AUTO_PROXY       = 4;

   /**
    * Index order matches Date.getDay (0 is Sunday) and Date.getMonth (0 is January), so the
    * results of dayOfWeek and monthOfYear can be compared with or passed straight to those Date
    * fields.
    */
   public static final String[] Days_Of_Week   = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
   public static final String[] Months_Of_Year = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
   /**
    * Marker argument that makes the range helpers judge the current time in UTC instead of local
    * time.
    */
   public static final String GMT_TIME         = "GMT";
   protected int Proxy_Type                    = NO_PROXY;
   /**
    * Becomes true only after a non-empty script has been evaluated; while it is false, every
    * findProxyForURL call fetches Pac_URL again.
    */
   protected boolean Script_Evaluated          = false;
   /**
    * Starts empty; new URL("") throws MalformedURLException, so until a real URL is set
    * getPacFileScript returns "" and lookups fall back to DIRECT.
    */
   protected String Pac_URL                    = "";
   /**
    * Static and assigned once in the static initializer below, so all instances log through the
    * same object with the same prefix.
    */
   private static DebugLog Diagnostics         = null;

   /**
    * Section and key that iniFindKey searches for in an INS file to find the PAC script URL; both
    * are matched case-insensitively.
    */
   protected static final String INI_JSURL_KEY    = "AutoConfigJSURL";
   protected static final String INI_URL_SECTION  = "URL";

   /**
    * Compared case-insensitively against the whole Content-Type header value. A header carrying
    * extra parameters does not match, and the body is then sniffed instead.
    */
   protected static final String MIME_PAC_FILE  = "application/x-ns-proxy-autoconfig";
   protected static final String MIME_INS_FILE = "application/x-internet-signup";

   /**
    * Placeholder that searchAndReplace swaps for the applet name in JS_PAC_LIB.
    */
   public static final String APPLET_TAG = "{applet}";

   static
   {
      // Logging is switched on here for the whole class, so every helper call and its result go to
      // Diagnostics.log.
      Diagnostics = DebugLog.create ("VMHandler: ");
      Diagnostics.setEnabled(true);
   }

   /**
    * Lenient integer parse: any text Integer.parseInt rejects, null included, yields 0. dateRange
    * relies on this, because "JAN" gives 0 and that tells it the argument is a month name rather
    * than a day or a year.
    */
   public int atoi(String s)
   {
      int retval = 0;
      try
      {
         retval = Integer.parseInt (s);
      }
      catch (NumberFormatException e)
      {
      }
      catch (Exception e)
      {
         // Only exceptions other than a NumberFormatException are printed; a parse failure is
         // silently 0.
         e.printStackTrace ();
      }
      return retval;
   }

   /**
    * Case-insensitive lookup of a three-letter month name, giving 0 to 11, so "jun" gives 5.
    * Unknown text gives -1, and a null name raises NullPointerException, which is printed and also
    * gives -1.
    */
   public int monthOfYear(String s)
   {
      int result = -1;
      try
      {
         for(int idx=0; idx<Months_Of_Year.length; idx++)
         {
            if (s.equalsIgnoreCase(Months_Of_Year[idx]))
            {
               result = idx;
               break;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      return result;
   }

   /**
    * Case-insensitive lookup of a three-letter day name, giving 0 (SUN) to 6 (SAT), or -1 for
    * unknown or null input.
    */
   public int dayOfWeek(String s)
   {
      int result = -1;
      try
      {
         for(int idx=0; idx<Days_Of_Week.length; idx++)
         {
            if (s.equalsIgnoreCase(Days_Of_Week[idx]))
            {
               result = idx;
               break;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      return result;
   }

   public boolean isGMT(String s)
   {
      // Has no guard, so a null argument throws NullPointerException to the caller.
      return s.equalsIgnoreCase (VMHandler.GMT_TIME);
   }

   /**
    * Tests today against one day or a range of days, named as in Days_Of_Week. A null argument
    * throws at length(), which is caught, so the result is false.
    */
   public boolean weekdayRange(String a1, String a2, String a3)
   {
      boolean retval          = false;
      Vector range_parameters = new Vector ();
      Date globalDate         = new Date ();
      int weekday1            = -1;
      int weekday2            = -1;

      Diagnostics.log ("weekdayRange(): a1='" + a1 + "', a2='" + a2 + "', a3='" + a3 + "'");
      try
      {
         // An argument counts only if it is non-empty and is not the literal text "undefined", so
         // trailing arguments the script left out are dropped.
         if (a1.length () != 0 && a1.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a1);
         }
         if (a2.length () != 0 && a2.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a2);
         }
         if (a3.length () != 0 && a3.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a3);
         }

         // The GMT match is case-sensitive here. Adding getTimezoneOffset() minutes moves the
         // instant so that its local fields read as UTC: at UTC+2 the offset is -120, so a local
         // 10:00 reads as 8:00. Only the first GMT argument is removed.
         if (range_parameters.contains (VMHandler.GMT_TIME))
         {
            globalDate = new Date (globalDate.getTime () + (globalDate.getTimezoneOffset () * 60000));
            range_parameters.removeElementAt (range_parameters.indexOf (VMHandler.GMT_TIME));
         }

         // After the GMT marker is removed, only one or two names are used. Any other count leaves
         // both days at -1, and the single-day test below then never matches because getDay() is
         // never -1.
         switch (range_parameters.size ())
         {
            case 1:
               // set the day of week
               weekday1 = dayOfWeek ((String) range_parameters.elementAt (0));
               break;

            case 2:
               // set the day of week for range1 and range2
               weekday1 = dayOfWeek ((String) range_parameters.elementAt (0));
               weekday2 = dayOfWeek ((String) range_parameters.elementAt (1));
               break;
         }

         if (-1 == weekday2)
         {
            // Single-day form, for example weekdayRange("MON"): true only when getDay() is 1.
            if (globalDate.getDay () == weekday1)
            {
               retval = true;
            }
         }
         else if (weekday2 > weekday1)
         {
            // Ascending range with inclusive ends: MON,FRI is 1..5, so Wednesday (3) matches and
            // Saturday (6) does not.
            if (weekday1 <= globalDate.getDay () && weekday2 >= globalDate.getDay ())
            {
               retval = true;
            }
         }
         else
         {
            // Range that wraps past Saturday: FRI,MON is 5 and 1, so Saturday (6 >= 5) matches,
            // while Tuesday (2) fails both tests.
            if (weekday1 <= globalDate.getDay () || weekday2 >= globalDate.getDay ())
            {
               retval = true;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      Diagnostics.log ("weekdayRange(): return: " + retval);
      return retval;
   }

   /**
    * Tests the current time against an hour, or a range given as hours, hours and minutes, or
    * hours, minutes and seconds. Arguments are filtered and the GMT shift is applied the same way
    * as in weekdayRange.
    */
   public boolean timeRange(String a1, String a2, String a3, String a4, String a5, String a6, String a7)
   {
      boolean retval          = false;
      Vector range_parameters = new Vector ();
      Date globalDate         = new Date ();
      Date date1              = null;
      Date date2              = null;

      Diagnostics.log ("timeRange(): a1='" + a1 + "', " +
                                    "a2='" + a2 + "', " +
                                    "a3='" + a3 + "', " +
                                    "a4='" + a4 + "', " +
                                    "a5='" + a5 + "', " +
                                    "a6='" + a6 + "', " +
                                    "a7='" + a7 + "'");
      try
      {
         if (a1.length () != 0 && a1.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a1);
         }
         if (a2.length () != 0 && a2.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a2);
         }
         if (a3.length () != 0 && a3.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a3);
         }
         if (a4.length () != 0 && a4.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a4);
         }
         if (a5.length () != 0 && a5.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a5);
         }
         if (a6.length () != 0 && a6.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a6);
         }
         if (a7.length () != 0 && a7.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a7);
         }

         // Same UTC shift as in weekdayRange, done before any bound is built, so the bounds and
         // the current time use the same clock reading.
         if (range_parameters.contains ("GMT"))
         {
            globalDate = new Date (globalDate.getTime () + (globalDate.getTimezoneOffset () * 60000));
            range_parameters.removeElementAt (range_parameters.indexOf ("GMT"));
         }

         // Only 1, 2, 4 or 6 remaining arguments are recognised. With any other count date1 stays
         // null, the first comparison throws NullPointerException, and the caught exception leaves
         // the result false.
         switch (range_parameters.size ())
         {
            case 1:
               // set the hour
               date1 = new Date ();
               date1.setHours (atoi ((String) range_parameters.elementAt (0)));
               break;

            case 2:
               // set the hours for range1 and range2
               date1 = new Date ();
               date2 = new Date ();

               date1.setHours (atoi ((String) range_parameters.elementAt (0)));
               date2.setHours (atoi ((String) range_parameters.elementAt (1)));
               break;

            case 4:
               // set a range of hours and minutes
               date1 = new Date ();
               date2 = new Date ();

               date1.setHours (atoi ((String) range_parameters.elementAt (0)));
               date1.setMinutes (atoi ((String) range_parameters.elementAt (1)));

               date2.setHours (atoi ((String) range_parameters.elementAt (2)));
               date2.setMinutes (atoi ((String) range_parameters.elementAt (3)));
               break;

            case 6:
               // set range of hours, minutes and seconds
               date1 = new Date ();
               date2 = new Date ();

               date1.setHours (atoi ((String) range_parameters.elementAt (0)));
               date1.setMinutes (atoi ((String) range_parameters.elementAt (1)));
               date1.setSeconds (atoi ((String) range_parameters.elementAt (2)));

               date2.setHours (atoi ((String) range_parameters.elementAt (3)));
               date2.setMinutes (atoi ((String) range_parameters.elementAt (4)));
               date2.setSeconds (atoi ((String) range_parameters.elementAt (5)));
               break;
         }

         if (null == date2)
         {
            // Single-hour form compares hours only, so timeRange("9") is true from 9:00 through
            // 9:59.
            if (date1.getHours () == globalDate.getHours ())
            {
               retval = true;
            }
         }
         else if (date1.equals (date2))
         {
            // Equal bounds match only when the current instant equals them to the millisecond.
            if (date1.equals (globalDate))
            {
               retval = true;
            }
         }
         else if (date2.after (date1))
         {
            // Ascending range with inclusive ends. With bounds 9 and 17 at 12:30, both bounds take
            // the current minutes, giving 9:30 and 17:30, and 12:30 falls inside.
            if (date1.after (globalDate) || date2.before (globalDate))
            {
               // We are outside the range
            }
            else
            {
               retval = true;
            }
         }
         else
         {
            // Bounds that wrap past midnight, such as 22 to 6: true when now is at or after the
            // start or at or before the end, so 23:00 matches and 12:00 does not.
            if (!date1.after (globalDate) || !date2.before (globalDate))
            {
               // We are in the range
               retval = true;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      Diagnostics.log ("timeRange(): return: " + retval);
      return retval;
   }

   /**
    * Tests today against a day of the month, a month, a year, or a range of these given as 1, 2, 4
    * or 6 values. Argument filtering and the GMT shift follow timeRange.
    */
   public boolean dateRange(String a1, String a2, String a3, String a4, String a5, String a6, String a7)
   {
      boolean retval          = false;
      Vector range_parameters = new Vector ();
      Date globalDate         = new Date ();
      Date date1              = new Date ();
      Date date2              = new Date ();

      Diagnostics.log ("dateRange(): a1='" + a1 + "', " +
                                    "a2='" + a2 + "', " +
                                    "a3='" + a3 + "', " +
                                    "a4='" + a4 + "', " +
                                    "a5='" + a5 + "', " +
                                    "a6='" + a6 + "', " +
                                    "a7='" + a7 + "'");
      try
      {
         if (a1.length () != 0 && a1.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a1);
         }
         if (a2.length () != 0 && a2.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a2);
         }
         if (a3.length () != 0 && a3.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a3);
         }
         if (a4.length () != 0 && a4.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a4);
         }
         if (a5.length () != 0 && a5.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a5);
         }
         if (a6.length () != 0 && a6.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a6);
         }
         if (a7.length () != 0 && a7.compareTo ("undefined") != 0)
         {
            range_parameters.addElement (a7);
         }

         if (range_parameters.contains ("GMT"))
         {
            globalDate = new Date (globalDate.getTime () + (globalDate.getTimezoneOffset () * 60000));
            range_parameters.removeElementAt (range_parameters.indexOf ("GMT"));
         }

         // Hour, minute and second are cleared on today and on both bounds, so the time of day
         // never decides the comparisons below.
         globalDate.setHours (0);
         globalDate.setMinutes (0);
         globalDate.setSeconds (0);
         date1.setHours (0);
         date1.setMinutes (0);
         date1.setSeconds (0);
         date2.setHours (0);
         date2.setMinutes (0);
         date2.setSeconds (0);

         switch (range_parameters.size ())
         {
            // With one value, date2 is dropped and the kind of value is chosen by size: 1 to 31
            // sets the day of the month, 32 or more is a full year (setYear takes years since
            // 1900), and anything atoi reads as 0 or less is treated as a month name, so "JUN"
            // sets month 5.
            case 1:
               // set a day or month or year
               date2 = null;
               int value = atoi ((String) range_parameters.elementAt (0));
               if (value > 0)
               {
                  if (value < 32)
                  {
                     // day of month
                     date1.setDate (value);
                  }
                  else
                  {
                     // year
                     date1.setYear (value - 1900);
                  }
               }
               else
               {
                  // month
                  date1.setMonth (monthOfYear ((String) range_parameters.elementAt (0)));
               }
               break;

            case 2:
               // set a range of days, months or years
               value = atoi ((String) range_parameters.elementAt (0));
               if (value > 0)
               {
                  if (value < 32)
                  {
                     // day of month
                     date1.setDate (value);
                     date2.setDate (atoi ((String) range_parameters.elementAt (1)));
                  }
                  else
                  {
                     // year
                     date1.setYear (value - 1900);
                     date2.setYear (atoi ((String) range_parameters.elementAt (1)) - 1900);
                  }
               }
               else
               {
                  // month
                  date1.setMonth (monthOfYear ((String) range_parameters.elementAt (0)));
                  date2.setMonth (monthOfYear ((String) range_parameters.elementAt (1)));
               }
               break;

            case 4:
               // A positive first value means day-and-month pairs, as in 1 JAN 15 MAR; otherwise
               // the values are month-and-year pairs.
               if (atoi ((String) range_parameters.elementAt (0)) > 0)
               {
                  // set a range of days and months
                  date1.setDate (atoi ((String) range_parameters.elementAt (0)));
                  date1.setMonth (monthOfYear ((String) range_parameters.elementAt (1)));

                  date2.setDate (atoi ((String) range_parameters.elementAt (2)));
                  date2.setMonth (monthOfYear ((String) range_parameters.elementAt (3)));
               }
               else
               {
                  // set a range of months and years
                  date1.setMonth (monthOfYear ((String) range_parameters.elementAt (0)));
                  date1.setYear (atoi ((String) range_parameters.elementAt (1)) - 1900);

                  date2.setMonth (monthOfYear ((String) range_parameters.elementAt (2)));
                  date2.setYear (atoi ((String) range_parameters.elementAt (3)) - 1900);
               }
               break;

            case 6:
               // set a range of days, months and years
               date1.setDate (atoi ((String) range_parameters.elementAt (0)));
               date1.setMonth (monthOfYear ((String) range_parameters.elementAt (1)));
               date1.setYear (atoi ((String) range_parameters.elementAt (2)) - 1900);

               date2.setDate (atoi ((String) range_parameters.elementAt (3)));
               date2.setMonth (monthOfYear ((String) range_parameters.elementAt (4)));
               date2.setYear (atoi ((String) range_parameters.elementAt (5)) - 1900);
               break;
         }

         if (null == date2)
         {
            // Single-value form: today must equal the bound built from the current date with one
            // field replaced.
            if (date1.equals (globalDate))
            {
               retval = true;
            }
         }
         else if (date1.equals (date2))
         {
            if (date1.equals (globalDate))
            {
               retval = true;
            }
         }
         else if (date2.after (date1))
         {
            // Ascending range with inclusive ends, after the time fields have been cleared.
            if (date1.after (globalDate) || date2.before (globalDate))
            {
               // We are outside the range
            }
            else
            {
               retval = true;
            }
         }
         else
         {
            // Wrapping range, such as OCT to FEB within the same year: in November, date1
            // (October) is not after today, so the result is true; in March, October is after
            // today and February is before it, so the result is false.
            if (!date1.after (globalDate) || !date2.before (globalDate))
            {
               // We are in the range
               retval = true;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      Diagnostics.log ("dateRange(): return: " + retval);
      return retval;
   }

   public String dnsResolve(String host)
   {
      // Null is returned when the host cannot be resolved, and findProxyForURL passes that value
      // back to the script.
      String   retval = null;
      InetAddress ip  = null;

      Diagnostics.log ("dnsResolve(): host='" + host + "'");
      try
      {
         // A literal address string is returned in its text form without a lookup; a name returns
         // the text of the first address found.
         ip = InetAddress.getByName (host);
         retval = ip.getHostAddress ();
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }

      Diagnostics.log ("dnsResolve(): return: " + retval);
      return retval;
   }

   public int dnsDomainLevels(String host)
   {
      int levels = 0;
      int index  = 0;

      Diagnostics.log ("dnsDomainLevels(): host='" + host + "'");
      try
      {
         // count the number of instances of the "."
         index = 0;
         do
         {
            // The search restarts one character past the last dot found, so consecutive dots are
            // each counted.
            index = host.indexOf (".", index);
            if (-1 != index)
            {
               ++levels;
               ++index;
            }
         }
         while (-1 != index && index <= host.length());
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }

      Diagnostics.log ("dnsDomainLevels(): return: " + levels);
      return levels;
   }

   public boolean localHostOrDomainIs(String host, String hostdom)
   {
      boolean retval = false;
      Diagnostics.log ("localHostOrDomainIs(): host='" + host + "', domain='" + hostdom + "'");
      try
      {
         if (0 == host.compareTo (hostdom) || true == hostdom.startsWith (host))
         {
            retval = true;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      Diagnostics.log ("localHostOrDomainIs(): return: " + retval);
      return retval;
   }

   /**
    * True when the name resolves to an address with non-empty text. A failed lookup is an expected
    * outcome here, so UnknownHostException is not printed.
    */
   public boolean isResolvable(String host)
   {
      boolean retval = false;

      Diagnostics.log ("isResolvable(): host='" + host + "'");
      try
      {
         InetAddress ip = InetAddress.getByName (host);
         Diagnostics.log ("isResolvable(): ip='" + ip.getHostAddress() +"'");
         if (ip.getHostAddress().length () > 0)
         {
            retval = true;
         }
      }
      catch (UnknownHostException ue)
      {
         retval = false;
      }
      catch (Exception e)
      {
         e.printStackTrace ();
         retval = false;
      }
      Diagnostics.log ("isResolvable(): return: " + retval);
      return retval;
   }

   /**
    * Parses dotted decimal text into exactly four ints. Missing octets stay 0, so "10.1" gives
    * {10,1,0,0}. At the first token that is not a number, parsing stops and keeps the octets
    * already read, so non-IPv4 text such as an IPv6 address gives zeros.
    */
   public int[] parseIP(String s)
   {
      StringTokenizer st  = null;
      int value           = 0;
      int[] retval        = new int[4];

      Diagnostics.log ("parseIP(): ip='" + s + "'");
      try
      {
         st = new StringTokenizer (s, ".");
         for (int idx=0; idx<retval.length && st.hasMoreTokens(); idx++)
         {
            value = Integer.parseInt(st.nextToken());
            retval[idx] = value;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      return retval;
   }

   /**
    * Package-private sniffing test used by getPacFileScript when the MIME type is not recognised:
    * a .pac, .jvs or .js path suffix (any case), or a body containing both "function" and
    * "FindProxyForURL".
    */
   boolean isPacFile(String strSrc, String strContent)
   {
      boolean isPacFile = false;
      // strSrc is the URL's getFile(), which includes any query, so "proxy.pac?v=1" fails the
      // suffix test and only the content test can still accept the file.
      if (strSrc != null && (strSrc.toLowerCase().endsWith(".pac") || strSrc.toLowerCase().endsWith(".jvs") || strSrc.toLowerCase().endsWith(".js")))
      {
         isPacFile = true;
      }
      else if (strContent != null && strContent.indexOf("function") != -1 && strContent.indexOf("FindProxyForURL") != -1)
      {
         isPacFile = true;
      }
      return isPacFile;
   }

   /**
    * Package-private INS test: an .ins path suffix, or a body that contains both the [URL] section
    * header and the AutoConfigJSURL= key.
    */
   boolean isInetSetupFile(String strSrc, String strContent)
   {
      boolean isInsFile = false;
      if (strSrc != null && strSrc.toLowerCase().endsWith(".ins"))
      {
         isInsFile = true;
      }
      else if (strContent != null && strContent.indexOf("[URL]") != -1 && strContent.indexOf("AutoConfigJSURL=") != -1)
      {
         isInsFile = true;
      }
      return isInsFile;
   }

   /**
    * PAC isInNet(host, pattern, mask): ip_mask receives the pattern and subnet receives the mask.
    * The host is resolved first, and a lookup failure leaves the result false.
    */
   public boolean isInNet(String host, String ip_mask, String subnet)
   {
      InetAddress ip    = null;
      int[] host_octets = null;
      int[] mask_octets = null;
      int[] sub_octets  = null;
      boolean retval        = false;

      Diagnostics.log ("isInNet(): host='" + host + "', ip_mask='" + ip_mask + "', subnet='" + subnet + "'");
      try
      {
         ip = InetAddress.getByName (host);
         if (ip != null)
         {
            host_octets = parseIP (ip.getHostAddress());
            mask_octets = parseIP (ip_mask);
            sub_octets  = parseIP (subnet);

            // Starts true and is cleared by the first octet that differs, so the result is true
            // only when all four octets match.
            retval = true;
            for (int idx=0; idx<host_octets.length; idx++)
            {
               if ((host_octets[idx] & sub_octets[idx]) != (mask_octets[idx] & sub_octets [idx]))
               {
                  retval = false;
                  break;
               }
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }

      Diagnostics.log ("isInNet(): return: "+ retval);
      return retval;
   }

   public String myIpAddress()
   {
      String retval = null;

      try
      {
         // Resolves the local machine's own name; a failure is printed and leaves null for the
         // script.
         retval = InetAddress.getLocalHost ().getHostAddress ();
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      Diagnostics.log ("myIpAddress(): return: " + retval);
      return retval;
   }

   public boolean dnsDomainIs(String host, String domain)
   {
      boolean retval = false;

      Diagnostics.log ("dnsDomainIs(): host='" + host + "', domain='" + domain + "'");
      try
      {
         // Case-sensitive suffix test on the raw text: host "a.corp.local" with domain
         // ".corp.local" gives true. A null argument gives false after the caught exception.
         retval = host.endsWith (domain);
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      Diagnostics.log ("dnsDomainIs(): return: " + retval);
      return retval;
   }

   public boolean isPlainHostName(String host)
   {
      boolean retval = false;

      Diagnostics.log ("isPlainHostName(): host='" + host + "'");
      try
      {
         // A name with no dot is plain, so "intranet" gives true and "intranet.corp" gives false;
         // a null host gives false.
         if (-1 == host.indexOf ("."))
         {
            retval = true;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      Diagnostics.log ("isPlainHostName(): return: " + retval);
      return retval;
   }

   /**
    * Lets PAC scripts write to the same diagnostics log; JS_PAC_LIB's trace and regExpMatch call
    * it.
    */
   public void trace(String message)
   {
      Diagnostics.log ("trace(): " + message);
   }

   /**
    * Replaces every occurrence of toFind, scanning again from the start of the updated string
    * after each replacement until none is left. "a{applet}b{applet}" with "x" gives "axbx".
    */
   protected String searchAndReplace(String value, String toFind, String replaceWith)
   {
      int index = -1;

      while (-1 != (index = value.indexOf (toFind)))
      {
         value = value.substring (0, index) + replaceWith + value.substring (index + toFind.length ());
      }
      return value;
   }

   /**
    * Returns the HTTP, HTTPS and SOCKS settings in that order, keeping only those whose isValid()
    * is true. An exception stops the checks that follow but keeps entries already added.
    */
   public Vector getManualProxySettings()
   {
      Vector retval = new Vector ();
      ProxySetting setting = null;

      try
      {
         setting = new HttpProxy ();
         if (setting.isValid ())
         {
            retval.addElement (setting);
         }

         setting = new HttpsProxy ();
         if (setting.isValid ())
         {
            retval.addElement (setting);
         }

         setting = new SocksProxySettings ();
         if (setting.isValid ())
         {
            retval.addElement (setting);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
      return retval;
   }

   public int getProxyType()
   {
      return Proxy_Type;
   }

   /**
    * Downloads the script text at pac_url and returns it. An INS file is replaced by the script it
    * names, and any failure gives "". The body is decoded with the platform default charset and
    * each line is rejoined with "\n", so CRLF line ends become LF.
    */
   public String getPacFileScript(String pac_url)
   {
      URL url                = null;
      URLConnection urlConn  = null;
      BufferedReader br      = null;
      String contents   = "";
      String line       = "";

      try
      {
         if (null == pac_url)
         {
            // Routed to the catch at the end, so a null URL yields "" rather than an exception.
            throw new Exception ("Autoproxy URL missing");
         }

         // open a connection to the pac url or inet config file
         Diagnostics.log ("getPacFileScript(): retrieving " + pac_url);

         url     = new URL (pac_url);
         urlConn = url.openConnection ();
         br      = new BufferedReader (new InputStreamReader (urlConn.getInputStream ()));

         // read the contents of the file, line by line
         while ((line=br.readLine()) != null)
         {
            contents = contents + line + "\n";
         }

         // display the HTTP header
         String headerdisplay = "";
         String headervalue   = null;
         String headerfield   = null;
         // getHeaderField returns null past the last header, which ends the loop. Index 0 usually
         // has no key (the HTTP status line) and is logged alone.
         for(int idx=0; (headervalue = urlConn.getHeaderField(idx)) != null; idx++)
         {
            headerfield          = urlConn.getHeaderFieldKey(idx);
            if (null != headerfield)
            {
               headervalue = headerfield + ": " + headervalue;
            }
            headerdisplay = headerdisplay + headervalue + "\n";
         }

         Diagnostics.log("getPacFileScript(): \n--{Headers}--\n" + headerdisplay + "--{eot}--");
         Diagnostics.log("getPacFileScript(): \n--{URL contents}--\n" + contents + "--{eot}--");

         // determine the type of file retrieved
         String  strLocalMimeType   = urlConn.getContentType ();
         String  strFilename        = null;

         boolean bRetry             = false;
         // Runs at most twice: an unrecognised type is replaced by a guessed type after sniffing,
         // and the next pass handles that type. INS is tested before PAC, so a body that matches
         // both is treated as INS.
         do
         {
            bRetry            = false;
            if (null == strLocalMimeType)
            {
               strLocalMimeType = "";
            }
            Diagnostics.log ("getPacFileScript(): MIME type: " + strLocalMimeType);

            if (strLocalMimeType.equalsIgnoreCase (VMHandler.MIME_INS_FILE))
            {
               // internet configuration file
               Diagnostics.log ("getPacFileScript(): parse INS file");

               // Looks up AutoConfigJSURL in the [URL] section of the downloaded text, with no
               // default, so a missing key gives null.
               strFilename       = iniFindKey (contents, VMHandler.INI_URL_SECTION, VMHandler.INI_JSURL_KEY, null);
               if (null != strFilename)
               {
                  Diagnostics.log ("getPacFileScript(): auto proxy URL: " + strFilename);
                  try
                  {
                     // The nested call fetches the referenced script, applies the same MIME and
                     // content checks to it, and its text replaces the INS contents.
                     contents = getPacFileScript (strFilename);
                  }
                  catch (Exception e)
                  {
                     Diagnostics.log ("getPacFileScript(): exception: " + e.toString());
                     e.printStackTrace ();
                     throw e;
                  }
               }
               else
               {
                  Diagnostics.log ("getPacFileScript(): value for AutoConfigJSURL not found!");
                  // Empty contents make findProxyForURL skip the eval and fall back to DIRECT.
                  contents = "";
               }
            }
            else if (strLocalMimeType.equalsIgnoreCase (VMHandler.MIME_PAC_FILE))
            {
               // proxy auto configuration file, nothing more to do
            }
            else
            {
               // If the user did not configure the MIME types on their webserver then
               // we will have to check the contents of the file.  We try to identify INS
               // files from PAC files by looking for the [URL] and AutoConfigJSURL keys.
               //
               if (isInetSetupFile (url.getFile (), contents))
               {
                  Diagnostics.log ("getPacFileScript(): assume INS file and retry");
                  strLocalMimeType  = VMHandler.MIME_INS_FILE;
                  bRetry            = true;
               }
               else if (isPacFile (url.getFile (), contents))
               {
                  Diagnostics.log ("getPacFileScript(): assume PAC file and retry");
                  strLocalMimeType  = VMHandler.MIME_PAC_FILE;
                  bRetry            = true;
               }
               else
               {
                  // Neither INS nor PAC: the catch below turns this into an empty result.
                  throw new Exception ("getPacFileScript(): unknown URL contents");
               }
            }
         }
         while (bRetry);
      }
      catch (Exception e)
      {
         Diagnostics.log ("getPacFileScript(): exception: " + e.toString());
         e.printStackTrace ();
         // Every failure path ends here, so callers only ever see a string, possibly empty, and
         // never an exception.
         contents = "";
      }
      return contents;
   }

   public String getPacFileURL()
   {
      return Pac_URL;
   }

   /**
    * Attempt to determine the connection method the client application must use.
    *
    * @param applet the applet whose "name" parameter identifies it in the page
    * @param url the URL to find a proxy for
    * @param jsobject the JavaScript window object used to run the PAC script
    * @return the PAC result, or "DIRECT" if none was found
    */
   public String findProxyForURL(Applet applet, java.net.URL url, Object jsobject)
   {
      String result = null;

      Diagnostics.log ("findProxyForURL(): url: "+ url);

      try
      {
         // Fetched only on the first call or after Reset; later calls reuse the functions already
         // defined in the page.
         if (false == Script_Evaluated)
         {
            String contents = "";

            // We have not yet loaded the script
            contents = getPacFileScript ( Pac_URL);
            Diagnostics.log ("findProxyForURL(): " + contents.length() + " bytes");

            if (contents.length () > 0)
            {
               // The library goes after the script so that one eval defines both, and the
               // placeholder is replaced only after appending so that the library's stubs name
               // this applet.
               contents += JS_PAC_LIB;
               contents = searchAndReplace (contents, VMHandler.APPLET_TAG, applet.getParameter("name"));
               // make a call to the eval Jscript function
               ((JSObject) jsobject).eval (contents);
               // Set only after eval returns; if eval throws, the flag stays false and the next
               // call fetches and evaluates again.
               Script_Evaluated = true;
            }
         }

         if (Script_Evaluated == true)
         {
            // Calls the page's FindProxyForURL(url, host) with the full URL text and its host
            // name. A non-string result fails the cast and is caught below as a Throwable.
            result = (String) ((JSObject) jsobject).call ("FindProxyForURL", new String[] {url.toString(), url.getHost()});
         }

      }
      catch (Throwable  e)
      {
         e.printStackTrace();
      }
      // A null or empty answer, including one caused by any failure above, becomes "DIRECT".
      if (null == result || result.length () == 0)
      {
         // Default to DIRECT connection if proxy information not found
         Diagnostics.log ("findProxyForURL(): proxy info not found...using DIRECT as default");
         result = "DIRECT";
      }

      Diagnostics.log ("findProxyForURL(): return: " + result);
      return result;
   }

   public void Reset()
   {
      // Only the flag is cleared; the next findProxyForURL fetches Pac_URL and evaluates it in the
      // page again.
      Script_Evaluated = false;
   }

   /**
    * Package-private, so only code in this package can create instances.
    */
   VMHandler()
   {
   }

public String iniFindKey(String strContent, String strSection, String strKey, String strDefaultValue)
{
   BufferedReader buf_reader                 = null;
   String curline                            = null;
   String secname                            = null;
   String value                              = null;
   String trimmed_line                       = null;
   StringReader string_reader                = null;
   int equalsign                             = 0;
   // Set to 1 by the first matching key, which ends the read loop, so later duplicates of the key
   // are ignored.
   int bFound                                = 0;

   try
   {
      if ((null != strContent && null != strSection) || null != strKey)
      {
         // read the content line by line
         string_reader = new StringReader (strContent);
         buf_reader = new BufferedReader (string_reader);
         while (0== bFound && (curline = buf_reader.readLine()) != null)
         {
            // skip empty lines
            if ((trimmed_line = curline.trim()).length() == 0)
            {
               continue;
            }

            // we ignore comment lines and handle section headers
            switch (trimmed_line.charAt(0))
            {
               case '#':    // unix style comments
               case ';':    // windows ini style comments
                  // In Java this continue applies to the while loop, so comment and header lines
                  // never reach the key check below.
                  continue;
               case '[':
                  // We have a section name
                  equalsign = trimmed_line.indexOf (']');
                  if (-1 != equalsign)
                  {
                     secname = trimmed_line.substring (1, equalsign);
                  }
                  else
                  {
                     // A '[' line without ']' clears the current section, so keys after it are
                     // ignored until the next valid header.
                     secname = null;
                  }
                  continue;

               default:
                  // do nothing
                  break;
            }

            if (null != secname && secname.equalsIgnoreCase (strSection))
            {
               // look for the key in the matching section
               equalsign = trimmed_line.indexOf ('=');
               // equalsign > 0 rejects lines that start with '=', and only the text before the
               // first '=' is compared with the key.
               if (equalsign > 0 && trimmed_line.substring (0, equalsign).trim ().equalsIgnoreCase (strKey))
               {
                  if (equalsign < trimmed_line.length())
                  {
                     // A line such as "AutoConfigJSURL=" gives an empty string, not null, because
                     // substring past the '=' is empty.
                     value = trimmed_line.substring (equalsign+1).trim();
                  }
                  else
                  {
                     if (null != strDefaultValue)
                     {
                        value = strDefaultValue;
                     }
                  }
                  bFound = 1;
               }
            }
         }
      }
   }
   catch (Exception e)
   {
      e.printStackTrace ();
   }
   return value;
}

}
