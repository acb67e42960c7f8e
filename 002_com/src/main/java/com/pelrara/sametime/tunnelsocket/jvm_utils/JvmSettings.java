/*
 * Detects the JVM vendor once, when the class loads, and keeps its result in static fields. For
 * two recognised vendors it looks up a privilege class and method by reflection, requests a set of
 * privileges, and keeps the class, the method and each argument array so callers can repeat those
 * requests through the getters. For one of those vendors it also reads the user's preference file
 * and copies proxy entries into system properties, unless network.proxy.type is already set. The
 * SOCKS methods save the current socksProxyHost and socksProxyPort before removing or changing
 * them, so replaceSocksProxySettings can put those saved values back afterwards.
 */
package com.pelrara.sametime.tunnelsocket.jvm_utils;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.rallarex.ResourceResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

public class JvmSettings {
	/**
	 * Values saved by removeSocksProxySettings or changeSocksProxySettings; null means the
	 * property was absent, and replaceSocksProxySettings then removes it.
	 */
	private static String socksHost = null;
	private static String socksPort = null;
	private static Diagnostic log = Diagnostic.getDiagnostic("JVMSettings");
	/**
	 * Shared monitor handed out by getLock; nothing in this class synchronizes on it itself.
	 */
	private static final Object lock = new Object();
	/**
	 * Filled lazily the first time the String class is needed (see the privilege lookup below),
	 * then reused.
	 */
	static Class stringClass = null;
	private static final Object[] fileReadArgs;
	private static final Object[] acceptArgs;
	private static final Object[] capabilityArgs;
	private static final Object[] execArgs;
	private static final Object[] multicastArgs;
	private static final Object[] netioArgs;
	private static final Method privilegeMethod;
	private static final Class privilegeClass;
	private static final boolean sunBrowser;
	private static final boolean microsoftBrowser;
	private static final boolean netscapeBrowser;
	
