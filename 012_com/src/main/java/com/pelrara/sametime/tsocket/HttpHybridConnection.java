package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.tsocket.io.AsyncInputStream;
import com.pelrara.sametime.tsocket.io.AsyncInputStreamListener;
import com.pelrara.sametime.tsocket.io.PacketOutputStream;
import com.pelrara.sametime.tsocket.io.PipedStream;
import com.pelrara.sametime.tsocket.misc.Nonce;
import com.pelrara.sametime.tsocket.misc.Packet;
import com.pelrara.sametime.tsocket.misc.SocketAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

/**
 * Hybrid connection to a HTTP tunnel
 * 
 */
public class HttpHybridConnection extends TunnelConnectionImpl {
    /**
     * Shared by all connections; output is tagged with this component name.
     */
    private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("HttpHybridConnection");

    public static final int TYPE = 1;

    public static final String NAME = "HYBRID";

    // Attempts to queue a writer request before the connection is aborted
    private static final int MAX_QUEUE_FAILURES = 30;

    /**
     * Milliseconds between attempts to queue a writer request; with MAX_QUEUE_FAILURES this gives
     * about 30 s before abort.
     */
    private static final int QUEUE_RETRY_INTERVAL = 1000;

    private static final int DEFAULT_PIPE_SIZE = 64 * 1024;


    /*
     * Failure/retry time-periods
     * 
     * A failed request is retried after a short wait.
     * 
     * All request failures are counted together with the elapsed time since
     * the last successful request.
     * 
     * If the last successfull request occurred more than N ms prior to the
     * current requesting failing, the connection is aborted.
     * 
     * If the elasped period between the current and last successful request is
     * more than M ms (M &lt; N) a connection warning is issued;
     */

    private static long MAX_FAILURE_PERIOD = 60 * 1000; // time period before
                                                        // connection dropped

    private static long MIN_FAILURE_PERIOD = 15 * 1000; // time period before
                                                        // failure warning

    private static long FAILURE_WAIT_TIMEOUT = 1000; // time in ms to wait
                                                        // before retrying

    // Network socket for communicating with tunnel
    private Socket socket = null;

    // Tunnel host
    private URL host = null;

    // Pipe for raw data from host
    private PipedStream fromHost = null;

    // Pipe for raw data to host
    private PipedStream toHost = null;

    // Threads for moving data between tunnel and pipes
    private PacketReader packetReader = null;

    private Nonce readerNonce = null;

    private PacketWriter packetWriter = null;

    private Nonce writerNonce = null;

    /**
     * Number of writer responses before nonce hashing begins; 0 or less disables hashing.
     */
    private int authDelay = 0;

    /**
     * Countdown from authDelay, decremented per writer response; hashing turns on when it reaches
     * 0.
     */
    private int hashDelay = 0;

    private byte[] token = null;

    private Object failureMonitor = new Object();

    private boolean failureWarning = false;

    private long lastComplete = 0;

    private int retries = 0;

    /**
     * Counts opens and is used only to give each open's request queues distinct names.
     */
    private int refCount = 0;

    private boolean hashing = false;

    private boolean readerHashed = false;

    private Object hashMonitor = new Object();

    /**
     * HttpHybridConnection constructor.
     * 
     * @param url
     *            tunnel host
     * @param timeout
     *            connection timeout
     * @param delay
     *            number of responses before nonces are hashed
     * @param token
     *            initial authentication token
     * @param options
     *            connection options
     */
    public HttpHybridConnection(URL url, long timeout, int delay, byte[] token,
            int options) {
        super(TYPE, timeout, options);
        
        diagnostics.traceOutput("HttpHybridConnection");
        host = url;
        authDelay = delay;
        if (token != null) {
            // Copied so later changes to the caller's array do not affect authentication.
            this.token = new byte[token.length];
            System.arraycopy(token, 0, this.token, 0, this.token.length);
        }
    }

