package com.pelrara.sametime.util.pac;

import java.net.URL;
import java.util.Vector;

/**
 * Proxy auto-configuration lookup handed to the connection code: for a URL it gives the proxies to
 * try, as ProxyInfo entries in order, or null when no lookup could be made.
 */
public interface PACService {

	/**
	 * May return null; check for it before reading entries.
	 */
	public Vector findProxyForURL(URL url);
}
