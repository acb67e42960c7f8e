/*
 * Carries a socket-style byte stream over HTTP POST requests sent through a proxy. A connect
 * thread makes the initial master POST and reads a 16-byte nonce from the reply. After that, a
 * master thread reads length-prefixed frames from that long-lived response into readQueue.
 * Meanwhile a slave thread drains writeQueue into one POST per round; each POST starts with the
 * current nonce, and each reply supplies the next one. An optional watchdog thread samples both
 * loops' packet counters and fails the connection when either stops advancing. The threads share
 * the stopped flag, per-thread error fields that the state checks rethrow, and several locks; the
 * nonce may be rehashed with MD5 and a configured token after a countdown.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * One instance owns one tunnel. All its threads share run(), which picks each thread's job from
 * the thread name, so the name constants must stay distinct.
 */
class HttpConnection extends AbstractTunnelSocket implements Runnable {
    //------------------------------------------------------------------------
    //	Instance Data
    //------------------------------------------------------------------------

    // Base Data
    ConnectionConfig config;
    /**
     * Checked at the top of every loop. run() sets it to true when any thread's task returns or
     * throws. The constructor resets it to false just before the worker threads start.
     */
    boolean stopped;
    /**
     * Taken from the static counter in the constructor. It appears in every log line and in each
     * POST path, as in ID-3-NUM-7 for slave post 7 of connection 3.
     */
    long connectionId;

    // Watchdog Resources
    boolean watchdogEnabled;
    /**
     * Milliseconds the watchdog sleeps between checks.
     */
    long watchdogInterval;
    /**
     * Number of watchdog ticks between periodic reports. It is used as a modulus, so it must be
     * nonzero whenever watchdogLevel is above zero.
     */
    long watchdogPeriod;
    /**
     * At 0 no periodic reports are logged, at 1 packet counts are logged, and at 2 or more both
     * queue statistics are added.
     */
    long watchdogLevel;

    // Socket Data
    InetAddress remoteAddress;                 // Remote Address of Connection
    int remotePort;                         // Remote Port of Connection
    InetAddress localAddress;               // Local Address of Connection

    // Configuration Data
    boolean nonceMode;                      // True for packet I/O mode
    boolean altMasterInit;                  // Alternate master initialize method
    TunnelOptionSetting[] options;          // Socket options
    /**
     * Milliseconds a kept-alive slave socket may be reused, measured from when it was opened; zero
     * or less forces a new socket for every slave post.
     */
    long maxSlaveLifetime;

    // Connect resources
    final Object connectLock = new Object();          // Used to protect following
    /**
     * During startConnect this holds the initial connect thread, and afterwards the master thread
     * the constructor starts, so stopThreads ends whichever is current.
     */
    Thread connectThread = null;                // Initial connect thread

    // Protection Resources
    MessageDigest digest;                       // Hash algorithm
    /**
     * Guards digest, hashEnabled and reuseCount; both applyNonceHash and the slave's countdown
     * take it.
     */
    final Object hashLock = new Object();               // Used to protect following
    /**
     * The 16 bytes sent at the front of every slave POST. It is overwritten by the 16 bytes each
     * slave reply returns, then passed through applyNonceHash.
     */
    byte[] nonce;                               // Nonce for next exchange with server
    final Object nonceLock = new Object();              // Used to protect access to above
    boolean hashEnabled;                        // True to enable hashing nonce data
    /**
     * While above zero, applyNonceHash returns its input unchanged; -1 means no countdown. It is
     * set from config.authDelay at initial connect.
     */
    int reuseCount = -1;                        // Count down until full hash instead of nonce reuse

    // Slave connection resources
    final Object slaveLock = new Object();            // Used to protect data below
    /**
     * Started by the constructor and ended by stopThreads.
     */
    Thread slaveThread = null;                  // Main slave thread

    // Master connection resources
    boolean connected;                          // True if Master Connection Established
    /**
     * runMaster holds this for its whole loop, so toString and closeMasterStream called from other
     * threads wait until the master loop exits.
     */
    final Object masterLock = new Object();             // Syncs operations on master resources
    Socket masterSocket;                 // Socket Established to the Server
    DataInputStream masterInput;                // Data Input Stream
    /**
     * Numbers each Master-Reconnect POST path, starting at 1 for the first reconnect.
     */
    long reconnectCount;                        // Count of Master Socket Reconnections

    /**
     * The 16 bytes from the latest master response; the body of the next reconnect POST is derived
     * from it, and closeMasterStream clears it.
     */
    byte[] initialNonce;                        // Initial nonce received from server for connect

    // Watchdog Resources
    Thread watchdogThread = null;               // Watchdog thread for above
    final Object watchdogLock = new Object();           // Syncs operation on above
    /**
     * run() stores these when the thread of the matching name throws; the three state checks
     * rethrow them in the order master, slave, watchdog.
     */
    Exception watchdogError;                    // Error detected on watchdog
    Exception slaveError;                       // Error detected on slave
    Exception masterError = null;               // Error detected on master

    // Diagnostic Resources
    boolean masterWatchdog = true;              // True to enable watchdog on master thread
    /**
     * Records the step the master thread is in, so a frozen-thread report can show where it
     * stopped.
     */
    TraceRecord masterContext;                  // Data to assist watchdog on master
    boolean slaveWatchdog = true;               // True to enable watchdog on slave thread
    TraceRecord slaveContext;                   // Data to assist watchdog on slave

    /**
     * Incremented once per master loop pass, before the blocking header read, so it stops
     * advancing while the thread is stuck; the watchdog compares it between ticks.
     */
    long masterPackets;                         // Number of packets read on master
    long bytesReceived;                         // Number of bytes received on master

    /**
     * Incremented once per slave round, before waiting on the queue; keep-alive rounds count too.
     */
    long slavePackets;                          // Number of packets generated on slave
    long bytesSent;                             // Number of bytes sent on slave

    //------------------------------------------------------------------------
    //	Static and Static Final Data Structures
    //------------------------------------------------------------------------

    static long connectionCount = 0;
    /**
     * Serializes the static counter so each instance gets a distinct connectionId.
     */
    static final Object connectionCountLock = new Object();

    // Transport Values
    static final String proxyKeepAliveHeader = "PROXY-CONNECTION: KEEP-ALIVE";
    /**
     * Matched as substrings of response header lines after they are trimmed and uppercased, which
     * is why these constants are uppercase.
     */
    static final String keepAliveHeader = "CONNECTION: KEEP-ALIVE";

    // HTTP Values
    static final String okStatus = "200 OK";

    // Initial Post Options
    static final byte[] altInitPayload = { (byte) 0xdb, (byte) 0xdb, (byte) 0xdb, (byte) 0xdf };
    /**
     * Four-byte body of the initial master POST; altInitPayload is sent instead when altMasterInit
     * is set.
     */
    static final byte[] initPayload = { (byte) 0xdb, (byte) 0xdb, (byte) 0xdb, (byte) 0xdb };

    /**
     * Four zero bytes. They form the whole body after the nonce in a keep-alive post, and the
     * trailer of nonce-mode posts.
     */
    static final byte[] nullPacket = { 0, 0, 0, 0 };

    // Diagnostics Variables
    static final String watchdogThreadName = "HTTP Watchdog Thread";
    static final String slaveThreadName = "HTTP Slave Thread";
    /**
     * run() dispatches on these names, and records errors only for the master, slave and watchdog
     * names.
     */
    static final String masterThreadName = "HTTP Master Thread";
    static final String connectThreadName = "HTTP Connect Thread";

    // Master Header Constants
    static final byte zeroByte = 0x00;
    /**
     * -128 is 0x80 as a signed byte. A master header whose third byte has its high bit set is a
     * control command.
     */
    static final byte commandFlag = -128;

    // Queue Constants
    static final int headerLength = 4;
    /**
     * Length of every nonce read from the server and of the MD5 result that replaces it.
     */
    static final int nonceLength = 16;

    // Default Maximum Slave Socket Lifetime
    static final long defaultMaxLifetime = 60000L * 15L;

    /**
     * Shared by all instances; assigned once in the static block.
     */
    private static Diagnostic log = null;

    static {
        log = Diagnostic.getDiagnostic("HTTPSocketImpl");
    }

    //------------------------------------------------------------------------
    //	Private Methods
    //------------------------------------------------------------------------

