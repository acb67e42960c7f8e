/*
 * Auto-configuration tunnel settings that also serve as a factory for more specific
 * configurations. Besides the inherited host, timeout and options, they hold an HTTP host and
 * port, a token, timing and buffer values, an optional base URL and a PACService. Each create
 * method copies these shared values into a new ConnectionSpec, ConnectionConfig, DirectTunnel or
 * ProxyConfig, and returns null when the URL it needs is absent.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.util.pac.PACService;

import java.io.Serializable;
import java.net.URL;

public class ProxyTunnel extends TunnelBase implements Serializable {
	/**
	 * Accepts any protocol that begins with http, so an https base URL qualifies here;
	 * createHttpPollTunnel accepts only exactly http.
	 */
	ConnectionSpec createHttpTunnel() {
		ConnectionSpec result = null;
		if (baseUrl != null && baseUrl.getProtocol().startsWith("http")) {
			result = new ConnectionSpec(baseUrl, httpPort, socketOptions,
					token, authenticationDelay, bufferSize, maxSlaveSocketLife);
		}
		return result;
	}

	ConnectionConfig createHttpPollTunnel() {
		ConnectionConfig result = null;
		if (baseUrl != null && baseUrl.getProtocol().equals("http")) {
			result = new ConnectionConfig(baseUrl, httpPort, socketOptions,
					token, authenticationDelay, bufferSize, maxSlaveSocketLife);
		}
		return result;
	}

	DirectTunnel createBaseDirectTunnel() {
		DirectTunnel result = null;
		try {
			if (baseUrl != null) {
				result = new DirectTunnel(new URL("http", baseUrl.getHost(),
						host.getPort(), "/"), connectTimeout, socketOptions);
			}
		} catch (Exception e) {
		}
		return result;
	}

	ConnectionSpec createHttpHostTunnel() {
		if (httpHost == null) {
			return null;
		}
		return new ConnectionSpec(httpHost, httpPort, socketOptions, token,
				authenticationDelay, bufferSize, maxSlaveSocketLife);
	}

	ConnectionConfig createHttpHostPollTunnel() {
		if (httpHost == null) {
			return null;
		}
		return new ConnectionConfig(httpHost, httpPort, socketOptions, token,
				authenticationDelay, bufferSize, maxSlaveSocketLife);
	}

	/**
	 * Returns null unless both the configured HTTP host and the given one are present.
	 */
	ConnectionConfig createHttpPollTunnelTo(URL anotherHttpHost) {
		if (httpHost == null || anotherHttpHost == null) {
			return null;
		}
		return new ConnectionConfig(httpHost, anotherHttpHost, httpPort,
				socketOptions, token, authenticationDelay, bufferSize,
				maxSlaveSocketLife);
	}

	ProxyConfig createPacTunnelTo(URL anotherAutoUrl) {
		if (host == null || anotherAutoUrl == null) {
			return null;
		}
		return new ProxyConfig(host, anotherAutoUrl, connectTimeout,
				socketOptions);
	}

	ProxyConfig createPacTunnel() {
		if (host == null) {
			return null;
		}
		return new ProxyConfig(host, connectTimeout, socketOptions);
	}

	DirectTunnel createDirectTunnel() {
		if (host == null) {
			return null;
		}
		return new DirectTunnel(host, connectTimeout, socketOptions);
	}

	public void setDirectToBase(boolean isDirectToBase) {
		synchronized (this) {
			directToBase = isDirectToBase;
		}
		return;
	}

	public boolean isDirectToBase() {
		return directToBase;
	}

	/**
	 * A malformed string leaves the previous base URL in place.
	 */
	public void setBaseUrl(String base) {
		try {
			baseUrl = new URL(base);
		} catch (Exception e) {
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString());
		buf.append("-- Pacfile Support Object: " + pacService + "\r\n");
		buf.append("-- HTTP Host: " + httpHost + "\r\n");
		buf.append("-- HTTP_Connect_Timeout: " + connectTimeout + "\r\n");
		buf.append("-- Token: " + token + "\r\n");
		buf.append("-- Authentication_Delay: " + authenticationDelay + "\r\n");
		buf.append("-- Buffer_Size: " + bufferSize + "\r\n");
		buf.append("-- Max_Slave_Socket_Life: " + maxSlaveSocketLife + "\r\n");
		buf.append("-- Base URL: "
				+ (baseUrl != null ? baseUrl.toExternalForm() : null) + "\r\n");
		buf.append("-- Direct to Base URL: "
				+ (directToBase ? "true" : "false") + "\r\n");
		return buf.toString();
	}

	private boolean directToBase = false;

	private URL baseUrl = null;

	/**
	 * directToBase is reset and baseUrl is not carried over. The token array and the inherited
	 * option array are shared by reference.
	 */
	public ProxyTunnel(ProxyTunnel another) {
		super(another);
		directToBase = false;
		pacService = another.pacService;
		httpHost = another.httpHost;
		httpPort = another.httpPort;
		token = another.token;
		authenticationDelay = another.authenticationDelay;
		bufferSize = another.bufferSize;
		maxSlaveSocketLife = another.maxSlaveSocketLife;
	}

	public ProxyTunnel(PACService pacServ, URL url, URL host, int timeout,
			int port, TunnelOptionSetting[] sockOpts, byte[] byteArray,
			int authDelay, int bufSize, long _maxSlaveSocketLife) {
		super(ConnectionType.AUTO_CONFIG, url, timeout, sockOpts);
		directToBase = false;
		pacService = pacServ;
		httpHost = host;
		httpPort = port;
		token = byteArray;
		authenticationDelay = authDelay;
		bufferSize = bufSize;
		maxSlaveSocketLife = _maxSlaveSocketLife;
	}

	/**
	 * No HTTP host is set here, and httpPort and maxSlaveSocketLife become -1, so the create
	 * methods that need httpHost return null.
	 */
	public ProxyTunnel(PACService _pacServ, URL _url, int timeout,
			TunnelOptionSetting[] _socketOptions, byte[] _token, int authDelay, int bufSize) {
		super(ConnectionType.AUTO_CONFIG, _url, timeout, _socketOptions);
		directToBase = false;
		pacService = _pacServ;
		httpHost = null;
		httpPort = -1;
		token = _token;
		authenticationDelay = authDelay;
		bufferSize = bufSize;
		maxSlaveSocketLife = -1L;
	}

	long maxSlaveSocketLife;

	int bufferSize;

	int authenticationDelay;

	byte[] token;

	PACService pacService;

	int httpPort;

	URL httpHost;
}
