/*
 * Setup failure that only this package can construct, with or without a message.
 */
package com.pelrara.sametime.tunnelsocket;

public class TunnelSetupException extends TunnelSocketException {
	TunnelSetupException(String msg) {
		super(msg);
	}

	TunnelSetupException() {
	}
}