	//--------------------------------------------------------
	// Method:  Watchdog Loop
	//--------------------------------------------------------
    void watchdogLoop() throws WatchdogException
    {
        // Collects the startup banner, which includes the polling configuration, into one log
        // entry.
        StringBuffer output = new StringBuffer("");
        // The last seen counts start at -1, a value the counters never hold. The first tick after
        // traffic begins therefore only records the count.
        long currentSlave = -1;
        long currentMaster = -1;
        long tickCount = 0;
        Date now = new Date();
        WatchdogException thrown = null;

        output.append("Cnxn #" + connectionId + " Watchdog (" + now.toString()
                                                      + "): Starting\r\n");
        output.append(PollConfig.describe());
        log.detail(output.toString());

        // Runs until stopped is set. A WatchdogException thrown from the body ends the thread, and
        // run() records it as watchdogError.
        while (! stopped)
        {
            try
            {
                Thread.currentThread().sleep(watchdogInterval);
            }
            catch (InterruptedException interruptErr)
            {
                // An interrupt only cuts the sleep short; the loop re-checks stopped and sleeps
                // again without running the checks.
                continue;
            }
            now = new Date();

            // OK, check for frozen slave
            if (slaveWatchdog)
            {
                // A zero count means the slave loop has not started its first round, so nothing is
                // judged frozen yet.
                if (slavePackets == 0)
                {
                    log.detail("Cnxn #" + connectionId + " Watchdog (" + now.toString()
                                   + "): Waiting for Slave");
                }
                else
                {
                    // Frozen means no new round since the previous tick. For example, tick 1 sees
                    // 3 and stores it; if tick 2 still sees 3, the slave is reported and an
                    // exception is prepared.
                    if (currentSlave == slavePackets)
                    {
                        log.info("\r\nCnxn #" + connectionId + " Watchdog (" + now
                                 .toString() + "): *** Slave Thread Frozen ***");
                        logPacketStatus(now, "FAIL");
                        logSlaveQueue(now);
                        if (slaveContext != null)
                        {
                            log.info("Cnxn #" + connectionId + ": Watchdog Last State\r\n"
                                                                    + slaveContext.toString());
                            thrown = new WatchdogException("\r\n" + slaveContext.toString());
                        }
                        else
                        {
                            log.info("Cnxn #" + connectionId + " Watchdog (" + now
                                     .toString() + "): No Thread Context");
                            thrown = new WatchdogException("Slave Thread Frozen in Unknown State");
                        }
                    }
                    else
                    {
                        // Progress was made, so the new count becomes the baseline for the next
                        // tick.
                        currentSlave = slavePackets;
                    }
                }
            }

            // OK, check for frozen master
            if (masterWatchdog)
            {
                if (masterPackets == 0)
                {
                    log.detail("Cnxn #" + connectionId + " Watchdog (" + now.toString()
                                   + "): Waiting for Master");
                }
                else
                {
                    if (currentMaster == masterPackets)
                    {
                        log.info("\r\nCnxn #" + connectionId + " Watchdog (" + now
                                 .toString() + "): *** Master Thread Frozen ***");
                        logPacketStatus(now, "FAIL");
                        logMasterQueue(now);
                        if (masterContext != null)
                        {
                            log.info("Cnxn #" + connectionId + ": Watchdog - Last State\r\n"
                                                                    + masterContext.toString());
                            thrown = new WatchdogException("\r\n" + masterContext.toString());
                        }
                        else
                        {
                            log.info("Cnxn #" + connectionId + " Watchdog (" + now
                                     .toString() + "): No Thread Context");
                            thrown = new WatchdogException("Master Thread Frozen in Unknown State");
                        }
                    }
                    else
                    {
                        currentMaster = masterPackets;
                    }
                }
            }
            
        	// Trigger error?
            if (thrown != null)
            {
    		    // Thrown only after both checks, so a frozen slave and a frozen master are both
    		    // logged in the same tick. If both froze, the master's exception is the one
    		    // thrown.
    		    throw thrown;
           }

            // Report final status on shutdown
            if (stopped)
            {
                // stopped may have been set during the sleep. A final full report is logged, and
                // continue then leaves the loop.
                reportWatchdogStatus(now, "END");
                continue;
            }

            // OK, add results to log?
            if (watchdogLevel > 0)
            {
                // With watchdogPeriod 5, tickCount runs 1, 2, 3, 4, 0, so a report is logged on
                // every fifth tick.
                tickCount = (tickCount + 1) % watchdogPeriod;
                if (tickCount == 0)
                {
                    // Both branches sit inside the level > 0 test: level 1 logs only packet
                    // counts, while 2 and above also log both queues.
                    if (watchdogLevel >= 1)
                    {
                        logPacketStatus(now, "OK");
                    }
                    if (watchdogLevel >= 2)
                    {
                        logSlaveQueue(now);
                        logMasterQueue(now);
                    }
                }
            }
        }
        // Reached only when stopped ends the loop; a thrown exception skips this line.
        log.debug("Cnxn #" + connectionId + " Watchdog (" + now.toString()
                      + "): Exiting");
    } // WatchdogLoop()

	//--------------------------------------------------------
	// Method:  Report Watchdog Status
	//--------------------------------------------------------
    void reportWatchdogStatus(Date now, String state)
    {
        // Logs the packet counters and then both queues, as the shutdown report.
        logPacketStatus(now, state);
        logSlaveQueue(now);
        logMasterQueue(now);
    } // ReportWatchdogStatus()

	//--------------------------------------------------------
	// Method:  Log Packet Status
	//--------------------------------------------------------
    void logPacketStatus(Date now, String state)
    {
        // ^ marks the slave side, which sends, and v marks the master side, which receives. Pkt
        // counts loop passes and Byt counts payload bytes without nonces or headers.
        log.detail("Cnxn #" + connectionId + " Watchdog (" + now.toString()
                       + "): " + state + " {Pkt[^" + slavePackets + ",v" + masterPackets
                       + "],Byt[^" + bytesSent + ",v" + bytesReceived + "]}");
    } // LogPacketStatus()

	//--------------------------------------------------------
	// Method:  Log Master Queue Status
	//--------------------------------------------------------
    void logMasterQueue(Date now)
    {
        // MQ is readQueue, which the master thread fills; SQ in logSlaveQueue is writeQueue, which
        // the slave drains.
        log.detail("Cnxn #" + connectionId + " Watchdog (" + now.toString()
                       + "): MQ={Hi[" + readQueue.maxSize + "],Wait[W" + readQueue.writeWaits
                       + ",R" + readQueue.readWaits + "],Tmo[W" + readQueue.writeTimeouts
                       + ",R" + readQueue.readTimeouts + "],Byt[W" + readQueue.totalWritten
                       + ",R" + readQueue.totalRead + "]}");
        // Resetting the high-water mark makes Hi in each report cover only the time since the
        // previous queue report.
        readQueue.maxSize = 0;
    } // LogMasterQueue()

	//--------------------------------------------------------
	// Method:  Log Slave Queue Status
	//--------------------------------------------------------
    void logSlaveQueue(Date now)
    {
        log.detail("Cnxn #" + connectionId + " Watchdog (" + now.toString()
                       + "): SQ={Hi[" + writeQueue.maxSize + "],Wait[W" + writeQueue.writeWaits + ",R"
                       + writeQueue.readWaits + "],Tmo[W" + writeQueue.writeTimeouts + ",R"
                       + writeQueue.readTimeouts + "],Byt[W" + writeQueue.totalWritten
                       + ",R" + writeQueue.totalRead + "]}");
        // As with the master queue, Hi restarts at zero after each report.
        writeQueue.maxSize = 0;
    } // LogSlaveQueue()

