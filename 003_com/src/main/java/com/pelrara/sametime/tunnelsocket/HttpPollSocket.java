/*
 * Implements a tunnel socket that carries a byte stream over a series of HTTP POST requests to one
 * URL. The constructor checks the settings and calls connect. connect builds the in and out
 * queues, starts a poll thread, and blocks until that thread's first handshake exchange succeeds
 * or a timeout passes; a watchdog thread may start afterwards. Both threads run this object's run
 * method, which picks runPollLoop or runWatchdog by thread name, and either one ending sets the
 * shared finished flag that stops the other. Each poll posts a nonce plus queued outgoing data and
 * reads the next nonce and incoming packets into inQueue; worker failures come out through the
 * checkState methods.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.trace.TraceLogger;
import com.pelrara.sametime.tunnelsocket.jvm_utils.IoPrivilegeUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * Serves as the Runnable for both worker threads, so the fields below are shared between the
 * calling thread, the poll thread and the watchdog thread.
 */
class HttpPollSocket extends TunnelSocketBase implements Runnable
{
    private static TraceLogger log = null;


    /**
     * Number of data-carrying polls left before reply nonces start being hashed; -1 while hashing
     * is off. Guarded by digestLock together with hashEnabled and md5Digest.
     */
    int nonceCountdown;
    boolean hashEnabled;
    HashDigest md5Digest;
    final Object digestLock;
    /**
     * Set once the first handshake exchange completes. It decides between handshake and normal
     * request bodies in runPollLoop, and connect checks it after its wait.
     */
    boolean initiated;
    /**
     * Nonce echoed at the start of each normal request body; allocated as 16 bytes when the poll
     * loop starts and overwritten after each completed exchange.
     */
    byte nonce[];
    final Object nonceLock;
    /**
     * Records the poll loop's current step; its text goes into error logs and into the watchdog's
     * frozen-thread exception.
     */
    StateTrace trace;
    /**
     * Gates the watchdog's freeze check; runPollLoop clears it on entry and resetPollState clears
     * it too.
     */
    boolean watchdogEnabled;
    /**
     * Sum of request body lengths and received payload bytes, shown in watchdog log lines.
     */
    long bytesCount;
    /**
     * Raised once per poll loop pass; the watchdog treats an unchanged nonzero value across one
     * sleep period as a frozen poll thread.
     */
    long packetsCount;
    Thread watchdogThread;
    /**
     * Guards the watchdog thread reference and the counters cleared by resetPollState.
     */
    final Object stateLock;
    Thread pollThread;
    final Object syncLock;
    /**
     * Exception that ended the watchdog thread, stored by run under socketLock and reported by the
     * checkState methods after pollError.
     */
    Exception watchdogError;
    /**
     * Exception that ended the poll thread; connect turns it into a connect failure and the
     * checkState methods report it before watchdogError.
     */
    Exception pollError;
    /**
     * At 0 or below, periodic reports are off. At 1 or more, an OK line is logged every
     * watchdogCheckInterval ticks. At 2 or more, the send queue state is added.
     */
    long watchdogMode;
    /**
     * Number of watchdog sleeps between periodic reports; must be nonzero because runWatchdog
     * takes a modulo by it.
     */
    long watchdogCheckInterval;
    long watchdogSleepMs;
    boolean useWatchdog;
    /**
     * Shared stop flag tested by both loops; run sets it when either worker ends, and connect sets
     * it when the handshake does not complete.
     */
    boolean finished;
    /**
     * Taken from the static counter and used as the Cnxn # prefix in log lines.
     */
    long connectionId;
    /**
     * True when any channel is a DATA channel. Outgoing data is then read in packet form with a
     * closing marker, and incoming headers are kept in inQueue. Otherwise one raw block with a
     * built length header is sent.
     */
    boolean packetMode = false;
    ChannelInfo channels[];
    PollSettings settings;
    /**
     * Next connection number, advanced under counterLock in the constructor.
     */
    static long connectionCounter;

    static final Object counterLock;

    /**
     * Whole body of the first request, sent before any nonce exists.
     */
    static final byte handshakeBytes[];

    /**
     * Four zero bytes sent in place of data when the send queue is empty, and after packet-mode
     * data.
     */
    static final byte nullMarker[];

    static final String WATCHDOG_THREAD_NAME = "HTTP Poll Watchdog Thread";
    static final String POLL_THREAD_NAME = "HTTP Poll Thread";

    static final byte CONTROL_CODE = 1;
    static final byte DATA_CODE = 0;
    static final byte CONTROL_FLAG = -128; 
    static final int HEADER_LENGTH = 4;
    static final int NONCE_LENGTH = 16;

    /**
     * Payload length of a control packet with code 1, read as a big-endian wait time.
     */
    static int controlDataLength;

    static final int BLOCK_SIZE = 4096;
    static int bufferSize;
    /**
     * Delay before resending a failed request, and the repost limit; with a limit of 10 the
     * eleventh consecutive repost throws and ends the poll loop.
     */
    static int repostDelayMs;
    static int maxReposts;

    static 
    {
        maxReposts = 10;
        repostDelayMs = 3000;
        bufferSize = 4224;
        controlDataLength = 4;
        nullMarker = new byte[] {0x00, 0x00, 0x00, 0x00};
        handshakeBytes = new byte[] {-37, -37, -37, -34};
        counterLock = new Object();
        connectionCounter = 0L;
        log = TraceLogger.getLogger("HTTPPollingImpl: ");
    }

