package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.tsocket.io.AsyncInputStream;
import com.pelrara.sametime.tsocket.io.AsyncInputStreamListener;
import com.pelrara.sametime.tsocket.io.PacketOutputStream;
import com.pelrara.sametime.tsocket.io.PipedStream;
import com.pelrara.sametime.tsocket.misc.Nonce;
import com.pelrara.sametime.tsocket.misc.Packet;
import com.pelrara.sametime.tsocket.misc.ReusableTimerTask;
import com.pelrara.sametime.tsocket.misc.SocketAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

/**
 * Implements a HTTP polling TunnelConnection.
 */
public class HttpPollConnection extends TunnelConnectionImpl {

  private static final STDiagnostics diagnostics = STDiagnostics
      .createDiagnostics("HttpPollConnection");

  /** This connection type identifier. */
  public static final int TYPE = 2;
  /** This connection type name. Returned by {@link #typeName()} */
  public static final String NAME = "POLLING";

  private static final int MAX_QUEUE_FAILURES = 30;
  private static final int QUEUE_RETRY_INTERVAL = 1000; // 1 sec

  private static final int DEFAULT_PIPE_SIZE = 65536;

  private static long MAX_FAILURE_PERIOD = 60000;
  private static long MIN_FAILURE_PERIOD = 15000;
  private static long FAILURE_WAIT_TIMEOUT = 1000;

  private static Packet NULL_PACKET = new Packet(null);

  private Socket socket = null;
  private URL host = null;
  private PipedStream fromHost = null;
  private PipedStream toHost = null;
  private PacketHandler packetHandler = null;

  private Nonce nonce = null;
  private boolean hashing = false;
  private int authDelay = 0;
  private int hashDelay = 0;
  private byte[] token = null;

  private Object failureMonitor = new Object();
  private boolean failureWarning = false;
  private long lastComplete = 0;
  private int retries = 0;

  private boolean initialized = false;
  private PollTimer pollTimer = null;
  private long pollInterval = 0;

  /**
   * Constructs a new HttpPollConnection instance.
   * 
   * @param host the URL of the host
   * @param pollInterval the polling interval (in ms)
   * @param authDelay the hash factor (number of log-in retries before hashing)
   * @param token the auth token
   * @param options the connection options
   */
  public HttpPollConnection(URL host, long pollInterval, int authDelay, byte[] token, int options) {
    super(TYPE, pollInterval, options);
    this.host = host;
    this.authDelay = authDelay;
    this.pollInterval = pollInterval;

    if (token != null) {
      this.token = new byte[token.length];
      // A copy is kept so the caller's array can change without affecting this connection.
      System.arraycopy(token, 0, this.token, 0, this.token.length);
    }

    // hashDelay counts down from authDelay. If authDelay is zero or less, hashDelay stays zero and
    // hashing never switches on through the hash flag.
    if (this.authDelay > 0) {
      this.hashDelay = this.authDelay;
    }

    nonce = new Nonce(token);
    pollTimer = new PollTimer();
  }

  /**
   * Returns the name of this connection type
   * 
   * @see NAME
   */
  public String typeName() {
    return NAME;
  }

  /**
   * Returns a Map of connection properties for this connection.
   */
  public Map properties() {
    Map p = super.properties();
    p.put("host", host.toExternalForm());
    p.put("authDelay", "" + authDelay);
    p.put("token", "" + token);
    return p;
  }

