/*
 * ChannelException subtype for connection configuration errors; both constructors pass straight to
 * the superclass.
 */
package com.pelrara.sametime.auth;

import com.pelrara.sametime.util.ChannelException;

public class ConnectionConfigException extends ChannelException {
	public ConnectionConfigException(String description) {
		super(description);
	}
	public ConnectionConfigException() {
		super();
	}
}