    /**
     * Wakes every watchdogSleepMs until finished and compares packetsCount with its value at the
     * previous wake. When the count has stopped moving, it throws WatchdogException carrying the
     * poll thread's trace text; run then stores that as watchdogError and sets finished. With
     * watchdogMode above 0 it also logs periodic status lines.
     */
    void runWatchdog()
        throws WatchdogException
    {
        StringBuffer buf = new StringBuffer("");
        // Starts at -1 so the first nonzero count seen is only recorded, never judged frozen.
        long prevPacketsCount = -1L;
        long timeElapsed = 0L;
        Date now = new Date();
        WatchdogException err = null;
        
        buf.append((new StringBuffer()).
                   append("Cnxn #").append(connectionId).
                   append(" Watchdog (").append(now.toString()).
                   append("): ").append("Starting\n").toString());
        buf.append(PollDefaults.describe());
        log.debug(buf.toString());
        
        while (!finished)
        {

            try 
            {
                Thread.currentThread();
                Thread.sleep(watchdogSleepMs);
            }
            catch (InterruptedException e)
            {
                // An interrupt skips this tick's checks and goes straight back to the finished
                // test.
                continue;
            }

            now = new Date();
            if (watchdogEnabled)
            {
                // Zero means no poll pass has begun since the counters were last reset, so there
                // is nothing to compare yet.
                if (packetsCount == 0L)
                {
                    log.debug((new StringBuffer()).
                          append("Cnxn #").append(connectionId).
                          append(" Watchdog (").append(now.toString()).
                          append("): ").append("Waiting for poll").toString());
                }
                else if (prevPacketsCount != packetsCount)
                {
                    prevPacketsCount = packetsCount;
                }
                else
                {
                    // Same nonzero count as one sleep ago means no new pass began. A single
                    // request, including its server-side wait, that outlasts watchdogSleepMs is
                    // therefore reported as frozen.
                    log.warn((new StringBuffer()).
                          append("\nCnxn #").append(connectionId).
                          append(" Watchdog (").
                          append(now.toString()).append("): ").
                          append("*** Poll Thread Frozen ***").toString());
                    
                    logWatchdogEvent(now, "FAIL");
                    logQueueState(now);
                    if (trace != null)
                    {
                        log.warn((new StringBuffer()).
                              append("Cnxn #").append(connectionId).
                              append(": Watchdog Last State\n").
                              append(trace.toString()).toString());
                        
                        // The message carries the last recorded step, so the stored watchdogError
                        // tells where the poll thread stopped.
                        err = new WatchdogException((new StringBuffer()).
                                                    append("\n").append(trace.toString()).
                                                    toString());
                    }
                    else
                    {
                        log.warn((new StringBuffer()).
                              append("Cnxn #").append(connectionId).append(" Watchdog (").
                              append(now.toString()).append("): ").append("No Thread Context").
                              toString());
                        err = new WatchdogException("Poll Thread Frozen in Unknown State");
                    }
                }
            }
            
            if (err != null)
            {
                // Throwing here leaves the loop, so no END report is logged for a frozen poll
                // thread.
                throw err;
            }
            
            // finished may have been set during the sleep; a final report is logged and the while
            // test then ends the loop.
            if (finished)
            {
                reportWatchdogEvent(now, "END");
            }
            else
            {
                if (watchdogMode <= 0L)
                {
                    continue;
                }
                
                // Counts ticks modulo the interval. With an interval of 5, ticks one to four give
                // 1 to 4 and the fifth gives 0, so a report is logged every fifth sleep.
                timeElapsed = (timeElapsed + 1L) % watchdogCheckInterval;
                if (timeElapsed == 0L)
                {
                    if (watchdogMode >= 1L)
                    {
                        logWatchdogEvent(now, "OK");
                    }
                    if (watchdogMode >= 2L)
                    {
                        logQueueState(now);
                    }
                }
            }
            
        }
        
        log.verbose((new StringBuffer()).
              append("Cnxn #").append(connectionId).append(" Watchdog (").
              append(now.toString()).append("): ").append("Exiting").toString());
    }

    /**
     * Logs an event line followed by the send queue state.
     */
    void reportWatchdogEvent(Date date, String text)
    {
        logWatchdogEvent(date, text);
        logQueueState(date);
    }

    void logWatchdogEvent(Date date, String text)
    {
        log.debug((new StringBuffer()).
              append("Cnxn #").append(connectionId).
              append(" Watchdog (").append(date.toString()).
              append("): ").append(text).
              append(" {Pkt[^").append(packetsCount).
              append("],Byt[^").append(bytesCount).append("]}").toString());
    }

    /**
     * Logs the send queue's statistics, then zeroes highMark so each report shows the peak since
     * the previous report.
     */
    void logQueueState(Date date)
    {
        log.debug((new StringBuffer()).
              append("Cnxn #").append(connectionId).
              append(" Watchdog (").append(date.toString()).
              append("): ").append("SQ={Hi[").append(super.outQueue.highMark).
              append("],Wait[W").append(super.outQueue.waitWriter).
              append(",R").append(super.outQueue.waitReader).
              append("],Tmo[W").append(super.outQueue.timeoutWriter).
              append(",R").append(super.outQueue.timeoutReader).
              append("],Byt[W").append(super.outQueue.bytesWriter).
              append(",R").append(super.outQueue.bytesReader).
              append("]}").toString());
        super.outQueue.highMark = 0L;
    }

