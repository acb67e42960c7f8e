package com.pelrara.sametime.util.pac;

/**
 * The one lock that proxy lookups hold while they read the handler's settings, so that the JVM's
 * proxy settings are not read and changed at the same time.
 */
public class ProxyLocks {

	/**
	 * Static, so every caller of getLock synchronizes on this same object.
	 */
	private static final Object lock = new Object();

	public static Object getLock() {
		return lock;
	}
}
