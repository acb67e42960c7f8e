/*
 * Opens a tunnel socket to a meeting server, possibly through a proxy, and connects it to the
 * packet pipeline of the base connection. connect first normalises timeouts and builds one
 * ProxyTunnel, whose base URL may be switched to a reverse-proxy URL found through the PAC
 * service. It then opens a TunnelSocket and picks keep-alive and timeout values for the connection
 * type the socket reports. Last, it starts an outbound and an inbound packet handler over the
 * socket's streams and starts the base connection. Both handlers share one callback object and
 * this instance, and markStopped shuts down the writer, then the reader, then the socket.
 */
package com.pelrara.sametime.auth;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.tunnelsocket.ConnectionType;
import com.pelrara.sametime.tunnelsocket.ProxyTunnel;
import com.pelrara.sametime.tunnelsocket.TunnelBase;
import com.pelrara.sametime.tunnelsocket.TunnelConfigException;
import com.pelrara.sametime.tunnelsocket.TunnelOption;
import com.pelrara.sametime.tunnelsocket.TunnelOptionSetting;
import com.pelrara.sametime.tunnelsocket.TunnelSetupException;
import com.pelrara.sametime.tunnelsocket.TunnelSocket;
import com.pelrara.sametime.util.STReverseProxyUtil;
import com.pelrara.sametime.util.pac.PACService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

public class AutoConnection extends SametimeConnection {
        /**
         * Created by connect and null until then, so getLocalAddress and markStopped need a
         * connect that got as far as building the socket.
         */
        private TunnelSocket socket = null;
        /**
         * Shared by all instances and set once in the static block below, under the name
         * STConnectionAuto.
         */
        private static Diagnostic log = null;

        static {
                log = Diagnostic.getDiagnostic("STConnectionAuto");
        }

        /**
         * Reports the local end as TunnelSocket gives it; throws NullPointerException if connect
         * never built the socket.
         */
        public InetAddress getLocalAddress() {
                return socket.getLocalAddress();
        }

        /**
         * Each shutdown has its own try, so a failure in one still lets the later steps run;
         * errors from all three are dropped.
         */
        public void markStopped() {
                try {
                        writer.shutdown();
                } catch (Exception e) {
                }
                try {
                        reader.shutdown();
                } catch (Exception e) {

                }

                // The socket is closed only after both handler shutdowns were tried; only
                // IOException is caught here.
                try {
                       socket.close();
                } catch (IOException exc) {

                }
        }

