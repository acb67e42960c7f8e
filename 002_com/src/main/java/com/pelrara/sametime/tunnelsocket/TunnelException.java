/*
 * A TunnelSocketError type with an optional message and package-private constructors.
 */
package com.pelrara.sametime.tunnelsocket;

public class TunnelException extends TunnelSocketError {
    TunnelException(String title) {
        super(title);
    }

    TunnelException() {
    }
}