	//--------------------------------------------------------
	// Method:  Run Slave Thread
	//--------------------------------------------------------
    void runSlave()
             throws IOException, InterruptedException, MalformedURLException,
                        TunnelCheckedException
    {
        // Build Packet Resources
        int packetSize = writeQueue.getCapacity() + nonceLength + 8 + 128;
        StringBuffer masterPost = new StringBuffer("");
        byte[] packetHeader = new byte[headerLength];
        // The buffer leaves room past a full queue for the nonce, header or trailer and padding. A
        // queue capacity of 4096 gives 4096 + 16 + 8 + 128 = 4248 bytes.
        byte[] slavePacket = new byte[packetSize];

        // Protocol Resources
        Socket slaveSocket = null;
        PrintStream slaveOutput = null;
        DataInputStream slaveData = null;
        BufferedOutputStream buffer = null;

        // Transport Resources
        boolean keepAlives = true;
        // Starts true and is turned off for the rest of this thread's life after the first failed
        // attempt. isKeepAlive instead tracks whether the current socket may be reused.
        boolean headerDone;
        boolean isOK;
        boolean isKeepAlive = false;
        int bytesToWrite;
        // Time the current slave socket was opened, in milliseconds; 0 when none is held.
        long blockTime = 0;
        // Numbers the slave POSTs in their paths, starting at 1; it advances once per round, not
        // per retry.
        int slaveCount = 0;
        int retryCount = 0;

        // Do we have a watchdog enabled?
        long waitTime;
        // With the watchdog on, waitForData is passed 10000, and if the queue is still empty
        // afterwards the round sends a keep-alive, which advances slavePackets. With it off, 0 is
        // passed and the slave freeze check is disabled.
        if (watchdogEnabled)
        {
            waitTime = 10000;
        }
        else
        {
            waitTime = 0;
            slaveWatchdog = false;
            log.debug("HTTPSlaveConnection(): Watchdog Disabled");
        }

        // Choose the path separator for the slave ID
        String idPostfix;
        // Keeps exactly one slash: a path of /tunnel and a path of /tunnel/ both lead to
        // /tunnel/Slave/ID-.
        if (config.host.getFile().endsWith("/"))
        {
            idPostfix = "Slave/ID-";
        }
        else
        {
            idPostfix = "/Slave/ID-";
        }

        // Provide for synchronization
        synchronized (nonceLock)
        {
            // START SLAVE THREAD
            try
            {
                // nonceLock is held for the whole slave loop, so clearNonce on another thread
                // waits until this thread exits.
                while (! stopped)
                {
                    // Counted before the wait, so the watchdog sees a round as started even if the
                    // queue wait is long.
                    slavePackets++;
                    slaveContext.setTraceContext("HTTPSlaveConnection()");

                    // Wait for data to arrive
                    slaveContext.setTraceInfo("Queue(WaitForData)");
                    writeQueue.waitForData(waitTime);

                    // Do we need to send a keep-alive this round?
                    boolean isKeepAliveNow = writeQueue.isEmpty();
                    // An empty queue after the wait gives a keep-alive body: the 16-byte nonce
                    // plus nullPacket, 20 bytes in all, with nothing added to bytesSent.
                    if (isKeepAliveNow)
                    {
                        slaveContext.setTraceInfo("Build(KeepAlive)");
                        int position = 0;
                        for (int i = 0; i < nonce.length; i++)
                        {
                            slavePacket[position + i] = nonce[i];
                        }
                        position += nonce.length;
                        for (int i = 0; i < nullPacket.length; i++)
                        {
                            slavePacket[position + i] = nullPacket[i];
                        }
                        position += nullPacket.length;
                        bytesToWrite = position;
                    }
                    else if (nonceMode)
                    {
                        // Perform nonce mode operations
                        int position = 0;

                        // Add nonce to packet
                        slaveContext.setTraceInfo("Build(Nonce)");
                        for (int i = 0; i < nonce.length; i++)
                        {
                            slavePacket[position + i] = nonce[i];
                        }
                        position += nonce.length;

                        // Fill in packet
                        slaveContext.setTraceInfo("Queue(ReadPackets)");
                        // readPackets is allowed only the space left minus four bytes, so the
                        // nullPacket trailer always fits; its return value advances position.
                        position += writeQueue.readPackets(slavePacket, position, slavePacket.length
                                                               - position - nullPacket.length);
                        // Counts only the queued data, not the nonce in front of it.
                        bytesSent += position - nonce.length;

                        // Add in null pad on the rear
                        slaveContext.setTraceInfo("Build(NullPkt)");
                        for (int i = 0; i < nullPacket.length; i++)
                        {
                            slavePacket[position + i] = nullPacket[i];
                        }
                        position += nullPacket.length;

                        // Pad packets whose size is a multiple of 4K
                        if (position % 4096 == 0)
                        {
                            // A body whose length lands on a multiple of 4096 gets four more zero
                            // bytes; for example, 4096 becomes 4100.
                            log.detail("Adding n*4K Packet Padding");
                            slaveContext.setTraceInfo("Build(4kPadding)");
                            for (int i = 0; i < nullPacket.length; i++)
                            {
                                slavePacket[position + i] = nullPacket[i];
                            }
                            position += nullPacket.length;
                        }
                        bytesToWrite = position;
                    }
                    else
                    {
                        slaveContext.setTraceInfo("Queue(Read)");

                        // Calculate size
                        int bytesRead = writeQueue.getSize();
                        // In raw mode the whole queue goes out as one frame with a 16-bit length
                        // field, so more than 65535 bytes cannot be framed and ends the slave
                        // thread.
                        if (bytesRead > 65535)
                        {
                            throw new TunnelFailureException(
                              "Write() byte count: " + bytesRead
                              + ", cannot exceed 65535 with HTTP");
                        }

                        // Create a two-byte header for the data size
                        packetHeader[0] = (byte) ((bytesRead & 0xff00) >> 8);
                        // The length is big-endian in bytes 0 and 1, with bytes 2 and 3 zero; 300
                        // bytes gives 0x01, 0x2C, 0, 0.
                        packetHeader[1] = (byte) (bytesRead & 0x00ff);
                        packetHeader[2] = zeroByte;
                        packetHeader[3] = zeroByte;

                        // Add nonce to packet
                        int position = 0;
                        for (int i = 0; i < nonce.length; i++)
                        {
                            slavePacket[position + i] = nonce[i];
                        }
                        position += nonce.length;

                        // Add header to packet
                        for (int i = 0; i < packetHeader.length; i++)
                        {
                            slavePacket[position + i] = packetHeader[i];
                        }
                        position += packetHeader.length;

                        // Fill in packet
                        slaveContext.setTraceInfo("Queue(Read)");
                        // The body follows the nonce and the four header bytes; bytesSent below
                        // excludes both.
                        position += writeQueue.readBytes(slavePacket, position, bytesRead);
                        bytesSent += position - (nonce.length + packetHeader.length);
                        bytesToWrite = position;
                    }

                    // Build our header
                    slaveContext.setTraceInfo("Packet(Build)");
                    // Incremented before the header is built, so the first post of a connection
                    // carries NUM-1.
                    slaveCount++;
                    masterPost.setLength(0);
                    masterPost.append(
                            "POST http://" + config.host.getHost() + ":"
                                + config.host.getPort() + config.host.getFile()
                                + idPostfix
                                + connectionId + "-NUM-" + slaveCount + " HTTP/1.0\r\n"
                                + "Pragma: No-Cache\r\n"
                                + "Content-Type: Application/Octet-Stream\r\n"
                                + "User-Agent: Sametime/HTTP Socket (Slave)\r\n"
                                + "Host: " + config.host.getHost() + ":" + config.host.getPort()
                                + "\r\n");
                    if (keepAlives)
                    {
                        masterPost.append("Connection: Keep-Alive\r\n");
                    }
                    // Content-Length covers the full body including the nonce, for example 20 for
                    // a keep-alive.
                    masterPost.append("Content-Length: " + bytesToWrite + "\r\n" + "\r\n");

                    // Write header and body (with retry on exceptions)
                    retryCount = 0;
                    // Each pass reuses or opens a socket, sends the same prepared header and body,
                    // and reads the reply. It leaves only by break on success or by throwing after
                    // ten failures.
                    while (true)
                    {
                        // Check if old connection should be closed?
                        boolean connectionExpired = ((slaveSocket != null) 
                                                      && ((System.currentTimeMillis() - blockTime) >= maxSlaveLifetime));

                        // Reset if the connection has outlived its maximum lifetime
                        if (connectionExpired) 
                        {
                        	// Cleanup dead connection
                            slaveOutput = null;
                            // Expiry counts from when the socket was opened, not from its last
                            // use. With a lifetime of 900000 ms, a socket opened at t is dropped
                            // on the first post at or after t + 900000.
                            buffer = null;
                            if (slaveData != null)
                            {
                                slaveData.close();
                            }
                            slaveData = null;
                            blockTime = 0;
                            slaveSocket = null;

                            // Clean out any disposed objects
                            slaveContext.setTraceInfo("System(GC#1)");
                            System.gc();

                            // Reset keep-alive flags
                            isKeepAlive = false;
                        }

                        // Open a socket if none is held
                        try  
                        {
                            if (slaveSocket == null)
                            {
                                slaveContext.setTraceInfo("Socket(Connect)");
                                // A fresh socket to the proxy also restarts the lifetime clock
                                // through blockTime.
                                slaveSocket = new Socket(config.proxy.getHost(), config.proxy.getPort());
                                buffer = new BufferedOutputStream(slaveSocket.getOutputStream(),
                                                                          headerLength + packetSize);
                                slaveOutput = new PrintStream(buffer);
                                slaveData = new DataInputStream(slaveSocket.getInputStream());
                                blockTime = System.currentTimeMillis();
                            }

                            // Write header and body
                            slaveContext.setTraceInfo("Write(Header)");
                            slaveOutput.print(masterPost.toString());
                            slaveContext.setTraceInfo("Write(Body)");
                            slaveOutput.write(slavePacket, 0, bytesToWrite);
                            slaveContext.setTraceInfo("Write(Flush)");
                            slaveOutput.flush();

                            // Read from the server the header contents
                            slaveContext.setTraceInfo("Read(HTTP Header)");
                            headerDone = false;
                            isOK = false;
                            String headerLine;
                            do
                            {
                                // Header lines are read until an empty one. A closed connection
                                // gives null from readLine, which fails on trim and is handled by
                                // the retry path below like any network error.
                                headerLine = slaveData.readLine();
                                headerLine = headerLine.trim();
                                headerLine = headerLine.toUpperCase();

                                // The status only has to contain 200 OK somewhere in a line.
                                // Keep-alive header lines mark the socket reusable only while
                                // keepAlives is still on.
                                if (headerLine.indexOf(okStatus) != -1)
                                {
                                    isOK = true;
                                }
                                else if (headerLine.indexOf(keepAliveHeader) != -1)
                                {
                                    isKeepAlive = keepAlives;
                                }
                                else if (headerLine.indexOf(proxyKeepAliveHeader) != -1)
                                {
                                    isKeepAlive = keepAlives;
                                }
                                else if (headerLine.equals(""))
                                {
                                    headerDone = true;
                                }
                            }
                            while (! headerDone);

                            // A reply without 200 OK counts as a failed attempt, so the catch
                            // below retries it.
                            if (! isOK)
                            {
                                throw new TunnelSetupException("Slave Connection #" + slaveCount
                                                                      + " Rejected by Server");
                            }

                            // Read nonce
                            slaveContext.setTraceInfo("Read(Nonce)");
                            // The reply body must begin with 16 bytes, which are read straight
                            // into nonce and become the basis of the next post's nonce.
                            slaveData.readFully(nonce);

                            // Successful write - no retry needed
                            break;
                        }

                        // Handle exceptions
                        catch (Exception readERR)
                        {
                            log.debug("Network Exception on Slave Connection #" +
                                      slaveCount + "\r\n" + slaveContext
                                      .toString() + "\r\n" + readERR.getLocalizedMessage());

                            // Failures 1 to 9 drop the socket and loop to open a new one. The
                            // tenth throws an IOException carrying the last message, which ends
                            // the slave thread.
                            if (++retryCount >= 10)
                            {
                                // Give up and rethrow as an IOException
                                log.info("Retry Count Exceeded");
                                readERR.printStackTrace();
                                IOException retry = new IOException("Rethrow: " + readERR
                                                                                       .getLocalizedMessage());
                                throw retry;
                            }
                            log.debug("Beginning Retry #" + retryCount
                                                                  + " on Slave Connection #" + slaveCount);

                            // Cleanup dead connection
                            slaveOutput = null;
                            buffer = null;
                            slaveContext.setTraceInfo("Retry(Close)");
                            if (slaveData != null)
                            {
                                slaveData.close();
                            }
                            slaveData = null;
                            blockTime = 0;
                            slaveSocket = null;

                            // Reclaim any garbage disposed objects
                            slaveContext.setTraceInfo("Retry(GC#2)");
                            System.gc();

                            // Reset keep-alive flags
                            isKeepAlive = false;

                            // Disable keep-alives for later requests
                            if (keepAlives)
                            {
                                log.debug("Future HTTP Keep-Alive's Disabled");
                            }
                            // From now on, posts omit the Connection: Keep-Alive header, and
                            // replies can no longer set isKeepAlive.
                            keepAlives = false;
                        }
                    }

                    // Count down nonce reuse and derive the next nonce
                    synchronized (hashLock)
                    {
                        // Only data posts count reuseCount down. With authDelay 2, the first data
                        // post lowers it to 1 and the nonce passes unchanged. The second lowers it
                        // to 0, and from then on each new nonce is hashed.
                        if ((reuseCount > 0) && ! isKeepAliveNow)
                        {
                            reuseCount--;
                        }
                        // Applied even to keep-alive rounds, so once hashing is active every nonce
                        // the server returns is hashed before use.
                        nonce = applyNonceHash(nonce);
                    }

                    // Close the connection unless it is kept alive
                    if (! isKeepAlive || maxSlaveLifetime <= 0)
                    {
                    	// Cleanup after old connection
                        slaveOutput = null;
                        // The socket is kept only if a reply offered keep-alive and a positive
                        // lifetime is configured; otherwise the next round opens a new one.
                        buffer = null;
                        slaveContext.setTraceInfo("Cleanup(Close)");
                        if (slaveData != null)
                        {
                            slaveData.close();
                        }
                        slaveData = null;
                        blockTime = 0;
                        slaveSocket = null;

                        // Clean out any disposed objects
                        slaveContext.setTraceInfo("Cleanup(GC#3)");
                        System.gc();

                        // Reset keep-alive flags
                        isKeepAlive = false;
                    }
                }
            }
            catch (TunnelCheckedException checkedERR)
            {
                // Each failure is logged with trace context and rethrown unchanged, so run()
                // records it as slaveError.
                log.error("HTTPSlaveConnection():\r\n" + masterContext.toString(),
                      checkedERR);
                throw checkedERR;
            }
            catch (MalformedURLException urlERR)
            {
                log.error("HTTPSlaveConnection():\r\n" + masterContext.toString(),
                      urlERR);
                throw urlERR;
            }
            catch (InterruptedException intERR)
            {
                log.error("HTTPSlaveConnection():\r\n" + masterContext.toString(),
                      intERR);
                throw intERR;
            }
            catch (IOException readERR)
            {
                log.error("HTTPSlaveConnection():\r\n" + masterContext.toString(),
                      readERR);
                throw readERR;
            }
        }
        // Reached only when stopped ends the loop normally.
        log.detail("HTTPSlaveConnection(): Exiting");
    } // RunSlave()