    /**
     * Gets the string version of the connection
     * 
     * @return host URL
     */
    public String toString() {
        return host.toExternalForm();
    }

    /**
     * Returns the service name for the ConnectionStatuService CONNECTION_INFO
     * property.
     * 
     * @return the service name
     */
    public String typeName() {
        return NAME;
    }

    /**
     * Returns a map of properties used by: ConnectionStatus.connectionEstablished etc.
     * 
     * @return a collection of connection information
     */
    public Map properties() {
        Map map = super.properties();

        map.put("host", host.toExternalForm());
        map.put("authDelay", String.valueOf(authDelay));
        // String.valueOf on a byte array gives its identity string, not the token contents.
        map.put("token", String.valueOf(token));

        return map;
    }

    /**
     * Opens the connection and waits until it is established.
     */
    public synchronized void open() throws IOException {

        if (socket != null) {
            // already open
            throw new IOException("Connection already open");
        }

        // Must happen before the PacketReader is built because its queue name includes refCount.
        refCount++;

        failureWarning = false;
        // Restarts the failure window so an earlier session's age cannot abort this one at once.
        lastComplete = System.currentTimeMillis();
        retries = 0;

        // Create new socket adaptor using a pipe
        fromHost = new PipedStream(DEFAULT_PIPE_SIZE);
        toHost = new PipedStream(DEFAULT_PIPE_SIZE);
        socket = new SocketAdapter(host.getHost(), host.getPort(), fromHost
                .getSink(), toHost.getSource());

        // Use the supplied token to start authentication
        readerNonce = new Nonce(token);
        writerNonce = null;

        hashing = false;
        readerHashed = false;
        if (authDelay > 0) {
            // Only reset when authentication is enabled; otherwise hashDelay stays 0 and
            // clientDataSent never counts it down.
            hashDelay = authDelay;
        }

        // Start a reader to listen to host
        packetReader = new PacketReader();
        // The first reader request sends the magic number; the first response creates the writer
        // and notifies this connection's monitor below.
        packetReader.start();

        // Wait until the connection is established
        try {
            // Waits on this connection's monitor, releasing it so close() can run, until the
            // writer exists or the connection has been closed.
            while (packetWriter == null && socket != null) {
                wait();
            }
        } catch (InterruptedException ex) {
            IOException iox = new IOException(ex.getLocalizedMessage());
            iox.setStackTrace(ex.getStackTrace());
            throw iox;
        }
        if (socket == null) {
            throw new IOException("Connection closed");
        }
    }

    /**
     * Closes the pipes, the reader, the writer and the socket.
     */
    public synchronized void close() {

        if (toHost != null) {
            try {
                // Closing the source ends of both pipes unblocks the writer's async read and any
                // local reader of the socket.
                toHost.getSource().close();
            } catch (IOException ex) {
            }
            toHost = null;
        }

        if (fromHost != null) {
            try {
                fromHost.getSource().close();
            } catch (IOException ex) {
            }
            fromHost = null;
        }

        if (packetReader != null) {
            packetReader.stop();
            packetReader = null;
        }

        if (packetWriter != null) {
            packetWriter.stop();
            packetWriter = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
            socket = null;
        }

        // Wakes threads waiting on this connection's monitor, including open().
        notify();
    }

    /**
     * Returns the socket adapter of the connection.
     */
    public Socket socket() {
        return socket;
    }

    /**
     * Abort a hybrid connection
     */
    private void abort(Exception ex) {
        diagnostics.warningOutput("abort: EXCEPTION: " + ex);
        close();
    }

    /**
     * Determines if the connection is in the open state.
     */
    private boolean isOpen() {
        if (socket != null) {
            return true;
        }
        return false;
    }

