package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;

/// Establishes and maintains the connections of an HTTP tunnel socket to a
/// servlet using HTTP POST messages.  A master connection receives tunnel
/// packets from the server, while slave connections post outgoing data.
/// Each response from the server carries a nonce that is sent back with
/// the next request; in nonceMode the packets are sent together with a
/// null packet so the server can tell where the data ends.
class HttpTunnelSocket extends HttpConnection implements Runnable {
    private static Diagnostic log3 = Diagnostic.getDiagnostic("HTTPSocketImplNS");  // Diagnostic Stream for this Package
    /// readTimeout specifies the maximum time in milliseconds to wait
    /// for a response from the server.  Zero waits indefinitely.
    long readTimeout = config.connectTimeout;

    /// socketLock is the lock object used to protect critical sections
    /// that depend on socket state.
    final static Object socketLock = new Object(); // Shared meta-socket lockout
    // Since the socket happens behind the scenes,
    // we need to use a single meta-lock for everything.
    // That way we don't have to worry about timing.


    ///////////////////////////////////////////////////////////////
    // runSlave ( )
    ///////////////////////////////////////////////////////////////
    /// Manages the slave side of an HTTP socket.  Waits for data on
    /// the transport queue, posts it together with the current nonce
    /// to the server and reads the next nonce from the response.
    /// Failed posts are retried up to 10 times, after which the
    /// connection fails.
    void runSlave() // Manages a slave writer
            throws IOException, InterruptedException, MalformedURLException, TunnelCheckedException {
        // Local Objects to Run the Main Loop
        int bufsize = writeQueue.getCapacity() + 16 + 8 + 128; // 16 for the nullPacket+nonce
        // 8 for headers, 128 for HTTP
        StringBuffer header = new StringBuffer(""); // Request header
        byte[] sizeBuf = new byte[4]; // 4-byte packet header
        byte[] buf = new byte[bufsize]; // Data Buffer for sending
        Socket s = null; // Socket object we use to connect
        PrintStream socketOut = null; // OutputStream for socketcomms
        DataInputStream socketIn = null; // InputStream for socketComms
        String line = null; // Data Holders
        int i = 0; // Counters
        boolean connected = false; // Are we connected to the server ?
        int keepAlive = 1; // Default: Support keep-Alives
        int keepAliveEnabled = 0; // 1=on,0=off
        int connectionNumber = 0; // Internal Counter 
        int bytesLength = 0; // Length Holder 
        int bytesRead = 0; // More Byte Counters
        long lastConnectTime = 0; // Last Connect Attempt Time
        long waitTime = 0;
        if (nonceMode)
            waitTime = 10000; // wait 10s
        else {
            waitTime = 0; // Disable optimizations
            slaveWatchdog = false; // Disable Spot Fix
            log3.debug("HTTPSlaveConnection(): Watchdog Disabled");
        }

        /// Generic URL System
        String strBaseURL = "/Slave/ID-";
        if (config.host.getFile().endsWith("/"))
            strBaseURL = "Slave/ID-";

        // *************************************************************
        // Main Loop, Run until the thread is stopped.
        // *************************************************************
        synchronized (nonceLock) { // Synchronize the nonce throughout the duration
            // Every exit from the loop is an exception or the stopped flag, and each catch below
            // logs and rethrows, so failures always reach the caller.
            try {
                while (!stopped) {
                    slavePackets++;

                    // ==============================================
                    // Set Up the Message
                    // ==============================================
                    slaveContext.setTraceContext("HTTPSlaveConnection()");
                    int bytesSent = 0;

                    // <== Queue Work ==>
                    slaveContext.setTraceInfo("Queue(WaitForData)");
                    // In nonce mode the wait is bounded at 10 seconds; with no data, isEmpty
                    // reports true and a nonce plus null packet is posted so the server
                    // keeps receiving requests. Without nonce mode waitTime is 0.
                    writeQueue.waitForData(waitTime); // Wait for data to come in
                    boolean keepaliveMode = writeQueue.isEmpty();

                    // A keep-alive post carries only the nonce followed by the null packet, so
                    // the bytesSent total is left unchanged and reuseCount is not decremented for it.
                    if (keepaliveMode) {
                        slaveContext.setTraceInfo("Build(KeepAlive)"); // Just send nullPacket
                        bytesSent = 0;

                        // Copy nonce
                        for (i = 0; i < nonce.length; i++)
                            buf[i] = nonce[i];
                        bytesSent = nonce.length;

                        // Copy nullPacket
                        for (i = 0; i < nullPacket.length; i++)
                            buf[i + bytesSent] = nullPacket[i];
                        bytesSent += nullPacket.length;
                    } else if (nonceMode) {
                        // =====================================
                        // Nonce Mode Enabled
                        // =====================================
                        bytesSent = 0;

                        // Set up Nonce Header
                        slaveContext.setTraceInfo("Build(Nonce)");
                        for (i = 0; i < nonce.length; i++)
                            buf[i] = nonce[i]; // Copy nonce buffer
                        bytesSent = nonce.length;

                        // Read the Packet Data into the buffer
                        slaveContext.setTraceInfo("Queue(ReadPackets)");
                        // The read limit leaves room for the null packet that follows. With a
                        // packet limit of 4096 and a 16-byte nonce, buf is 4096+152 = 4248 bytes,
                        // so at most 4248-16-nullPacket.length bytes of packets are read.
                        bytesSent += writeQueue.readPackets(buf, bytesSent, buf.length - bytesSent - nullPacket.length);
                        // Only the payload is counted; the nonce prefix is subtracted again.
                        this.bytesSent += (bytesSent - nonce.length); // Add payload to the total count

                        // Add Idle Length
                        slaveContext.setTraceInfo("Build(NullPkt)");
                        for (i = 0; i < nullPacket.length; i++)
                            buf[i + bytesSent] = nullPacket[i]; // Plug in null packet
                        bytesSent += nullPacket.length;

                        // A body whose length is a multiple of 4K gets an
                        // extra null packet appended.
                        if (bytesSent % 4096 == 0) {
                            // The padding writes one more null packet beyond the limit passed to
                            // readPackets, so the spare bytes in bufsize must cover it.
                            log3.detail("Adding n*4K Packet Padding");

                            // Add Idle Length
                            slaveContext.setTraceInfo("Build(4kPadding)");
                            for (i = 0; i < nullPacket.length; i++)
                                buf[i + bytesSent] = nullPacket[i]; // Plug in null packet
                            bytesSent += nullPacket.length;
                        }
                    } else {
                        // =====================================
                        // No Optimizations Enabled
                        // =====================================
                        // Read available bytes from the queue
                        slaveContext.setTraceInfo("Queue(Read)");
                        // bufsize is reused here as the payload length, so it no longer describes
                        // buf.length from this point on.
                        bufsize = writeQueue.getSize(); // Get data length
                        // The length goes into two bytes of the size header, so 65535 is the
                        // largest value that can be encoded.
                        if (bufsize > 65535)
                            throw new TunnelFailureException(
                                    "Write() byte count: " + bufsize + ", cannot exceed 65535 with HTTP");
                        // Big-endian length: 1000 (0x03E8) becomes sizeBuf[0]=0x03 and
                        // sizeBuf[1]=0xE8.
                        sizeBuf[0] = (byte) ((bufsize & 0xFF00) >> 8); // High-order byte
                        sizeBuf[1] = (byte) (bufsize & 0x00FF); // Low-order
                        sizeBuf[2] = 0; // Must be Zero
                        sizeBuf[3] = 0; // Must be Zero

                        // Set up Nonce Header
                        bytesSent = 0;
                        for (i = 0; i < nonce.length; i++)
                            buf[i] = nonce[i];
                        bytesSent = nonce.length;
                        for (i = 0; i < sizeBuf.length; i++)
                            buf[i + bytesSent] = sizeBuf[i]; // Plug in size
                        bytesSent += sizeBuf.length;
                        slaveContext.setTraceInfo("Queue(Read)");
                        // The body is laid out as nonce, then the 4-byte size header, then the
                        // payload.
                        bytesSent += writeQueue.readBytes(buf, bytesSent, bufsize);
                        // Counts only the payload, without the size header and nonce.
                        this.bytesSent += (bytesSent - (sizeBuf.length + nonce.length)); // Add payload to the total count
                    }

                    // <== SOCKET CONNECTION ==>
                    // Build Optimistic Header
                    slaveContext.setTraceInfo("Packet(Build)");
                    // The counter goes into the URL as -NUM-n, so each post has a distinct path;
                    // retries of the same packet reuse the same number.
                    connectionNumber++; // Next connection count

                    bytesLength = bytesSent;
                    header.setLength(0); // Clear buffer
                    // The request line uses the absolute URL form, as sent to a proxy.
                    // config.host.getFile() decides whether strBaseURL carries its leading slash,
                    // so the two never join into "//".
                    header.append("POST http://" + config.host.getHost() + ":" + config.host.getPort()
                            + config.host.getFile() + strBaseURL + connectionId + "-NUM-" + connectionNumber
                            + " HTTP/1.0\r\n");
                    header.append("Pragma: No-Cache\r\n");
                    header.append("Content-Type: Application/Octet-Stream\r\n");
                    header.append("User-Agent: Sametime/HTTP Socket (Slave)\r\n");
                    header.append("Host: " + config.host.getHost() + ":" + config.host.getPort() + "\r\n");
                    // keepAlive becomes 0 for good after the first failed attempt, so later
                    // requests never ask for Keep-Alive again.
                    if (keepAlive == 1)
                        header.append("Connection: Keep-Alive\r\n");
                    // Content-Length is taken from bytesSent before any retry, so it always
                    // matches the buffer written below.
                    header.append("Content-Length: " + bytesLength + "\r\n"); // Body Length
                    header.append("\r\n"); // Ending Double CRLF
                    line = null;
                    int tries = 0;

                    // <== RETRY/CONNECT BLOCK ==>
                    while (true) {
                        // <== MAX HTTPS SOCKET LIFETIME ==>
                        // Over Lifetime ?
                        if (s != null && (System.currentTimeMillis() - lastConnectTime) >= maxSlaveLifetime) {
                            socketOut = null; // Release the writer
                            line = null;

                            // Cleanup The Socket
                            if (socketIn != null)
                                socketIn.close();
                            socketIn = null;

                            lastConnectTime = 0; // Reset Timestamp
                            s = null; // Release Socket

                            // Cleanup Resources
                            slaveContext.setTraceInfo("System(GC #1)");
                            System.gc(); // Request Garbage Collection

                            keepAliveEnabled = 0; // Disable Keep-Alive
                        }

                        try {
                            // <== SYNC BLOCK ==>
                            slaveContext.setTraceInfo("Wait(Lock #1)");
                            // Socket creation and the whole request write happen under the shared
                            // socketLock, so master and slave I/O never interleave.
                            synchronized (socketLock) {
                                if (s == null) {
                                    // <== Socket Creation ==>
                                    slaveContext.setTraceInfo("Socket(Connect)");
                                    // The connection goes to config.host directly; the HTTP
                                    // request line above carries the full URL.
                                    s = new Socket(config.host.getHost(), config.host.getPort());

                                    // Create OutputStream and Writer
                                    BufferedOutputStream strm = new BufferedOutputStream(s.getOutputStream(),
                                            (sizeBuf.length + buf.length));
                                    socketOut = new PrintStream(strm);
                                    socketIn = new DataInputStream(s.getInputStream());
                                    lastConnectTime = System.currentTimeMillis();
                                }

                                // <== HEADER TRANSMISSION ==>
                                slaveContext.setTraceInfo("Write(Header)");
                                socketOut.print(header.toString());

                                // <== BODY TRANSMISSION ==>
                                slaveContext.setTraceInfo("Write(Body)");
                                socketOut.write(buf, 0, bytesSent);

                                // <== FLUSH ==>
                                slaveContext.setTraceInfo("Write(Flush)");
                                socketOut.flush(); // Should be all buffered
                            }

                            // <== RETRIEVE RESPONSE ==>
                            slaveContext.setTraceInfo("Read(HTTP Header)");
                            connected = false; // Clear Connect Status
                            line = null; // Clear Line Buffer
                            bytesLength = 0; // Clear Buffered Data Count
                            bytesRead = 0; // Clean Bytes Read
                            i = 0; // Loop Counter

                            // Step 1: See if any data is available
                            slaveContext.setTraceInfo("Wait(HTTP Header)");
                            // The wait happens outside socketLock so the master thread can use the
                            // lock meanwhile. It times out after readTimeout, and 0 means it waits
                            // indefinitely.
                            waitForSlaveAvailable(socketIn, 1, readTimeout);
                            slaveContext.setTraceContext("HTTPSlaveConnection()");

                            // Step 2: Read the Header
                            slaveContext.setTraceInfo("Wait(Lock #2)");
                            synchronized (socketLock) {
                                // Read the HTTP Header
                                slaveContext.setTraceInfo("Read(HTTP Header)");
                                while (true) {
                                    // readLine returns null at end of stream. trim then throws a
                                    // NullPointerException, which the catch below treats as a
                                    // failed attempt and retries.
                                    line = socketIn.readLine();
                                    line = line.trim().toUpperCase();

                                    // Check for responses
                                    if (line.indexOf("200 OK") != -1)
                                        connected = true; // OK Received, connected
                                    else if (line.indexOf("CONNECTION: KEEP-ALIVE") != -1)
                                        keepAliveEnabled = keepAlive; // Enable Keep Alive ?
                                    else if (line.indexOf("PROXY-CONNECTION: KEEP-ALIVE") != -1)
                                        keepAliveEnabled = keepAlive; // Enable Keep Alive ?
                                    else if (line.equals("")) { // Blank Line, ends output

                                        // Check for Errors
                                        if (connected != true)
                                            throw new TunnelSetupException(
                                                    "Slave Connection #" + connectionNumber + " Rejected by Server");

                                        // Seems We Have Data, Read it
                                        slaveContext.setTraceInfo("Read(Nonce)");
                                        // Exactly nonce.length bytes follow the header blank line,
                                        // and they become the nonce for the next request.
                                        socketIn.readFully(nonce);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) { // Cannot Connect, handle
                            log3.debug("Network Exception on Slave Connection #" + connectionNumber + "\r\n"
                                    + slaveContext.toString() + "\r\n" + e.getLocalizedMessage());
                            // Increase Tries
                            tries++; // Count Retry
                            // The same packet in buf is sent again over a new socket. Attempts 1
                            // to 9 retry and the 10th throws an IOException.
                            if (tries < 10) {
                                log3.debug(
                                        "Beginning Retry #" + tries + " on Slave Connection #" + connectionNumber);

                                // Cleanup The Socket
                                socketOut = null; // Release The writer
                                line = null;
                                slaveContext.setTraceInfo("Retry(Close)");
                                if (socketIn != null)
                                    socketIn.close();
                                socketIn = null;

                                lastConnectTime = 0; // Reset Timestamp
                                s = null; // Release Socket

                                // Cleanup Resources
                                slaveContext.setTraceInfo("Retry(GC #2)");
                                System.gc(); // Request Garbage Collection

                                keepAliveEnabled = 0; // Disable Keep-Alive
                                if (keepAlive == 1)
                                    log3.debug("Future HTTP Keep-Alive's Disabled");
                                // After one failure, keep-alive is turned off for the rest of this
                                // slave's life.
                                keepAlive = 0; // Future Keep-Alives stopped
                                continue; // Retry as necessary
                            } else {
                                log3.info("Retry Count Exceeded");
                                e.printStackTrace();
                                throw new IOException("Rethrow: " + e.getLocalizedMessage());
                            }
                        }

                        // Successful
                        synchronized (hashLock) { // Needed for possible reset
                            // Keep-alive posts do not use up the reuse budget; only data posts
                            // decrement it.
                            if (reuseCount > 0)
                                if (keepaliveMode != true) // did we send some data?
                                    reuseCount--; // Only counts data packets
                            // Nonce requires update on final block
                            nonce = applyNonceHash(nonce); // Apply Hasher
                        }

                        // <== MAX HTTPS SOCKET LIFETIME ==>
                        // Without a Keep-Alive or a slave lifetime the socket
                        // can't be reused, so the next packet starts over.
                        if (keepAliveEnabled == 0 || maxSlaveLifetime <= 0) {
                            // Cleanup The Socket
                            socketOut = null; // Release The writer
                            line = null;
                            slaveContext.setTraceInfo("Cleanup(Close)");
                            if (socketIn != null)
                                socketIn.close();
                            socketIn = null;
                            lastConnectTime = 0; // Reset Timestamp
                            s = null; // Release Socket

                            // Cleanup Resources
                            slaveContext.setTraceInfo("Cleanup(GC #3)");
                            System.gc(); // Request Garbage Collection

                            keepAliveEnabled = 0; // Disable Keep-Alive
                        }
                        // Leaves the retry loop only after a successful delivery.
                        break; // Packet delivered
                    } // true
                } // while
            } catch (TunnelCheckedException tce) { // Special Error Case
                log3.error("HTTPSlaveConnection():\r\n" + masterContext.toString() + "\r\nException: ", tce);
                throw tce;
            } catch (MalformedURLException mue) { // Special Error Case
                log3.error("HTTPSlaveConnection():\r\n" + masterContext.toString() + "\r\nException: ", mue);
                throw mue;
            } catch (InterruptedException ine) { // Special Error Case
                log3.error("HTTPSlaveConnection():\r\n" + masterContext.toString() + "\r\nException: ", ine);
                throw ine;
            } catch (IOException ioe) {
                // We might receive an exception when we are
                // closing nicely.
                log3.error("HTTPSlaveConnection():\r\n" + masterContext.toString() + "\r\nException: ", ioe);
                throw ioe;
            }
        } // Nonce Lock
        log3.detail("HTTPSlaveConnection(): Exiting");
    }


    ///////////////////////////////////////////////////////////////
    // runMaster ( )
    ///////////////////////////////////////////////////////////////
    /// The HTTP/HTTPS master thread reads tunnel packets from the
    /// master connection and queues them, until stopped.  A reset
    /// command in the header reconnects the master connection.
    void runMaster() // Master Connection Thread Routine
            throws IOException, InterruptedException, MalformedURLException, TunnelCheckedException {
        byte[] headerData = new byte[4];
        // The header length field can encode up to 65535, but anything above 4224 bytes is
        // rejected below.
        byte[] buffer = new byte[1024 * 4 + 128]; // 4K Buffer plus slack
        int length = 0;

        synchronized (masterLock) { // Force Single Threaded Access
            // ----------------------------------------------------------------------------------
            // Wait for Packets from Server
            // ----------------------------------------------------------------------------------
            try {
                while (!stopped) {
                    // <== Update Packet Counter ==>
                    masterPackets++;

                    // <== Read Full Tunnel Header ==>
                    masterContext.setTraceContext("HTTPMasterConnection()");
                    masterContext.setTraceInfo("Wait(ST Header)");
                    // timeout 0: the master waits indefinitely for the next 4-byte header.
                    waitForMasterAvailable(masterInput, headerData.length, 0);

                    // <== Force Lock to Allow Reconnects ==>
                    masterContext.setTraceContext("HTTPMasterConnection()");
                    masterContext.setTraceInfo("Wait(NS Lock #1)");
                    synchronized (socketLock) {
                        // <== Read Tunnel Header ==>
                        masterContext.setTraceInfo("Read(ST Header)");
                        // The available check ran outside the lock, so readFully here may still
                        // block while holding socketLock.
                        masterInput.readFully(headerData);

                        // <== Bit Test ==>            
                        if ((headerData[2] & (byte) 0x80) == (byte) 0x80) {
                            // Break the header into parts
                            if (headerData[3] == 0x00) {
                                // ============================================================
                                // RESET command received.
                                // ============================================================
                                // Force Master Restart
                                masterContext.setTraceInfo("Master(Reset)");
                                // reconnectMaster replaces masterInput. The loop then reads from
                                // the new stream, since the field is read again on each pass.
                                reconnectMaster();
                                masterContext.setTraceContext("HTTPMasterConnection()");
                                masterContext.setTraceInfo("Reset Complete");
                            } else {
                                // ============================================================
                                // Unknown Command
                                // ============================================================
                                log3.debug("HTTPMasterConnection(): Unknown Command Received - Ignored");
                            }
                            // Skip any data that should be here.
                            length = 0;
                        } else {
                            // ============================================================
                            // Regular tunnel packet.
                            // ============================================================
                            // *****************************************************************
                            // Step 1: Read Header
                            // *****************************************************************
                            masterContext.setTraceInfo("Process(Header)");
                            // The packet length is big-endian in bytes 0 and 1. For example
                            // 0x01,0x00 gives 256, and masking avoids sign extension.
                            length = ((0x00FF & (int) (headerData[0])) << 8)
                                    | ((0x00FF & (int) (headerData[1])));

                            // check for size
                            if (length > buffer.length) {
                                throw new TunnelSetupException("HTTPMasterConnection(): Packet Too Big, " + length
                                        + " > " + buffer.length);
                            }

                            // *****************************************************************
                            // Step 2: Read Data
                            // *****************************************************************
                            if (length > 0) {
                                masterContext.setTraceInfo("Read(Body)");
                                masterInput.readFully(buffer, 0, length);

                                // Update Byte Statistics
                                bytesReceived += length;
                            }

                            // *****************************************************************
                            // If Nonce Mode
                            // *****************************************************************
                            if (nonceMode) {
                                masterContext.setTraceInfo("Queue(ST Header)");
                                // In nonce mode the raw header is queued too, even when the length
                                // is 0.
                                readQueue.writeAll(headerData);
                            }

                            // *****************************************************************
                            // Step 3: Attempt Write
                            // *****************************************************************
                            if (length > 0) {
                                masterContext.setTraceInfo("Queue(Body)");
                                // A zero-length packet queues no body.
                                readQueue.writeBytes(buffer, 0, length);
                            }
                        } // Reset Command
                    } // Lock Scope
                } // while
            } catch (TunnelCheckedException tce) {
                log3.error("HTTPMasterConnection(" + masterContext.toString() + "): Exception ", tce);
                throw tce;
            } catch (MalformedURLException mue) {
                log3.error("HTTPMasterConnection(" + masterContext.toString() + "): Exception ", mue);
                throw mue;
            } catch (InterruptedException ie) {
                log3.error("HTTPMasterConnection(" + masterContext.toString() + "): Exception ", ie);
                throw ie;
            } catch (IOException ioe) {
                log3.error("HTTPMasterConnection(" + masterContext.toString() + "): Exception ", ioe);
                throw ioe;
            }
        }
        log3.detail("HTTPMasterConnection(): Stop Detected - Exiting");
    }


    ///////////////////////////////////////////////////////////////
    // reconnectMaster ( )
    ///////////////////////////////////////////////////////////////
    /// Reconnects the master connection, posting the hashed initial
    /// nonce and reading a new one from the response.
    void reconnectMaster()
            throws IOException, InterruptedException, MalformedURLException, TunnelSetupException {
        // Local Objects to Run the Main Loop
        Socket s = null;
        PrintStream socketRawOut = null;
        DataInputStream socketIn = null;
        String line = null; // Data Holders
        boolean connected = false; // Are we connected to the server ?
        byte[] buffer = null; // Connect Buffer
        ByteArrayOutputStream bOut = null;
        int i = 0;

        // -----------------------------------------------
        // Create Connection Attempt Buffer
        // -----------------------------------------------
        masterContext.setTraceContext("HTTPResetMasterConnection()");
        masterContext.setTraceInfo("Wait(Master Lock)");
        synchronized (masterLock) {
            try {
                // Create Resources
                masterContext.setTraceInfo("ByteArrayOutputStream()");
                bOut = new ByteArrayOutputStream();
                // The stream is freshly created, so the reset has nothing to clear.
                bOut.reset(); // Force Reset of Stream
                socketRawOut = new PrintStream(bOut);
                // The body is the hashed initialNonce, not the slave's current nonce.
                buffer = applyNonceHash(initialNonce); // Copy current nonce

                // Release the old master resources
                masterContext.setTraceInfo("CleanupMasterDataResources()");
                // The old master stream is closed before the new socket exists, so a failure below
                // leaves the master without a connection.
                closeMasterStream();

                // Prepare New Socket
                masterContext.setTraceInfo("Formatting HTTP Post");
                // Incremented before the post, so each attempt gets its own -NUM- path even if it
                // fails.
                ++reconnectCount; // Update Tries Counter
                socketRawOut.print("POST http://" + config.host.getHost() + ":" + config.host.getPort()
                        + config.host.getFile());
                if (config.host.getFile().endsWith("/"))
                    socketRawOut.print("Master-Reconnect/ID-");
                else
                    socketRawOut.print("/Master-Reconnect/ID-");
                socketRawOut.print(connectionId + "-NUM-" + reconnectCount + " HTTP/1.0\r\n");
                socketRawOut.print("Pragma: No-Cache\r\n");
                socketRawOut.print("Content-Type: Application/Octet-Stream\r\n");
                socketRawOut.print("User-Agent: Sametime/HTTP Socket (Master)\r\n");
                socketRawOut.print("Host: " + config.host.getHost() + ":" + config.host.getPort() + "\r\n");
                socketRawOut.print("Content-Length: " + buffer.length + "\r\n"); // Body Length
                socketRawOut.print("\r\n"); // Ending Double CRLF (CRLFCRLF)
                socketRawOut.write(buffer, 0, buffer.length); // Write Nonce to output
                socketRawOut.flush(); // Make sure it's sent
                buffer = null; // Clean Resources
                socketRawOut = null; // Release for GC           

                // <== Force Lock to Allow Reconnects ==>
                masterContext.setTraceInfo("Wait(NS Lock)");
                // The request is built in memory first, so socketLock is held only for the connect
                // and a single write.
                synchronized (socketLock) {
                    // Create Resources
                    masterContext.setTraceInfo("Socket(Connect)");
                    log3.detail("HTTPResetMasterConnection(): Master Socket Reconnect #" + reconnectCount);
                    s = new Socket(config.host.getHost(), config.host.getPort());

                    // Copy From to Socket
                    masterContext.setTraceInfo("Write(HTTP)");
                    bOut.writeTo(s.getOutputStream()); // Write message to stream
                    s.getOutputStream().flush(); // Flush output
                    bOut = null; // Clean Resources            
                }

                // ------------------------------------------------------
                // Receive HTTP Response Header and Nonce
                // ------------------------------------------------------
                masterContext.setTraceInfo("Open(Input)");
                socketIn = new DataInputStream(s.getInputStream());
                masterContext.setTraceInfo("Wait(HTTP Response)");
                // The response wait happens outside socketLock and fails after readTimeout unless
                // readTimeout is 0.
                waitForMasterAvailable(socketIn, 1, readTimeout);

                // <== Scope Check ==>
                masterContext.setTraceContext("HTTPResetMasterConnection()");
                masterContext.setTraceInfo("Read(HTTP Header)");
                connected = false; // Clear Connect Status
                buffer = null; // Clear Connect Buffer
                i = 0; // Loop Counter
                synchronized (socketLock) {
                    while (true) {
                        // Unlike the slave and initial paths, end of stream is reported here as a
                        // setup failure.
                        line = socketIn.readLine();
                        // Make sure it isn't null
                        if (line == null)
                            throw new TunnelSetupException(
                                    "HTTP Reconnect #" + reconnectCount + ": Incomplete Response from Server");
                        line = line.trim().toUpperCase();

                        // Check for responses
                        if (line.indexOf("200 OK") != -1)
                            connected = true; // OK Received, connected
                        else if (line.equals("")) { // Blank Line, ends output 

                            // Check for Rejection
                            if (connected != true) {
                                log3.info("HTTPResetMasterConnection(): HTTP Reconnect #" + reconnectCount
                                        + " Rejected by Server");
                                throw new TunnelSetupException(
                                        "HTTP Reconnect #" + reconnectCount + " Rejected by Server");
                            }

                            // Read Initial Nonce
                            masterContext.setTraceInfo("Read(Nonce)");
                            // A new 16-byte array is read, and it is hashed on the next reconnect.
                            initialNonce = new byte[16]; // Clear Nonce
                            socketIn.readFully(initialNonce); // Read Nonce from socket
                            break;
                        }
                    }
                }
                // Commit Resources As Needed
                masterSocket = s;
                masterInput = socketIn;
                connected = true; // Connection Complete
            } // Try-End
            catch (Exception e) {
                log3.error("HTTPResetMasterConnection(): Reconnect Failed at " + masterContext.toString(), e);
                throw new TunnelSetupException(e.getLocalizedMessage());
            }
        } // Master Lock
    }


    ///////////////////////////////////////////////////////////////
    // initialMasterConnect ( )
    ///////////////////////////////////////////////////////////////
    /// Opens the initial master connection and reads the first nonce.
    void initialMasterConnect()
            throws IOException, UnknownHostException {
        // Clean Objects to Run the Main Loop
        Socket s = null;
        PrintStream socketRawOut = null;
        DataInputStream socketIn = null;
        String line = null; // Data Holders
        boolean connected = false; // Are we connected to the server ?
        byte[] buffer = null; // Connect Buffer
        byte[] title = null; // Connect Buffer
        ByteArrayOutputStream bOut = null;
        bOut = new ByteArrayOutputStream();
        bOut.reset(); // Force Reset of Stream
        socketRawOut = new PrintStream(bOut);
        int initLength = 0; // Initial Length Default
        int i = 0;

        // ---------------------------------------------
        // Step 1: Open Connection to the Server
        //   and send the HTTP Message
        // ---------------------------------------------
        // Prepare the Connection
        synchronized (masterLock) {
            buffer = null; // Clear Buffer for next receive
            if (altMasterInit == true) {
                // The payload is copied, so altInitPayload and initPayload are not shared with the
                // request buffer.
                buffer = new byte[altInitPayload.length];
                System.arraycopy(altInitPayload, 0, buffer, 0, altInitPayload.length);
            } else {
                buffer = new byte[initPayload.length];
                System.arraycopy(initPayload, 0, buffer, 0, initPayload.length);
            }
            initLength = buffer.length;

            // Construct The Message
            socketRawOut.print("POST http://" + config.host.getHost() + ":" + config.host.getPort()
                    + config.host.getFile());
            if (config.host.getFile().endsWith("/"))
                socketRawOut.print("Master-Initial/ID-");
            else
                socketRawOut.print("/Master-Initial/ID-");
            // The initial request carries no -NUM- suffix, unlike reconnects and slave posts.
            socketRawOut.print(connectionId + " HTTP/1.0\r\n");
            socketRawOut.print("Pragma: No-Cache\r\n");
            socketRawOut.print("Content-Type: Application/Octet-Stream\r\n");
            socketRawOut.print("User-Agent: Sametime/HTTP Socket (Master)\r\n");
            socketRawOut.print("Host: " + config.host.getHost() + ":" + config.host.getPort() + "\r\n");
            socketRawOut.print("Content-Length: " + initLength + "\r\n"); // Body Length
            socketRawOut.print("\r\n"); // Ending Double CRLF (CRLFCRLF)
            socketRawOut.write(buffer, 0, buffer.length); // Write buffer to output             
            socketRawOut.flush(); // Make sure the buffer is completely clean
            initLength = 0; // Clean
            title = null; // Release for GC
            buffer = null; // Release for GC           

            // Create Socket Connection
            log3.detail("HTTPInitialMasterConnection(): Waiting for NS Socket Lock");
            synchronized (socketLock) {
                // <== Socket Creation ==>
                log3.detail("HTTPInitialMasterConnection(): Initial Master Socket");
                s = new Socket(config.host.getHost(), config.host.getPort());

                // Read From Stream Copy
                log3.detail("HTTPInitialMasterConnection(): Posting HTTP Message");
                // The request is written in one piece under socketLock.
                bOut.writeTo(s.getOutputStream());
                s.getOutputStream().flush();
                bOut = null; // Release for GC
            }

            // ---------------------------------------------
            // Step 2: Receive the Response from the Server
            // ---------------------------------------------
            // <== Open Input ==>
            socketIn = new DataInputStream(s.getInputStream());
            log3.detail("HTTPInitialMasterConnection(): HTTP Message Posted, Waiting for Response");
            waitForMasterAvailable(socketIn, 1, readTimeout);

            connected = false; // Clear Connect Status
            buffer = null; // Clear Connect Buffer
            i = 0; // Loop Counter
            synchronized (socketLock) {
                while (true) {
                    // A null line at end of stream makes trim throw a NullPointerException to the
                    // caller, since this method has no catch.
                    line = socketIn.readLine();
                    line = line.trim().toUpperCase();

                    // Check for responses
                    if (line.indexOf("200 OK") != -1)
                        connected = true; // OK Received, connected
                    else if (line.equals("")) { // Blank Line, ends output
                        log3.detail("HTTPInitialMasterConnection(): HTTP Response Received");

                        // Check for Rejection
                        if (connected != true) {
                            log3.info(
                                    "HTTPInitialMasterConnection(): HTTP Connection Rejected by Server");
                            throw new TunnelSetupException("Master Connection Rejected by Server");
                        }
                        break;
                    }
                }

                // <== Create initialNonce ==>
                initialNonce = new byte[16]; // Create New Nonce Object
                log3.detail("HTTPInitialMasterConnection(): Reading Nonce");
                // The 16-byte nonce directly follows the blank line that ends the header.
                socketIn.readFully(initialNonce);
                log3.detail("HTTPInitialMasterConnection(): Nonce Received");
            }

            // The slave copies from initialNonce under nonceLock. runSlave holds that lock for its
            // whole life, so this waits if a slave is already running.
            synchronized (nonceLock) { // For slave read
                nonce = new byte[initialNonce.length];
                for (i = 0; i < nonce.length; i++)
                    nonce[i] = initialNonce[i];
            }
            // Add Reuse Handling
            if (config.authDelay >= 0) // Are we enabling hash amortization ?
                synchronized (hashLock) {
                    hashEnabled = true; // Activate Hashing
                    reuseCount = config.authDelay; // Init Amortization
                }

            // Commit Resources As Needed
            masterSocket = s;
            masterInput = socketIn;
            log3.detail("HTTPInitialMasterConnection(): Connect Successful");
            connected = true; // Connection Complete
        }
    }


    ///////////////////////////////////////////////////////////////
    // waitForSlaveAvailable ( InputStream, int, long )
    ///////////////////////////////////////////////////////////////
    /// Waits a maximum of milliseconds until the given number of
    /// bytes is available, polling every 20 milliseconds.  If
    /// milliseconds is zero the wait is indefinite.  On timeout or
    /// interruption an InterruptedIOException is thrown.
    void waitForSlaveAvailable( InputStream in, int bytes, long milliseconds )
            throws IOException, InterruptedIOException {
        long startTime = System.currentTimeMillis( );
        int avail = 0;
        // <== Record Scope ==>
        String contextString = "WaitForSlaveAvailable( InputStream," + bytes + ", " + milliseconds + " )";
        slaveContext.setTraceContext( contextString );

        while ( true ) {
            slaveContext.setTraceInfo( "Wait(NS Lock)" );
            // <== Prevent Others from Using the Socket ==>  
            synchronized ( socketLock ) {
                slaveContext.setTraceInfo( "Input(Available)" );
                // Only available() is called under socketLock; the lock is never held across the
                // sleep.
                avail = in.available( );
            }
            if ( avail >= bytes )
                break;

            // <== Check for Timeout ==>
            if ( ( milliseconds > 0 ) && ( ( System.currentTimeMillis( ) - startTime ) >= milliseconds ) )
                throw new InterruptedIOException( "WaitForSlaveAvailable(): Timeout" );

            // <== Wait and Retry ==>
            try { 
                slaveContext.setTraceInfo( "Sleep(20)" );
                Thread.sleep( 20 ); 
            }           
            catch ( InterruptedException ie ) {
                // Interruption is converted to an IOException subtype; the interrupt flag is not
                // restored.
                throw new InterruptedIOException( "Interrupted:" + ie.getLocalizedMessage( ) );
            }
        }
        // <== Scope Finished ==>
        slaveContext.setTraceInfo( "Wait Complete" );
    }


    ///////////////////////////////////////////////////////////////
    // waitForMasterAvailable ( InputStream, int, long )
    ///////////////////////////////////////////////////////////////
    /// Operates the same as the slave version, but traces into the
    /// master context.
    void waitForMasterAvailable( InputStream in, int bytes, long milliseconds )
            throws IOException, InterruptedIOException {
        long startTime = System.currentTimeMillis( );
        int avail = 0;
        // <== Record Scope ==>
        String contextString = "WaitForMasterAvailable( InputStream," + bytes + ", " + milliseconds + " )";
        masterContext.setTraceContext( contextString );

        while ( true ) {
            masterContext.setTraceInfo( "Wait(NS Lock)" );
            // <== Prevent Others from Using the Socket ==>  
            synchronized ( socketLock ) {
                masterContext.setTraceInfo( "Input(Available)" );
                // Same polling rule as the slave version: available() under socketLock, 20 ms
                // sleeps, and 0 means no timeout.
                avail = in.available( );
            }
            if ( avail >= bytes )
                break;

            // <== Check for Timeout ==>
            if ( ( milliseconds > 0 ) && ( ( System.currentTimeMillis( ) - startTime ) >= milliseconds ) )
                throw new InterruptedIOException( "WaitForMasterAvailable(): Timeout" );

            // <== Wait and Retry ==>
            try { 
                masterContext.setTraceInfo( "Sleep(20)" );
                Thread.sleep( 20 ); 
            }           
            catch ( InterruptedException ie ) {
                throw new InterruptedIOException( "Interrupted:" + ie.getLocalizedMessage( ) );
            }
        }
        // <== Scope Finished ==>
        masterContext.setTraceInfo( "Wait Complete" );
    }


    ///////////////////////////////////////////////////////////////
    // resetAll ( )
    ///////////////////////////////////////////////////////////////
    /// Closes and resets this connection instance.
    void resetAll( )
            throws IOException {
        super.resetAll( );
    }


    ///////////////////////////////////////////////////////////////
    // finalize ( )
    ///////////////////////////////////////////////////////////////
    protected void finalize( )
            throws Throwable {
        // Call base finalize
        resetAll( );
        super.finalize( );
    }


    ///////////////////////////////////////////////////////////////
    // HttpTunnelSocket ( ConnectionConfig )
    ///////////////////////////////////////////////////////////////
    /// Constructor
    HttpTunnelSocket( ConnectionConfig newConfig )
            throws TunnelSetupException, TunnelConfigException
    {
        super( newConfig );     // Call Generic constructor
    }
}
