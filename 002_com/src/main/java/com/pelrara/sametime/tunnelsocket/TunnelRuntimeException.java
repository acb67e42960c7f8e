/*
 * Tunnel error that only this package can construct, with or without a message.
 */
package com.pelrara.sametime.tunnelsocket;

public class TunnelRuntimeException extends TunnelSocketError {
	TunnelRuntimeException(String msg) {
		super(msg);
	}

	TunnelRuntimeException() {
	}
}
