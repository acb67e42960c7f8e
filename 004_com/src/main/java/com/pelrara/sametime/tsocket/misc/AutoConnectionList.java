package com.pelrara.sametime.tsocket.misc;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.tsocket.ConnectionStatus;
import com.pelrara.sametime.tsocket.DirectConnection;
import com.pelrara.sametime.tsocket.HttpHybridConnection;
import com.pelrara.sametime.tsocket.TLSConnection;
import com.pelrara.sametime.tsocket.TunnelConnection;
import com.pelrara.sametime.util.STReverseProxyUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
* The AutoConnectionList creates a list of TunnelConnection objects representing
* the default connection order. The order depends on the connection hint, the
* configured hosts and the presence of a reverse proxy.
*/
public class AutoConnectionList
{
    // diagnostics
    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("AutoConnectionList");

    // connection order properties : 'true' is on, and 'false' is off
    private static final boolean DIRECT_ENABLED = true;
    private static final boolean HYBRID_ENABLED = true;
    private static final boolean POLL_ENABLED = false;

    // TCP information
    private String tcpHost = null;
    /**
     * A null host or a port of 0 means this transport is not configured and is left out of the
     * list.
     */
    private int tcpPort = 0;
    private long tcpTimeout = 0;
    private int tcpOptions = 0;

    // TLS information
    private String tlsHost = null;
    private int tlsPort = 0;
    private long tlsTimeout = 0;
    private int tlsOptions = 0;

    // HTTP information
    private String httpHost = null;
    private int httpPort = 0;
    private long httpTimeout = 0;
    private int httpOptions = 0;
    private int httpAuthDelay = 0;
    private String httpCBR = null;

    // applet information
    private Object applet = null;
    /**
     * Copied in setHttp. That same copy is then handed to every hybrid connection built from it.
     */
    private byte[] accessToken = null;
    private String alias = null;

    // reverse proxy utility
    private STReverseProxyUtil rpUtil = null;

    // status service used for connection reports
    private StatusService statusService = null;

    /**
    * Default constructor
    */
    public AutoConnectionList()
    {
        this(null);
    }

    /**
    * Constructor with a status service.
    *
    * @param statusService the status service for reporting connection status.
    */
    public AutoConnectionList(StatusService statusService)
    {
        // May be null. It is passed as-is to every ConnectionStatus report.
        this.statusService = statusService;
    }

    /**
    * Sets the direct connection information.
    *
    * @param tcpHost the TCP host for connection.
    * @param tcpPort the TCP port for connection.
    * @param tcpTimeout the timeout for this TCP connection.
    * @param tcpOptions the options for this TCP connection.
    */
    public void setDirect(String tcpHost, int tcpPort, long tcpTimeout, int tcpOptions)
    {
        this.tcpHost = tcpHost;
        this.tcpPort = tcpPort;
        this.tcpTimeout = tcpTimeout;
        this.tcpOptions = tcpOptions;
    }

    /**
    * Sets the direct connection information over TLS.
    *
    * @param tlsHost the TLS host for connection.
    * @param tlsPort the TLS port for connection.
    * @param tlsTimeout the timeout for this TLS connection.
    * @param tlsOptions the options for this TLS connection.
    */
    public void setDirectTLS(String tlsHost, int tlsPort, long tlsTimeout, int tlsOptions)
    {
        this.tlsHost = tlsHost;
        this.tlsPort = tlsPort;
        this.tlsTimeout = tlsTimeout;
        this.tlsOptions = tlsOptions;
    }

    /**
    * Sets the HTTP connection information.
    *
    * @param httpHost the HTTP host for connection.
    * @param httpPort the HTTP port for connection.
    * @param httpTimeout the timeout for this HTTP connection.
    * @param httpOptions the options for this HTTP connection.
    * @param accessToken the access token, copied if not null.
    * @param httpAuthDelay the initial authorizing connection delay.
    * @param httpCBR the resource path used in the HTTP URLs.
    */
    public void setHttp(String httpHost, int httpPort, long httpTimeout,
        int httpOptions, byte[] accessToken, int httpAuthDelay, String httpCBR)
    {
        this.httpHost = httpHost;
        this.httpPort = httpPort;
        this.httpTimeout = httpTimeout;
        this.httpOptions = httpOptions;
        this.httpAuthDelay = httpAuthDelay;
        this.httpCBR = httpCBR;

        // A null token leaves any token set by an earlier call in place.
        if (accessToken != null)
        {
            this.accessToken = new byte[accessToken.length];
            System.arraycopy(accessToken, 0, this.accessToken, 0, this.accessToken.length);
        }
    }

