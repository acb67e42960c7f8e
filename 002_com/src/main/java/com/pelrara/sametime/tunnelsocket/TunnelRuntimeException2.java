/*
 * Unchecked exception for tunnel code, with an optional message.
 */
package com.pelrara.sametime.tunnelsocket;

public class TunnelRuntimeException2 extends RuntimeException {
    TunnelRuntimeException2(String title) {
        super(title);
    }

    TunnelRuntimeException2() {
    }
}
