/*
 * Carries a socket's traffic over a series of HTTP requests to one URL, giving callers a Socket
 * backed by two pipes. A reader queue posts successive requests whose responses begin with a nonce
 * and carry packets, and those packets are written into the pipe the client reads. The first
 * non-empty response creates a writer, which reads what the client writes into the other pipe and
 * posts it to numbered writer URLs, prefixed by its own nonce. Both queues share failure state
 * under one monitor: an error within 60 s of the last success is retried after 1 s, a warning
 * status fires once past 15 s, later failures abort, and the next success reports a restore. Once
 * authDelay writer responses have completed, both nonces are hashed on every further response.
 * open() blocks until the writer exists, and close() releases pipes, queues and socket and wakes
 * that wait.
 */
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
 * HttpHybridConnection implements a hybrid HTTP tunnel connection.
 */
public class HttpHybridConnection extends TunnelConnectionImpl
{
    private static final STDiagnostics diagnostics =
        STDiagnostics.createDiagnostics("HttpHybridConnection");

    /**
     * The connection type of "HttpHybridConnection".
     *
     * @see #type()
     */
    public static final int TYPE = 1;

    /**
     * The descriptive name of this connection.
     *
     * @see #typeName()
     */
    public static final String NAME = "HYBRID";

    /**
     * Consecutive failures to queue one writer body before the connection is aborted; with
     * QUEUE_RETRY_INTERVAL at 1000 ms the writer gives up on the 31st failure, after about 30 s of
     * sleeping.
     */
    private static final int MAX_QUEUE_FAILURES = 30;
    private static final int QUEUE_RETRY_INTERVAL = 1000;
    private static final int DEFAULT_PIPE_SIZE = 64 * 1024;

    /**
     * Failure windows in ms, measured from lastComplete: past MIN_FAILURE_PERIOD (15 s) a single
     * warning status is fired, past MAX_FAILURE_PERIOD (60 s) requestError stops retrying and
     * aborts; FAILURE_WAIT_TIMEOUT is the 1 s sleep before each retry.
     */
    private static long MAX_FAILURE_PERIOD = 1 * 60 * 1000;
    private static long MIN_FAILURE_PERIOD = 15 * 1000;
    private static long FAILURE_WAIT_TIMEOUT = 1 * 1000;

    //###########################################################################
    // Fields
    //###########################################################################

    private Socket      socket      = null;
    /**
     * Tunnel URL; its protocol, host, port and file are reused to build the numbered reader and
     * writer request URLs.
     */
    private URL         host        = null;

    /**
     * fromHost carries decoded response data to the socket's input side; toHost carries what the
     * client writes, which PacketWriter drains.
     */
    private PipedStream fromHost    = null;
    private PipedStream toHost      = null;

    /**
     * The reader exists from open() onward; the writer and its nonce are created only by the first
     * non-empty response, which is what open() waits for.
     */
    private PacketReader packetReader   = null;
    private Nonce        readerNonce    = null;
    private PacketWriter packetWriter   = null;
    private Nonce        writerNonce    = null;

    /**
     * authDelay is fixed at construction; hashDelay counts down from it on writer completions, and
     * token seeds the reader nonce on every open().
     */
    private int          authDelay      = 0;
    private int          hashDelay      = 0;
    private byte[]       token          = null;

    /**
     * Guards failureWarning, lastComplete and retries, which the reader and writer callbacks both
     * update through requestError and resetError.
     */
    private Object failureMonitor    = new Object();
    private boolean failureWarning   = false;
    private long    lastComplete     = 0;
    private int     retries          = 0;

    /**
     * Incremented by each open() and used only to name that open's request queues, e.g.
     * HttpHybridReader.2 on the second open.
     */
    private int refCount = 0;

    /**
     * hashing turns true once hashDelay reaches zero; readerHashed records whether the reader
     * nonce was hashed for the latest response, so a retry does not hash it twice. Both are set
     * under hashMonitor.
     */
    private boolean hashing      = false;
    private boolean readerHashed = false;
    private Object  hashMonitor  = new Object();

    //###########################################################################
    // Initialization
    //###########################################################################