    /**
     * Called whenever host data is received.
     */
    void hostDataReceived(byte[] nonce) {

        int offset = 0;
        int packets = 0;
        Packet packet = null;

        // An empty response carries no nonce and is ignored entirely, including the first-response
        // writer setup.
        if (nonce != null && nonce.length != 0) {

            diagnostics.traceOutput("hostDataReceived: " + nonce.length
                    + " bytes received");

            // Ignore the data if the connection is closed
            if (!isOpen()) {
                diagnostics.traceOutput("hostDataReceived: connection closed!");
                return;
            }

            // Store the host nonce and create the packet writer on first response
            readerNonce.setBytes(nonce);
            // The response begins with the new nonce; packets follow from the offset equal to its
            // length.
            offset = readerNonce.getBytes().length;
            if (packetWriter == null) {
                diagnostics.traceOutput("hostDataReceived: connection initialized");
                // This is the first post response, init the writer thread
                packetWriter = new PacketWriter();
                // The writer nonce starts as a copy of the reader's first nonce; from then on the
                // two advance independently.
                writerNonce = new Nonce(readerNonce);
                packetWriter.start();
                // Notify any waiting threads that the 'connection' is now open
                synchronized (this) {
                    notify();
                }
            }

            // Parse packets and write data to host pipe
            while (offset < nonce.length) {
                try {
                    // Each packet tells its own size; a decode failure drops the remainder of this
                    // response but keeps the connection.
                    packet = Packet.decode(nonce, offset);
                    offset += packet.size();
                } catch (IOException ex) {
                    // Stop parsing when the host response cannot be decoded
                    diagnostics.exceptionOutput("hostDataReceived: EXCEPTION: "
                            + ex, ex);
                    break;
                }

                // Skip control packets
                if (packet.isControlPacket()) {
                    diagnostics.traceOutput("hostDataReceived: control packet ignored");
                } else {
                    // Write packet data to host pipe
                    try {
                        // Option 1 passes packet headers through to the local socket along with
                        // the data.
                        if (isOption(1)) {
                            fromHost.getSource().write(packet.header());
                        }
                        diagnostics.traceOutput(10,
                                "hostDataReceived: " + packet.data().length
                                        + " bytes in packet");
                        if (packet.data().length > 0) {
                            fromHost.getSource().write(packet.data());
                        }
                    } catch (IOException e) {
                        // A pipe error on the host socket is considered fatal
                        abort(e);
                        return;
                    }
                }

                // Update packet count
                packets++;
            }

            // Push the packets through the pipe.
            try {
                fromHost.getSource().flush();
            } catch (IOException ex) {
                diagnostics.exceptionOutput("hostDataReceived: EXCEPTION: "
                        + ex, ex);
            }

            diagnostics.traceOutput("hostDataReceived: " + packets
                    + " packets received");
        }
    }

    /**
     * Called when data is sent to the client
     */
    void clientDataSent(byte[] nonce) {

        diagnostics.traceOutput("clientDataSent: " + nonce.length
                + " bytes in response");

        // If connection is dead forget it...
        if (!isOpen()) {
            diagnostics.traceOutput("clientDataSent: connection closed!");
            return;
        }

        // Store the new nonce
        writerNonce.setBytes(nonce);

        // Hash the nonce if full authentication is enabled
        if (authDelay > 0 && hashDelay > 0) {
            synchronized (hashMonitor) {
                hashDelay--;
                // Once hashDelay hits 0 hashing stays true for the rest of the session, because
                // the countdown stops at 0.
                hashing = (hashDelay == 0);
            }
        }

        // Hash the local nonce for authentication if it has expired
        if (hashing) {
            // Writer hashing happens after each writer response; the reader hashes separately in
            // PacketReader.complete.
            writerNonce.hash();
        }
    }

