package com.pelrara.sametime.tunnelsocket;

import java.io.Serializable;
import java.net.URL;

/**
 * Base class for tunnel connection configurations
 */
public class TunnelBase implements Serializable {

	/**
	 * equals is not overridden here, so these tests are by identity and need connectionType to be
	 * non-null.
	 */
	public boolean isHttpPoll() {
		return connectionType.equals(ConnectionType.HTTP_POLL);
	}

	public boolean isHttp() {
		return connectionType.equals(ConnectionType.HTTP);
	}

	public boolean isSocks() {
		return connectionType.equals(ConnectionType.SOCKS);
	}

	public boolean isDirect() {
		return connectionType.equals(ConnectionType.DIRECT);
	}

	public boolean isAutoConfig() {
		return connectionType.equals(ConnectionType.AUTO_CONFIG);
	}

	/**
	 * Brackets the path with slashes, e.g. "a/b" becomes "/a/b/"; null gives "/" and "/" stays
	 * "/".
	 */
	public String normalizePath(String path) {
		StringBuffer pathBuf = new StringBuffer("");
		if (path == null) {
			pathBuf.append("/");
		} else {
			if (!path.startsWith("/"))
				pathBuf.append("/");
			pathBuf.append(path);
			if (!path.endsWith("/"))
				pathBuf.append("/");
		}
		return pathBuf.toString();
	}

	/**
	 * Dump this object as a string
	 * @return String
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("");
		buf.append(super.toString() + "\r\n");
		buf.append("-- Connection_Type: "
				+ ConnectionType.describe(connectionType) + "\r\n");
		buf.append("-- Host: " + host + "\r\n");
		buf.append("-- Connect_Timeout: " + connectTimeout + "\r\n");
		if (socketOptions != null) {
			// Socket option lines get no line break after each entry, unlike the other lines.
			for (int i = 0; i < socketOptions.length; i++)
				buf.append("-- Socket_Option_List[" + i + "]: "
						+ socketOptions[i].toString());
		} else {
			buf.append("-- Socket_Option_List: null\r\n");
		}
		return buf.toString();
	}

	// Construction From Another Object
	// --------------------------------
	TunnelBase(TunnelBase another) {
		connectionType = another.connectionType;
		host = another.host;
		connectTimeout = another.connectTimeout;
		socketOptions = another.socketOptions;
	}

	TunnelBase(ConnectionType connType, URL host, long timeOut,
			TunnelOptionSetting[] sockOpts) {
		connectionType = connType;
		this.host = host;
		connectTimeout = timeOut;
		socketOptions = sockOpts;
	}

	/**
	 * Describes the type of connection
	 */
	ConnectionType connectionType;
	/**
	 * URL of proxy or server to connect to.
	 */
	URL host;
	/**
	 * Connection timeout value.
	 */
	long connectTimeout;
	/**
	 * A list of TunnelOptionSetting objects defining the properties and behavior
	 * of the connection.
	 */
	TunnelOptionSetting[] socketOptions;
}