    /**
     * Create an HTTP tunnel connection.
     *
     * @param host URL the tunnel host
     * @param timeout maximum time in milliseconds for connection to open
     * @param authDelay the number of HTTP transactions to execute before
     * hashing the authorization nonce
     * @param initialToken user's authorization token used to initialize the
     * authorization nonce.
     * @param options connection options.
     * @see Nonce
     */
    public HttpHybridConnection(URL host, long timeout, int authDelay,
        byte[] initialToken, int options)
    {
        super(TYPE, timeout, options);
        diagnostics.traceOutput("HttpHybridConnection");
        this.host = host;
        this.authDelay = authDelay;
        // The token is copied, so later changes to the caller's array do not alter the nonce seed;
        // a null token leaves the field null.
        if (initialToken != null) {
            token = new byte[initialToken.length];
            System.arraycopy(initialToken, 0, token, 0, token.length);
        }
    }

    //###########################################################################
    // Connection Methods
    //###########################################################################

    public String toString()
    {
        // This is also the connection description carried in status events, since ConnectionStatus
        // uses toString().
        return host.toExternalForm();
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
        Map map = super.properties();
        map.put("host", host.toExternalForm());
        map.put("authDelay", "" + authDelay);
        map.put("token", "" + token);
        return map;
    }

    /*
     * @see
     * com.pelrara.sametime.tsocket.TunnelConnection#open()
     */
    public synchronized void open()
        throws IOException
    {
        // A second open() on an open connection fails; after close() the socket is null and the
        // connection can be opened again with fresh pipes, queues and nonces.
        if (socket != null) {
            throw new IOException("Connection already open");
        }

        // Resetting the failure state here makes the first error's window run from the moment of
        // opening.
        refCount++;
        failureWarning = false;
        lastComplete   = System.currentTimeMillis();
        retries        = 0;

        // The adapter's input is the sink of fromHost and its output the source of toHost, so the
        // client's reads and writes only touch the pipes.
        fromHost = new PipedStream(DEFAULT_PIPE_SIZE);
        toHost   = new PipedStream(DEFAULT_PIPE_SIZE);
        socket   = new SocketAdapter(host.getHost(), host.getPort(),
            fromHost.getSink(), toHost.getSource());

        // Every open restarts the reader nonce from the stored token and drops any earlier writer
        // nonce, which hostDataReceived rebuilds from the reader nonce.
        readerNonce = new Nonce(token);
        writerNonce = null;

        hashing      = false;
        readerHashed = false;

        // clientDataSent counts down only while authDelay is positive, so with zero hashing stays
        // off; with authDelay 3 the third completed writer request turns hashing on.
        if (authDelay > 0) {
            hashDelay = authDelay;
        }

        // Establish the connection.
        packetReader = new PacketReader();
        // The first reader request is queued here; if queuing fails, abort runs close()
        // re-entrantly on this same monitor, so the wait below is skipped and open() throws.
        packetReader.start();

        // Wait until the packet writer is established, lest another thread
        // (besides connection.open()) use this connection!
        try {
            // Waits on this connection's monitor, releasing it so close() can run, until
            // hostDataReceived creates the writer or the connection has been closed.
            while (packetWriter == null && socket != null) {
                wait();
            }
        }
        catch (InterruptedException e) {
            // Interruption is rethrown as an IOException with the same message and stack trace,
            // matching the throws clause; the connection is left as it is.
            IOException ioException = new IOException(e.getLocalizedMessage());
            ioException.setStackTrace(e.getStackTrace());
            throw ioException;
        }
        // Reached when close() ran, for example through abort on a reader failure, before any
        // response created the writer.
        if (socket == null) {
            throw new IOException("Connection closed");
        }
    }

