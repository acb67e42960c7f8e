/*
 * Thrown by TunnelInputStream's mark() and reset(); it keeps the stream that raised it, with an
 * optional message.
 */
package com.pelrara.sametime.tunnelsocket;

class UnsupportedStreamException extends TunnelSocketError {
    private final TunnelInputStream inp;

    UnsupportedStreamException(TunnelInputStream input, String message) {
        super(message);
        inp = input;
    }

    UnsupportedStreamException(TunnelInputStream input) {
        inp = input;
    }
}