        /**
         * Wrappers over the socket streams, created in connect and handed to the outbound and
         * inbound handlers.
         */
        private DataOutputStream output = null;
        private DataInputStream input = null;


        
        /**
         * Stores the endpoints, then builds the tunnel, socket and handlers; every failure leaves
         * as a ConnectionException whose message prefix names the kind. preferredConnectionType
         * may be null, which ConnectionFactory passes for type codes it does not map.
         */
        public void connect(PACService pacService, AccessToken accessToken,
                String proxyHost, //[0]
                int proxyPort, //[1]
                int connectTimeout, //[2]
                int socketKeepAlive, //[3]
                int socketIdleTimeout, //[4]
                int socketIoTimeout, //[5] 
                String host, //[6]
                int port, //[7]
                int ioTimeout, //[8] 
                int maxSocketLife, //[9]
                int httpKeepAlive, //[10]
                int httpIdleTimeout, //[11]
                int httpIoTimeout, //[12] 
                ConnectionType preferredConnectionType, //[13]
                String rendezvousHost) throws ConnectionException{  //[14]
                
                // Single object passed to both packet handlers, so they hold the same reference;
                // it carries no data of its own.
                Object callback = new Object();
                // Read before the try, so a null accessToken throws NullPointerException outside
                // the ConnectionException mapping below.
                byte[] token = accessToken.getBytes();

                URL proxyUrl = null;
                URL meetingUrl = null;
                
                // Later filled from the socket group or the http group according to the connection
                // type; they stay 0 for any other type.
                int lKeepAlive = 0;
                int lIdleTimeout = 0;
                int lIoTimeout = 0;
                
                try {
                        // Recorded on the base connection before anything can fail, so they hold
                        // the requested endpoints even if connect throws.
                        this.proxyHost = proxyHost;
                        this.proxyPort = proxyPort;
                        this.host = host;
                        this.port = port;

                        // Non-positive connect and I/O timeouts fall back to 5000; a negative
                        // maxSocketLife becomes 15 * 60 * 1000 = 900000, while 0 is kept as given.
                        if (connectTimeout <= 0) {
                                connectTimeout = 5000;
                        }
                        if (ioTimeout <= 0) {
                                ioTimeout = 5000;
                        }
                        if (maxSocketLife < 0) {
                                maxSocketLife = 15 * 60 * 1000;
                        }

                        // Sized to exactly the options it holds, since every slot gets filled: 3
                        // when either keep-alive is positive, else 2. Example: socketKeepAlive 0
                        // and httpKeepAlive 30 give PACKET_IO, NETSCAPE_BLOCKING_READ and
                        // KEEP_ALIVES, whatever type the connection later turns out to be.
                        TunnelOptionSetting settings[] = null;
                        int settingsIndex = 0;
                        if (socketKeepAlive > 0 || httpKeepAlive > 0) {
                                settings = new TunnelOptionSetting[3];
                        } else {
                                settings = new TunnelOptionSetting[2];
                        }
                        settings[settingsIndex++] = new TunnelOptionSetting(TunnelOption.PACKET_IO);
                        settings[settingsIndex++] = new TunnelOptionSetting(TunnelOption.NETSCAPE_BLOCKING_READ);
                        if (socketKeepAlive > 0 || httpKeepAlive > 0) {
                                settings[settingsIndex++] = new TunnelOptionSetting(TunnelOption.KEEP_ALIVES);
                        }

                        // Only a positive port yields a URL; with proxyPort 0 the tunnel gets a
                        // null proxyUrl. meetingUrl below targets the path /MeetingCBR on the
                        // meeting host.
                        if (proxyPort > 0) {
                                proxyUrl = new URL("http", proxyHost, proxyPort, "/");
                        }
                        if (port > 0) {
                                meetingUrl = new URL("http", host, port, "/MeetingCBR");
                        }
                        
                        
                        // Fixed limits for the tunnel; no parameter of connect changes them.
                        int maxConnections = 2;
                        int maxSendBuffer = 16384;
                        ProxyTunnel tunnel = new ProxyTunnel(pacService, proxyUrl, meetingUrl,
                                                                                                connectTimeout,
                                                                                                ioTimeout,
                                                                                                settings,
                                                                                                token, maxConnections,
                                                                                                maxSendBuffer, maxSocketLife);
                                                                
                        // Reverse-proxy detection is best effort: any exception is logged and
                        // connect goes on with the base URL as it stood at the failure, or none if
                        // getHostBaseUrl threw.
                        try {
                                STReverseProxyUtil pacConfig = new STReverseProxyUtil(pacService);
                                log.trace(pacConfig.toString());

                                // The PAC-derived host URL is set first. It is replaced by the
                                // rendezvous URL plus /MeetingCBR only when a proxy is sensed,
                                // detection is enabled and createHostUrlFromCodebase returns
                                // non-null.
                                tunnel.setBaseUrl(pacConfig.getHostBaseUrl());
                                if (pacConfig.proxySensed()) {
                                        if (pacConfig.getDetectProxy()) {
                                                URL rvUrl = pacConfig.createHostUrlFromCodebase(rendezvousHost);
                                                if (rvUrl != null) {
                                                        log.trace("RP detected, include "+rvUrl.toExternalForm());
                                                        tunnel.setBaseUrl(rvUrl.toExternalForm() + "/MeetingCBR");
                                                }
                                        } else {
                                                log.trace("RP detected, but support disabled");
                                        }
                                }
                         } catch (Exception e) {
                                log.error(e.getMessage(), e);
                         }  
                        
                        
                        // Built over this one tunnel with the preferred type, which may be null,
                        // and the listener that must be set before connect.
                        socket = new TunnelSocket(new TunnelBase[] { tunnel },
                                        preferredConnectionType, getListener());
                        
                        
                        socket.setTcpNoDelay(true);
                        
                        
                        // Determine connection timeout settings based upon established connection type
                        ConnectionType cType = socket.getConnectionType();
                        // Only DIRECT and SOCKS use the socket group and only HTTP uses the http
                        // group; HTTP_POLL or any other type leaves all three values at 0.
                        if (cType == ConnectionType.DIRECT || cType == ConnectionType.SOCKS) {
                                lKeepAlive = socketKeepAlive;
                                lIdleTimeout = socketIdleTimeout;
                                lIoTimeout = socketIoTimeout;
                        }
                        if (cType == ConnectionType.HTTP) {
                                lKeepAlive = httpKeepAlive;
                                lIdleTimeout = httpIdleTimeout;
                                lIoTimeout = httpIoTimeout;
                        }
                        
                        // The outbound handler is registered with setWriter before it is
                        // configured and started, so markStopped can reach it as soon as it
                        // exists.
                        output = new DataOutputStream(socket.getOutputStream());
                        
                        PacketHandler handler = new PacketOutputHandler("STConnectionAuto(Outbound) ", 
                                                                        output,
                                                                        callback, this);
                         // Set the queue limit
                        setWriter(handler);
                        handler.setQueueLimit((20));
                        handler.setIdleTimeout(lIdleTimeout);
                        handler.setIoTimeout(lIoTimeout);
                        handler.setListener(getListener());
                        handler.start();

                        input = new DataInputStream(socket.getInputStream());
                        
                        // Mirrors the outbound setup, except that the idle timeout is lKeepAlive
                        // rather than lIdleTimeout. Example: HTTP with httpKeepAlive 30 and
                        // httpIdleTimeout 60 gives the reader 30 and the writer 60.
                        handler = new PacketInputHandler("STConnectionAuto(Inbound) ",
                                                         input,
                                                         callback, this);
                        setReader(handler);
                        handler.setQueueLimit((20));
                        handler.setIdleTimeout(lKeepAlive);
                        handler.setIoTimeout(lIoTimeout);
                        handler.setListener(getListener());
                        handler.start();

                        super.start();
                } catch (TunnelSetupException ex) {
                        // Each failure is printed to standard output and rethrown as
                        // ConnectionException, so callers see one type; e.g. a
                        // TunnelSetupException is reported as an unknown host.
                        System.out.println("STConnectionAuto: ERROR: Connection Failed: Host not found.");
                        throw(new ConnectionException("Unknown host exception: "+ex.getMessage()));
                } catch (TunnelConfigException ex) {
                        System.out.println("STConnectionAuto: ERROR: Connection Failed: Unrecognized Connect Option");
                        throw(new ConnectionException("Unrecognized Option: "+ex.getMessage()));
                } catch (Exception ex) {
                        // Any other exception, such as a MalformedURLException from building the
                        // URLs, also prints its stack trace before being wrapped.
                        System.out.println("STConnectionAuto: ERROR: Connection Failed: Exception");
                        ex.printStackTrace();
                        throw(new ConnectionException("Exception: "+ex.getMessage()));
                }
                
        }
        
}