    /*
     * @see
     * com.pelrara.sametime.tsocket.TunnelConnection#close()
     */
    public synchronized void close()
    {
        // Each step nulls its field after closing, so a second close() does nothing; stream close
        // failures are ignored so the remaining parts are still released.
        if (toHost != null) {
            try {
                toHost.getSource().close();
            }
            catch(IOException e) {
                // ignore
            }
            toHost = null;
        }
        if (fromHost != null) {
            try {
                fromHost.getSource().close();
            }
            catch(IOException e) {
                // ignore
            }
            fromHost = null;
        }
        // Stopping the reader and writer stops their queues; the writer also closes its async
        // reader on the toHost sink.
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
            }
            catch (IOException e) {
                // ignore
            }
            socket = null;
        }
        // Wakes any thread waiting on this object's monitor, including open().
        notify();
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
        return socket;
    }

    //###########################################################################
    // Asynchronous I/O Methods
    //###########################################################################

    /**
     * Close the connection after an unrecoverable error.
     */
    private void abort(Exception e)
    {
        // Used for every unrecoverable error, from queue callbacks and from open() alike; it only
        // logs and delegates to close().
        diagnostics.warningOutput("abort: EXCEPTION: " + e);
        close();
    }

    /**
     * Determine if the connection is open.
     *
     * @return <code>true</code> if the connection is open,
     * and <code>false</code> is the connection is closed or in the process
     * of closing.
     */
    private boolean isOpen()
    {
        // Only the socket field is checked, so once close() clears it, callbacks still in flight
        // return early instead of using the nulled pipes.
        if (socket != null) {
            return true;
        }
        return false;
    }

    /**
     * Data has been received from the client.
     *
     * @param data the raw binary buffer from the client.
     */
    void hostDataReceived(byte[] data)
    {
        int offset = 0;
        int packets = 0;
        Packet packet = null;
        // Null or empty responses are dropped before the nonce is touched, so they can neither
        // create the writer nor wake open().
        if ((data == null) || (data.length == 0)) {
            return;
        }

        diagnostics.traceOutput("hostDataReceived: " + data.length + " bytes received");
        if (!isOpen()) {
            diagnostics.traceOutput("hostDataReceived: connection closed!");
            return;
        }

        // Figure out the size of the nonce.
        readerNonce.setBytes(data);
        // The response begins with the nonce; packet decoding starts right after as many bytes as
        // the nonce now holds.
        offset = readerNonce.getBytes().length;

        // Create a packet writer.
        if (packetWriter == null) {
            diagnostics.traceOutput("hostDataReceived: connection initialized");
            // Only the first response creates the writer, seeding its nonce from the reader nonce
            // just read; the notify wakes open(), which waits on this same object.
            packetWriter = new PacketWriter();
            writerNonce  = new Nonce(readerNonce);
            packetWriter.start();
            synchronized(this) {
                notify();
            }
        }

        // Process the incoming packets.
        while (offset < data.length) {
            try {
                // Each decode reads one packet at offset and advances by its full size; on a
                // decode failure the rest of the response is dropped, but packets already written
                // are still flushed below.
                packet = Packet.decode(data, offset);
                offset += packet.size();
            }
            catch (IOException e) {
                diagnostics.exceptionOutput(
                    "hostDataReceived: EXCEPTION: " + e, e);
                break;
            }

            // Don't pass through control packets.
            if (packet.isControlPacket()) {
                diagnostics.traceOutput("hostDataReceived: control packet ignored");
            }
            else {
                try {
                    // With option 1 the header bytes go through ahead of the data, so the client
                    // sees framed packets; otherwise only payload bytes reach it.
                    if (isOption(1)) {
                        // Will include size in TCP Packet processing!
                        fromHost.getSource().write(packet.header());
                    }
                    diagnostics.traceOutput(10, "hostDataReceived: "
                        + packet.data().length + " bytes in packet");
                    // An empty payload writes nothing but still counts as a packet.
                    if (packet.data().length > 0) {
                        fromHost.getSource().write(packet.data());
                    }
                }
                catch (IOException e) {
                    abort(e);
                    return;
                }
            }
            // Control packets are counted too, so the trace reports every packet decoded.
            packets++;
        }

        // Deliver the process data to the client.
        try {
            // A flush failure is only logged; the connection stays open.
            fromHost.getSource().flush();
        }
        catch (IOException e) {
            diagnostics.exceptionOutput(
                "hostDataReceived: EXCEPTION: " + e, e);
        }
        diagnostics.traceOutput("hostDataReceived: " + packets
            + " packets received");
    }

    /**
     * Data has been sent to the server.
     *
     * @param data the HTTP response from the server.
     */
    void clientDataSent(byte[] data)
    {
        diagnostics.traceOutput("clientDataSent: " + data.length
            + " bytes in response");
        if (!isOpen()) {
            diagnostics.traceOutput("clientDataSent: connection closed!");
            return;
        }

        // Update the writer nonce.
        writerNonce.setBytes(data);

        // Hash the key if necessary.
        if ((authDelay > 0) && (hashDelay > 0)) {
            // The countdown runs only while hashDelay is above zero, so hashing becomes true on
            // the completion that brings it to zero and then stays true; with authDelay 2, hashing
            // starts on the second writer response.
            synchronized (hashMonitor) {
                hashing = (--hashDelay == 0);
            }
        }
        // From then on the writer nonce is hashed after every writer response, once it has been
        // updated from that response.
        if (hashing) {
            writerNonce.hash();
        }
    }

    /**
     * A request error has occurred.
     *
     * @param e the exception which describes the request error.
     * @return <code>true</code> if the HTTP request should be retried, or
     * <code>false</code> if the connection is closed or has been aborted here.
     */
    private boolean requestError(Exception e)
    {
        // Returns true to retry after a 1 s sleep, and false to drop the request once the
        // connection is closed or, on giving up, has been aborted here.
        boolean retry      = true;
        long    timeOffset = 0;
        diagnostics.traceOutput("requestError: EXCEPTION: " + e);

        // A closed connection ends retries at once, without aborting again.
        if (!isOpen()) {
            diagnostics.traceOutput("hostDataReceived: connection closed!");
            return false;
        }

        // retries counts failures since the last success and timeOffset is the time since it. A
        // failure 20000 ms after it exceeds 15000 and fires the warning once with min 15000 and
        // max 60000, which the status event reports as 15 and 60 seconds; a failure at 61000 ms
        // gives up.
        synchronized (failureMonitor) {
            timeOffset = System.currentTimeMillis() - lastComplete;
            diagnostics.traceOutput("requestError: " + (++retries)
                + " failures in " + timeOffset + " ms");

            if (timeOffset > MAX_FAILURE_PERIOD) {
                retry = false;
            }
            else if ((timeOffset > MIN_FAILURE_PERIOD) && !failureWarning) {
                failureWarning = true;
                ConnectionStatus.connectionWarning(statusService(), this,
                    MIN_FAILURE_PERIOD, MAX_FAILURE_PERIOD, retries);
            }
        }

        // The sleep happens outside failureMonitor, so other callbacks can still record errors and
        // successes meanwhile.
        if (retry) {
            try {
                diagnostics.traceOutput("requestError: wait "
                    + FAILURE_WAIT_TIMEOUT + " ms to retry request");
                Thread.sleep(FAILURE_WAIT_TIMEOUT);
            }
            catch (InterruptedException e2) {
                diagnostics.exceptionOutput(
                    "requestError: EXCEPTION: " + e2, e2);
                retry = false;
            }
        }

        // Giving up closes the whole connection, which stops both queues, and the caller is told
        // to drop the request.
        if (!retry) {
            diagnostics.traceOutput("requestError: abort connection");
            abort(e);
        }
        return retry;
    }

    /**
     * A request has completed successfully.
     */
    void resetError()
    {
        // Any success, from reader or writer, resets the shared window; a restore status is sent
        // only if a warning was sent, with the outage length, e.g. 25000 ms, reported as 25
        // seconds.
        synchronized (failureMonitor) {
            if (failureWarning) {
                failureWarning = false;
                ConnectionStatus.connectionRestored(statusService(), this,
                    System.currentTimeMillis() - lastComplete, retries);
            }
            retries = 0;
            lastComplete = System.currentTimeMillis();
        }
    }

    //###########################################################################
    // Packet Reader
    //###########################################################################

    class PacketReader implements HttpRequestListener
    {
        /**
         * counter numbers successive reader URLs, such as /tunnel/reader-1 and then
         * /tunnel/reader-2 for a host file of /tunnel.
         */
        HttpRequestQueue queue   = null;
        int              counter = 0;

        PacketReader()
        {
            diagnostics.traceOutput("PacketReader");
            queue = new HttpRequestQueue(this,
                "HttpHybridReader." + refCount);
        }

        synchronized void start()
        {
            diagnostics.traceOutput("PacketReader.start");
            try {
                // The first request goes to the bare tunnel URL with the hybrid magic number as
                // its body; later ones go to numbered reader URLs carrying the nonce.
                queue.addRequest(host, TunnelConstants.HYBRID_MAGIC_NUMBER);
            }
            catch (IOException e) {
                abort(e);
            }
        }

        synchronized void stop()
        {
            diagnostics.traceOutput("PacketReader.stop");
            queue.stop();
        }

        //#######################################################################
        // HttpRequestListener
        //#######################################################################

        public void complete(byte[] buffer, Object id)
        {
            // Order matters: the failure window is reset, the response is processed with the
            // current reader nonce, the nonce is hashed if hashing is on, and only then is the
            // next request posted with the updated nonce bytes.
            resetError();
            hostDataReceived(buffer);
            synchronized(hashMonitor) {
                if (hashing) {
                    readerNonce.hash();
                }
                // error() consults this to tell whether this round's nonce was already hashed.
                readerHashed = hashing;
            }
            try {
                URL hostName = new URL(host.getProtocol(), host.getHost(),
                    host.getPort(), host.getFile() + "/reader-" + (++counter));
                queue.addRequest(hostName, readerNonce.getBytes());
            }
            catch (IOException e) {
                abort(e);
            }
        }

        public int error(IOException e, URL host, byte[] buffer, Object id)
        {
            // 0 retries the request, 1 and 2 drop it.
            int action = requestError(e) ? 0 : 2;
            if (action == 0) {
                // If the nonce hasn't happened yet, then rehash and do not
                // reprocess the previous request, since that response may be
                // lost.
                synchronized(hashMonitor) {
                    // The replacement request goes to the failed request's URL, since the
                    // parameter host shadows the field, and returning 1 then drops the original.
                    if (!readerHashed && hashing) {
                        diagnostics.traceOutput("PacketRead.error: hash nonce and discard previous request");
                        readerNonce.hash();
                        readerHashed = true;
                        try {
                            queue.addRequest(host, readerNonce.getBytes());
                        }
                        catch (IOException e2) {
                            abort(e2);
                        }
                        action = 1;
                    }
                }
            }
            return action;
        }
    }

    //###########################################################################
    // Packet Writer
    //###########################################################################

    class PacketWriter implements HttpRequestListener, AsyncInputStreamListener
    {
        HttpRequestQueue      queue        = null;
        boolean               stopped      = false;
        ByteArrayOutputStream byteStream   = null;
        /**
         * Each async read fills at most 8192 bytes, which readComplete then frames.
         */
        byte[]                buffer       = new byte[8192];
        int                   bytesCopied  = 0;
        /**
         * Counts consecutive failures to queue one body and is reset at the start of every
         * readComplete.
         */
        int                   failures     = 0;  // queue failures

        AsyncInputStream   asyncStream  = null;
        PacketOutputStream packetStream = null;

        /**
         * Numbers writer URLs, e.g. /tunnel/writer-1; it advances on every queuing attempt, failed
         * ones included, so a retried body goes to the next number.
         */
        int counter = 0;

        PacketWriter()
        {
            diagnostics.traceOutput("PacketWriter");
            queue = new HttpRequestQueue(this,
                "HttpHybridWriter." + refCount);

            // The async stream reads what the client wrote into toHost; byteStream assembles each
            // request body, and packetStream writes into it under option 1.
            asyncStream  = new AsyncInputStream(toHost.getSink(), this);
            byteStream   = new ByteArrayOutputStream();
            packetStream = new PacketOutputStream(byteStream);
        }

        synchronized void start()
        {
            diagnostics.traceOutput("PacketWriter.start");
            // The next read is issued only from complete(), after the previous body's request has
            // succeeded, so client data is sent one buffer per request, in order.
            waitForBuffer();
        }

        synchronized void stop()
        {
            diagnostics.traceOutput("PacketWriter.stop");
            stopped = true;
            queue.stop();
            asyncStream.close();
        }

        //#######################################################################
        // HttpRequestListener
        //#######################################################################

        public void complete(byte[] buf, Object id)
        {
            // A successful response resets the failure window, updates and possibly hashes the
            // writer nonce, then starts reading the client's next buffer.
            resetError();
            clientDataSent(buf);
            waitForBuffer();
        }

        public int error(IOException e, URL host, byte[] buf, Object id)
        {
            // Writer requests are retried after the 1 s wait or dropped once the connection has
            // been aborted; unlike the reader, no nonce is rehashed here.
            return requestError(e) ? 0 : 2;
        }

        //#######################################################################
        // AsyncInputStreamListener
        //#######################################################################

        void waitForBuffer()
        {
            try {
                // Results arrive through readComplete or readError; failing to start the read
                // aborts the connection.
                asyncStream.read(buffer);
            }
            catch (IOException e) {
                abort(e);
            }
        }

        /**
         * Read errors are only logged; no further read is issued from here.
         */
        public void readError(Exception e)
        {
            diagnostics.exceptionOutput(
                "PacketWriter.readError: EXCEPTION: " + e, e);
        }

        public void readComplete(byte[] buf, int len)
        {
            int packetSize = 0;
            Packet packet = null;

            diagnostics.traceOutput("PacketWriter.readComplete: " + len
                + " bytes read");
            if (!isOpen()) {
                diagnostics.traceOutput("hostDataReceived: connection closed!");
                return;
            }
            // A reported length larger than the buffer is treated as unrecoverable and closes the
            // connection.
            if (len > buf.length) {
                diagnostics.traceOutput(
                    "PacketWriter.readComplete: length > buffer size; " + len
                    + " > " + buf.length);
                abort(new Exception("Buffer overflow"));
            }

            // Assemble the write nonce, along with the encoded packet data. If
            // TCP Packets are used, then just send the raw data.
            try {
                // Every body starts with the current writer nonce bytes, as every response starts
                // with the reader nonce.
                byteStream.write(writerNonce.getBytes());
                if (!isOption(1)) {
                    int offset = 0;
                    while (offset < len) {
                        // Without option 1 the data is cut into packets of at most 4096 bytes,
                        // each written as header then data; 10000 bytes become packets of 4096,
                        // 4096 and 1808.
                        packetSize = Math.min(4096, len - offset);
                        diagnostics.traceOutput("PacketWriter.readComplete: create "
                            + packetSize + " byte packet");
                        packet = new Packet(buf, offset, packetSize);
                        byteStream.write(packet.header());
                        byteStream.write(packet.data());
                        offset += packetSize;
                    }
                }
                else {
                    // With option 1 the raw bytes go through the packet stream, followed by a null
                    // packet.
                    packetStream.write(buf, 0, len);
                    byteStream.write(TunnelConstants.NULL_PACKET);
                    /*
                     * The client can't tell the difference between the null
                     * packet and packet data if the length of the data is a
                     * multiple of 4096 bytes, so another null packet is added.
                     */
                    if ((byteStream.size() % 4096 ) == 0) {
                        diagnostics.notifyOutput("PacketWriter.readComplete: " +
                                "warning, raw data size on byte-boundary"); //$NON-NLS-1$
                        // The size tested is the whole body, nonce included; when it is an exact
                        // multiple of 4096, a second null packet is appended.
                        byteStream.write(TunnelConstants.NULL_PACKET);
                    }
                }
                byteStream.flush();
            }
            catch (IOException e) {
                abort(e);
                return;
            }

            // Queue the request
            failures = 0;
            // The loop ends once a body is queued, since reset() empties the stream; on a queuing
            // failure the same bytes are retried after a 1 s sleep.
            while (byteStream.size() > 0) {
                try {
                    URL hostName = new URL(host.getProtocol(), host.getHost(),
                        host.getPort(), host.getFile() + "/writer-" + (++counter));
                    // The outer packetWriter field is used to reach this writer's own queue.
                    packetWriter.queue.addRequest(hostName,
                        byteStream.toByteArray());
                    byteStream.reset();
                }
                catch (IOException e2) {
                    diagnostics.traceOutput(
                        "PacketWriter.readComplete: queue full!");
                    // On the 31st consecutive failure the connection is aborted and the body
                    // discarded.
                    if (++failures > MAX_QUEUE_FAILURES) {
                        abort(new Exception("Unable to queue request"));
                        return;
                    }
                    else {
                        try {
                            Thread.sleep(QUEUE_RETRY_INTERVAL);
                            diagnostics.traceOutput(
                                "PacketWriter.readComplete: retry request");
                        }
                        catch (InterruptedException e3) {
                            diagnostics.exceptionOutput(
                                "PacketWriter.readComplete: EXCEPTION: " + e3,
                                e3);
                            // An interrupted sleep also aborts the connection, reporting the
                            // queuing error rather than the interruption.
                            abort(e2);
                            return;
                        }
                    }
                }
            }
        }
    }
}