	static {
		
		// determine the browser type we're running in
		String browserType = null;
		// Under a restrictive security manager getProperty can throw; browserType then stays null
		// and all three vendor flags end up false.
		try {
			browserType = System.getProperty("java.vendor");
		} catch(Exception e) {
			log.debug("JVMSettings.static() can't get java.vendor System Property: "+e);
		}
		// Plain substring tests on the vendor string, so extra text around the vendor name still
		// matches.
		microsoftBrowser = (browserType != null && browserType.indexOf("Microsoft Corp.") != -1);
		netscapeBrowser = (browserType != null && browserType.indexOf("Netscape") != -1);
		sunBrowser = (browserType != null && browserType.indexOf("Sun Microsystems") != -1);
		if (!microsoftBrowser && !netscapeBrowser && !sunBrowser) {
			log.debug("JVMSettings.static() Unknown Browser: "+browserType);
		}

		// Locals are used so each static final field is assigned exactly once after the try, even
		// if an exception stops the setup partway; any array not reached stays null.
		Class pClass = null;
		Method pMethod = null;

		// argument arrays kept for later privilege requests
		Object[] mmultArg = null;
		Object[] mnetArg = null;
		Object[] mexecArg = null;
		Object[] maccArg = null;
		Object[] nfileArg = null;

		try {
			if (microsoftBrowser) {
				pClass = Class.forName("com.ms.security.PolicyEngine");
				Class permissionIdClass = Class.forName("com.ms.security.PermissionID");
				Field f = ResourceResolver.findField(permissionIdClass, "NETIO");
				Object sp1 = f.get(permissionIdClass);
				// assertPermission is invoked with the Class object as receiver, which
				// Method.invoke ignores for a static method; the same permission value is asserted
				// twice.
				pMethod = ResourceResolver.findMethod(pClass, "assertPermission", new Class[] { permissionIdClass });
				mnetArg = new Object[] { sp1 };
				pMethod.invoke(pClass, mnetArg);
				mmultArg = new Object[] { sp1 };
				pMethod.invoke(pClass, mmultArg);
			} 
			else if (netscapeBrowser) {
				pClass = Class.forName("netscape.security.PrivilegeManager");
				pClass.newInstance();
				// Resolves the String parameter type through classForName and caches it in
				// stringClass for later use.
				pMethod = ResourceResolver.findMethod(pClass, "enablePrivilege", new Class[] { (stringClass!=null)?stringClass:(stringClass = JvmSettings.classForName("java.lang.String")) });
				mnetArg = 
					new Object[] { new String("30Capabilities") };
				pMethod.invoke(pClass, mnetArg);
				mmultArg = new Object[] { new String("UniversalMulticast") };
				pMethod.invoke(pClass, mmultArg);
				nfileArg = new Object[] { new String("UniversalFileRead") };
				pMethod.invoke(pClass, nfileArg);
				
				mexecArg = new Object[] { new String("UniversalExecAccess") };
				pMethod.invoke(pClass, mexecArg);

				maccArg = new Object[] { new String("UniversalAccept") };
				pMethod.invoke(pClass, mexecArg);
				
				// Runs only when the property is not already set, so a value supplied at startup
				// is never overwritten by the preference file.
				if (System.getProperty("network.proxy.type") == null) {
					Properties mup = new Properties();
					loadNetscapePrefs(mup);
					Properties p = System.getProperties();
					String nsit = mup.getProperty("network.proxy.type");
					// A missing type defaults to "0"; only type "1" copies the host and port
					// entries below.
					if (nsit == null)
						nsit = "0";
					p.put("network.proxy.type", nsit);
					if (nsit.equals("1")) {
						copyProxyProperty(mup, p, "network.hosts.socks_server", "socksProxyHost");
						copyProxyProperty(mup, p, "network.hosts.socks_serverport", "socksProxyPort");
						copyProxyProperty(mup, p, "network.proxy.http", "http.proxyHost");
						copyProxyProperty(mup, p, "network.proxy.http_port", "http.proxyPort");
						copyProxyProperty(mup, p, "network.proxy.ssl", "https.proxyHost");
						copyProxyProperty(mup, p, "network.proxy.ssl_port", "https.proxyPort");
						copyProxyProperty(mup, p, "network.proxy.ftp", "ftpProxyHost");
						copyProxyProperty(mup, p, "network.proxy.ftp_port", "ftpProxyPort");
					} 
					System.setProperties(p);
				} 
			}
		} catch(Exception e) {
			// Any failure here, such as a missing class, a failed reflective call or a missing
			// preference file, is only logged; every value not yet built stays null.
			log.debug("JVMSettings.static() "+e);
		}

		// All of these remain null when the vendor is not recognised.
		privilegeClass = pClass;
		privilegeMethod = pMethod;
		multicastArgs = mmultArg;
		netioArgs = mnetArg;
		execArgs = mexecArg;
		acceptArgs = maccArg;
		capabilityArgs = mnetArg;
		fileReadArgs = nfileArg;
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an Error, which the catch(Exception) in the
	 * static block does not catch, so it escapes class initialisation.
	 */
	static Class classForName(String name) {
		try {
			
			return Class.forName(name);
		} 
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}


	/**
	 * Copies only when the source has the key; Properties.put with a null value would throw.
	 */
	private static void copyProxyProperty(Properties src, Properties dest, String srcProp, String destProp) {
		String s = null;
		s = src.getProperty(srcProp);
		if (s != null)
			dest.put(destProp, s);
	}

	private static void loadNetscapePrefs(Properties mup) throws Exception {
		String mfile = null;
		File f = null;
		BufferedReader mreader = null;
		int startindex = 0;
		int endindex = 0;
		// Adds a trailing separator so the file names below can be appended directly; an empty
		// user.home makes charAt(-1) throw, and the static block catches that.
		String homeDir = System.getProperty("user.home");
		if (homeDir.charAt(homeDir.length() - 1) != File.separatorChar)
			homeDir = homeDir + File.separator;
		// Tries the candidates in order; if none exists, f is the last candidate and the
		// FileReader below throws FileNotFoundException to the caller.
		f = new File(homeDir + "prefs.js");
		if (!f.exists())
			f = new File(homeDir + "properties.js");
		if (!f.exists())
			f = new File(homeDir + "preferences.js");
		if (!f.exists())
			f = new File(homeDir + ".netscape" + File.separator + "preferences.js");
		if (!f.exists())
			f = new File(homeDir + ".netscape" + File.separator + "properties.js");
		if (!f.exists())
			f = new File(homeDir + ".netscape" + File.separator + "preferences.js");
		
		mreader = new BufferedReader(new FileReader(f));
		
		// For a line such as user_pref("network.proxy.type", 1); the key is the text between the
		// first two quotes and the value is the trimmed text between the comma after the key and
		// the last ')', giving key network.proxy.type and value 1.
		while ((mfile = mreader.readLine()) != null) {
			if (mfile.indexOf("user_pref") >= 0)
				try {
					startindex = mfile.indexOf('"') + 1;
					endindex = mfile.indexOf('"', startindex);
					String key = mfile.substring(startindex, endindex);
					String value = 
						mfile.substring(mfile.indexOf(',', endindex) + 1, mfile.lastIndexOf(')')).trim();
					
					int len = value.length() - 1;
					// A quoted value like "h" is unquoted to h; len > 0 needs at least two
					// characters, so a lone quote is kept as is.
					if (len > 0 && value.charAt(0) == '"' && value.charAt(len) == '"')
						value = value.substring(1, len);
					mup.put(key, value);
				} catch (Exception exception) {}
		}
			}

	/**
	 * Logs every system property name and value at detail level; any error while reading them is
	 * only logged.
	 */
	public static void printSystemProperties() {
		try {
			for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				String value = System.getProperty(key, "*** UNKNOWN ***");
				log.detail("System Property: '" + key + "' = '" + value+ "'");
					}
		} catch (Exception ex) {
			log.debug("PrintSystemProperties(): Error Accessing System Propertys"+ex);
			}
		}