	//--------------------------------------------------------
	// Method:  Run Master Thread
	//--------------------------------------------------------
    void runMaster()
             throws IOException, InterruptedException, MalformedURLException, TunnelCheckedException
    {
        // Build Packet Resources
        byte[] packetHeader = new byte[headerLength];
        // Largest frame body accepted; a larger declared length fails the master thread.
        byte[] masterData = new byte[4224];

        int bytesRead = 0;

        // Provide for synchronization
        synchronized (masterLock)
        {
            // START MASTER THREAD
            try
            {
                // Reconnecting calls reconnectMaster and closeMasterStream on this thread, which
                // take masterLock again; Java monitors allow that re-entry.
                while (! stopped)
                {
                    masterContext.setTraceContext("HTTPMasterConnection()");

                    // Count this packet
                    masterPackets++;

                    // Read header first
                    masterContext.setTraceInfo("ReadFully(Header)");
                    // readFully blocks until all four header bytes arrive and throws EOFException
                    // if the stream ends, which ends the master thread.
                    masterInput.readFully(packetHeader);

                    // Handle control commands
                    if ((packetHeader[2] & ~0x7f) == commandFlag)
                    {
                        // The byte is sign-extended, so masking with ~0x7f leaves exactly -128
                        // when its high bit is set. For example, 0x85 becomes 0xFFFFFF85, which
                        // masks to 0xFFFFFF80 and equals commandFlag.
                        bytesRead = 0;
                        // Command 0 replaces the master socket through reconnectMaster; any other
                        // command byte is logged and skipped. Commands carry no body and are never
                        // queued.
                        if (packetHeader[3] == zeroByte)
                        {
                            masterContext.setTraceInfo("Master(Reset)");
                            reconnectMaster();
                        }
                        else
                        {
                            log.debug("HTTPMasterConnection(): Unknown Command Received - Ignored");
                        }
                        continue;
                    }
                    else
                    {
                        // Decode the bytes to find out how many are ahead
                        masterContext.setTraceInfo("Process(Header)");
                        // Header bytes 0x01, 0x2C decode to 300, which is within the 4224-byte
                        // limit.
                        bytesRead = ((packetHeader[0] & 0x00ff) << 8) | (packetHeader[1] & 0x00ff); 
                        if (bytesRead > masterData.length)
                        {
                            throw new TunnelSetupException(
                                                                  "HTTPMasterConnection(): Packet Too Big, " + bytesRead
                                                                      + " > " + masterData.length);
                        }

                        // Read the rest of the bytes from the socket
                        if (bytesRead > 0)
                        {
                            masterContext.setTraceInfo("Read(Body)");
                            // A zero length reads nothing, so empty frames pass straight to the
                            // queueing step.
                            masterInput.readFully(masterData, 0, bytesRead);
                            bytesReceived += bytesRead;
                        }
                    }

                    // Write the header back to the queue for the parser?
                    if (nonceMode)
                    {
                        // Write the header back to the queue for the parser
                        masterContext.setTraceInfo("Queue(Header)");
                        // In packet mode the reader sees each four-byte header before its body, so
                        // frame boundaries survive; in plain mode only body bytes are queued.
                        readQueue.writeAll(packetHeader);
                    }

                    // Write the buffer to the queue
                    if (bytesRead > 0)
                    {
                        masterContext.setTraceInfo("Queue(Body)");
                        // Writes only the bytes of this frame; the rest of masterData may hold
                        // data from earlier frames.
                        readQueue.writeBytes(masterData, 0, bytesRead);
                    }
                }
            }
            catch (TunnelCheckedException checkedERR)
            {
                // As on the slave side, failures are logged and rethrown for run() to store as
                // masterError.
                log.error("HTTPMasterConnection(): Exception" + masterContext.toString(),
                                  checkedERR);
                throw checkedERR;
            }
            catch (MalformedURLException urlERR)
            {
                log.error("HTTPMasterConnection(): Exception" + masterContext.toString(),
                                  urlERR);
                throw urlERR;
            }
            catch (InterruptedException intERR)
            {
                log.error("HTTPMasterConnection(): Exception" + masterContext.toString(),
                                  intERR);
                throw intERR;
            }
            catch (IOException readERR)
            {
                log.error("HTTPMasterConnection(): Exception" + masterContext.toString(),
                                  readERR);
                throw readERR;
            }
        }
        // Reached only when stopped ends the loop normally.
        log.detail("HTTPMasterConnection(): Stop Detected - Exiting");
    } // RunMaster()