    /**
     * Formats length bytes starting at offset as two-digit lowercase hex, each followed by a
     * space: {0x0A, 0xFF} gives "0a ff ", and a length of 0 gives an empty string.
     */
    String hexDump(byte data[], int offset, int length)
    {
        StringBuffer buf = new StringBuffer();
        int n = offset;
        do
        {
            if (n >= offset + length)
            {
                break;
            }
            // Masking with 0xff makes negative bytes print as 80 to ff instead of sign-extended
            // values.
            String s = Integer.toHexString(data[n] & 0xff);
            if (s.length() < 2)
            {
                s = (new StringBuffer()).append("0").append(s).toString();
            }
            buf.append((new StringBuffer()).append(s).append(" ").toString());
            n++;
        } while (true);
        return buf.toString();
    }

    /**
     * Runs the request and response cycle until finished. The first pass posts handshakeBytes;
     * later passes post the current nonce followed by queued data or a null marker. Each response
     * supplies the next nonce, control packets that set the server wait time, and data packets
     * copied into inQueue. A pass that fails before its response is fully read keeps its body and
     * resends it after repostDelayMs. Failures outside the per-request handlers end the loop and
     * reach run.
     */
    void runPollLoop()
        throws Exception, IOException, InterruptedException, MalformedURLException, QueueException
    {
        // Room for a full send queue plus 152 bytes, enough for the 16-byte nonce and two 4-byte
        // markers; recvBuf has the same size, which bounds one incoming data packet.
        int outbufSize = super.outQueue.capacity() + 16 + 8 + 128;
        byte outbuf[] = new byte[outbufSize];
        int datalen = 0;
        byte header[] = new byte[4];
        byte readbuf[] = new byte[bufferSize];
        byte recvBuf[] = new byte[outbufSize];
        int fillBytes = 0;
        int readLen = 0;
        URL url = null;
        URLConnection conn = null;
        DataOutputStream writer = null;
        DataInputStream reader = null;
        boolean queueEmpty = false;
        // Server-supplied wait in ms from the latest code-1 control packet; stays 0 until one
        // arrives.
        long maxWaitTime = 0L;
        // Part of maxWaitTime not already spent in the previous request; the next normal pass
        // first waits up to that long for outgoing data.
        long waitTime = 0L;
        long totalStartTime = 0L;
        long timeElapsed = 0L;
        int postCount = 0;
        // Set before each send and cleared only after the response is fully read, so any failure
        // in between makes the next pass resend the same outbuf and datalen.
        boolean doPost = false;
        byte nextNonce[] = new byte[16];
        byte ctrlData[] = new byte[128];
        long startTime = 0L;

        
        watchdogEnabled = false;
        trace.begin("HTTPPollConnection()");
        nonce = new byte[16];
        // nonceLock is held for the whole loop, so resetNonce on another thread blocks until this
        // method exits or its thread is stopped.
        synchronized (nonceLock)
        {
            try
            {
                url = ((HttpPollSettings)settings).url;
                log.info((new StringBuffer()).append("poll URL: ").
                      append(url.toExternalForm()).toString());
                while (!finished)
                {
                    // Incremented at the top of every pass, reposts included, as the watchdog's
                    // heartbeat.
                    packetsCount++;
                    if (conn != null)
                    {
                        conn = null;
                    }
                    if (writer != null)
                    {
                        writer = null;
                    }
                    if (reader != null)
                    {
                        reader = null;
                    }
                    if (doPost)
                    {
                        // previous post failed: resend the same buffer after a delay
                        trace.step((new StringBuffer()).
                                append("repost delay - ").
                                append(repostDelayMs).append("ms").toString());
                        // postCount is zeroed only by a normal pass, so reposts count across
                        // consecutive failures. With maxReposts 10 the eleventh attempt throws,
                        // and the outer handler wraps that in an IOException.
                        if (++postCount > maxReposts)
                        {
                            throw new Exception((new StringBuffer()).
                                                append("max number of HTTP reposts exceeded: ").
                                                append(postCount).append(" attempted").toString());
                        }
                        // An InterruptedException here escapes to the outer handler and ends the
                        // loop.
                        Thread.sleep(repostDelayMs);
                        log.debug((new StringBuffer()).append("repost attempt ").
                              append(postCount).toString());
                    }
                    else if (false == initiated)
                    {
                        // The handshake body is only the four handshake bytes; no nonce is sent
                        // until the server has supplied one.
                        int index = 0;
                        System.arraycopy(handshakeBytes, 0, outbuf, index, handshakeBytes.length);
                        datalen = index + handshakeBytes.length;
                    }
                    else
                    {
                        postCount = 0;
                        // waitTime is zero after the handshake, after a reply that took at least
                        // maxWaitTime, or while no wait time has been received; the request then
                        // goes out at once.
                        if (waitTime != 0L)
                        {
                            trace.step((new StringBuffer()).
                                    append("waiting for data - ").
                                    append(maxWaitTime).append("ms").toString());
                            super.outQueue.waitForData(waitTime);
                        }
                        trace.step("copy nonce");
                        int index = 0;
                        // The 16-byte nonce from the previous reply leads every normal body.
                        System.arraycopy(nonce, 0, outbuf, index, nonce.length);
                        index += nonce.length;
                        // Kept for the nonce update after the reply, where an empty poll does not
                        // advance the hashing countdown.
                        queueEmpty = super.outQueue.isEmpty();
                        if (queueEmpty)
                        {
                            // With an empty queue the body is nonce plus marker, 20 bytes.
                            System.arraycopy(nullMarker, 0, outbuf, index, nullMarker.length);
                            index += nullMarker.length;
                        }
                        else
                        {
                            if (packetMode)
                            {
                                trace.step("queue read - packets");
                                // Reads at most the space left minus one marker, so the closing
                                // marker always fits.
                                index += super.outQueue.readInto(outbuf, index,
                                                                 (outbuf.length - index -
                                                                  nullMarker.length));
                                System.arraycopy(nullMarker, 0, outbuf, index, nullMarker.length);
                                index += nullMarker.length;
                                // pad with another marker when the body lands on a block boundary
                                if (index % 4096 == 0 ||
                                    index % 4096 == 4094)
                                {
                                    // For example, a body of 4096 bytes grows to 4100 and one of
                                    // 4094 grows to 4098.
                                    System.arraycopy(nullMarker, 0, outbuf, index, nullMarker.length);
                                    index += nullMarker.length;
                                }
                            }
                            else
                            {
                                // Raw mode sends one block: a 4-byte header holding the length,
                                // then that many queued bytes.
                                int outLen = super.outQueue.availableRead();
                                // Caps the block so the header and data fit after the nonce.
                                if (outLen > outbuf.length - index - header.length)
                                {
                                    outLen = outbuf.length - index - header.length;
                                }
                                // A length that is a multiple of 4096 is shortened by 4 bytes, so
                                // 4096 available bytes give 4092 sent.
                                if (outLen % 4096 == 0)
                                {
                                    outLen -= 4;
                                }
                                // Bytes 0 and 1 hold the low 16 bits of the length, big-endian,
                                // and bytes 2 and 3 are zero, so the control bit tested in replies
                                // is clear; 300 gives 01 2C 00 00.
                                header[0] = (byte)((outLen & 0xff00) >> 8);
                                header[1] = (byte)(outLen & 0xff);
                                header[2] = 0;
                                header[3] = 0;
                                System.arraycopy(header, 0, outbuf, index, header.length);
                                index += header.length;
                                trace.step("queue read - raw");
                                index += super.outQueue.readRaw(outbuf, index, outLen);
                            }
                        }
                        // datalen survives across passes, so a repost sends exactly these bytes
                        // again.
                        datalen = index;
                        bytesCount += datalen;
                    }
                    doPost = true;
                    try
                    {
                        trace.step("open connection");
                        startTime = System.currentTimeMillis();
                        conn = url.openConnection();
                        conn.setAllowUserInteraction(true);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        conn.setRequestProperty("Pragma", "No-Cache");
                        conn.setRequestProperty("Content-Type", "Application/Octet-Stream");
                        trace.step("write data");
                        writer = new DataOutputStream(conn.getOutputStream());
                        // postCount above zero means this body is a resend.
                        if (postCount > 0)
                        {
                            log.info((new StringBuffer()).
                                  append(datalen).append(" bytes reposted").
                                  append(initiated ? "" : " (1st conx)").toString());
                        }
                        if (datalen % 4096 == 0)
                        {
                            log.debug("warning: HTTP data boundry condition");
                        }
                        writer.write(outbuf, 0, datalen);
                        writer.flush();
                    }
                    catch (Exception e)
                    {
                        // Both branches continue with doPost still set, so the body is reposted;
                        // FileNotFoundException is logged at info level without a stack trace.
                        if (e instanceof FileNotFoundException)
                        {
                            log.info((new StringBuffer()).
                                  append("HTTPPollConnection():\n").
                                  append(trace.toString()).append("\n").
                                  append(e.getMessage()).toString());
                        }
                        else
                        {
                            log.error((new StringBuffer()).
                                  append("HTTPPollConnection():\n").
                                  append(trace.toString()).toString(), e);
                        }
                        continue;
                    }
                    finally
                    {
                        trace.step("write data - cleanup");
                        if (writer != null)
                        {
                            try
                            {
                                writer.close();
                            }
                            catch (Exception e)
                            {
                                log.error((new StringBuffer()).
                                      append("HTTPPollConnection():\n").
                                      append(trace.toString()).toString(), e);
                                // continue in this finally skips the read for this pass, so a
                                // failed close also leads to a repost.
                                continue;
                            }
                        }
                    }

                    try
                    {
                        trace.step("read data");
                        reader = new DataInputStream(conn.getInputStream());
                        // Only the handshake response has its headers logged.
                        if (false == initiated)
                        {
                            String respHeaders = new String();
                            try 
                            {
                                int n;
                                for (n = 0; ; n++)
                                {
                                    // Walks headers by index until getHeaderField returns null;
                                    // entries without a key, such as the status line, are logged
                                    // as they are.
                                    String hdrLine = conn.getHeaderField(n);
                                    if (hdrLine == null)
                                    {
                                        break;
                                    }
                                    String key = conn.getHeaderFieldKey(n);
                                    if (key != null)
                                    {
                                        hdrLine = (new StringBuffer()).append(key).
                                            append(": ").append(hdrLine).toString();
                                    }
                                    respHeaders = (new StringBuffer()).append(respHeaders).
                                        append(hdrLine).append("\n").toString();
                                }
                                
                                log.info((new StringBuffer()).append("\n--{HTTP headers}--\n").
                                      append(respHeaders).append("--{end}--").toString());
                            }
                            catch (Exception e) {}
                        }
                        
                        // Without a declared length the body cannot be walked, so the pass counts
                        // as failed and the request is reposted.
                        int contentLength = conn.getContentLength();
                        if (contentLength == -1)
                        {
                            log.warn("Invalid content length received (-1), reposting data");
                            continue;
                        }

                        trace.step("read nonce");
                        // Every reply starts with the 16-byte next nonce; bytesLeft then counts
                        // the packet bytes that follow.
                        reader.readFully(nextNonce);
                        int bytesLeft = contentLength - nextNonce.length;
                        while (bytesLeft > 0)
                        {
                            trace.step("read packet header");
                            reader.readFully(header);
                            bytesLeft -= header.length;
                            // The high bit of byte 2 marks a control packet whose code is in byte
                            // 3. Code 0 has no payload, and unknown codes are only logged, so the
                            // next 4 bytes are read as a new header.
                            if ((header[2] & 0x80) == 128)
                            {
                                switch (header[3])
                                {
                                    case 0: 
                                    break;

                                    case 1: 
                                    {
                                        // control packet: new server wait time in ms
                                        trace.step("read control data");
                                        // The payload is assembled big-endian below: 00 00 0B B8
                                        // gives 3000 ms.
                                        reader.readFully(ctrlData, 0, controlDataLength);
                                        bytesLeft -= controlDataLength;
                                        maxWaitTime = (ctrlData[0] << 24) & 0xff000000;
                                        maxWaitTime += (ctrlData[1] << 16) & 0xff0000;
                                        maxWaitTime += (ctrlData[2] << 8) & 65280;
                                        maxWaitTime += ctrlData[3] & 0xff;
                                    }
                                    break;

                                    default:
                                    {
                                        log.verbose((new StringBuffer()).
                                              append("HTTPPollConnection(): unknown control bit: ").
                                              append(header[3]).toString());
                                    }
                                    break;
                                }
                            }
                            else
                            {
                                trace.step("read packet data");
                                // Data packet: bytes 0 and 1 give the payload length big-endian, 0
                                // to 65535, so 01 2C means 300 bytes.
                                int packetLengthRemaining = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                                if (packetLengthRemaining < 0 || 
                                    packetLengthRemaining > recvBuf.length)
                                {
                                    // This IOException is caught by the read handler below like
                                    // any other read failure, so it is logged and the request
                                    // reposted rather than ending the loop.
                                    throw new IOException("packet size exceeds input buffer size!");
                                }
                                int recvBufIndex;
                                recvBufIndex = 0;
                                while (packetLengthRemaining > 0)
                                {

                                    int bytesRead = packetLengthRemaining;
                                    // Each read is capped at the space left in the receive buffer.
                                    // A length past the buffer size is rejected above.
                                    if (bytesRead > recvBuf.length - recvBufIndex)
                                    {
                                        bytesRead = recvBuf.length - recvBufIndex;
                                    }
                                    // Since the length is at most recvBuf.length, one readFully
                                    // normally takes the whole payload; readFully throws
                                    // EOFException if the stream ends first.
                                    reader.readFully(recvBuf, recvBufIndex, bytesRead);
                                    recvBufIndex += bytesRead;
                                    bytesCount += bytesRead;
                                    packetLengthRemaining -= bytesRead;
                                    bytesLeft -= bytesRead;
                                }
                                if (packetMode)
                                {
                                    trace.step("queue write - header");
                                    // In packet mode each 4-byte header is queued ahead of its
                                    // payload; raw mode queues only the bytes.
                                    super.inQueue.writeHeader(header);
                                }
                                trace.step("queue write - data");
                                super.inQueue.writeData(recvBuf, 0, recvBufIndex);
                            }
                        }

                        // With maxWaitTime 3000 and a request that took 1200 ms, the next normal
                        // pass waits up to 1800 ms for data; a request of 3000 ms or more gives 0.
                        timeElapsed = System.currentTimeMillis() - startTime;
                        if (timeElapsed >= maxWaitTime)
                        {
                            waitTime = 0L;
                        }
                        else
                        {
                            waitTime = maxWaitTime - timeElapsed;
                        }
                        // The exchange is complete; a failure after this point no longer causes a
                        // repost.
                        doPost = false;
                        if (false == initiated)
                        {
                            // First completed exchange: hashing starts only if nonceCount is not
                            // negative, and notifyAll wakes connect, which is waiting on
                            // socketLock.
                            initiated = true;
                            if (settings.nonceCount >= 0)
                            {
                                synchronized (digestLock)
                                {
                                    hashEnabled = true;
                                    nonceCountdown = settings.nonceCount;
                                }
                            }
                            synchronized (super.socketLock)
                            {
                                super.socketLock.notifyAll();
                            }
                        }
                        else if (!(queueEmpty && nonceCountdown > 0))
                        {
                            // an empty poll leaves the nonce unhashed while the countdown is positive
                            nextNonce = hashNonce(nextNonce);
                        }
                        // Locks the nonce array itself while overwriting it; the copy uses
                        // nextNonce.length, so a hashed value has to be as long as the 16-byte
                        // nonce.
                        synchronized (nonce)
                        {
                            System.arraycopy(nextNonce, 0, nonce, 0, nextNonce.length);
                        }
                    }
                    catch (Exception e)
                    {
                        // Logged at info level; like other read failures it leaves doPost set if
                        // the exchange had not completed, so the next pass reposts.
                        if (e instanceof EOFException)
                        {
                            log.info((new StringBuffer()).
                                  append("HTTPPollConnection():\n").
                                  append(trace.toString()).append("\n").
                                  append(e.getMessage()).toString());
                            continue;
                        }
                        log.error((new StringBuffer()).
                              append("HTTPPollConnection():\n").
                              append(trace.toString()).toString(), e);
                    }
                    finally
                    {
                        trace.step("read data - cleanup");
                        if (reader != null)
                        {
                            try
                            {
                                reader.close();
                            }
                            catch (Exception e)
                            {
                                log.error((new StringBuffer()).
                                      append("HTTPPollConnection():\n").
                                      append(trace.toString()).toString(), e);
                            }
                        }
                    }
                }
            }
            catch (Exception e) 
            {
                // Reached by failures outside the per-request handlers, such as queue waits and
                // reads, the repost delay, the repost limit and trace calls.
                log.error((new StringBuffer()).
                      append("HTTPPollConnection(): unexpected exception\n").
                      append(trace.toString()).toString(), e);
                // These exception types go on to run() as they are, which stores them as
                // pollError. Other failures are wrapped in an IOException first.
                if ((e instanceof QueueException) || (e instanceof MalformedURLException) || (e instanceof InterruptedException) || (e instanceof IOException))
                {
                    throw e;
                }
                throw new IOException(e.toString());
            }
        }
        log.debug("HTTPPollConnection(): exiting");
    }

