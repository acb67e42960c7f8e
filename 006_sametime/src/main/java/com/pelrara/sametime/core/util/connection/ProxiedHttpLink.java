/*
 * Opens each HttpChannel connection as an HttpTunnelConnection through the given proxy. Input and
 * output are enabled, caching is off and the content type is octet-stream. No tunnel factory is
 * passed, and the other constructor arguments go to the superclass unchanged.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

// Referenced classes of package com.pelrara.sametime.core.util.connection:
//            HttpChannel, HttpTunnelConnection

class ProxiedHttpLink extends HttpChannel
{

    private String proxyHost;
    private int proxyPort;

    protected ProxiedHttpLink(String s, int i, URL url, byte abyte0[], String s1, int j)
    {
        super(s, i, url, abyte0);
        proxyHost = null;
        proxyHost = s1;
        proxyPort = j;
    }

    protected URLConnection openConnection(URL url)
        throws IOException
    {
        // Each call creates a new tunnel, and each tunnel carries a single request and reply.
        URLConnection urlconnection = new HttpTunnelConnection(url, proxyHost, proxyPort, null);
        urlconnection.setAllowUserInteraction(true);
        urlconnection.setDoOutput(true);
        urlconnection.setDoInput(true);
        urlconnection.setUseCaches(false);
        urlconnection.setRequestProperty("Pragma", "No-Cache");
        urlconnection.setRequestProperty("Content-Type", "Application/Octet-Stream");
        return urlconnection;
    }
}
