package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.ProxyManager;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

/**
 * DirectConnection implements a direct socket (TCP) connection.
 */
public class DirectConnection extends TunnelConnectionImpl
{
    private static final STDiagnostics diagnostics =
        STDiagnostics.createDiagnostics("DirectConnection");

    /**
     * The connection type of a direct connection.
     *
     * @see #type()
     */
    public static final int TYPE = 0;

    /**
     * The descriptive name of this connection.
     *
     * @see #typeName()
     */
    public static final String NAME = "DIRECT";

    private Socket socket       = null;
    private String host         = null;
    private int    port         = 0;

    /**
     * Create a socket connection over TCP with the indicated properties.
     *
     * @param host host name or address
     * @param port TCP port number
     * @param timeout maximum time in milliseconds for connection to open
     * @param options connection options
     */
    public DirectConnection(String host, int port, long timeout, int options)
    {
        // TYPE 0 is passed up so type() returns 0 for every direct connection.
        super(TYPE, timeout, options);
        this.host = host;
        this.port = port;
    }

    //###########################################################################
    // Connection Methods
    //###########################################################################

    public String toString()
    {
        // Returns host and port joined by a colon, for example "chat.example:1533"; the status
        // events use this string.
        return host + ":" + port;
    }

    /*
     * @see
     * com.pelrara.sametime.tsocket.TunnelConnection#typeName()
     */
    public String typeName()
    {
        return NAME;
    }

    /*
     * @see
     * com.pelrara.sametime.tsocket.TunnelConnection#properties()
     */
    public Map properties()
    {
        // Adds host and port on top of the map built by the superclass; the port is stored as a
        // string.
        Map map = super.properties();
        map.put("host", host);
        map.put("port", "" + port);
        return map;
    }

    /*
     * @see
     * com.pelrara.sametime.tsocket.TunnelConnection#open()
     */
    public synchronized void open()
        throws IOException
    {
        // Only one socket per instance; close() must run before open() can be called again.
        if (socket != null) {
            throw new IOException("Connection already open");
        }
        // Proxy settings are turned on only around creating the socket and turned off again in the
        // finally block, so they never stay on after open returns or throws.
        if (ProxyManager.isUsingProxy()) {
            ProxyManager.getProxyManager().enableProxySettings();
        }
        try {
            socket = new Socket(host, port);
            // With option 1 set, one marker is written first: the keep-alive one when option 4 is
            // also set, otherwise the TCP one. Without option 1 nothing is written.
            if (isOption(1)) {
                if (isOption(4)) {
                    socket.getOutputStream().write(
                        TunnelConstants.KEEP_ALIVE_MAGIC_NUMBER);
                }
                else {
                    socket.getOutputStream().write(
                        TunnelConstants.TCP_MAGIC_NUMBER);
                }
            }
        }
        catch (IOException e) {
            // The exception is rethrown unchanged; the catch exists only so the finally block
            // restores proxy settings first.
            throw e;
        }
        finally {
            if (ProxyManager.isUsingProxy()) {
                ProxyManager.getProxyManager().disableProxySettings();
            }
        }
    }

    /*
     * @see
     * com.pelrara.sametime.tsocket.TunnelConnection#close()
     */
    public synchronized void close()
        throws IOException
    {
        // Calling close twice is harmless; socket is cleared so open() can run again.
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    //###########################################################################
    // Package Methods
    //###########################################################################

    /*
     * @see
     * com.pelrara.sametime.tsocket.TunnelConnection#socket()
     */
    public Socket socket()
    {
        // Null before open() and after close().
        return socket;
    }
}
