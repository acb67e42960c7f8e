/*
 * A TunnelSocketError failure type with an optional message; its constructors are package-private.
 */
package com.pelrara.sametime.tunnelsocket;

public class TunnelFailureException extends TunnelSocketError {
    TunnelFailureException(String title) {
        super(title);
    }

    TunnelFailureException() {
    }
}