	//--------------------------------------------------------
	// Method:  Initiate Reconnect of Master Thread
	//--------------------------------------------------------
    void reconnectMaster()
                  throws IOException, InterruptedException, MalformedURLException,
                             TunnelSetupException
    {
        // Connection resources
        ByteArrayOutputStream buffer = null;
        PrintStream output = null;
        DataInputStream slaveData = null;
        Socket slaveSocket = null;

        // Set before taking masterLock, so a watchdog report shows this step even while the lock
        // is awaited.
        masterContext.setTraceContext("HTTPResetMasterConnection()");
        synchronized (masterLock)
        {
            try
            {
                // Create the body first, so we know how big it is
                masterContext.setTraceInfo("ByteArrayOutputStream()");
                // The whole request is built in memory first, so its length is known and it can be
                // written to the new socket in one call.
                buffer = new ByteArrayOutputStream();
                buffer.reset();
                output = new PrintStream(buffer);

                // Create the next nonce
                masterContext.setTraceInfo("NonceHash()");
                // Must come before closeMasterStream, which sets initialNonce to null. The body is
                // the MD5 result, or the last nonce itself while hashing is off or reuseCount is
                // above zero.
                byte[] bits = applyNonceHash(initialNonce);

                // Cleanup any old master resources
                masterContext.setTraceInfo("CleanupMasterDataResources()");
                // The old master input is closed before the new socket opens, so until the
                // handshake finishes no master stream is held.
                closeMasterStream();

                // Build our header
                masterContext.setTraceInfo("Formatting HTTP Post");
                // The third reconnect of connection 5 posts to .../Master-Reconnect/ID-5-NUM-3.
                reconnectCount++;
                output.print("POST http://" + config.host.getHost() + ":" + config.host.getPort()
                                 + config.host.getFile());
                if (config.host.getFile().endsWith("/"))
                {
                    output.print("Master-Reconnect/ID-");
                }
                else
                {
                    output.print("/Master-Reconnect/ID-");
                }
                output.print(connectionId + "-NUM-" + reconnectCount
                          + " HTTP/1.0\r\n" + "Pragma: No-Cache\r\n"
                          + "Content-Type: Application/Octet-Stream\r\n"
                          + "User-Agent: Sametime/HTTP Socket (Master)\r\n"
                          + "Host: " + config.host.getHost() + ":" + config.host.getPort() + "\r\n"
                          + "Content-Length: " + bits.length + "\r\n"
                          + "\r\n");
                // The body is the 16-byte value, matching the Content-Length written just above.
                output.write(bits, 0, bits.length);
                output.flush();
                output = null;

                // Open the master socket
                masterContext.setTraceInfo("Socket(Connect)");
                log.detail("HTTPResetMasterConnection(): Master Socket Reconnect #" + reconnectCount);
                // Until the 200 status and the new nonce are read, this is only a candidate
                // socket; masterSocket and masterInput change only after that.
                slaveSocket = new Socket(config.proxy.getHost(), config.proxy.getPort());
                masterContext.setTraceInfo("Write(HTTP)");
                buffer.writeTo(slaveSocket.getOutputStream());
                slaveSocket.getOutputStream().flush();
                buffer = null;

                // Open the response stream
                masterContext.setTraceInfo("Open(Input)");
                slaveData = new DataInputStream(slaveSocket.getInputStream());

                // Read from the server the header contents
                masterContext.setTraceInfo("Read(HTTP Header)");
                String stringRead;
                boolean headerDone = false;
                boolean isOK = false;
                do
                {
                    stringRead = slaveData.readLine();
                    // A stream that ends before the blank line is reported as an incomplete
                    // response.
                    if (stringRead == null)
                    {
                        throw new TunnelSetupException(
                                                              "HTTP Reconnect #" + reconnectCount + ": Incomplete Response from Server");
                    }

                    // Analyze
                    stringRead = stringRead.trim();
                    stringRead = stringRead.toUpperCase();
                    if (stringRead.indexOf(okStatus) != -1)
                    {
                        isOK = true;
                    }
                    else if (stringRead.equals(""))
                    {
                        headerDone = true;
                    }
                }
                while (! headerDone);

                if (! isOK)
                {
                    log.info("HTTPResetMasterConnection(): HTTP Reconnect #" + reconnectCount
                                                 + " Rejected by Server");
                    throw new TunnelSetupException("HTTP Reconnect #" + reconnectCount
                                                          + " Rejected by Server");
                }

                // Read next nonce, this socket becomes the master
                masterContext.setTraceInfo("Read(Nonce)");
                // Stores a fresh 16-byte initialNonce for the next reconnect; the slave's nonce is
                // left as it is.
                initialNonce = new byte[nonceLength];
                slaveData.readFully(initialNonce);
                masterSocket = slaveSocket;
                masterInput = slaveData;
                // The master loop continues reading its next header from the new masterInput.
                connected = true;
            }
            catch (Exception startERR)
            {
                // Every failure, network errors included, leaves as a TunnelSetupException that
                // keeps only the message.
                log.error("HTTPResetMasterConnection(): Reconnect Failed\r\n " + masterContext
                                  .toString(), startERR);
                throw new TunnelSetupException(startERR
                                                       .getLocalizedMessage());
            }
        }
    } // ResetMaster()