    /**
     * Entry point of both worker threads. It enables I/O privileges when IoPrivilegeUtils supplies
     * all three parts, picks a loop by thread name, and stores any exception by thread name under
     * socketLock. A thread with another name does nothing. finished is set after a normal return
     * or an Exception, so the end of either loop stops the other.
     */
    public void run()
    {
        String tname = Thread.currentThread().getName();
        try
        {
            // The privilege method is called reflectively; a missing part or a failed call is only
            // logged and the loop still runs.
            if (IoPrivilegeUtils.getEnableMethod() != null &&
                    IoPrivilegeUtils.getPrivilegeManager() != null &&
                    IoPrivilegeUtils.getPrivilegeArgs() != null)
            {
                try
                {
                    IoPrivilegeUtils.getEnableMethod().invoke(IoPrivilegeUtils.getPrivilegeManager(), IoPrivilegeUtils.getPrivilegeArgs());
                    log.debug("Unicast I/O Privileges Enabled");
                }
                catch (Exception e)
                {
                    log.error("run(): *** WARNING: Cannot Enable Unicast I/O Privileges. This May Cause Connect Failure.", e);
                }
            }
            else
            {
                log.warn("run(): *** WARNING: Cannot Enable Unicast I/O Privileges. This May Cause Connect Failure.");
            }
            
            // The names must match these constants exactly, since connect and the constructor
            // start the threads under them.
            if (tname.compareTo(POLL_THREAD_NAME) == 0)
            {
                runPollLoop();
            }
            else if (tname.compareTo(WATCHDOG_THREAD_NAME) == 0)
            {
                runWatchdog();
            }
        }
        catch (Exception e)
        {
            log.error("run(): Exception", e);
            synchronized (super.socketLock)
            {
                if (POLL_THREAD_NAME.equals(Thread.currentThread().getName()))
                {
                    pollError = e;
                }
                else if (WATCHDOG_THREAD_NAME.equals(Thread.currentThread().getName()))
                {
                    watchdogError = e;
                }
            }
        }
        finished = true;
    }

