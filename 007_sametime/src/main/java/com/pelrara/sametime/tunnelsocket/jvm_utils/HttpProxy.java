/*
 * Describes an HTTP proxy as a ProxySetting tied to the http.proxyHost and http.proxyPort system
 * properties; the no-argument constructor reads their current values.
 */
package com.pelrara.sametime.tunnelsocket.jvm_utils;

public class HttpProxy extends ProxySetting {

	public static final String HTTP_PORT_PROPERTY = "http.proxyPort";

	public static final String HTTP_HOST_PROPERTY = "http.proxyHost";

	public HttpProxy(String host, int port) {
		super(host, port, 1);
		hostProperty = HTTP_HOST_PROPERTY;
		portProperty = HTTP_PORT_PROPERTY;
	}

	public HttpProxy() {
		this(System.getProperty(HTTP_HOST_PROPERTY), parsePort(System
				.getProperty(HTTP_PORT_PROPERTY)));
	}

}