	//--------------------------------------------------------
	// Method:  Initial Master Connect of Tunnel Thread
	//--------------------------------------------------------
    void initialMasterConnect()
                       throws IOException, UnknownHostException
    {
        // Connection resources
        ByteArrayOutputStream buffer = null;
        PrintStream output = null;
        DataInputStream slaveData = null;
        Socket slaveSocket = null;

        // Create the body first, so we know how big it is
        buffer = new ByteArrayOutputStream();
        buffer.reset();
        output = new PrintStream(buffer);

        // Provide synchronization on the resource operation
        synchronized (masterLock)
        {
            byte[] payload;

            // Choose which option to use
            if (altMasterInit)
            {
                // A copy of the chosen constant is written as the four-byte body.
                payload = new byte[altInitPayload.length];
                System.arraycopy(altInitPayload, 0, payload, 0, altInitPayload.length);
            }
            else
            {
                payload = new byte[initPayload.length];
                System.arraycopy(initPayload, 0, payload, 0, initPayload.length);
            }

            // Build our header
            output.print("POST http://" + config.host.getHost() + ":" + config.host.getPort()
                             + config.host.getFile());
            if (config.host.getFile().endsWith("/"))
            {
                output.print("Master-Initial/ID-");
            }
            else
            {
                output.print("/Master-Initial/ID-");
            }
            // Unlike reconnects, the initial path has no -NUM- suffix, for example
            // .../Master-Initial/ID-5.
            output.print(connectionId + " HTTP/1.0\r\n" + "Pragma: No-Cache\r\n"
                                                                   + "Content-Type: Application/Octet-Stream\r\n"
                                                                   + "User-Agent: Sametime/HTTP Socket (Master)\r\n"
                                                                   + "Host: " + config.host.getHost() + ":" + config.host.getPort()
                             + "\r\n" + "Content-Length: " + payload.length + "\r\n"
                          + "\r\n");
            output.write(payload, 0, payload.length);
            output.flush();
            output = null;
            payload = null;

            // Open the master socket
            log.detail("HTTPInitialMasterConnection(): Initial Master Socket");
            // Runs on the connect thread, which startConnect stops if the handshake outlasts
            // connectTimeout.
            slaveSocket = new Socket(config.proxy.getHost(), config.proxy.getPort());
            log.detail("HTTPInitialMasterConnection(): Posting HTTP Message");
            buffer.writeTo(slaveSocket.getOutputStream());
            slaveSocket.getOutputStream().flush();
            buffer = null;

            // Open the response stream
            log.detail("HTTPInitialMasterConnection(): HTTP Message Posted, Waiting for Response");
            slaveData = new DataInputStream(slaveSocket.getInputStream());

            // Read from the server the header contents
            String stringRead;
            boolean headerDone = false;
            boolean isOK = false;
            do
            {
                stringRead = slaveData.readLine();

                // Analyze
                stringRead = stringRead.trim();
                stringRead = stringRead.toUpperCase();
                if (stringRead.indexOf(okStatus) != -1)
                {
                    isOK = true;
                }
                else if (stringRead.equals(""))
                {
                    headerDone = true;
                }
            }
            while (! headerDone);

            log.detail("HTTPInitialMasterConnection(): HTTP Response Received");
            if (! isOK)
            {
                log.info("HTTPInitialMasterConnection(): HTTP Connection Rejected by Server");
                // Thrown before connected is set, so startConnect reports the connect as failed.
                throw new TunnelSetupException("Master Connection Rejected by Server");
            }

            // Read initial nonce, init slave data, this socket becomes the master
            initialNonce = new byte[nonceLength];
            log.detail("HTTPInitialMasterConnection(): Reading Nonce");
            // Blocks until the server sends all 16 nonce bytes after the header.
            slaveData.readFully(initialNonce);
            log.detail("HTTPInitialMasterConnection(): Nonce Received");
            // nonce gets its own copy, so the slave can overwrite it without changing
            // initialNonce, which reconnects still use.
            synchronized (nonceLock)
            {
                nonce = new byte[initialNonce.length];
                for (int i = 0; i < nonce.length; i++)
                {
                    nonce[i] = initialNonce[i];
                }
            }

            // Reset hash system
            if (config.authDelay >= 0)
            {
                // A negative authDelay leaves hashing off, so nonces are used as received. Zero or
                // more turns hashing on after that many unhashed data posts; with 0, hashing
                // starts at once.
                synchronized (hashLock)
                {
                    hashEnabled = true;
                    reuseCount = config.authDelay;
                }
            }

            // Save data
            masterSocket = slaveSocket;
            masterInput = slaveData;
            log.detail("HTTPInitialMasterConnection(): Connect Successful");
            // Set last, so startConnect sees connected only when the whole handshake, nonce
            // included, has succeeded.
            connected = true;
        }
    } // InitialMasterConnect()

	//--------------------------------------------------------
	// Method:  Apply Nonce Hash
	//--------------------------------------------------------
	byte[] applyNonceHash(byte[] data)
    {
        synchronized (hashLock)
        {
            if (hashEnabled)
            {
                // During the reuse countdown the same array is returned, not a copy.
                if (reuseCount > 0)
                {
                    return data;
                }
                if (digest == null)
                {
                    // Created on first use and set back to null by resetHashState.
                    digest = MessageDigest.getInstance("MD5");
                }
                // The result is MD5 over the data followed by config.token; it is 16 bytes, so the
                // nonce length stays at nonceLength.
                digest.update(data);
                digest.update(config.token);
                byte[] hash = digest.digest();
                return hash;
            }
            else
            {
                return data;
            }
        }
    }

	//--------------------------------------------------------
	// Method: Reset All
	//--------------------------------------------------------
	void resetAll()
               throws IOException
    {
        // Threads are stopped first, since the later steps null out contexts, the nonce and the
        // master stream that their loops use.
        stopThreads();
        resetSocketState();
        closeQueues();
        resetCounters();
        clearNonce();
        closeMasterStream();
        resetHashState();
    }

	//--------------------------------------------------------
	// Method: Reset Hash State
	//--------------------------------------------------------
	void resetHashState()
    {
        synchronized (hashLock)
        {
            // Back to the unhashed state with no countdown, as before initial connect.
            digest = null;
            hashEnabled = false;
            reuseCount = -1;
        }
    }

	//--------------------------------------------------------
	// Method:  Reset Counters
	//--------------------------------------------------------
	void resetCounters()
    {
        synchronized (watchdogLock)
        {
            // Zeroed counters make the watchdog treat both sides as not yet started.
            masterPackets = 0;
            bytesReceived = 0;
            masterWatchdog = false;
            // The contexts become null, so any loop that uses them must already be stopped, as
            // resetAll ensures.
            masterContext = null;

            slavePackets = 0;
            bytesSent = 0;
            slaveWatchdog = false;
            slaveContext = null;
        }
    }

	//--------------------------------------------------------
	// Method:  Clear the Nonce
	//--------------------------------------------------------
	void clearNonce()
    {
        synchronized (nonceLock)
        {
            // Waits for nonceLock, which a running slave loop holds until it exits.
            nonce = null;
        }
    }

	//--------------------------------------------------------
	// Method:  Close The Master Stream
	//--------------------------------------------------------
	void closeMasterStream()
                     throws IOException
    {
        synchronized (masterLock)
        {
            if (masterInput != null)
            {
                // Closing the input stream is the only close done here; the socket reference is
                // just dropped.
                masterInput.close();
            }
            masterInput = null;
            masterSocket = null;
            System.gc();
            // Cleared with initialNonce, so no reconnect body can be derived until a new handshake
            // stores one.
            connected = false;
            initialNonce = null;
        }
    }

	//--------------------------------------------------------
	// Method:  Stop Threads, Without Sync on Stop Test
	//--------------------------------------------------------
	void stopThreads()
    {
        // Each thread is stopped outright rather than left to see stopped; the fields are cleared
        // even if the thread had already ended.
        synchronized (watchdogLock)
        {
            if ((watchdogThread != null) && watchdogThread.isAlive())
            {
                watchdogThread.stop();
            }
            watchdogThread = null;
        }

        synchronized (slaveLock)
        {
            if ((slaveThread != null) && slaveThread.isAlive())
            {
                slaveThread.stop();
            }
            slaveThread = null;
        }

        synchronized (connectLock)
        {
            if ((connectThread != null) && connectThread.isAlive())
            {
                connectThread.stop();
            }
            connectThread = null;
        }
    }