    /**
     * Requires state INITIAL. It builds both queues and the reader and writer, moves to CONNECTED,
     * starts the poll thread and waits up to five poll intervals for the handshake. It throws
     * TunnelConnectException on interruption or a stored pollError. It also throws when initiated
     * is still false after the wait, and then sets finished so the poll loop stops.
     */
    void connect()
            throws TunnelConnectException
    {
        synchronized (super.socketLock)
        {
            if (super.state != SocketState.INITIAL)
            {
                throw new InvalidStateException("Connect(): Invalid State");
            }
        }
        try
        {
            // Both queues share one capacity, which also sizes the poll loop's buffers.
            super.inQueue = new PacketQueue(settings.queueCapacity);
            super.outQueue = new PacketQueue(settings.queueCapacity);

            synchronized (super.socketLock)
            {
                super.reader = new PollReader(this);
                super.writer = new PollWriter(this);
                super.state = SocketState.CONNECTED;
            }
        }
        catch (QueueException e)
        {
            log.error("Connect(): *** Queue Failure ***", e);
            throw new TunnelConnectException(e.getLocalizedMessage());
        }
        catch (SocketException e)
        {
            log.error("Connect(): *** Socket Info Failure ***", e);
            throw new TunnelConnectException(e.getLocalizedMessage());
        }
        catch (IOException e)
        {
            log.error("Connect(): *** Stream Failure ***", e);
            throw new TunnelConnectException(e.getLocalizedMessage());
        }

        TunnelConnectException err = null;
        try
        {

            try
            {
                synchronized (super.socketLock)
                {
                    // A still-running poll thread is stopped before the new one starts, so only
                    // one poll loop runs.
                    if (pollThread != null && pollThread.isAlive())
                    {
                        pollThread.stop();
                        pollThread = null;
                    }
                    
                    pollThread = new Thread(this, POLL_THREAD_NAME);
                    log.debug("Connect(): Starting polling thread");
                    // The thread starts while socketLock is held, so its notifyAll after the first
                    // reply cannot run until wait below releases the lock, and the wakeup is not
                    // lost.
                    pollThread.start();
                    // A pollInterval of 2000 gives a 10000 ms wait.
                    int msToWait = 5 * (int)((HttpPollSettings)settings).pollInterval;
                    log.debug((new StringBuffer()).append("Connect(): Waiting ").
                          append(msToWait).append(" ms for Connection Attempt").toString());
                    // wait also returns on timeout, so the pollError and initiated checks after it
                    // decide the outcome.
                    super.socketLock.wait(msToWait);
                }
            }
            catch (InterruptedException e)
            {
                log.error("Connect(): *** Interrupted ***", e);
                err = new TunnelConnectException("Interrupted");
            }
        }
        finally
        {
            if (err != null)
            {
                throw err;
            }
            synchronized (super.socketLock)
            {
                if (pollError != null)
                {
                    // Checked in finally, so a poll thread that failed during the wait becomes a
                    // connect failure even when the wait returned normally.
                    throw new TunnelConnectException();
                }
            }
        }
        synchronized (super.socketLock)
        {
            if (false == initiated)
            {
                // Handshake not complete: finished stops the poll loop at its next pass test.
                finished = true;
                if (null == pollError)
                {
                    throw new TunnelConnectException("Failed");
                }
                throw new TunnelConnectException(pollError.getLocalizedMessage());
            }
        }
    }

