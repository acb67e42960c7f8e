package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.IOException;

/**
 * The TunnelSocket provides plain socket-like services for the "Tunnel Socket Service."
 * 
 * <p>
 * Detailed documentation is provided in the API definition for each method.
 * 
 * <pre>
 * // Open a tunnel socket from a prioritized array of tunnel connections
 * TunnelConnection tunnel = new TunnelSocket().open(connections);
 * 
 * // If successful, extract the socket and use the connection
 * if (null != tunnel) {
 *   Socket socket = tunnel.socket();
 * 
 *   // ...
 * 
 *   tunnel.close();
 * }
 * </pre>
 * 
 * @see com.pelrara.sametime.tsocket.TunnelConnection
 * @see com.pelrara.sametime.tsocket.TunnelConnectionListener
 */
public class TunnelSocket {

  /** The diagnostics used for logging debugging messages. */
  private static final STDiagnostics diagnostics = STDiagnostics
    .createDiagnostics("TunnelSocket");

  /** Tunnel connection listener */
  private TunnelConnectionListener listener = null;

  //---

  /**
   * Construct a TunnelSocket.
   * 
   * @see #TunnelSocket(TunnelConnectionListener)
   */
  public TunnelSocket() {

    this(null);
  }

  /**
   * Construct a TunnelSocket with the specified listener. The listener can provide callback methods
   * at various stages of the connection process.
   * 
   * @param listener tunnel connection listener
   * 
   * @see com.pelrara.sametime.tsocket.TunnelConnectionListener
   */

  public TunnelSocket(TunnelConnectionListener listener) {

    this.listener = listener;
  }

  //---

  /**
   * Open a tunnel connection from the prioritized array of tunnel connections. Each connection in
   * the array is tried in order until one succeeds.
   * 
   * <p>
   * Returns the tunnel connection used by the tunnel or null if none of the connections succeed.
   * The tunnel socket can be obtained from the tunnel connection.
   * 
   * <p>
   * <b>NOTE</b>: Each connection attempt is given up after the connection's timeout expires.
   * 
   * <p>
   * The connection properties can be found by dumping the tunnel connection properties:
   * 
   * <pre>
   * System.out.println(&quot;Tunnel type: &quot; + tunnel);
   * 
   * Map properties = tunnel.properties();
   * 
   * Iterator keys = properties.keySet().iterator();
   * 
   * while (keys.hasNext()) {
   *   Object key = keys.next();
   *   Object value = properties.get(key);
   * 
   *   System.out.println(key + &quot;: &quot; + value);
   * }
   * </pre>
   * 
   * @param connections tunnel connections
   * 
   * @return tunnel connection or null if none successful
   * 
   * @see com.pelrara.sametime.tsocket.TunnelConnection
   */
  public TunnelConnection open(TunnelConnection[] connections) {
    TunnelConnection tunnel = null;
    // Connections are tried in array order, and the loop stops at the first one that opens. An
    // empty array returns null.
    for (int i = 0; i < connections.length && tunnel == null; i++) {
      diagnostics.traceOutput("open: preparing " + connections[i] + " (" +
        connections[i].typeName() + ") ; timeout " + connections[i].timeout());

      if (listener != null) {
        listener.prepare(connections[i]);
      }

      try {
        // Open connection using a separate thread so we can give up
        // if the timeout expires
        new Initializer().initialize(connections[i]);

        diagnostics.traceOutput("open: connection opened");

        if (listener != null) {
          listener.opened(connections[i]);
        }

        if (STDiagnostics.getLogLevel() >= 5) {
          // At trace level 5 and above, the opened connection is wrapped so its traffic is logged;
          // the wrapper needs it already open.
          tunnel = new TunnelConnectionWrapper(connections[i]);
        } else {
          tunnel = connections[i];
        }
      } catch (Exception error) {
        diagnostics.traceOutput("open: connection exception: " + error.getLocalizedMessage());

        if (listener != null) {
          listener.error(connections[i], error);
        }
      }
    }

    if (tunnel == null) {
      diagnostics.traceOutput("open: all connections failed");
    }

    return tunnel;
  }

  /**
   * The Initializer class is used to asynchronously open the specified connection.
   */
  private class Initializer implements Runnable {

    private TunnelConnection connection = null;

    private boolean stopped = false;

    private Exception error = null;

    /**
     * Opens the connection on a separate thread and waits at most its timeout. On timeout the
     * opening thread is left running, but its result is ignored.
     */
    void initialize(TunnelConnection connection) throws Exception {
      this.connection = connection;

      Thread thread = new Thread(this, "Initializer");
      thread.start();

      synchronized (this) {
        try {
          // The opening thread may already have finished
          if (!stopped) {
            // A timeout of 0 makes wait block until notify is called, with no time limit.
            wait(this.connection.timeout());
          }
        } catch (InterruptedException error) {
          this.error = error;
        }

        // Setting stopped here under the lock means a late run() finds it already set, and only
        // the timeout error is raised.
        if (!stopped) {
          stopped = true;

          this.error = new IOException("connection timeout: " + this.connection.timeout() + "ms");
        }

        if (this.error != null) {
          throw this.error;
        }
      }
    }

    // Runnable interface
    public void run() {
      try {
        connection.open();
      } catch (Exception error) {
        this.error = error;
      }

      // Sets the flag under the same lock as initialize(), so the notify cannot be missed.
      synchronized (this) {
        stopped = true;
        notify();
      }
    }
  }
}