	//--------------------------------------------------------
	// Method:  Clear Errors and Reset Socket State
	//--------------------------------------------------------
	void resetSocketState()
    {
        // Clears all three stored errors together with the base streams, under the same lock the
        // state checks use.
        synchronized (lock)
        {
            masterError = null;
            slaveError = null;
            watchdogError = null;
            super.clearStreams();
        }
    }

    //------------------------------------------------------------------------
    //	Public Methods
    //------------------------------------------------------------------------

	//--------------------------------------------------------
	// Method:  Get Master State As String
	//--------------------------------------------------------
    public String toString()
    {
        synchronized (masterLock)
        {
            // Needs a master socket; when none is held, as before connect or after
            // closeMasterStream, masterSocket.toString() throws NullPointerException.
            String address = "Master: "; 
            address = address + masterSocket.toString() + "\r\n";
            return address;
        }
    }

	//--------------------------------------------------------
	// Method:  Set The No-Delay Option at the TCP Layer
	//--------------------------------------------------------
    public void setTcpNoDelay(boolean tcpDelay)
                                    throws SocketException
    {
        // Only validates state; the flag itself is not applied.
        checkStateSocket();
    } // SetNoDelay()

	//--------------------------------------------------------
	// Method:  Set the Read Timeout Option
	//--------------------------------------------------------
    synchronized public void setSoTimeout(int numBytes)
                                        throws SocketException
    {
        checkStateSocket();
        // Unsupported in every state; the state check runs first, so a stored error takes
        // precedence.
        throw new TunnelException("Not Supported with HTTP");
    } // SetSoTimeout()

	//--------------------------------------------------------
	// Method:  Set the Linger Option
	//--------------------------------------------------------
    public void setSoLinger(boolean value, int option)
                   throws SocketException
    {
        checkStateSocket();
    } // SetSoLinger()

	//--------------------------------------------------------
	// Method:  Get the No Delay Option for TCP Layer
	//--------------------------------------------------------
    public boolean getTcpNoDelay()
                       throws SocketException
    {
        checkStateSocket();
        // After the state check, a fixed false is returned.
        return false;
    } // GetNoDelay()

	//--------------------------------------------------------
	// Method:  Get the Linger Option
	//--------------------------------------------------------
    synchronized public int getSoLinger()
                                       throws SocketException
    {
        checkStateSocket();
        return 0;
    } // GetSoLinger()

	//--------------------------------------------------------
	// Method:  Get the Read Timeout Delay Value
	//--------------------------------------------------------
    public int getSoTimeout()
                   throws SocketException
    {
        checkStateSocket();
        // After the state check, a fixed -1 is returned.
        return -1;
    } // GetTimeout()

	//--------------------------------------------------------
	// Method:  Get the Port Number
	//--------------------------------------------------------
    public int getPort()
    {
        // This is the port of the peer the master socket connected to, the proxy, as recorded by
        // startConnect.
        checkStateRuntime();
        return remotePort;
    } // GetPort()

	//--------------------------------------------------------
	// Method:  Get the Local Port Number
	//--------------------------------------------------------
    public int getLocalPort()
    {
        checkStateRuntime();
        // Always 0 after the state check.
        return 0;
    } // GetLocalPort()

	//--------------------------------------------------------
	// Method:  Get the Local IP Address
	//--------------------------------------------------------
    public InetAddress getLocalAddress()
    {
        checkStateRuntime();
        return localAddress;
    } // GetLocalAddress()

	//--------------------------------------------------------
	// Method:  Get the Remote IP Address
	//--------------------------------------------------------
    public InetAddress getInetAddress()
    {
        checkStateRuntime();
        return remoteAddress;
    } // GetInetAddress()

    // Checks for runtime exceptions
    void checkStateRuntime()
                    throws RuntimeException
    {
        // The ACTIVE state is rejected with a closed-socket message. Stored errors are rethrown as
        // they are when already RuntimeExceptions, and otherwise wrapped with their toString text.
        synchronized (lock)
        {
            if (state == TunnelMode.ACTIVE)
            {
                throw new TunnelRuntimeException2("Socket State is Closed");
            }

            if (masterError != null)
            {
                if (masterError instanceof RuntimeException)
                {
                    throw (RuntimeException) masterError;
                }
                throw new TunnelRuntimeException2(masterError.toString());
            }
            if (slaveError != null)
            {
                if (slaveError instanceof RuntimeException)
                {
                    throw (RuntimeException) slaveError;
                }
                throw new TunnelRuntimeException2(slaveError.toString());
            }
            if (watchdogError != null)
            {
                if (watchdogError instanceof RuntimeException)
                {
                    throw (RuntimeException) watchdogError;
                }
                throw new TunnelRuntimeException2(watchdogError.toString());
            }
        }
    }

    // Checks for socket exceptions
    void checkStateSocket()
                   throws SocketException
    {
        // Same order as checkStateRuntime, but the errors surface as SocketException for the
        // socket option methods.
        synchronized (lock)
        {
            if (state == TunnelMode.ACTIVE)
            {
                throw new SocketException("Socket State is Closed");
            }

            if (masterError != null)
            {
                if (masterError instanceof SocketException)
                {
                    throw (SocketException) masterError;
                }
                throw new SocketException(masterError.toString());
            }
            if (slaveError != null)
            {
                if (slaveError instanceof SocketException)
                {
                    throw (SocketException) slaveError;
                }
                throw new SocketException(slaveError.toString());
            }
            if (watchdogError != null)
            {
                if (watchdogError instanceof SocketException)
                {
                    throw (SocketException) watchdogError;
                }
                throw new SocketException(watchdogError.toString());
            }
        }
    }

    // Checks for IO exceptions
    void checkConnected()
               throws IOException
    {
        // Same order again, with errors surfaced as IOException for stream users.
        synchronized (lock)
        {
            if (state == TunnelMode.ACTIVE)
            {
                throw new IOException("Socket is Closed");
            }

            if (masterError != null)
            {
                if (masterError instanceof IOException)
                {
                    throw (IOException) masterError;
                }
                throw new IOException(masterError.toString());
            }
            if (slaveError != null)
            {
                if (slaveError instanceof IOException)
                {
                    throw (IOException) slaveError;
                }
                throw new IOException(slaveError.toString());
            }
            if (watchdogError != null)
            {
                if (watchdogError instanceof IOException)
                {
                    throw (IOException) watchdogError;
                }
                throw new IOException(watchdogError.toString());
            }
        }
    }

	//--------------------------------------------------------
	// Method:  Finalize Socket
	//--------------------------------------------------------
	protected void finalize()
                     throws Throwable
    {
        // Tears down threads, queues, counters, nonce, master stream and hash state before the
        // base finalizer runs.
        resetAll();
        super.finalize();
    }

    //------------------------------------------------------------------------
    //	Constructors
    //------------------------------------------------------------------------

