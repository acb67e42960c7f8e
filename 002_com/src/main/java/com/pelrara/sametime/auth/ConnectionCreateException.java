/*
 * Thrown by ConnectionFactory when building a connection fails with anything other than
 * ConnectionException.
 */
package com.pelrara.sametime.auth;

import com.pelrara.sametime.util.ChannelException;

public class ConnectionCreateException extends ChannelException {
	public ConnectionCreateException(String description) {
		super(description);
	}
	public ConnectionCreateException() {
		super();
	}

}
