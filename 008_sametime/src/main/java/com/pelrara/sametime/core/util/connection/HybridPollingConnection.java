package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.net.URL;

/**
 * Hybrid HTTP polling against the server URL, directly or through an HTTP proxy. A
 * HybridPollingSender carries the outgoing data and polls the server, and a HybridReader reads
 * what the polls return.
 */
public class HybridPollingConnection extends Connection
{
    private URL     m_hostUrl;
    private boolean m_wnet;
    private String  m_proxyServer;
    private short   m_proxyPort;
    private boolean m_useSystemProxySettings;
    private String  m_proxyUserName;
    private String  m_proxyPass;
    private boolean m_popupAuthDialog;

    /**
     * @param hostUrl                URL of the server
     * @param wnet                   whether the Windows network library carries the requests
     * @param proxyServer            HTTP proxy host, or null
     * @param proxyPort              HTTP proxy port
     * @param useSystemProxySettings whether the proxy settings of the system are used
     * @param proxyUserName          user name for the proxy, or null
     * @param proxyPass              password for the proxy, or null
     * @param popupAuthDialog        whether the user may be asked for proxy credentials
     * @param timeout                connection timeout in milliseconds
     */
    public HybridPollingConnection(URL hostUrl, boolean wnet, String proxyServer, short proxyPort,
                                   boolean useSystemProxySettings, String proxyUserName,
                                   String proxyPass, boolean popupAuthDialog, long timeout)
    {
        // Connection keeps the timeout, in milliseconds.
        super(timeout);
        m_hostUrl = hostUrl;
        m_wnet = wnet;
        m_proxyServer = proxyServer;
        m_proxyPort = proxyPort;
        m_useSystemProxySettings = useSystemProxySettings;
        m_proxyUserName = proxyUserName;
        m_proxyPass = proxyPass;
        m_popupAuthDialog = popupAuthDialog;
    }

    protected void initializeConnection(String host, ConnectionInitializer initializer)
        throws IOException
    {
        // The URL names the server, so the sender gets no host and port of its own.
        HybridPollingSender sender = new HybridPollingSender(null, (short) 0, m_hostUrl, m_wnet,
            "https".equalsIgnoreCase(m_hostUrl.getProtocol()), m_proxyServer, m_proxyPort,
            m_useSystemProxySettings, m_proxyUserName, m_proxyPass, m_popupAuthDialog);
        // The reader wraps the sender and is started before it, so it already runs when the sender
        // starts.
        m_receiver = new HybridReader(sender, this);
        m_receiver.startReceiver();
        // The sender is stored and started only after the reader exists.
        m_sender = sender;
        m_sender.startSender();
    }

    public ConnectionInfo getConnectionInfo()
    {
        // URL.getPort is -1 when the URL names no port.
        return new ConnectionInfo(ConnectionInfo.CONNECTION_TYPE_HYBRID_POLLING, m_hostUrl.getPort(),
                                  m_proxyServer, m_proxyPort, m_proxyUserName, m_proxyPass, false,
                                  m_hostUrl.getHost(), m_hostUrl, ConnectionInfo.HTTP_CONNECTION);
    }
}