    /**
    * Set the properties for support of reverse proxy (optional information).
    * The reverse proxy information includes the current applet reference
    * and the server alias used to create the server URL from the codebase.
    *
    * @param applet a reference to the current applet or <P>null<P>.
    * @param alias the server alias used to create the reverse proxy URL.
    */
    public void setReverseProxy(Object applet, String alias)
    {
        // The applet is read only when the reverse proxy utility is first created. A call made
        // after that does not change the utility.
        this.applet = applet;
        this.alias = alias;
    }

    /**
    * Creates an array of TunnelConnection objects pre-initialized with
    * configuration information, using connection hint 0.
    *
    * @return an array of TunnelConnections which the TunnelSocket will try
    * in order to create a connection to the server.
    * @see TunnelSocket#open
    * @see TunnelConnection
    * @see DirectConnection
    * @see HttpHybridConnection
    */
    public TunnelConnection[] getConnectionList()
    {
        return getConnectionList(0);
    }

    /**
    * Creates an array of TunnelConnection objects pre-initialized with
    * configuration information. The order is: TLS, direct (and direct via
    * reverse proxy), then HTTP hybrid (via reverse proxy first).
    * <BR><BR>
    * A connection hint of 0 allows direct and hybrid connections, a hint of
    * 1 skips direct connections, and any other hint skips both.
    *
    * @param connectionHint a hint used to determine the best connection order.
    * @return an array of TunnelConnections which the TunnelSocket will try
    * in order to create a connection to the server.
    * @see TunnelSocket#open
    * @see TunnelConnection
    * @see DirectConnection
    * @see HttpHybridConnection
    */
    public TunnelConnection[] getConnectionList(int connectionHint)
    {
        List list = new ArrayList();
        TunnelConnection connection = null; // to limit repetitive code
        // Starts false, so the direct check below depends on the hint alone. The hybrid check
        // passes if direct was added or the hint is 0 or 1. Hint 2 therefore adds neither.
        boolean directAdded = false; // true if direct is in the list

        diagnostics.traceOutput("getConnectionList: connection hint is '" +
            connectionHint + "'");

        // try to create URL from the supplied codebase

        URL url = createCodebaseUrl();

        // determine if reverse proxy is in presence of communication path

        if ((url != null) && (httpCBR != null))
        {
            // create server URL from reverse proxy codebase components

            try
            {
                // The codebase path and httpCBR are joined with no separator added: path "/st/"
                // and httpCBR "tunnel" give "/st/tunnel". When httpCBR is null, the codebase URL
                // is used unchanged below.
                url = new URL(url.getProtocol(), url.getHost(), url.getPort(),
                    url.getPath() + httpCBR);

                diagnostics.traceOutput("getConnectionList: server URL via " +
                    "reverse proxy: " + url);
            }
            catch (MalformedURLException e)
            {
                // A null URL removes every reverse proxy entry below.
                url = null;

                diagnostics.traceOutput("getConnectionList: error creating " +
                    "server URL via reverse proxy");

                diagnostics.exceptionOutput("getConnectionList: EXCEPTION: " + e, e);
            }
        }

        // add connection in prefered order

        if ((tlsHost != null) && (tlsPort != 0))
        {
            // TLS goes first and ignores the connection hint.
            connection = new TLSConnection(tlsHost, tlsPort, tlsTimeout, tlsOptions);
            list.add(connection);
        }

        if ((tcpHost != null) && (tcpPort != 0))
        {
            if ((directAdded == false) && (connectionHint != 0))
            {
                diagnostics.traceOutput("getConnectionList: direct connection skipped");

                ConnectionStatus.connectionSkip(statusService, 0,
                    tcpHost + ":" + tcpPort);
            }
            else
            {
                // try direct connection.

                directAdded = true;

                diagnostics.traceOutput("getConnectionList: add TCP direct connection");

                connection = new DirectConnection(tcpHost, tcpPort, tcpTimeout, tcpOptions);
                list.add(connection);

                // The entries through the proxy are added only after the plain direct one, and
                // only when the utility allows direct tries.
                if ((url != null) && getReverseProxyUtil().getTryDirect())
                {
                    // try direct connection via reverse proxy.
                    // try TLS for secure URLs, and direct connection for other protocols.

                    diagnostics.traceOutput("getConnectionList: add TCP direct connection via reverse proxy");

                    // Through the proxy, https uses TLS to the proxy host on the configured TCP
                    // port. Other schemes use the proxy URL's own port.
                    if (url.getProtocol().equalsIgnoreCase("https"))
                    {
                        connection = new TLSConnection(url.getHost(), tcpPort, tcpTimeout, tcpOptions);
                        list.add(connection);
                    }
                    else
                    {
                        connection = new DirectConnection(url.getHost(), url.getPort(), tcpTimeout, tcpOptions);
                        list.add(connection);
                    }
                }
            }
        }

        if ((httpHost != null) && (httpPort != 0))
        {
            if ((directAdded == false) && (connectionHint != 0) && (connectionHint != 1))
            {
                diagnostics.traceOutput("getConnectionList: hybrid connection skipped");

                ConnectionStatus.connectionSkip(statusService, 1,
                    httpHost + ":" + httpPort);
            }
            else
            {
                // try hybrid connection.


                // The proxy entry is tried before the HTTP host entry, and both share the same
                // token array.
                if (url != null)
                {
                    diagnostics.traceOutput("getConnectionList: add HTTP hybrid connection via reverse proxy");

                    connection = new HttpHybridConnection(url, httpTimeout, httpAuthDelay,
                        accessToken, httpOptions);

                    list.add(connection);
                }

                // add hybrid connection to the HTTP host.

                try
                {
                    diagnostics.traceOutput("getConnectionList: add HTTP hybrid connection");

                    connection = new HttpHybridConnection(new URL("http", httpHost, httpPort, (httpCBR != null) ? httpCBR : ""),
                                                          httpTimeout, httpAuthDelay, accessToken, httpOptions);
                    list.add(connection);
                }
                catch (MalformedURLException e)
                {
                    // A malformed URL drops only this entry; earlier entries stay.
                    diagnostics.exceptionOutput("getConnectionList: EXCEPTION: " + e, e);
                }
            }

            // Logged whenever an HTTP host is configured, even when hybrid was skipped.
            diagnostics.traceOutput("getConnectionList: HTTP poll connections are disabled!");
        }

        // create and array of tunnel connections

        TunnelConnection[] tunnelArray = new TunnelConnection[list.size()];
        // The array order is the order TunnelSocket.open tries the entries. An empty array makes
        // open return null.
        list.toArray(tunnelArray);

        // report tunnel connection status
        for (int i = 0; i < tunnelArray.length; i += 1)
        {
            // report connection options
            ConnectionStatus.connectionOption(statusService, tunnelArray[i]);
        }

        return tunnelArray;
    }