  /**
   * Opens the connection to the host. This method will block internally until a valid HTTP response
   * is received from the host.
   * 
   * @throws IOException Thrown if the connection is already connected, or if any internal error
   *         occurs during the connection process.
   */
  public synchronized void open() throws IOException {
    // A non-null socket means the connection is open. close() sets it back to null, which allows
    // open() to be called again.
    if (null != socket) {
      throw new IOException("Connection already open");
    }

    fromHost = new PipedStream(DEFAULT_PIPE_SIZE);
    toHost = new PipedStream(DEFAULT_PIPE_SIZE);

    // create a Socket-like interface around our
    // streams

    socket = new SocketAdapter(host.getHost(), host.getPort(), fromHost.getSink(), toHost
        .getSource());

    synchronized (failureMonitor) {
      lastComplete = System.currentTimeMillis();
    }

    packetHandler = new PacketHandler();
    packetHandler.start();

    // block until the connection is open
    synchronized (socket) {
      try {
        // hostDataReceived wakes this wait, and so does the packet handler when it stops, after
        // which open() throws. The interrupt is rethrown as an IOException that keeps the
        // original stack trace.
        while (!initialized && !packetHandler.stopped) {
          socket.wait();
        }
      } catch (InterruptedException e) {
        IOException t = new IOException(e.getLocalizedMessage());
        t.setStackTrace(e.getStackTrace());
        throw t;
      }
      if (!initialized) {
        throw new IOException("Connection aborted");
      }
    }
  }

  /** Closes the connection. */
  public synchronized void close() {
    if (null != socket) {
      // close the streams to the host
      try {
        toHost.getSource().close();
      } catch (IOException e) {}
      try {
        fromHost.getSource().close();
      } catch (IOException e) {}

      packetHandler.stop();

      socket = null;
      initialized = false;

      // This wakes any thread waiting on this connection's monitor. It is not the waiter on
      // socket.
      notify();
    }
  }

  /**
   * Gets the socket associated with this connection.
   * 
   * @return the routing socket
   */
  public Socket socket() {
    return socket;
  }

  /**
   * Reports an abort.
   */
  private void abort(Exception e) {
    diagnostics.traceOutput("abort: EXCEPTION: " + e);
    packetHandler.stop();
  }

  void hostDataReceived(byte[] data, Object hash) {
    if (null == data || data.length == 0) {
      return;
    }
    diagnostics.traceOutput("hostDataReceived: " + data.length + " bytes received");

    // The first non-empty reply releases open(), which is blocked in socket.wait(). Empty replies
    // return earlier and never count as the connection being up.
    if (!initialized) {
      initialized = true;
      diagnostics.traceOutput("hostDataReceived: connection initialized");

      // notify any threads blocked on the socket object
      synchronized (socket) {
        socket.notify();
      }
    }

    int done = 0;

    // extract the nonce value
    nonce.setBytes(data);
    done += nonce.getBytes().length;

    // hash the nonce if the hash flag is set, or if hashing was already set
    if (null != hash) {
      if (authDelay > 0 && hashDelay > 0) {
        // The hashDelay counter drops once per hashed reply. When it reaches zero, hashing stays
        // on for later replies that carry no hash flag. Example: authDelay 3 turns hashing on at
        // the third hashed reply.
        hashing = (--hashDelay == 0);
      }
      nonce.hash();

    } else if (hashing) {
      nonce.hash();
    }

    // extract any packets present in the data buffer
    while (done < data.length) {

      Packet packet = null;
      try {
        packet = Packet.decode(data, done);
        done += packet.size();
      } catch (IOException e) {
        diagnostics.exceptionOutput("hostDataReceived: EXCEPTION: " + e, e);
        break;
      }

      // control packet that changes the poll interval (big-endian int in ms)
      if (packet.isControlPacket() && packet.command() == 1) {
        // Rebuilds a big-endian int from data[0..3]; the byte shift keeps only the top 8 bits of
        // data[0], and bytes 1..3 are masked with 0xFF so their sign does not spread. Example: 00
        // 00 03 E8 gives 1000 ms. At least four data bytes are assumed.
        int highByte = packet.data()[0] << 24;
        int lowBitsMask = 16777215;
        int interval = highByte & (0xFFFFFFFF ^ lowBitsMask);
        interval |= packet.data()[1] << 16 & 0xFF0000;
        interval |= packet.data()[2] << 8 & 0xFF00;
        interval |= packet.data()[3] & 0xFF;
        diagnostics.traceOutput("hostDataReceived: change poll interval to " + interval + "ms");
        pollInterval = interval;
        continue;
      }

      try {
        // write out the packet to our side
        if (isOption(1)) {
          fromHost.getSource().write(packet.header());
        }

        // data must contain at least one byte, or an EOF is signalled
        if (packet.data().length > 0) {
          fromHost.getSource().write(packet.data());
        }

      } catch (IOException e) {
        abort(e);
        return;
      }
    }

    // The poll timer is restarted only after a whole reply has been processed, so a changed
    // interval takes effect on the next poll. If the loop returns after an abort, the timer is not
    // restarted.
    pollTimer.start(pollInterval);
  }

