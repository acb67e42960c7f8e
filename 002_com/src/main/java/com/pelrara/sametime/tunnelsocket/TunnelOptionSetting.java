/*
 * Wraps one TunnelOption so that configurations can carry arrays of option settings; the
 * is-methods test which constant is held, and toString adds the option's name.
 */
package com.pelrara.sametime.tunnelsocket;

import java.io.Serializable;

/**
 * Implementation of a TunnelOption type and the settings associated.
 */

public class TunnelOptionSetting implements Serializable {
    TunnelOption option;

    public TunnelOptionSetting(TunnelOptionSetting as) {
        option = as.option;
    }

    public TunnelOptionSetting(TunnelOption opName) {
        option = opName;
    }

    public boolean isKeepAlives() {
        // TunnelOption does not override equals, so this is an identity test; readResolve keeps it
        // valid after deserialization. A null option throws NullPointerException.
        return option.equals(TunnelOption.KEEP_ALIVES);
    }

    public boolean isHttpTunnelingDisabled() {
        return option.equals(TunnelOption.HTTP_TUNNELING_DISABLED);
    }

    public boolean isNetscapeBlockingRead() {
        return option.equals(TunnelOption.NETSCAPE_BLOCKING_READ);
    }

    public boolean isPacketIo() {
        return option.equals(TunnelOption.PACKET_IO);
    }

    /**
     * Standard 'toString' method.
     */

    public String toString() {
        StringBuffer result = new StringBuffer("");

        result.append(super.toString() + "\r\n");
        result.append("--- Option_Type: " + TunnelOption.nameOf(option) + "\r\n");

        return result.toString();
    }
}
