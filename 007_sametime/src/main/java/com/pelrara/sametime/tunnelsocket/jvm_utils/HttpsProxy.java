/*
 * Describes an HTTPS proxy as a ProxySetting tied to the https.proxyHost and https.proxyPort
 * system properties; the no-argument constructor reads their current values.
 */
package com.pelrara.sametime.tunnelsocket.jvm_utils;

public class HttpsProxy extends ProxySetting {

	public static final String HTTPS_PORT_PROPERTY = "https.proxyPort";

	public static final String HTTPS_HOST_PROPERTY = "https.proxyHost";

	public HttpsProxy(String host, int port) {
		super(host, port, 2);
		hostProperty = HTTPS_HOST_PROPERTY;
		portProperty = HTTPS_PORT_PROPERTY;
	}

	public HttpsProxy() {
		this(System.getProperty(HTTPS_HOST_PROPERTY), parsePort(System
				.getProperty(HTTPS_PORT_PROPERTY)));
	}


}