    /**
     * While hashing is enabled, each call decrements nonceCountdown. Once the countdown is 0 or
     * below, the value is replaced by the digest of the nonce followed by settings.salt; otherwise
     * the argument comes back unchanged. With nonceCount 2, the first call leaves the nonce as
     * sent, and the second and every later call hash it. runPollLoop skips the call for empty
     * polls while the countdown is positive, so only polls carrying data count down.
     */
    byte[] hashNonce(byte nonce[])
    {
        synchronized (digestLock)
        {
            if (hashEnabled && --nonceCountdown <= 0)
            {
                if (md5Digest == null)
                {
                    md5Digest = HashDigest.getInstance("MD5");
                }
                md5Digest.update(nonce);
                md5Digest.update(settings.salt);
                nonce = md5Digest.digest();
            }
        }
        return nonce;
    }

    /**
     * Both threads are stopped before errors, queues, counters, nonce and digest are cleared, so
     * no worker touches that state mid-reset; stopping the poll thread also releases the nonceLock
     * it holds, which lets resetNonce proceed.
     */
    void resetAll()
            throws IOException
    {
        stopThreads();
        clearErrors();
        resetQueues();
        resetPollState();
        resetNonce();
        resetDigest();
    }

    void resetDigest()
    {
        synchronized (digestLock)
        {
            md5Digest = null;
            hashEnabled = false;
            // Back to the constructor's starting values; hashing stays off until a later handshake
            // enables it.
            nonceCountdown = -1;
        }
    }

