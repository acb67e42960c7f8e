/*
 * Carries the connection details for a polling tunnel. TunnelBase holds the URL, timeout and
 * options under type HTTP_POLL. This class adds a token padded or truncated to 16 bytes, plus
 * buffer size, authentication delay and maximum slave socket life.
 */
package com.pelrara.sametime.tunnelsocket;

import java.net.URL;

/**
 * This class encapsulates the information required to connect a tunnel.
 */

public class ConnectionSpec extends TunnelBase {
	public byte[] token = null;

	// Copies the token into a zero-padded 16 byte block, truncating longer tokens
	private void normalizeToken() {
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
	 * These fields are public, so they can be changed after construction. Assigning token directly
	 * skips normalization.
	 */
	public int bufferSize = 0;

	public int authDelay = 0;

	public long maxSlaveSocketLife = 0;

	public ConnectionSpec(ConnectionSpec c) {
		super(c);
		// The source's token array is shared rather than copied, so a change to it shows through
		// both objects.
		this.token = c.token;
		this.bufferSize = c.bufferSize;
		this.authDelay = c.authDelay;
		this.maxSlaveSocketLife = c.maxSlaveSocketLife;
	}

	public ConnectionSpec(URL url, long connectTimeout, TunnelOptionSetting[] options, byte[] token, int bufferSize, int authDelay,
			long maxSlaveSocketLife) {
		super(ConnectionType.HTTP_POLL, url, connectTimeout, options);
		this.token = token;
		this.bufferSize = bufferSize;
		this.authDelay = authDelay;
		this.maxSlaveSocketLife = maxSlaveSocketLife;
		normalizeToken();
	}

}
