/*
 * Signals a call made in the wrong state, such as connect() outside IDLE.
 */
package com.pelrara.sametime.tunnelsocket;

public class InvalidStateException extends TunnelSocketError {
    InvalidStateException(String title) {
        super(title);
    }

    InvalidStateException() {
    }
}