    // ---------------------------- Reverse Proxy ----------------------------

    /**
    * Returns a reverse proxy utility based on the current applet reference,
    * creating it on first use.
    *
    * @return a reverse proxy utility.
    */
    private STReverseProxyUtil getReverseProxyUtil()
    {
        // Created once and cached, so the applet set at that moment is used from then on.
        if (rpUtil == null)
        {
            rpUtil = new STReverseProxyUtil(applet);
        }

        return rpUtil;
    }

    /**
    * Create the URL to the reverse proxy by parsing the codebase. If this
    * method fails to create the URL, it returns null.
    *
    * @return the URL to the reverse proxy with the exchange mapping parsed
    * from the codebase.
    */
    protected URL createCodebaseUrl()
    {
        // create reverse proxy URL from codebase

        URL url = null;

        // A null, empty or whitespace-only alias disables the reverse proxy and yields null.
        if ((alias != null) && (alias.trim().length() != 0))
        {
            try
            {
                diagnostics.traceOutput("createCodebaseUrl: server alias '" + alias + "'");

                // A URL is built only when the proxy is sensed and detection is enabled. Every
                // other combination returns null.
                if (!getReverseProxyUtil().proxySensed() && getReverseProxyUtil().getDetectProxy())
                {
                    // support reverse proxy detection, but not available.

                    diagnostics.traceOutput("createCodebaseUrl: reverse proxy support " +
                        "enabled and NOT detected");
                }
                else if (getReverseProxyUtil().proxySensed() && !getReverseProxyUtil().getDetectProxy())
                {
                    diagnostics.traceOutput("createCodebaseUrl: reverse proxy support " +
                        "disabled and detected");
                }
                else if (getReverseProxyUtil().proxySensed() && getReverseProxyUtil().getDetectProxy())
                {
                    // support reverse proxy detection, and its available.

                    diagnostics.traceOutput("createCodebaseUrl: reverse proxy support " +
                        "enabled and detected");

                    // load the codebase and the host information.
                    url = getReverseProxyUtil().createHostUrlFromCodebase(alias);

                    if (url == null)
                    {
                        diagnostics.traceOutput("createCodebaseUrl: failed to create " +
                            "reverse proxy codebase URL for alias '" + alias + "'");
                    }
                    else
                    {
                        diagnostics.traceOutput("createCodebaseUrl: reverse proxy codebase " + url.toExternalForm());
                    }
                }
                else // (!detectProxy && !proxySensed)
                {
                    diagnostics.traceOutput("createCodebaseUrl: reverse proxy support " +
                        "disabled and NOT detected");
                }
            }
            catch (Exception e)
            {
                // Any failure is logged and null is returned, which leaves the reverse proxy
                // entries out.
                diagnostics.exceptionOutput(e.getMessage(), e);
            }
        }
        else
        {
            diagnostics.traceOutput("createCodebaseUrl: server alias not configured");
        }

        return url;
    }
}