    /**
         * @param config
         *                  Connection configuration
         * @exception TunnelConfigException
         *                      Unable to create connection configuration
         *                      
         * @exception TunnelSetupException
         *                      Unable to connect to host
     */
    HttpConnection(ConnectionConfig config)
        throws TunnelSetupException, TunnelConfigException
    {
        // Store configuration
    	   this.config = config;
    	   // Reads the options from the base config, which is required to be HTTP just below.
    	   options = ((TunnelBase)this.config).socketOptions;

        // Decode settings
        boolean packetIO = false;
        boolean keepAlive = false;

        // Verify
        if (((TunnelBase)this.config).connectionType != ConnectionType.HTTP)
        {
            // An unchecked exception, unlike the checked setup errors declared for this
            // constructor.
            throw new TunnelRuntimeException("Wrong Connection Type");
        }

        // Decode settings
        if (options != null)
        {
            // Null entries are skipped, and repeated options only set their flag again.
            for (int idx = 0; idx < options.length; idx++)
            {
                if (options[idx] != null)
                {
                    if (options[idx].option == TunnelOption.PACKET_IO)
                    {
                        packetIO = true;
                    }
                    else if (options[idx].option == TunnelOption.KEEP_ALIVES)
                    {
                        keepAlive = true;
                    }
                }
            }
        }

        // Proceed with decoding of options
        nonceMode = packetIO;
        // The KEEP_ALIVES option selects the alternate initial payload; it does not affect the
        // slave's keep-alive header.
        altMasterInit = keepAlive;

        // Configurable value for lifetime, with some sanity checks
        maxSlaveLifetime = this.config.maxSlaveSocketLife;
        // Negative lifetimes fall back to 900000 ms (60000 times 15), while zero is kept and means
        // a new slave socket for each post.
        if (maxSlaveLifetime < 0)
        {
            maxSlaveLifetime = defaultMaxLifetime;
        }
        log.detail("Max Slave Socket Lifetime = " + maxSlaveLifetime);

        // Acquire our connection index
        synchronized (connectionCountLock)
        {
            // Each instance takes the current value and advances it, so ids start at 0.
            connectionId = connectionCount;
            connectionCount++;
        }

        // Initialize diagnostics
        masterContext = new TraceRecord();
        // Both contexts must exist before any thread runs, because the loops set trace info on
        // every pass.
        slaveContext = new TraceRecord();

        // Connect
        state = TunnelMode.IDLE;
        // Blocks for up to connectTimeout while the connect thread does the handshake; on failure
        // it throws and no worker thread starts.
        startConnect();

        // Determine watchdog mode
        watchdogEnabled = PollConfig.isEnabled();
        // Read before the slave starts, because runSlave reads watchdogEnabled when it begins.
        watchdogInterval = PollConfig.getInterval();
        watchdogPeriod = PollConfig.getReportMultiple();
        watchdogLevel = PollConfig.getReportLevel();

        // Start all threads
        stopped = false;
        // stopped must be reset first, because the connect thread set it to true when its run()
        // returned. The master thread is kept in connectThread.
        synchronized (connectLock)
        {
            connectThread = new Thread(this, masterThreadName);
            connectThread.start();
        }

        synchronized (slaveLock)
        {
            slaveThread = new Thread(this, slaveThreadName);
            slaveThread.start();
        }

        // With the watchdog off, only the master and slave threads run.
        if (watchdogEnabled)
        {
            synchronized (watchdogLock)
            {
                watchdogThread = new Thread(this, watchdogThreadName);
                watchdogThread.start();
            }
        }
    }

	//--------------------------------------------------------
	// Method:  Startup Connection Process
	//--------------------------------------------------------
	void startConnect()
                throws TunnelSetupException
    {
        // Preflight once to guarantee state
        synchronized (lock)
        {
            // Connect is allowed only from IDLE, which the constructor sets just before calling
            // this.
            if (state != TunnelMode.IDLE)
            {
                throw new InvalidStateException("Connect(): Invalid State");
            }
        }

        // Declare Local Variables
        TunnelSetupException thrown = null;

        // Connect
        try
        {
            synchronized (connectLock)
            {
                // The thread name makes run() perform initialMasterConnect.
                connectThread = new Thread(this, connectThreadName);
                log.detail("Connect(): Starting Connect Attempt");
                connectThread.start();
                log.detail("Connect(): Waiting " + ((TunnelBase)config).connectTimeout
                               + " ms. for Connection Attempt");
                // join waits at most connectTimeout ms, and a value of 0 waits until the thread
                // ends. A connect still running after the wait is stopped by stopThreads.
                connectThread.join(((TunnelBase)config).connectTimeout);
                log.detail("Connect(): Connection Wait Complete");
                stopThreads();
                log.detail("Connect(): Connection Attempt Ended");
            }
        }
        catch (InterruptedException interruptedERR)
        {
            log.error("Connect(): *** Interrupted ***", interruptedERR);
            thrown = new TunnelSetupException("Interrupted");
        }
        finally
        {
            // Runs on every path, and an exception thrown here replaces any already in flight. The
            // interrupt case throws first; a recorded masterError then ends the connect with a
            // message-less exception.
            stopThreads();
            if (thrown != null)
            {
                throw thrown;
            }
            else
            {
                synchronized (lock)
                {
                    if (masterError != null)
                    {
                        throw new TunnelSetupException();
                    }
                }
            }
        }

        // Do we have an error in connection?
        synchronized (lock)
        {
            // The connect thread may have ended by failing, by timing out or by being stopped; in
            // each case connected is false and the connect fails here.
            if (! connected)
            {
                if (masterError == null)
                {
                    throw new TunnelSetupException("Failed");
                }
                else
                {
                    throw new TunnelSetupException(masterError
                                                          .getLocalizedMessage());
                }
            }
        }

        try
        {
            // Create our working queues
            readQueue = new CircularQueue(config.bufferSize);
            // Both queues have config.bufferSize, which also bounds the slave packet size in
            // runSlave.
            writeQueue = new CircularQueue(config.bufferSize);

            // Connect streams
            synchronized (masterLock)
            {
                // The address and port are those of the proxy, since masterSocket connects to
                // config.proxy.
                remoteAddress = masterSocket.getInetAddress();
                remotePort = masterSocket.getPort();
                localAddress = masterSocket.getLocalAddress();
            }
            synchronized (lock)
            {
                readStream = new TunnelInputStream(this);
                writeStream = new TunnelOutputStream(this);
                // PENDING is set only after both queues and both streams exist.
                state = TunnelMode.PENDING;
            }
        }
        catch (TunnelCheckedException queueERR)
        {
            // Each failure is turned into a TunnelSetupException carrying only its message.
            log.error("Connect(): *** Queue Failure ***", queueERR);
            throw new TunnelSetupException(queueERR
                                                  .getLocalizedMessage());
        }
        catch (SocketException sktERR)
        {
            log.error("Connect(): *** Socket Info Failure ***", sktERR);
            throw new TunnelSetupException(sktERR
                                                  .getLocalizedMessage());
        }
        catch (IOException readERR)
        {
            log.error("Connect(): *** Stream Failure ***", readERR);
            throw new TunnelSetupException(readERR
                                                  .getLocalizedMessage());
        }
    }

	//--------------------------------------------------------
	// Method:  Slave/Master/Watchdog Thread Run Method
	//--------------------------------------------------------
	public void run()
    {
        String threadName = Thread.currentThread().getName();

        // Each thread first tries to enable the privileges through reflection. When the method,
        // class or arguments are missing, or the call fails, it only logs and goes on.
        try
        {
            // Enable privileges required for unicast I/O
            if ((JvmSettings.getPrivilegeMethod() == null)
                || (JvmSettings.getPrivilegeClass() == null)
                || (JvmSettings.getNetioArgs() == null)) 
            {
            	log.info("run(): *** WARNING: Cannot Enable Unicast I/O Privileges. This May Cause Connect Failure.");
            }
            else
            {
	            try
	            {
		           // Enable Unicast I/O privileges
	           	   JvmSettings.getPrivilegeMethod().invoke(JvmSettings.getPrivilegeClass(), JvmSettings.getNetioArgs());
	           	   log.detail("Unicast I/O Privileges Enabled");
	            }
	            catch (Exception ex)
	            {
	           	    log.error("run(): *** WARNING: Cannot Enable Unicast I/O Privileges. This May Cause Connect Failure.", ex);
	            }
			}
			
            // Launch correct logic for this thread
            if (threadName.compareTo(connectThreadName) == 0)
            {
                // Any name other than the connect, master and slave names runs the watchdog.
                initialMasterConnect();
            }
            else if (threadName.compareTo(masterThreadName) == 0)
            {
                runMaster();
            }
            else if (threadName.compareTo(slaveThreadName) == 0)
            {
                runSlave();
            }
            else
            {
                watchdogLoop();
            }
        }
        catch (Exception exception)
        {
            // Errors on the connect thread match none of the names below, so they are only logged,
            // and startConnect then finds connected still false.
            log.error("run(): Exception", exception);
            synchronized (lock)
            {
                // Update the correct error code
                if (masterThreadName.equals(Thread.currentThread().getName()))
                {
                    masterError = exception;
                }
                else if (slaveThreadName.equals(Thread.currentThread().getName()))
                {
                    slaveError = exception;
                }
                else if (watchdogThreadName.equals(Thread.currentThread().getName()))
                {
                    watchdogError = exception;
                }
            }
        }
        // Reached when any thread's task returns or throws an Exception, so one ending thread
        // makes the others leave their loops at their next stopped check.
        stopped = true;
    }
    
}
