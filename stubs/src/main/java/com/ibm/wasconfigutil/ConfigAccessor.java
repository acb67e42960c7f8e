// Stand-in for the application server's configuration accessor (not served by Maven Central):
// the server's log root is taken from the LOG_ROOT system property, null when it is not set.
package com.ibm.wasconfigutil;

public class ConfigAccessor
{
	public static String getLogRoot()
	{
		return System.getProperty("LOG_ROOT");
	}
}
