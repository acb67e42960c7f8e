/*
 * Performs the handshake of an HTTP channel. It points an HttpTunnelConnection at the
 * /communityCBR/ path, going through the configured proxy, and opens its input. It then reads a
 * token from the reply into the base class's token field. The other reply fields are read and
 * discarded, so the stream is left just past them.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

// Referenced classes of package com.pelrara.sametime.core.util.connection:
//            HttpConnectionChannel, HttpTunnelConnection

class HandshakeHttpLink extends HttpConnectionChannel
{

    private String proxyHost;
    private int proxyPort;

    protected HandshakeHttpLink(String s, int i, URL url, Connection connection1, String s1, int j)
        throws IOException
    {
        super(s, i, url, connection1);
        proxyHost = null;
        proxyHost = s1;
        proxyPort = j;
    }

    protected void handshake()
        throws IOException
    {
        URL url = null;
        if(serverUrl == null)
            url = new URL("http", host, super.port, "/communityCBR/");
        else
            url = new URL(serverUrl.toString() + "/communityCBR/");
        URLConnection urlconnection = new HttpTunnelConnection(url, proxyHost, proxyPort, tunnelFactory);
        urlconnection.setAllowUserInteraction(true);
        urlconnection.setDoOutput(true);
        urlconnection.setDoInput(true);
        urlconnection.setUseCaches(false);
        urlconnection.setRequestProperty("Pragma", "No-Cache");
        urlconnection.setRequestProperty("Content-Type", "Application/Octet-Stream");
        input = openInput(urlconnection);
        // Reply: one byte, a length-prefixed token, then an int and a short
        DataInputStream datainputstream = new DataInputStream(input);
        datainputstream.readByte();
        // The length is a signed short, so only 0 to 32767 bytes can be described; readFully
        // blocks until the token is complete or throws EOFException.
        super.token = new byte[datainputstream.readShort()];
        datainputstream.readFully(super.token);
        datainputstream.readInt();
        datainputstream.readShort();
    }
}
