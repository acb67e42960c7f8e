// Stand-in for the rich-meeting platform's operating-system helper (not served by Maven Central):
// tells from the JVM's os.name whether it runs on a Mac.
package com.ibm.collaboration.realtime.util;

public class OSUtils
{
	public static boolean isMac()
	{
		return System.getProperty("os.name", "").startsWith("Mac");
	}
}
