/*
 * Supplies server connection and install settings from JVM system properties through one shared
 * instance created when the class loads. Host and port fall back to localhost and 1516 when their
 * properties are unset, while the servlet path has no fallback and may be null.
 */
package com.pelrara.sametime.configuration;

import java.io.File;

public class SystemConfig {

	public static final String SYSTEM_PROPERTY_COMMUNITY_SERVER_HOST = "SametimeCommunityServerHost";
	public static final String SYSTEM_PROPERTY_COMMUNITY_SERVER_PORT = "SametimeCommunityServerPort";
	public static final String SYSTEM_PROPERTY_CONFERENCE_SERVLET_PATH = "ConferenceServletPath";
	
	private static final String DEFAULT_PORT = "1516";
	private static final String DEFAULT_HOST = "localhost";
	
	/**
	 * Computed once at class load; if server.root is unset, string concatenation makes the path
	 * start with "null".
	 */
	private static final String INSTALL_DIRECTORY = 
		System.getProperty("server.root") + File.separator + "sametime_tcspi";

	
	private static SystemConfig instance = new SystemConfig();
	
	public static SystemConfig getInstance() {
		return instance;
	}
	
	public String getInstallDirectory() {
		return INSTALL_DIRECTORY;
	}
	
	public String getServletDirectory() {
		return System.getProperty(SYSTEM_PROPERTY_CONFERENCE_SERVLET_PATH);
	}
	
	public String getHost() {
		String retStr = System.getProperty(SYSTEM_PROPERTY_COMMUNITY_SERVER_HOST);
		if (retStr == null) {
			retStr = DEFAULT_HOST;
		}
		return retStr;
	}

	/**
	 * Returned as a string, so callers parse it themselves.
	 */
	public String getPort() {
		String retStr = System.getProperty(SYSTEM_PROPERTY_COMMUNITY_SERVER_PORT);
		if (retStr == null) {
			retStr = DEFAULT_PORT;
		}
		return retStr;
	}

	/**
	 * Always returns "1", whatever the system properties hold.
	 */
	public String getIsTelephonyEnabled() {
		return "1";
	}
}
