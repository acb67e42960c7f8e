package com.pelrara.sametime.tsocket;

import com.ibm.sslite140.SSLContext;
import com.ibm.sslite140.SSLSocket;
import com.pelrara.sametime.core.util.connection.SSLContextMgr;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

/**
 * Opens a TCP socket to the host and wraps it in a client-side TLS socket; callers read and write
 * through socket(), never the plain socket.
 */
public class TLSConnection extends TunnelConnectionImpl {

  private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("TLSConnection");

  /** Connection type */
  public static final int TYPE = 0;

  /** Connection type name */
  public static final String NAME = "DIRECT";

  private Socket socket = null;

  private SSLSocket tlsSocket = null;

  /** Host name */
  private String host = null;

  /** Port number */
  private int port = 0;

  //---

  /**
   * Construct a TLSConnection with the specified host name, port, timeout, and connection option
   * bitmasks.
   * 
   * @param host host name
   * @param port port number
   * @param timeout connection timeout
   * @param options connection options
   * 
   * @see com.pelrara.sametime.tsocket.TunnelConnectionImpl
   */
  public TLSConnection(String host, int port, long timeout, int options) {
    // Type 0 matches TYPE; the base class reports it through type() and properties().
    super(0, timeout, options);

    this.host = host;
    this.port = port;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return host + ":" + port;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String typeName() {
    return NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map properties() {
    Map map = super.properties();

    map.put("host", host);
    // Property values are stored as strings, like the base class's entries.
    map.put("port", "" + port);

    return map;
  }

  /**
   * Open the TLS connection.
   * 
   * @exception IOException connection cannot be opened
   */
  @Override
  public synchronized void open() throws IOException {
    // A non-null plain socket marks the connection as open; close() clears it so open() can be
    // called again.
    if (socket != null) {
      throw new IOException("Connection already open");
    }

    // Create plain old socket
    socket = new Socket(host, port);

    boolean wrapped = false;
    try {
      SSLContextMgr tlsContextMgr = SSLContextMgr.getInstance();

      // See if the SSLContext was initialized by an applet
      SSLContext context = tlsContextMgr.getSSLContext();

      // With no context set up beforehand, a client context is built from a fixed key store file and
      // password.
      if (context == null) {
        diagnostics.warningOutput("SSLContext was not initialized by applet: Initializing using defaults");

        // Default key store settings
        boolean server = false;
        String storeFilename = "stkeystore.p12";
        String storePassword = "sametime";

        context = tlsContextMgr.getSSLContext(storeFilename, storePassword, server);
      }

      // Make sure we required cert confirmation
      // if we expect the server to have sent us a cert
      context.certificateConfirmation = true;

      // TLS
      context.SSLv31 = true;

      // Setup ssl filter
      tlsSocket = new com.ibm.sslite140.SSLSocket(socket, false, context, false, null);
      wrapped = true;
    } finally {
      if (!wrapped) {
        Socket plain = socket;
        socket = null;
        plain.close();
      }
    }

    // Set TCP setting for low latency
    tlsSocket.setTcpNoDelay(true);

    // Option bit 1 asks for a magic number to be written right after the TLS socket is built; bit
    // 4 picks the keep-alive one instead of the TCP one.
    if (isOption(1)) {
      if (isOption(4)) {
        tlsSocket.getOutputStream().write(TunnelConstants.KEEP_ALIVE_MAGIC_NUMBER);
      } else {
        tlsSocket.getOutputStream().write(TunnelConstants.TCP_MAGIC_NUMBER);
      }
    }
  }

  /**
   * Close the connection.
   * 
   * @exception IOException connection cannot be closed
   */
  @Override
  public synchronized void close() throws IOException {
    if (socket != null) {
      // this will also close the "socket" because it wraps it
      if (tlsSocket != null) {
        tlsSocket.close();
      } else {
        socket.close();
      }
      tlsSocket = null;
      socket = null;
    }
  }

  /**
   * The socket used by this connection.
   * 
   * @return socket
   */
  @Override
  public Socket socket() {
    // The TLS socket is returned, not the plain one, so callers always go through encryption; it
    // is null before open() and after close().
    return tlsSocket;
  }
}
