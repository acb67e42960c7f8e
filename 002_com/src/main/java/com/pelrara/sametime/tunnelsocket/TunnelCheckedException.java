/*
 * Checked exception for tunnel errors, with an optional message.
 */
package com.pelrara.sametime.tunnelsocket;

public class TunnelCheckedException extends Exception {
    TunnelCheckedException(String title) {
        super(title);
    }

    public TunnelCheckedException() {
    }
}
