/*
 * Holds the settings for an HTTP tunnel connection. TunnelBase keeps the URL, connect timeout and
 * options, and this class adds proxy, token, authentication delay, buffer size and maximum slave
 * socket life. Both full constructors normalize the token to exactly 16 bytes. The copy
 * constructor shares the source's token array and proxy reference instead of copying them.
 */
package com.pelrara.sametime.tunnelsocket;

import java.io.Serializable;
import java.net.URL;

public class ConnectionConfig extends TunnelBase implements Serializable {

	long maxSlaveSocketLife;

	int bufferSize;

	int authDelay;

	byte[] token;

	URL proxy;

	public ConnectionConfig(ConnectionConfig c) {
		super(c);
		this.proxy = c.proxy;
		this.token = c.token;
		this.authDelay = c.authDelay;
		this.bufferSize = c.bufferSize;
		this.maxSlaveSocketLife = c.maxSlaveSocketLife;
	}

	public ConnectionConfig(URL url, URL proxy, long connectTimeout, TunnelOptionSetting[] options, byte[] token, int authDelay,
			int bufferSize, long maxSlaveSocketLife) {

		super(ConnectionType.HTTP, url, connectTimeout, options);
		this.proxy = proxy;
		this.token = token;
		this.authDelay = authDelay;
		this.bufferSize = bufferSize;
		this.maxSlaveSocketLife = maxSlaveSocketLife;
		// normalizeToken runs after token is assigned, so it works on the caller's array. A null
		// token becomes 16 zero bytes.
		normalizeToken();
	}

	/**
	 * Uses the tunnel host as the proxy.
	 */
	public ConnectionConfig(URL url, long connectTimeout, TunnelOptionSetting[] options, byte[] token, int authDelay, int bufferSize,
			long maxSlaveSocketLife) {
		super(ConnectionType.HTTP, url, connectTimeout, options);
		// host is read only after the TunnelBase constructor has run, so the proxy is whatever
		// that constructor stored there.
		this.proxy = super.host;
		this.token = token;
		this.authDelay = authDelay;
		this.bufferSize = bufferSize;
		this.maxSlaveSocketLife = maxSlaveSocketLife;
		normalizeToken();
	}

	// Copies the token into a zero-padded 16 byte block, truncating longer tokens
	private void normalizeToken() {
		// A 5-byte token gives its 5 bytes followed by 11 zeros. A 20-byte token keeps only bytes
		// 0 to 15.
		byte stor[] = new byte[16];
		int size = 0;

		for (int i = 0; i < 16; i++)
			stor[i] = 0;

		if (null != token) {
			size = token.length;
			if (size > 16) {
				size = 16;
			}

			for (int i = 0; i < size; i++)
				stor[i] = token[i];

		}

		token = stor;
	}

	/**
	 * @return the base description followed by proxy, token, authentication
	 *         delay, buffer size and maximum slave socket life
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		sb.append("-- Proxy: " + proxy + "\r\n");
		// Concatenating the array prints its identity string, not the token bytes.
		sb.append("-- Token: " + token + "\r\n");
		sb.append("-- Authentication_Delay: " + authDelay + "\r\n");
		sb.append("-- Buffer_Size: " + bufferSize + "\r\n");
		sb.append("-- Max_Slave_Socket_Life: " + maxSlaveSocketLife + "\r\n");
		return sb.toString();
	}

}
