package com.pelrara.sametime.tunnelsocket.jvm_utils;

import com.pelrara.sametime.logging.DebugLog;
import com.pelrara.sametime.util.pac.ProxyLocks;

import java.applet.Applet;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Picks a VMHandler once per class load from the java.vendor property and turns PAC script output
 * into ProxySetting lists.
 */
public class ProxyResolver {

	// this lock object is used to synchronize access to the handler member
	private final static Object handlerLock = new Object();

	static private DebugLog logger = null;
	static private VMHandler handler = null;

	static private int settingsVersion = 0;

	static {
		logger = DebugLog.create("VMSettings: ");
		logger.setEnabled(true);
		// intialize the handler for the VM we are running on
		try {
			synchronized (handlerLock) {
				String vmVendor = System.getProperty("java.vendor");
				logger.trace("static: vendor: " + vmVendor);
				// Matching is by substring, so any vendor string containing "Netscape" or
				// "Microsoft" selects that handler; all others read the Java Plug-in's settings.
				if (vmVendor.indexOf("Netscape") != -1) {
					handler = new NetscapeVMHandler();
				} else if (vmVendor.indexOf("Microsoft") != -1) {
					handler = new ExplorerVMHandler();
				} else {
					handler = new ProxyConfigHandler();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static public final int TYPE_NONE = 0;
	static public final int TYPE_AUTO = 1;
	static public final int TYPE_MANUAL = 2;

	/**
	 * Parses a semicolon-delimited list such as "PROXY a:80; SOCKS b:1080; DIRECT" into settings
	 * in the same order. A null list gives an empty Vector.
	 */
	public static Vector parseProxyList2(String proxyList) {
		Vector proxySettings = new Vector();

		ProxySetting setting = null;
		String tokenText = null;
		String hostPort = null;

		// length of PROXY identifier
		int proxyLen = 5;
		// length of SOCKS identifier
		int socksLen = 5;
		// the location of : in the token
		int semiIndex = 0;
		// host and port for the setting
		String host = null;
		// the port is not reset between tokens
		int port = 0;

		logger
				.trace("parseProxyList(): proxy list: "
						+ proxyList);
		if (proxyList != null) {
			try {
				// the incoming proxy list is semicolon delimited
				StringTokenizer listTokenizer = new StringTokenizer(proxyList,
						";");

				while (listTokenizer.hasMoreTokens()) {
					String token = listTokenizer.nextToken();
					logger.trace("parseProxyList(): proxy: " + token);
					// get a single proxy setting
					tokenText = token.trim().toLowerCase();
					// Tokens are lowercased first, so hosts come out in lower case and keywords
					// match in any case.
					if (tokenText.startsWith("direct")) {
						setting = new ProxySetting();
					} else if (tokenText.startsWith("socks")) {
						// pull off the socks identifier
						hostPort = tokenText.substring(socksLen).trim();
						// find the : character in the string
						semiIndex = hostPort.indexOf(":");

						// if the : is found, the port is being indicated
						if (semiIndex != -1) {
							// pull out the port value
							port = Integer.parseInt(hostPort
									.substring(semiIndex + 1));
							// pull out the host part of the string
							host = hostPort.substring(0, semiIndex);
						} else {
							// With no colon the port keeps the value from the previous token, or 0
							// for the first one, e.g. "PROXY a:80;PROXY b" gives b with port 80.
							host = hostPort;
						}
						setting = new SocksProxySettings(host, port);
						setting.setSource(TYPE_AUTO);
					} else {
						
						// strip an optional PROXY identifier
						if (tokenText.startsWith("proxy")) {
							hostPort = tokenText.substring(proxyLen).trim();
						} else {
							// A token with no keyword is read as a bare HTTP host[:port].
							hostPort = tokenText;
						}

						// find the : character in the string
						semiIndex = hostPort.indexOf(":");

						// if the : is found, the port is being indicated
						if (semiIndex != -1) {

							logger.trace("parseProxyList(): " + tokenText);
							// pull out the port value
							port = Integer.parseInt(hostPort
									.substring(semiIndex + 1));

							// pull out the host part of the string
							host = hostPort.substring(0, semiIndex);
						} else {
							host = hostPort;
						}
						setting = new HttpProxy(host, port);
						setting.setSource(TYPE_AUTO);
					}
					// if the proxy setting is valid, add it to the list
					// of proxy settings
					if (setting != null) {
						proxySettings.addElement(setting);
					}
				}
				// A bad port aborts the whole parse; settings already added before the failing
				// token are still returned below.
				return proxySettings;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return proxySettings;
	}

	public static Vector findProxies(Applet app, URL url, Object jsContext) {
		// the list of settings
		Vector proxySettings = new Vector();
		String proxyList = null;

		logger
				.trace("findProxyForURL(): url: "
						+ url);
		// Bit 4 of the proxy type selects script lookup and TYPE_MANUAL (2) selects manual
		// settings; script results come first in the returned list.
		synchronized (ProxyLocks.getLock()) {
			// proxies supplied by the handler's script lookup
			if (0 != (handler.getProxyType() & 4)) {
				// get the proxy list from the handller
				proxyList = handler.findProxyForURL(app, url, jsContext);
				if (proxyList != null && proxyList.length() > 0) {
					Vector list = parseProxyList2(proxyList);
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							proxySettings.addElement(list.elementAt(i));
						}
					}
				}
			}
			if (0 != (handler.getProxyType() & TYPE_MANUAL)) {
				Vector list = handler.getManualProxySettings();

				// if there any manual settings, add them to the temp list
				if (list != null && list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						proxySettings.addElement(list.elementAt(i));
					}
				}
			}
		}
		// return the collected proxy settings
		return proxySettings;

	}

	public static VMHandler getHandler() {
		return handler;
	}

}
