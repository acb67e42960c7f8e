/*
 * Thrown by connect() when a connect thread is already running.
 */
package com.pelrara.sametime.tunnelsocket;

public class ThreadActiveException extends TunnelSocketError {
    ThreadActiveException(String title) {
        super(title);
    }

    ThreadActiveException() {
    }
}