    /**
     * Called when an I/O error occurs during any request.
     * 
     * @param e
     *            Exception
     * @return true if the request should be retried
     */
    private boolean requestError(Exception e) {

        boolean retry = true;
        long elapsed = 0;

        diagnostics.traceOutput("requestError: EXCEPTION: " + e);

        // Abort if the socket has been closed
        if (!isOpen()) {
            diagnostics.traceOutput("hostDataReceived: connection closed!");
            return false;
        }

        // Update the failure counts
        synchronized (failureMonitor) {
            // Get time in ms since last successfull request
            elapsed = System.currentTimeMillis() - lastComplete;
            retries++;
            diagnostics.traceOutput("requestError: " + retries
                    + " failures in " + elapsed + " ms");
            if (elapsed > MAX_FAILURE_PERIOD) {
                // The last successful connection occurred too long ago - abort
                retry = false;
            } else if (elapsed > MIN_FAILURE_PERIOD) {
                // Issue a connection warning once after the minimum failure
                // period
                if (!failureWarning) {
                    failureWarning = true;
                    ConnectionStatus.connectionWarning(statusService(), this,
                            MIN_FAILURE_PERIOD, MAX_FAILURE_PERIOD, retries);
                }
            }
        }

        // Wait a while before retrying the connection
        if (retry) {
            try {
                diagnostics.traceOutput("requestError: wait "
                        + FAILURE_WAIT_TIMEOUT + " ms to retry request");
                // Sleeps on the queue's callback thread, so the queue makes no progress during the
                // wait.
                Thread.sleep(FAILURE_WAIT_TIMEOUT);
            } catch (InterruptedException ex) {
                diagnostics.exceptionOutput("requestError: EXCEPTION: " + ex,
                        ex);
                retry = false;
            }
        }

        // Abort the connection
        if (!retry) {
            diagnostics.traceOutput("requestError: abort connection");
            abort(e);
        }

        return retry;
    }

    /**
     * Called after a request has successfully completed a transfer to update the
     * failure count and period information.
     */
    void resetError() {
        synchronized (failureMonitor) {
            // Restored is reported only if a warning was issued, so short failures never cause
            // status events.
            if (failureWarning) {
                failureWarning = false;
                ConnectionStatus.connectionRestored(statusService(), this,
                        System.currentTimeMillis() - lastComplete, retries);
            }
            retries = 0;
            lastComplete = System.currentTimeMillis();
        }
    }

    /**
     * Thread to handle reading data packets from the host.
     */
    class PacketReader implements HttpRequestListener {
        /** Handles requests to tunnel */
        HttpRequestQueue queue = null;

        /** Number of reader requests made; used to increment file name */
        int counter = 0;

        /**
         * Constructor
         */
        PacketReader() {
            diagnostics.traceOutput("PacketReader");
            // Queue name includes refCount so each reopen gets a distinct name.
            queue = new HttpRequestQueue(this, ("HttpHybridReader" + "."
                    + refCount));
        }

        /**
         * Starts the reader thread
         */
        synchronized void start() {
            diagnostics.traceOutput("PacketReader.start");
            try {
                // The first request body is the magic number, not a nonce; later requests carry
                // the current reader nonce.
                queue.addRequest(host, TunnelConstants.HYBRID_MAGIC_NUMBER);
            } catch (IOException ex) {
                abort(ex);
            }
        }

        /**
         * Stops the reader thread
         */
        synchronized void stop() {
            diagnostics.traceOutput("PacketReader.stop");
            queue.stop();
        }

        /**
         * HTTP Request Listener implementation. This is called when a request has
         * successfully completed; a new request is then queued.
         * 
         * @param data
         *            Data returned from request
         * @param arg
         *            Optional data associate with request
         */
        public void complete(byte[] data, Object arg) {

            // Reset request failure counts
            resetError();

            // Process packets and write to host socket
            hostDataReceived(data);

            // Hash for authentication if it has expired
            synchronized (hashMonitor) {
                if (hashing) {
                    // Hashing under hashMonitor keeps readerHashed consistent with the nonce seen
                    // by error().
                    readerNonce.hash();
                }
                // Indicate that the current nonce has been hashed
                readerHashed = hashing;
            }

            // Make a new request for the updated nonce
            try {
                URL url = new URL(host.getProtocol(), host.getHost(), host
                        .getPort(), (host.getFile() + "/reader-" + (++counter)));
                queue.addRequest(url, readerNonce.getBytes());
            } catch (IOException e) {
                abort(e);
            }
        }