    void resetPollState()
    {
        synchronized (stateLock)
        {
            packetsCount = 0L;
            bytesCount = 0L;
            watchdogEnabled = false;
            // With trace null the watchdog reports a frozen thread as being in an unknown state.
            trace = null;
        }
    }

    void resetNonce()
    {
        synchronized (nonceLock)
        {
            // With initiated false, a later poll loop starts with the handshake again.
            initiated = false;
            nonce = null;
        }
    }

    /**
     * Each reference is cleared even when its thread had already ended; the watchdog is stopped
     * under stateLock and the poll thread under socketLock, the locks under which they are
     * created.
     */
    void stopThreads()
    {
        synchronized (stateLock)
        {
            if (watchdogThread != null && watchdogThread.isAlive())
            {
                watchdogThread.stop();
            }
            watchdogThread = null;
        }
        synchronized (super.socketLock)
        {
            if (pollThread != null && pollThread.isAlive())
            {
                pollThread.stop();
            }
            pollThread = null;
        }
    }

    /**
     * After this the checkState methods no longer report the old worker failures.
     */
    void clearErrors()
    {
        synchronized (super.socketLock)
        {
            pollError = null;
            watchdogError = null;
            super.clearState();
        }
    }

    public String toString()
    {
        return "Poll:\n";
    }

    /**
     * Only checks the state; the flag has no effect.
     */
    public void setTcpNoDelay(boolean on)
            throws SocketException
    {
        checkStateSocket();
    }

    /**
     * Always throws once the state check passes, so a closed or failed socket reports that first.
     */
    public synchronized void setSoTimeout(int timeout)
            throws SocketException
    {
        checkStateSocket();
        throw new NotSupportedException("Not Supported with HTTP");
    }

    /**
     * Only checks the state; both arguments are ignored.
     */
    public void setSoLinger(boolean on, int timeout)
            throws SocketException
    {
        checkStateSocket();
    }

    /**
     * Like the other option getters below, returns a fixed value after the state check: keep-alive
     * false, send buffer 0, linger -1.
     */
    public boolean getKeepAlive()
            throws SocketException
    {
        checkStateSocket();
        return false;
    }

    public synchronized int getSendBufferSize()
            throws SocketException
    {
        checkStateSocket();
        return 0;
    }

    public int getSoLinger()
            throws SocketException
    {
        checkStateSocket();
        return -1;
    }

    /**
     * Port of the poll URL, -1 when the URL names none; throws instead when the socket is closed
     * or a worker failed.
     */
    public int getPort()
    {
        checkStateRuntime();
        return ((HttpPollSettings)settings).url.getPort();
    }

    /**
     * Always 0 after the state check.
     */
    public int getLocalPort()
    {
        checkStateRuntime();
        return 0;
    }

    /**
     * Returns null after logging when the local host cannot be resolved.
     */
    public InetAddress getLocalAddress2()
    {
        checkStateRuntime();
        try
        {
            return InetAddress.getLocalHost();
        }
        catch (Exception e)
        {
            log.error("getLocalAddress()", e);
        }
        return null;
    }

