/*
 * A TunnelSetupException subtype that can be built with or without a message, through
 * package-private constructors.
 */
package com.pelrara.sametime.tunnelsocket;

public class WatchdogException extends TunnelSetupException {
	WatchdogException(String message) {
		super(message);
	}

	WatchdogException() {
	}
}