        /**
         * Called when an error occurs during a request
         * 
         * @param e
         *            Exception that occured
         * @param url
         *            URL that caused the exception
         * @param data
         *            Request data
         * @param arg
         *            Arbitrary data passed in
         * 
         * @return 0=retry request; 1=discard request; 2=abort connection
         */
        public int error(IOException e, URL url, byte[] data, Object arg) {
            int action = 0;

            // Abort the request if the error handler returns false
            if (!HttpHybridConnection.this.requestError(e)) {
                action = 2;
            }

            // If the client has requested full authentication hash the nonce
            // and retry the request
            if (action == 0) {
                synchronized (hashMonitor) {
                    // A failure before this request's nonce was hashed means the host expects the
                    // hashed value; hash it, resend, and discard the original (1).
                    if (!readerHashed && hashing) {
                        // The local nonce has not been yet hashed; the error
                        // occurred while making the previous request. Hash
                        // the local nonce, retry the request and discard the
                        // original.
                        diagnostics
                                .traceOutput("PacketRead.error: hash nonce and discard previous request");
                        readerNonce.hash();
                        readerHashed = true;
                        action = 1;

                        try {
                            queue.addRequest(url, readerNonce.getBytes());
                        } catch (IOException ex) {
                            abort(ex);
                        }
                    }
                }
            }

            return action;
        }
    }

    /**
     * Thread that handles sending data to the host.
     */
    class PacketWriter implements HttpRequestListener, AsyncInputStreamListener {
        /** Request queue object */
        HttpRequestQueue queue = null;

        /** If true thread has been stopped */
        boolean stopped = false;

        /** Output buffer stream */
        ByteArrayOutputStream byteStream = null;

        // Buffer used when reading data from host socket
        byte buffer[] = new byte[8 * 1024];

        int bytesCopied = 0;

        int failures = 0;

        // Asynchronous input stream
        AsyncInputStream asyncStream = null;

        PacketOutputStream packetStream = null;

        /** Number of writer requests made; used to increment file name */
        int counter = 0;

        /**
         * Constructor
         */
        PacketWriter() {
            diagnostics.traceOutput("PacketWriter");
            queue = new HttpRequestQueue(this, "HttpHybridWriter" + "."
                    + refCount);
            // Reads what the local side writes to the socket, via the toHost pipe.
            asyncStream = new AsyncInputStream(toHost.getSink(), this);
            byteStream = new ByteArrayOutputStream();
            packetStream = new PacketOutputStream(byteStream);
        }

        /**
         * Starts the thread running
         */
        synchronized void start() {
            diagnostics.traceOutput("PacketWriter.start");
            // One async read is pending at a time; each completed request starts the next one.
            waitForBuffer();
        }

        /**
         * Stops the thread from writing packets
         */
        synchronized void stop() {
            diagnostics.traceOutput("PacketWriter.stop");
            stopped = true;
            queue.stop();
            asyncStream.close();
        }

        /**
         * HTTP Request Listener implementation. This is called when a request has
         * completed; the writer then waits for more data.
         * 
         * @param data
         *            Data returned from request
         * @param arg
         *            Optional data associate with request
         */
        public void complete(byte[] data, Object arg) {
            resetError();
            clientDataSent(data);
            waitForBuffer();
        }

        /**
         * Called when an error occurs during a request
         * 
         * @param e
         *            Exception that occured
         * @param url
         *            URL that caused the exception
         * @param data
         *            Request data
         * @param arg
         *            Arbitrary data passed in
         * 
         * @return 0=retry request; 2=abort connection
         */
        public int error(IOException e, URL url, byte[] data, Object arg) {
            if (HttpHybridConnection.this.requestError(e)) {
                return 0;
            }
            return 2;
        }