    /**
     * Resolves the poll URL's host on each call; returns null after logging on failure.
     */
    public InetAddress getInetAddress2()
    {
        checkStateRuntime();
        try
        {
            return InetAddress.getByName(((HttpPollSettings)settings).url.getHost());
        }
        catch (Exception e)
        {
            log.error("getInetAddress()", e);
        }
        return null;
    }

    /**
     * The three checkState variants share one order: closed state, then pollError, then
     * watchdogError. They differ only in the type thrown; an error already of that type is
     * rethrown as it is, and anything else is wrapped with its toString text. This variant throws
     * unchecked exceptions for methods that declare none.
     */
    void checkStateRuntime()
        throws RuntimeException
    {
        synchronized (super.socketLock)
        {
            if (super.state == SocketState.CLOSED)
            {
                throw new ClosedSocketException("Socket State is Closed");
            }
            if (pollError != null)
            {
                if (pollError instanceof RuntimeException)
                {
                    throw (RuntimeException)pollError;
                }
                throw new ClosedSocketException(pollError.toString());
            }
            if (watchdogError != null)
            {
                if (watchdogError instanceof RuntimeException)
                {
                    throw (RuntimeException)watchdogError;
                }
                throw new ClosedSocketException(watchdogError.toString());
            }
        }
    }

    /**
     * SocketException form of the same checks, used by the socket option methods.
     */
    void checkStateSocket()
        throws SocketException
    {
        synchronized (super.socketLock)
        {
            if (super.state == SocketState.CLOSED)
            {
                throw new SocketException("Socket State is Closed");
            }
            if (pollError != null)
            {
                if (pollError instanceof SocketException)
                {
                    throw (SocketException)pollError;
                }
                throw new SocketException(pollError.toString());
            }
            if (watchdogError != null)
            {
                if (watchdogError instanceof SocketException)
                {
                    throw (SocketException)watchdogError;
                }
                throw new SocketException(watchdogError.toString());
            }
        }
    }

    /**
     * IOException form of the same checks.
     */
    void checkStateIO()
        throws IOException
    {
        synchronized (super.socketLock)
        {
            if (super.state == SocketState.CLOSED)
            {
                throw new IOException("Socket is Closed");
            }
            if (pollError != null)
            {
                if (pollError instanceof IOException)
                {
                    throw (IOException)pollError;
                }
                throw new IOException(pollError.toString());
            }
            if (watchdogError != null)
            {
                if (watchdogError instanceof IOException)
                {
                    throw (IOException)watchdogError;
                }
                throw new IOException(watchdogError.toString());
            }
        }
    }

    /**
     * Stops both threads and clears all state when the object is collected.
     */
    protected void finalize()
            throws Throwable
    {
        resetAll();
        super.finalize();
    }

    /**
     * Confirms that the settings are for HTTP polling, sets packetMode and the connection number,
     * then connects synchronously. A failed connect leaves the constructor with its exception, and
     * no watchdog is started. The watchdog settings are read from PollDefaults only after connect
     * returns.
     */
    HttpPollSocket(PollSettings settings)
            throws TunnelConnectException, ConfigException
    {
        super();
        pollError = null;
        watchdogError = null;
        syncLock = new Object();
        pollThread = null;
        stateLock = new Object();
        watchdogThread = null;
        packetsCount = 0L;
        bytesCount = 0L;
        watchdogEnabled = true;
        trace = null;
        nonceLock = new Object();
        nonce = null;
        initiated = false;
        
        digestLock = new Object();
        md5Digest = null;
        hashEnabled = false;
        nonceCountdown = -1;
        this.settings = settings;
        channels = ((HttpPollSettings)settings).channels;
        // The cast just above runs first, so settings of another PollSettings type fail with
        // ClassCastException before this check.
        if (((HttpPollSettings)settings).connectionType != ConnectionType.HTTP_POLL)
        {
            throw new WrongConnectionException("Wrong Connection Type");
        }
        if (channels != null)
        {
            // One DATA channel anywhere in the array is enough; null entries are skipped.
            for (int p = 0; p < channels.length; p++)
            {
                if (channels[p] != null && 
                    channels[p].type == ChannelType.DATA)
                {
                    packetMode = true;
                }
            }
        }
        
        // The static counter is shared by all instances, so numbers start at 0 and each
        // constructor call takes the next one.
        synchronized (counterLock)
        {
            connectionId = connectionCounter;
            connectionCounter += 1L;
        }
        trace = new StateTrace();
        super.state = SocketState.INITIAL;
        finished = false;
        connect();
        useWatchdog = PollDefaults.isWatchdogEnabled();
        watchdogSleepMs = PollDefaults.getWatchdogSleepMs();
        watchdogCheckInterval = PollDefaults.getWatchdogCheckInterval();
        watchdogMode = PollDefaults.getWatchdogMode();
        if (useWatchdog)
        {
            synchronized (stateLock)
            {
                if (watchdogThread != null && watchdogThread.isAlive())
                {
                    watchdogThread.stop();
                    watchdogThread = null;
                }
                // This literal has to equal WATCHDOG_THREAD_NAME, because run picks the watchdog
                // loop by name.
                watchdogThread = new Thread(this, "HTTP Poll Watchdog Thread");
                if (watchdogThread != null)
                {
                    watchdogThread.start();
                }
            }
        }
    }
}
