/*
 * ChannelException subtype for protocol errors, named in the throws clause of
 * ConnectionFactory.createConnection.
 */
package com.pelrara.sametime.auth;

import com.pelrara.sametime.util.ChannelException;

public class ProtocolException extends ChannelException {
	public ProtocolException(String description) {
		super(description);
	}
	
	public ProtocolException() {
		super();
	}
}