        /**
         * Uses an asynchronous stream to wait for data continuously.
         */
        void waitForBuffer() {
            try {
                asyncStream.read(buffer);
            } catch (IOException ex) {
                abort(ex);
            }
        }

        /**
         * AsyncInputStreamListener implementation Called on a read error for the
         * asynchronouse stream.
         */
        public void readError(Exception ex) {
            diagnostics.exceptionOutput(
                    "PacketWriter.readError: EXCEPTION: " + ex, ex);
        }

        /**
         * AsyncInputStreamListener implementation Called when the reader has
         * completed copying data to the specified buffer.
         */
        public void readComplete(byte[] buffer, int bytesRead) {

            int chunkSize, pos;

            diagnostics.traceOutput("PacketWriter.readComplete: " + bytesRead
                    + " bytes read");

            // Abort if the connection is no longer open
            if (!isOpen()) {
                diagnostics.traceOutput("hostDataReceived: connection closed!");
                return;
            }

            // abort closes the connection but execution continues into encoding; isOpen is not
            // checked again.
            if (bytesRead > buffer.length) {
                diagnostics
                        .traceOutput("PacketWriter.readComplete: length > buffer size; "
                                + bytesRead + " > " + buffer.length);
                abort(new Exception("Buffer overflow"));
            }

            // Encode data into packets
            try {
                // Each request body begins with the current writer nonce, followed by packets.
                byteStream.write(writerNonce.getBytes());

                if (!isOption(1)) {
                    // Split data into separate packets of 4K
                    for (pos = 0; pos < bytesRead; pos += chunkSize) {
                        // Example: 10000 bytes give packets of 4096, 4096 and 1808.
                        chunkSize = Math.min(4096, bytesRead - pos);
                        diagnostics.traceOutput("PacketWriter.readComplete: "
                                + "create " + chunkSize + " byte packet");
                        Packet p = new Packet(buffer, pos, chunkSize);
                        byteStream.write(p.header());
                        byteStream.write(p.data());
                    }
                } else {
                    packetStream.write(buffer, 0, bytesRead);
                    byteStream.write(TunnelConstants.NULL_PACKET);

                    // An extra null packet is added when the body length is an exact multiple of
                    // 4096 bytes.
                    if (byteStream.size() % 4096 == 0) {
                        diagnostics
                                .notifyOutput("PacketWriter.readComplete: warning, raw data size on byte-boundary");
                        byteStream.write(TunnelConstants.NULL_PACKET);
                    }
                }

                byteStream.flush();
            } catch (IOException ex) {
                abort(ex);
                return;
            }

            // Reset the failure count
            failures = 0;

            // Repeat requests until the byteStream is empty
            while (byteStream.size() > 0) {
                // Cap the number of queue attempts to ensure abort on fatal
                // failure; 30 attempts, 1 second apart.
                try {
                    URL url = new URL(host.getProtocol(), host.getHost(), host
                            .getPort(), (host.getFile() + "/writer-" + (++counter)));
                    // The queue refuses with IOException when full; the loop retries the same
                    // buffered body until it is accepted.
                    packetWriter.queue.addRequest(url, byteStream.toByteArray());
                    byteStream.reset();
                } catch (IOException ex) {
                    diagnostics
                            .traceOutput("PacketWriter.readComplete: queue full!");
                    // Abort after more than 30 refusals, about 30 s at the 1 s interval.
                    if (++failures > MAX_QUEUE_FAILURES) {
                        abort(new Exception("Unable to queue request"));
                        return;
                    }

                    try {
                        Thread.sleep(QUEUE_RETRY_INTERVAL);
                        diagnostics
                                .traceOutput("PacketWriter.readComplete: retry request");
                    } catch (InterruptedException ex2) {
                        diagnostics
                                .exceptionOutput(
                                        "PacketWriter.readComplete: EXCEPTION: "
                                                + ex2, ex2);
                        // The abort reports the queue exception, not the interruption.
                        abort(ex);
                        return;
                    }
                }
            }
        }
    }
}
