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
	public final static ConnectionType DIRECT = new ConnectionType(0);
	/**
	 * Connection settings taken from an automatic proxy configuration
	 */
	public final static ConnectionType AUTO_CONFIG = new ConnectionType(1);
	/**
	 * Connect via a SOCKS proxy
	 */
	public final static ConnectionType SOCKS = new ConnectionType(2);
	/**
	 * Connect via an HTTP proxy
	 */
	public final static ConnectionType HTTP = new ConnectionType(3);
	/**
	 * Connect by polling over HTTP
	 */
	public final static ConnectionType HTTP_POLL = new ConnectionType(4);
	/**
	 * Private so only the five constants exist; describe compares by identity.
	 */
	private ConnectionType(int code) {
		this.code = code;
	}
	/**
	 * Tells the constants apart in serialized form.
	 */
	private final int code;
	/**
	 * Gives back the constant with the same code on deserialization, so that identity tests hold.
	 */
	private Object readResolve() {
		ConnectionType[] types = { DIRECT, AUTO_CONFIG, SOCKS, HTTP, HTTP_POLL };
		return types[code];
	}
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
