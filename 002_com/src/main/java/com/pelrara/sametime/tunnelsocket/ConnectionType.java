package com.pelrara.sametime.tunnelsocket;

import java.io.Serializable;

/**
 * Instances of this class are used to select the communication protocol
 * used by the tunnel socket.
 */
public class ConnectionType implements Serializable  {
	/**
	 * Connect Direct
	 */
	public final static ConnectionType DIRECT = new ConnectionType();
	/**
	 * Connection settings taken from an automatic proxy configuration
	 */
	public final static ConnectionType AUTO_CONFIG = new ConnectionType();
	/**
	 * Connect via a SOCKS proxy
	 */
	public final static ConnectionType SOCKS = new ConnectionType();
	/**
	 * Connect via an HTTP proxy
	 */
	public final static ConnectionType HTTP = new ConnectionType();
	/**
	 * Connect by polling over HTTP
	 */
	public final static ConnectionType HTTP_POLL = new ConnectionType();
	/**
	 * Private so only the five constants exist; describe compares by identity.
	 */
	private ConnectionType() {}
	/**
	 * Maps each constant to its label; any other value, including null, gives "INVALID".
	 */
	public static String describe(ConnectionType type) {
		if(type == DIRECT) {
			return "DIRECT";
		} else if(type == AUTO_CONFIG) {
			return "AUTOCFG";
		} else if(type == SOCKS) {
			return "SOCKS";
		} else if(type == HTTP) {
			return "HTTP";
		} else if(type == HTTP_POLL) {
			return "HTTP POLL";
		} else {
			return "INVALID";
		}
	}
}
