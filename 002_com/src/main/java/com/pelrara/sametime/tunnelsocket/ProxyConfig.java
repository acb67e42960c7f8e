/*
 * Holds the connection settings from TunnelBase with the SOCKS type fixed, plus an optional proxy
 * URL.
 */
package com.pelrara.sametime.tunnelsocket;

import java.io.Serializable;
import java.net.URL;

public class ProxyConfig extends TunnelBase implements Serializable {
    URL proxyUrl;

    public ProxyConfig(ProxyConfig as) {
        super(as);
        proxyUrl = as.proxyUrl;
    }

    /**
     * Standard 'toString' method.
     */

    public String toString() {
        StringBuffer result = new StringBuffer(super.toString());
        result.append("-- Proxy: " + proxyUrl + "\r\n");
        return result.toString();
    }

    public ProxyConfig(URL hostID, URL proxy, long connectTimeout, TunnelOptionSetting options[]) {
        super(ConnectionType.SOCKS, hostID, connectTimeout, options);
        proxyUrl = proxy;
    }

    public ProxyConfig(URL hostID, long connectTimeout, TunnelOptionSetting options[]) {
        super(ConnectionType.SOCKS, hostID, connectTimeout, options);
        // A null proxy makes TunnelSocketImpl.connect() leave the JVM's SOCKS proxy settings
        // unchanged.
        proxyUrl = null;
    }
}
