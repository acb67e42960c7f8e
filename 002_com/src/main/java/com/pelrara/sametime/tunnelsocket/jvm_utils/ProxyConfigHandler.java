/*
 * Reads the plug-in proxy configuration type from system properties when constructed and records
 * the mode in the inherited Proxy_Type: 0 for direct, 2 for manual, 4 for automatic. Automatic
 * mode also stores the autoconfig URL in Pac_URL. Manual mode parses the configured proxy list
 * into a private Properties map that uses the standard JVM proxy key names. getManualProxySettings
 * then builds proxy objects from that map, so it only returns entries after manual mode has filled
 * it.
 */
package com.pelrara.sametime.tunnelsocket.jvm_utils;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProxyConfigHandler extends VMHandler {

	private static Diagnostic log = Diagnostic.getDiagnostic("SunPluginVMHandler");
	

	private static final String autoUrlProperty = new String("javaplugin.proxy.auto.url");
	private static final String configListProperty = new String("javaplugin.proxy.config.list");
	private static final String configTypeProperty = new String("javaplugin.proxy.config.type");
	private static final String manualMode = new String("manual");
	private static final String browserMode = new String("browser");
	private static final String autoMode = new String("auto");
	private static final String httpScheme = new String("http");
	private static final String httpsScheme = new String("https");
	private static final String socksScheme = new String("socks");
	/**
	 * Port used for a SOCKS entry that gives no port.
	 */
	private static final String defaultSocksPort = new String("1080");

	private Properties config = new Properties();
	
	
	////////////////////////////////////////
	// Proxy Config
	////////////////////////////////////////
	
	public Vector getManualProxySettings() {
		// Builds at most one proxy per scheme, in the order HTTP, HTTPS, SOCKS, and drops any that
		// fail isValid.
		Vector proxies = new Vector();
		ProxySetting proxy = null;
		
		try {
			// If a host is present without its port, parseInt receives null and throws; the catch
			// below then skips any later scheme, while proxies already added are still returned.
			if (config.containsKey("http.proxyHost")) {
				proxy = new HttpProxy((String) config.get("http.proxyHost"),
				Integer.parseInt((String) config.get("http.proxyPort"))
				);
				if (proxy.isValid()) {
					proxies.addElement(proxy);
				}
			}		
			if (config.containsKey("https.proxyHost")) {
				proxy = new HttpsProxy((String) config.get("https.proxyHost"),
				Integer.parseInt((String) config.get("https.proxyPort"))
				);
				if (proxy.isValid()) {
					proxies.addElement(proxy);
				}
			}
			if (config.containsKey("socksProxyHost")) {
				proxy = new SocksProxySettings((String) config.get("socksProxyHost"),
				Integer.parseInt((String) config.get("socksProxyPort"))
				);
				if (proxy.isValid()) {
					proxies.addElement(proxy);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return proxies;
	}
	
	////////////////////////////////////////
	// Property Routines
	////////////////////////////////////////
	
	private String getSystemProperty(String propName, String defValue) {
		// Falls back to defValue when reading the property throws, for example under a security
		// manager.
		String propValue = defValue;
		try {
			propValue = System.getProperty(propName, defValue);
		} 
		catch (Exception e) {
		}
		return propValue;
	}
	
	private void useAutoConfig() {
		Proxy_Type = 4;
		try {
			// Pac_URL becomes the empty string when the URL property is absent.
			Pac_URL = getSystemProperty(autoUrlProperty,"");
			log.trace("autoconfig url: "+Pac_URL);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}
	
	private void useDirect() {
		Proxy_Type = 0;
	}
	
	private void useManualProxies() {
		Proxy_Type = 2;
		try {
			String proxies = getSystemProperty(configListProperty,"");
			log.trace("proxies: "+proxies);
			if (null != proxies) {
				int typeDelim;
				int portDelim;
				String proxyType;
				String proxyHost;
				String proxyPort;
				
				// Clearing first means the map holds only entries from the current list.
				config.clear();
				// entries look like type=host[:port], separated by commas
				StringTokenizer st = new StringTokenizer(proxies,",");
				while (st.hasMoreTokens()) {
					String setting = st.nextToken();
					proxyPort = null;
					typeDelim = setting.indexOf('=');
					// A token without '=' makes substring(0, -1) throw; the catch then stops
					// parsing, and entries put before it stay in config.
					proxyType = setting.substring(0,typeDelim);
					proxyHost = setting.substring(typeDelim+1);
					portDelim = proxyHost.indexOf(':');
					if (portDelim != -1) {
						proxyPort = proxyHost.substring(portDelim+1);
						proxyHost = proxyHost.substring(0,portDelim);
					}
					// Scheme names are compared ignoring case; any other type is skipped without
					// error.
					if (proxyType.equalsIgnoreCase(httpScheme)) {
						log.trace("setting HTTP proxy info");
						config.put("http.proxyHost", proxyHost);
						if (proxyPort != null) {
							config.put("http.proxyPort", proxyPort);
						}
					}
					else if (proxyType.equalsIgnoreCase(httpsScheme)) {
						log.trace("setting HTTPS proxy info");
						config.put("https.proxyHost", proxyHost);
						if (proxyPort != null) {
							config.put("https.proxyPort", proxyPort);
						}
					}
					else if (proxyType.equalsIgnoreCase(socksScheme)) {
						log.trace("setting SOCKS proxy info");
						config.put("socksProxyHost", proxyHost);
						config.put("socksProxyPort", proxyPort!=null?proxyPort:defaultSocksPort);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}
	
	/**
	 * The mode is fixed at construction; later changes to the system properties are not picked up.
	 */
	ProxyConfigHandler() {
		String proxyConfigType = getSystemProperty(configTypeProperty,"");
		log.trace("proxy configuration type: "+proxyConfigType);
		if (proxyConfigType.equalsIgnoreCase(manualMode)) {
			useManualProxies();
		}
		else if (proxyConfigType.equalsIgnoreCase(autoMode)) {
			useAutoConfig();
		}
		else if (proxyConfigType.equalsIgnoreCase(browserMode)) {
			// Browser mode sets the same type, 0, as direct.
			useDirect();
		}
		else {
			// An empty or unrecognised type also falls back to direct and is only logged.
			Proxy_Type = 0;
			log.debug("unknown proxy configuration type");
		}
	}
}