  private boolean requestError(Exception e) {
    boolean retry = true;
    diagnostics.exceptionOutput("requestError: EXCEPTION: " + e, e);

    synchronized (failureMonitor) {

      long now = System.currentTimeMillis();
      long period = now - lastComplete;
      diagnostics.traceOutput("requestError: " + (++retries) + " failures in " + period + " ms");

      // Failures are measured from the last completed request, not counted. A gap over 60 s ends
      // retrying. A gap over 15 s raises a single warning until resetError clears it.
      if (period > MAX_FAILURE_PERIOD) {
        // fatal error;
        retry = false;

      } else if (period > MIN_FAILURE_PERIOD) {
        if (!failureWarning) {
          failureWarning = true;
          ConnectionStatus.connectionWarning(statusService(), this, MIN_FAILURE_PERIOD,
              MAX_FAILURE_PERIOD, retries);
        }
      }
    }

    if (retry) {
      try {
        diagnostics.traceOutput("requestError: wait " + FAILURE_WAIT_TIMEOUT
            + " ms to retry request");
        // This sleeps on the queue's callback thread, so the 1 s retry pause also holds up the
        // queue.
        Thread.sleep(FAILURE_WAIT_TIMEOUT);

      } catch (InterruptedException ie) {
        diagnostics.exceptionOutput("requestError: EXCEPTION: " + ie, ie);
        retry = false;
      }
    }

    if (!retry) {
      diagnostics.traceOutput("requestError: abort connection");
    }
    return retry;
  }

  void resetError() {
    synchronized (failureMonitor) {

      // A restore is reported only when a warning was raised earlier. The retry count and the
      // timestamp are reset on every completed request.
      if (failureWarning) {
        failureWarning = false;
        long period = System.currentTimeMillis() - lastComplete;
        ConnectionStatus.connectionRestored(statusService(), this, period, retries);
      }
      retries = 0;
      lastComplete = System.currentTimeMillis();
    }
  }

  // -- PacketHandler class -----------------------------------------------------------------------

  class PacketHandler implements HttpRequestListener, AsyncInputStreamListener {

    HttpRequestQueue queue = null;
    boolean stopped = false;

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    byte[] buffer = new byte[TunnelConstants.MAX_HTTP_PACKET_SIZE];
    int bytesCopied = 0;
    int failures = 0;

    AsyncInputStream asyncStream = null;
    PacketOutputStream packetStream = null;

    /* Constructs a new packet handler */
    PacketHandler() {
      queue = new HttpRequestQueue(this, "HttpPolling");

      // pipes stuff in the toHost sources (what the client wrote) to the buffer
      asyncStream = new AsyncInputStream(toHost.getSink(), this);
      packetStream = new PacketOutputStream(byteStream);
    }

    synchronized void start() {
      diagnostics.traceOutput("PacketHandler.start");

      // submit the first request
      try {
        queue.addRequest(host, TunnelConstants.POLLING_MAGIC_NUMBER);

      } catch (IOException e) {
        abort(e);
      }

      // start reading the data written by the client
      readAsync();
    }

    synchronized void stop() {
      diagnostics.traceOutput("PacketHandler.stop");

      stopped = true;
      queue.stop();
      asyncStream.close();

      // wake open() if it still waits for the first reply
      Socket s = socket;
      if (s != null) {
        synchronized (s) {
          s.notifyAll();
        }
      }
    }

