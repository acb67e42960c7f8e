/*
 * Raised by AutoConnection.connect and ConnectionFactory when no connection to the host can be
 * made.
 */
package com.pelrara.sametime.auth;

import com.pelrara.sametime.util.ChannelException;

public class ConnectionException extends ChannelException {
	public ConnectionException(String description) {
		super(description);
	}
	public ConnectionException() {
		super();
	}
}
