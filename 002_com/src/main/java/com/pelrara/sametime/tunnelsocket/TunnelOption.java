package com.pelrara.sametime.tunnelsocket;

import java.io.Serializable;

/**
 * Implementation of type for selecting TunnelSocket Options
 */

public class TunnelOption implements Serializable {
    private TunnelOption(int code) {
        this.code = code;
    }

    /** Tells the constants apart in serialized form. */
    private final int code;

    /**
     * Gives back the constant with the same code on deserialization, so that identity tests hold.
     */
    private Object readResolve() {
        TunnelOption[] options = { PACKET_IO, NETSCAPE_BLOCKING_READ, HTTP_TUNNELING_DISABLED, KEEP_ALIVES };
        return options[code];
    }

    /**
     * Gives the display name, which for three options differs from the field name; null or unknown
     * values give "INVALID".
     */
    public static final String nameOf(TunnelOption option) {
        String result;

        if (option == PACKET_IO) {
            result = "PACKET_IO";
        } else if (option == NETSCAPE_BLOCKING_READ) {
            result = "ENABLE_NETSCAPE_BLOCKING_READ";
        } else if (option == HTTP_TUNNELING_DISABLED) {
            result = "DISABLE_HTTP_TUNNELING";
        } else if (option == KEEP_ALIVES) {
            result = "ENABLE_KEEP_ALIVES";
        } else {
            result = "INVALID";
        }

        return result;
    }

    public static final TunnelOption PACKET_IO = new TunnelOption(0);
    public static final TunnelOption NETSCAPE_BLOCKING_READ = new TunnelOption(1);
    public static final TunnelOption HTTP_TUNNELING_DISABLED = new TunnelOption(2);
    public static final TunnelOption KEEP_ALIVES = new TunnelOption(3);
}