    // HttpRequestListener: reply received
    public void complete(byte[] resp, Object hashValue) {
      // The error state is reset before the reply is processed, so the failure period is measured
      // from the time of this reply.
      resetError();
      hostDataReceived(resp, hashValue);
    }

    // HttpRequestListener: http exception occurred
    public int error(IOException e, URL host, byte[] req, Object hashValue) {
      if (requestError(e)) {
        return HttpRequestListener.RESUME;
      }
      abort(e);
      return HttpRequestListener.ABORT;
    }

    // response data received from the client (that is, requests, posted in a loop)
    void readAsync() {
      try {
        if (!asyncStream.isActive()) {
          asyncStream.read(buffer);
        }
      } catch (IOException e) {
        abort(e);
      }
    }

    // AsyncInputStreamListener: read errors
    public void readError(Exception e) {
      diagnostics.exceptionOutput("PacketHandler.readError: EXCEPTION: " + e, e);
    }

    // AsyncInputStreamListener: data read
    public void readComplete(byte[] buffer, int n) {
      // If the polling timer has expired, buffer will be null, n will be 0.
      // It's time for another polling request.
      pollTimer.stop();
      diagnostics.traceOutput("PacketHandler.readComplete: " + n + " bytes read");

      queueRequest(buffer, n);
      readAsync();
    }

    // build a request from the client data in the buffer and queue it for the host
    synchronized void queueRequest(byte[] buffer, int n) {
      // A hash is attached only when the request carries client data. Pure polls send null, so
      // they never advance hashDelay.
      PacketHandler hash = null;

      try {
        byteStream.write(nonce.getBytes());

        if (null != buffer && n > 0) {
          hash = this;
          if (isOption(1)) {
            packetStream.write(buffer, 0, n);

          } else {
            Packet pack = new Packet(buffer, 0, n);
            byteStream.write(pack.header());
            byteStream.write(pack.data());
          }
        }

        // add the NULL_PACKET packet to mark the end of the request
        byteStream.write(NULL_PACKET.asBytes());
        // When the request ends exactly on a multiple of 4096 bytes, a second NULL_PACKET is
        // appended so the total is no longer on that boundary. Example: 4096 bytes become 4096
        // plus the length of one NULL_PACKET.
        if ((byteStream.size() % 4096) == 0) {
          diagnostics
              .notifyOutput("PacketHandler.queueRequest: warning, raw data size on byte-boundary");
          byteStream.write(NULL_PACKET.asBytes());
        }
        byteStream.flush();

      } catch (IOException e) {
        diagnostics.exceptionOutput("PacketHandler.queueRequest: EXCEPTION: " + e, e);
        abort(e);
        return;
      }

      failures = 0;
      while (true) {
        try {
          // toByteArray copies the buffer, so reset() can clear byteStream for the next request
          // only after the add succeeds. On failure the same bytes are retried, up to 30 times at
          // 1 s intervals.
          queue.addRequest(host, byteStream.toByteArray(), hash);
          byteStream.reset();
          break;

        } catch (IOException e) {
          diagnostics.traceOutput("PacketHandler.queueRequest: queue full!");
          if (++failures > MAX_QUEUE_FAILURES) {
            abort(new Exception("Unable to queue request"));
            break;
          }

          try {
            Thread.sleep(QUEUE_RETRY_INTERVAL);
            diagnostics.traceOutput("PacketHandler.queueRequest: retry request");

          } catch (InterruptedException ie) {
            // When the sleep is interrupted, the queue's IOException is reported rather than the
            // InterruptedException.
            abort(e);
            break;
          }
        }
      }
    }

  }

  // -- PollTimer class ---------------------------------------------------------------------------

  class PollTimer extends ReusableTimerTask {

    public void run() {
      diagnostics.traceOutput("PollTimer.run: poll server");

      // repeat the call from AsyncInputStream to have data send to the host
      packetHandler.readComplete(null, 0);
    }
  }

}
