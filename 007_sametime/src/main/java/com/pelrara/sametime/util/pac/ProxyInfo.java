package com.pelrara.sametime.util.pac;

/**
 * One proxy from a proxy lookup. The type is 0 for a direct connection, 1 HTTP, 2 HTTPS, 3 SOCKS.
 */
public interface ProxyInfo {

	/**
	 * One of the codes 0 to 3 listed above; 0 means no proxy.
	 */
	public int getType();

	public String getHost();

	public int getPort();
}