	/**
	 * Writes back the pair saved by the last remove or change call; a null saved value removes
	 * that property.
	 */
	public static void replaceSocksProxySettings() {
		Properties props = null;
		log.detail("ReplaceSocksProxySettings("+socksHost+":"+socksPort+")");
		try {
			props = System.getProperties();
			if (socksHost != null) {
				props.put("socksProxyHost", socksHost);
			} else 
				props.remove("socksProxyHost");
			if (socksPort != null) {
				props.put("socksProxyPort", socksPort);
			} else 
				props.remove("socksProxyPort");
			System.setProperties(props);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always saves the current host and port first, even when it returns false; it returns true
	 * only when a SOCKS host was set, and then removes both keys.
	 */
	public static boolean removeSocksProxySettings() {
		Properties props = null;
		boolean wereSet = false;
		
		log.detail("RemoveSocksProxySettings()");
		try {
			props = System.getProperties();
			socksHost = (String)props.get("socksProxyHost");
			socksPort = (String)props.get("socksProxyPort");
			if (socksHost != null) {
				wereSet = true;
				props.remove("socksProxyHost");
				props.remove("socksProxyPort");				
				System.setProperties(props);
			}
		} catch(Exception e) {
			e.printStackTrace();
			wereSet = false;
		}
		return wereSet;
	}

	public static boolean changeSocksProxySettings(String ip, String port) {
		Properties props = null;
		boolean changed = false;
		log.detail("ChangeSocksProxySettings("+ip+":"+port+")");
		try {
			props = System.getProperties();
			// Saves the previous pair before overwriting it; a null ip or port makes put throw, so
			// the method returns false while the saved values are already updated.
			socksHost = (String)props.get("socksProxyHost");
			socksPort = (String)props.get("socksProxyPort");
			props.put("socksProxyHost", ip);
			props.put("socksProxyPort", port);
			System.setProperties(props);
			
			changed = true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return changed;
	}

	private JvmSettings() {}
	
	public static boolean isMicrosoftBrowser() {
		return microsoftBrowser;
	}

	public static boolean isNetscapeBrowser() {
		return netscapeBrowser;
	}

	public static Object getLock() {
		return lock;
	}

	/**
	 * These getters return the stored arrays themselves, or null when the static setup did not
	 * build them.
	 */
	public static Object[] getFileReadArgs() {
		return fileReadArgs;
	}

	public static Object[] getAcceptArgs() {
		return acceptArgs;
	}

	public static Object[] getExecArgs() {
		return execArgs;
	}

	public static Object[] getCapabilityArgs() {
		return capabilityArgs;
	}

	public static Object[] getMulticastArgs() {
		return multicastArgs;
	}

	public static Object[] getNetioArgs() {
		return netioArgs;
	}

	public static Method getPrivilegeMethod() {
		return privilegeMethod;
	}

	public static Class getPrivilegeClass() {
		return privilegeClass;
	}
}
