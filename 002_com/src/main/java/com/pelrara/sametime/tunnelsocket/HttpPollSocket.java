/*
 * Carries a byte stream over repeated HTTP requests to the URL in the connection spec, and
 * presents it as a socket. The constructor checks the spec, picks raw or packet framing and calls
 * connect(). connect() builds the read and write queues, starts a poll thread and waits for its
 * first round trip; a watchdog thread may follow. Both threads run this object's run(), which
 * picks runPoll or runWatchdog by thread name and records any failure for the check methods. Each
 * poll sends the last received nonce plus queued outgoing bytes, and files the response's data
 * packets into the read queue.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;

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

class HttpPollSocket extends AbstractTunnelSocket implements Runnable
{
	private static Diagnostic log;
	/**
	 * Receives warning and recovery events when reposting lasts longer than warnRestoreMs; may be
	 * null.
	 */
	ConnectionListener listener;

	/**
	 * Counts down, under hashLock, the hashNonce calls that still pass a nonce through unchanged;
	 * -1 while hashing is off.
	 */
	int hashRemaining;
	boolean hashEnabled;
	/**
	 * Created on the first hash and kept until resetDigest.
	 */
	MessageDigest digest;
	
	/**
	 * Guards hashEnabled, hashRemaining and digest, which the poll thread and the reset methods
	 * share.
	 */
	final Object hashLock;
	boolean firstPollDone;
	/**
	 * The 16 bytes echoed at the start of every request after the first; overwritten with each
	 * response's nonce, hashed or not.
	 */
	byte nonce[]; 
	final Object pollLock;    // firstPollDone, nonce
	/**
	 * Set by the constructor when a PACKET_IO option is present; outgoing data is then read as
	 * whole packets, and incoming headers are kept in the read queue.
	 */
	boolean packetMode = false;
	TunnelOptionSetting endpoints[];
	/**
	 * Holds the poll thread's current step, shown in error logs and in the watchdog's failure
	 * message.
	 */
	TraceRecord trace;

	/**
	 * While set, the watchdog treats an unchanged packetCount across two checks as a frozen poll
	 * thread.
	 */
	boolean watchdogPaused;
	/**
	 * Adds each request body size, nonce and header included, and each received data byte.
	 */
	long byteCount;
	/**
	 * Incremented once per poll loop pass, retries included, so the watchdog can see progress.
	 */
	long packetCount;
	Thread watchdogThread;
	/**
	 * Guards watchdogThread and the counter reset.
	 */
	final Object watchdogLock;

	Thread pollThread;
	final Object stateLock;
	/**
	 * Set by run() when a thread fails; the check methods turn them into exceptions for callers.
	 */
	Exception pollError, watchdogError;

	/**
	 * Read from PollConfig in the constructor: checkInterval is the watchdog sleep in ms,
	 * reportInterval the number of checks between reports; a reportLevel of 1 logs counters and 2
	 * adds queue statistics.
	 */
	long reportLevel, reportInterval, checkInterval;
	/**
	 * stopped ends both thread loops; run() sets it when either thread leaves, and connect() sets
	 * it when the first poll fails.
	 */
	boolean watchdogOn, stopped;
	long connectionId;

	ConnectionSpec spec;

	static long connectionCounter;
	/**
	 * Guards connectionCounter across instances, so each socket gets its own connectionId for log
	 * lines.
	 */
	static final Object counterLock;
	static final byte[] initPollMarker;
	static final byte[] emptyMarker;

	/**
	 * run() compares the current thread's name with these two names to choose its role, so they
	 * must match the names given when the threads are created.
	 */
	static final String watchdogThreadName = "HTTP Poll Watchdog Thread";
	static final String pollThreadName = "HTTP Poll Thread";

	// packet type codes
    static final byte CONTROL_TYPE = 1; 
    /**
     * Also used as a base offset into the 4-byte header, so DATA_TYPE+2 and DATA_TYPE+3 are header
     * bytes 2 and 3.
     */
    static final byte DATA_TYPE = 0; 
    // control packet flag
    static final byte CONTROL_FLAG = -128; 

	static final int TRAILER_LENGTH = 4;   // packet header/trailer length
	static final int NONCE_LENGTH = 16;    // message digest size (bytes)

	// packet boundary (bytes)
	static final int PACKET_BOUNDARY = 4096;
	static int bufferSize;
	
	// wait 1 second between repost attempts during network failure
	static long retryDelayMs;
	
	// wait minimum of 15 seconds before issuing warning
	static long warnRestoreMs, maxRestoreMs;

	/**
	 * Bytes of payload after a CONTROL_TYPE header, read as a 32-bit poll period.
	 */
	static int controlLength; // bytes
	/**
	 * Status keys placed in the ConnectionEvent objects sent to the listener.
	 */
	private static final String OK_STATUS, WARN_STATUS;

	static 
	{
		WARN_STATUS = new String("ConxWarn");
		OK_STATUS = new String("ConxOk");
		controlLength = 4;
		
		// Client will wait up to 60 seconds for recovery before blocking
		// the application
		maxRestoreMs = 60000;
		warnRestoreMs = 15000;
		retryDelayMs = 1000;
		bufferSize = 4224;
		
		// Four zero bytes; read in header layout this is a length of zero, and it is sent in place
		// of data or after packet data.
		emptyMarker = new byte[] {
				(byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 };

		// Sent in place of a nonce on the first request of a connection.
		initPollMarker =
			new byte[] {
				(byte)0xdb,(byte)0xdb,(byte)0xdb,(byte)0xde,
		};

		counterLock = new Object();
		connectionCounter = 0;

		log = Diagnostic.getDiagnostic("HTTPPollingImpl: ");
		
	} // static

	/**
	 * Wakes every checkInterval ms until stopped, optionally logging counters. It throws
	 * WatchdogException when the poll thread seems frozen; run() stores that as watchdogError and
	 * sets stopped.
	 */
	void runWatchdog() throws WatchdogException
	{       
		StringBuffer buf = new StringBuffer("");
		// Starts at -1 so the first comparison with a nonzero packetCount only records it; a
		// freeze needs two checks in a row with the same count.
		long currentPackets = -1;
		long counter = 0;
		Date now = new Date();
		WatchdogException error = null;

		buf.append("Cnxn #" + connectionId + " Watchdog (" 
					+ now.toString() + "): " + "Starting\n");
        buf.append(PollConfig.describe());
		log.detail(buf.toString());
		while (! stopped) 
		{
			try
			{
				Thread.currentThread().sleep(checkInterval);
			}
			catch(InterruptedException sleepEx) 
			{
				// An interrupt skips this pass and goes back to test stopped.
				continue;
			}

			now = new Date();

			// Example while paused: packetCount 0 logs waiting; 7 and then 9 on later checks
			// record progress; 9 again on the next check raises the freeze error.
			if(watchdogPaused)
			{
				// thread waiting for first byte to be read/written
				if(packetCount == 0)
				{
					log.detail("Cnxn #" + connectionId + " Watchdog (" 
								+ now.toString() + "): " 
								+ "Waiting for poll");
				}
				else if(currentPackets != packetCount) 
				{
					// thread once stalled, but is now okay
					currentPackets = packetCount;
				}
				else
				{
					log.info("\nCnxn #" + connectionId + " Watchdog (" 
							+ now.toString() + "): " + "*** Poll Thread Frozen ***");
					logCounters(now,"FAIL");
					logQueueStats(now);

					if(trace != null) 
					{
						log.info("Cnxn #" + connectionId + ": Watchdog Last State\n" 
									+ trace.toString());
						error = new WatchdogException("\n" + trace.toString());
					}
					else
					{
						log.info("Cnxn #" + connectionId + " Watchdog (" 
								+ now.toString() + "): " 
								+ "No Thread Context");
						error = new WatchdogException("Poll Thread Frozen in Unknown State");
					}
				}

			} // watchdogPaused

			if(error != null) throw error;
			// stopped can turn true during the sleep, so a final report is written before the loop
			// ends.
			if(stopped) 
			{
				reportState(now,"END");
			}
			else if(reportLevel > 0)
			{	
				// Example with reportInterval 5: counter runs 1, 2, 3, 4, 0, so a report is logged
				// on every fifth check.
				counter = (counter + 1) % reportInterval;
				if(counter == 0) 
				{
					if(reportLevel >= 1) logCounters(now,"OK");
					if(reportLevel >= 2) logQueueStats(now);
				}
			}

		}   // while(! stopped)

		// stopped => socket is closed
		log.debug ("Cnxn #" + connectionId + " Watchdog (" 
				   + now.toString() + "): Exiting");

	}

	void reportState(Date now, String msg)
	{
		logCounters(now,msg);
		logQueueStats(now);
	}

	void logCounters(Date now, String msg)
	{
		log.detail ("Cnxn #" + connectionId + " Watchdog (" 
					+ now.toString() + "): " 
					+ msg 
					+ " {Pkt[^" + packetCount + "],Byt[^" + byteCount + "]}");
	}

	/**
	 * Logs the write queue's high-water mark, waits, timeouts and byte totals; resetting maxSize
	 * afterwards makes each report show the peak since the previous one.
	 */
	void logQueueStats(Date now)
	{
		log.detail 
			("Cnxn #" + connectionId + " Watchdog (" 
			 + now.toString() + "): " 
			 + "SQ={Hi[" 
			 + writeQueue.maxSize + "],Wait[W"
			 + writeQueue.writeWaits + ",R"
			 + writeQueue.readWaits + "],Tmo[W"
			 + writeQueue.writeTimeouts + ",R" 
			 + writeQueue.readTimeouts + "],Byt[W" 
			 + writeQueue.totalWritten + ",R" 
			 + writeQueue.totalRead + "]}");
		writeQueue.maxSize = 0; // reset high water mark
	}


	/**
	 * Formats len bytes from ofs as two-digit lowercase hex, each followed by a space; for example
	 * 0x0a, 0xff gives "0a ff ".
	 */
	String hexDump(byte[] bytes, int ofs, int len)
	{

		StringBuffer dst = new StringBuffer();

		for (int i= ofs; i < ofs + len; i++)
		{
			String hex = Integer.toHexString(bytes[i] & 0xff);
			if (hex.length() < 2)
				hex = "0" + hex;
			dst.append(hex + " ");
		}
		return dst.toString();
	}


	/**
	 * Poll thread's main loop: build a body, post it, parse the response, repeat until stopped. A
	 * failed send or read leaves done set, so the next pass waits retryDelayMs and reposts the
	 * same body; after maxRestoreMs of failures an IOException ends the thread.
	 */
	void runPoll() throws Exception, 
						  IOException,
						  InterruptedException,
						  MalformedURLException,
						  TunnelCheckedException
	{
		int i, outIndex, chunk;

		boolean done, warned, emptyQueue;

		byte[] inBytes;

		URL url;
		URLConnection conx;
		DataOutputStream output;
		DataInputStream input;

		long startTime, startRepost, currentTime;
		long pollPeriod, pollDelay;
		
		int appSize;
		byte[] inNonce, ctlBytes, outBytes, msgHdr, appBytes;

		url = null;
		conx = null;
		output = null;
		input = null;
		
		emptyQueue = warned = false;
		pollPeriod = pollDelay = 0;
		i = 0;
		outIndex = 0;
		
		// buffer sizes
		appSize = writeQueue.getCapacity() + NONCE_LENGTH + 2 * TRAILER_LENGTH 
				  + 128;
		
		// appBytes and inBytes hold the write queue capacity plus nonce, two 4-byte headers and
		// 128 spare bytes; a capacity of 4096 gives 4248.
		appBytes = new byte[appSize];
		msgHdr = new byte[TRAILER_LENGTH];
		outBytes = new byte[bufferSize];
		inBytes = new byte[appSize];
		inNonce = new byte[NONCE_LENGTH];
		ctlBytes = new byte[128];
		startRepost = 0;
		done = false;

		watchdogPaused = false;
		trace.setTraceContext("HTTPPollConnection()");

		// since m.d. is fixed size, just allocate once
		nonce = new byte[NONCE_LENGTH];
		// The poll thread keeps pollLock for its whole life, so resetNonce blocks until the thread
		// has left this block.
		synchronized(pollLock)
		{
			try
			{
				url = ((TunnelBase)spec).host;
				log.trace("poll URL: " + url.toExternalForm());

				// poll thread is live until program exits
				// or socket is closed
				while(! stopped) 
				{
					packetCount++;

					if(conx != null) conx = null;

					if(output != null) output = null;
					if(input != null) input = null;

					// done still set means the last attempt did not finish; appBytes and outIndex
					// are left as they were, so the same body is reposted.
					if(done)
					{
						// wait between connection requests	
						// with possible time-out
						long timeInRepost = 
							System.currentTimeMillis() 
							- startRepost;
						// Example: with maxRestoreMs 60000, a body still unsent after 61 s throws,
						// and runPoll ends through the outer catch.
						if(timeInRepost > maxRestoreMs)
						{
							Exception te = new IOException("Unable to restore connection after " 
													 + timeInRepost / 1000
													 + " seconds");
							log.error(te.getLocalizedMessage(), te);
							throw(te);
						}
						// The warning goes out once per outage; warned is cleared, with an OK
						// event, on the next success.
						if(timeInRepost > warnRestoreMs 
						   && false == warned)
						{
							log.trace("Trying to restore connection");
							warned = true;
							if(null != listener)
							{
								ConnectionEvent event =
									new ConnectionEvent
									(WARN_STATUS,
									 new Object[]{
										 new Long
										 (warnRestoreMs/1000),
										 new Long
										 (maxRestoreMs/1000),
										 url.toExternalForm(),
										 new Long(i)},
									 ConnectionEvent.TYPE_WARNING,
									 1);
								listener.handleConnectionEvent(event);
							}
						}

						trace.setTraceInfo("reconnection delay; " + retryDelayMs + " ms");
						Thread.currentThread().sleep(retryDelayMs);
						// i counts reposts of the current body and is reported in the events; it
						// is reset when a new body is built.
						i++;
						log.detail("repost attempt " + i);
					}
					else 
					{
						outIndex = 0;
						// The first request carries only initPollMarker: no nonce and no
						// application data.
						if(false == firstPollDone)
						{
							System.arraycopy(initPollMarker, 0, appBytes, outIndex, initPollMarker.length);
							outIndex += initPollMarker.length;
						}
						else
						{
							i = 0;

							// pollDelay is what remained of the server's poll period at the last
							// response, and is passed to waitForData as its limit.
							if(pollDelay != 0)
							{
								trace.setTraceInfo("waiting for data - " + pollPeriod + "ms");
								writeQueue.waitForData(pollDelay);
							}
							
							trace.setTraceInfo("copy nonce");
							System.arraycopy(nonce, 0, appBytes, outIndex, nonce.length);
							outIndex += nonce.length;

							// possibly empty
							emptyQueue = writeQueue.isEmpty();
							// An empty queue sends the nonce plus emptyMarker, 20 bytes in all.
							if(emptyQueue) 
							{
								System.arraycopy(emptyMarker, 0, appBytes, outIndex, emptyMarker.length);
								outIndex += emptyMarker.length;
							}
							// rest deficient server with aligned packets
							else if(packetMode)
							{
								// must leave room for trailer
								trace.setTraceInfo("queue read - packets");
								// The limit leaves 4 bytes for the emptyMarker appended after the
								// packets.
								appSize = writeQueue.readPackets(appBytes, outIndex, appBytes.length - outIndex - emptyMarker.length);
								outIndex += appSize;

								// always append empty marker
								System.arraycopy(emptyMarker, 0, appBytes, outIndex, emptyMarker.length);
								outIndex += emptyMarker.length; 

								// If the body length is a multiple of 4096, or 2 short of one, a
								// second marker adds 4 bytes; for example 4096 becomes 4100.
								if(error4kTest(outIndex))
								{
									System.arraycopy(emptyMarker, 0, appBytes, outIndex, emptyMarker.length);
									outIndex += emptyMarker.length;
								}
							}
							else  // server sends ACKs
							{
								// check HTTP server 4k/8k limit
								appSize = writeQueue.getSize();
								// Caps the data so that nonce, header and data fit in appBytes.
								if(appSize + outIndex > appBytes.length - msgHdr.length)
									appSize = appBytes.length - outIndex - msgHdr.length;

								// A data length that is a multiple of 4096, such as 8192, is cut
								// by 4 to 8188.
								if(appSize % PACKET_BOUNDARY == 0)
									appSize -= TRAILER_LENGTH;

								// Bytes 0 and 1 hold the length big-endian and bytes 2 and 3 stay
								// zero, marking a data packet; 300 bytes gives 0x01, 0x2C, 0, 0.
								// Only the low 16 bits of appSize are kept.
								msgHdr[0] = (byte)((0x0000ff00 & appSize) >> 8);
								msgHdr[1] = (byte)(0x000000ff & appSize);
								msgHdr[2] = (byte)0;	// always single byte length
								msgHdr[3] = (byte)0;

								System.arraycopy(msgHdr, 0, appBytes, outIndex, msgHdr.length);
								outIndex += msgHdr.length;
								trace.setTraceInfo("queue read - raw");
								outIndex += 
									writeQueue.readBytes(appBytes, outIndex, appSize); 

							}
							byteCount += outIndex; 
						
						} // else

					} // else % done




					done = true;   // cleared once a response has been read
					// startRepost marks the first attempt on this body and is cleared only after a
					// success, so retry time adds up across attempts.
					if(0 == startRepost)
						startRepost = System.currentTimeMillis();
					try
					{
						// attempt to connect
						trace.setTraceInfo("open connection");
						// The poll delay computed after the response is measured from this start
						// time.
						startTime = System.currentTimeMillis();
						// With doOutput set, an HTTP URLConnection sends the written body as a
						// POST; caching is disabled so every poll reaches the server.
						conx = url.openConnection();
						conx.setAllowUserInteraction(true);
						conx.setDoOutput(true);
						conx.setDoInput(true);
						conx.setUseCaches(false);
						conx.setRequestProperty("Pragma", "No-Cache");
						conx.setRequestProperty("Content-Type", 
												"Application/Octet-Stream");
						trace.setTraceInfo("write data");
						output = 
							new DataOutputStream(conx.getOutputStream());  

						if (i > 0)
						{
							log.trace
								(outIndex 
								 + " bytes reposted" 
								 + (firstPollDone ? "" : " (1st conx)"));
						}

						// A body length that is a multiple of 4096 is only logged here; it is
						// still sent.
						if(outIndex % PACKET_BOUNDARY == 0)
							log.detail("warning: HTTP data boundry condition");

						// write entire nonce/appData buffer
						output.write(appBytes, 0, outIndex);
						output.flush(); // forces data to be sent
					}
					catch(Exception eio)
					{
						// connectivity or server not ready
						if(eio instanceof FileNotFoundException)
						{
							// FileNotFoundException is logged at trace level only; any failure
							// here continues the loop with done set, so the body is reposted.
							log.trace
							("HTTPPollConnection():\n" + 
							 trace.toString() + "\n" + eio.getMessage());
						}
						else
						{
						log.error
							("HTTPPollConnection():\n" 
							 + trace.toString(), eio);
						}
						continue;
					}
					finally
					{
						trace.setTraceInfo("write data - cleanup");
						// A failure to close the output stream also counts as a failed attempt and
						// leads to a repost.
						if(output != null) 
						try{ output.close(); } catch(Exception ec) 
						{
							log.error
								("HTTPPollConnection():\n" + trace.toString(), ec);
							continue;
						}
					}
                
					try 
					{
						// fetch server response
						trace.setTraceInfo("read data");
						input = new DataInputStream(conx.getInputStream());  

						// Response headers are logged on the first poll only; errors while reading
						// them are ignored.
						if(false == firstPollDone)
						{
							String headers = new String();
							String field;
							int h;

							h = 0;
							try
							{
								// merge header key/value pairs and log
								while((field = conx.getHeaderField(h)) != null)
								{
									String key = conx.getHeaderFieldKey(h);
									if(key != null) field = key + ": " + field;
									headers += (field + "\n");
									h++;
								}

								log.trace("\n--{HTTP headers}--\n" + headers
											+ "--{end}--");
							}
							catch(Exception he) { }
						}

						// The content length drives the parse loop; -1 (unknown) leaves done set
						// and reposts the same body.
						int size = conx.getContentLength();
						if(size == -1)
						{
							log.info("Invalid content length received (-1), reposting data");
							continue;  
						}

						// read back message nonce
						trace.setTraceInfo("read nonce");
						// Each response starts with the server's 16-byte nonce; size then counts
						// the bytes still to parse.
						input.readFully(inNonce);
						size -= inNonce.length;
	   
						while(size > 0) 
						{
							trace.setTraceInfo("read packet header");
							// Bytes 0 and 1 hold the length big-endian, the high bit of byte 2
							// marks a control packet and byte 3 gives its type. Masking the
							// sign-extended byte 2 with ~0x7f yields -128 exactly when that bit is
							// set, as for 0x80 or 0xff.
							input.readFully(msgHdr);
							size -= msgHdr.length;

							// check for control packet
							if((msgHdr[DATA_TYPE+2] & ~0x7f) == CONTROL_FLAG) 
							{ 
								switch(msgHdr[DATA_TYPE+3])
								{
								case CONTROL_TYPE:
									// 4 bytes poll wait time (ms)
									trace.setTraceInfo("read control data");
									input.readFully(ctlBytes, 0, controlLength);
									size -= controlLength;
									// Assembles a big-endian period in ms; bytes 00 00 01 F4 give
									// 500.
									pollPeriod = (ctlBytes[0] << 24) & 0xff000000;
									pollPeriod += (ctlBytes[1] << 16) & 0x00ff0000;
									pollPeriod += (ctlBytes[2] << 8) & 0x0000ff00; 
									pollPeriod += ctlBytes[3] & 0x000000ff;
									break;
								case DATA_TYPE:
									break;
								default:
									log.debug("HTTPPollConnection(): unknown control bit: " 
											  + msgHdr[DATA_TYPE+3]);
								} // switch

								// A control packet has no data section, so parsing moves on to the
								// next header.
								continue;
							} // if control packet
														 
							// setup limit on packet size
							trace.setTraceInfo("read packet data");
							// The length is 0 to 65535, so only the upper bound can fail.
							int packetSize = (msgHdr[0] & 0x000000ff) << 8;
							packetSize |= msgHdr[1] & 0x000000ff;  

							// possibly should empty socket buffer ...
							if(packetSize < 0 || packetSize > inBytes.length) 
								throw new IOException("packet size exceeds input buffer size!");

							int total = 0;
							// packetSize was checked against inBytes.length, so this loop normally
							// ends after one readFully.
							while(packetSize > 0)
							{
								chunk = packetSize;
								if(chunk > (inBytes.length - total))
									chunk = inBytes.length - total;
								input.readFully(inBytes, total, chunk);
								total += chunk; 
								byteCount += chunk;
								packetSize -= chunk;
								size -= chunk;
							}   

							// In packet mode the 4-byte header goes into the read queue before the
							// data, so the reader keeps packet boundaries.
							if(packetMode)
							{
								// keep packet header
								trace.setTraceInfo("queue write - header");
								readQueue.writeAll(msgHdr);
							}

							trace.setTraceInfo("queue write - data");
							readQueue.writeBytes(inBytes, 0, total);

						} // while size > 0
			
						// Example: a pollPeriod of 500 ms and a round trip of 200 ms give a
						// pollDelay of 300 ms; a round trip longer than the period gives 0.
						currentTime = System.currentTimeMillis();
						if(currentTime  - startTime >= pollPeriod)
						{
							pollDelay = 0;
						}
						else
						{
							pollDelay = pollPeriod - (currentTime - startTime);
						}

						// success, reset count
						done = false;
						// Reports recovery to the listener with the repost count and the seconds
						// since the first failed attempt.
						if(warned) 
						{
							warned = false;
							if(null != listener)
							{
								ConnectionEvent event = 
									new ConnectionEvent
									(OK_STATUS, 
									 new Object[]{url.toExternalForm(),
												  new Long(i),
												  new Long((System.currentTimeMillis()
													- startRepost)/1000)},
									 ConnectionEvent.TYPE_OK,
									 1);
								listener.handleConnectionEvent(event);
							}
						}
						startRepost = 0;

						// initial hash
						if(false == firstPollDone)
						{
							// Hashing starts only when the spec's authDelay is not negative;
							// hashRemaining begins at that value.
							firstPollDone = true;

							// enable MD5 hashing
							if(spec.authDelay >= 0)
							synchronized(hashLock)
							{
								hashEnabled = true;
								hashRemaining = spec.authDelay;
							}

							// Wakes connect(), which waits on lock for this first round trip.
							synchronized(lock)
							{
								lock.notifyAll();
							}
						}
						else if(! (emptyQueue && hashRemaining > 0))
						{
							// digest client/server nonce against MD5
							inNonce = hashNonce(inNonce);
						}
    
						// swap in client nonce
						synchronized(nonce)
						{
							// The next request echoes this nonce. After the first poll it has gone
							// through hashNonce, except on polls that sent an empty queue while
							// the countdown was above zero; those polls do not count down.
							System.arraycopy(inNonce, 0, nonce, 0, inNonce.length); 
						}
					}
					catch (Exception ei) 
					{
						// socket read failed
						if(ei instanceof EOFException) 
						{
							// EOFException is logged at trace level; any read failure leaves done
							// set, so the same body is reposted.
							log.trace
							("HTTPPollConnection():\n" 
							 + trace.toString() + "\n" + ei.getMessage());
						}
						else
						{
							log.error
								("HTTPPollConnection():\n" 
								 + trace.toString(), ei);
						}
						// connection will be re-opened
						continue;
					}
					finally
					{
						trace.setTraceInfo("read data - cleanup");
						if(input != null) 
						try{ input.close(); } catch(Exception ec) 
						{
							log.error
								("HTTPPollConnection():\n" + trace.toString(), ec);
						}
					}

				} // while

			} // try
			catch(Exception g)
			{
				// Failures outside the inner blocks, such as the restore timeout or an interrupted
				// sleep, land here. Only the listed types are rethrown to run(); others just end
				// runPoll.
				log.error
				("HTTPPollConnection(): unexpected exception\n" 
				 + trace.toString(), g);

				if(g instanceof TunnelCheckedException ||
				   g instanceof MalformedURLException ||
				   g instanceof InterruptedException ||
				   g instanceof IOException) throw g; 

			} // catch
				
		} // sync

		log.detail("HTTPPollConnection(): exiting");
		
	} // runPoll


	public void run()
	{
		// Both threads enter here, and the name given to each thread at creation decides its role.
		String threadName = Thread.currentThread().getName();
		try
		{
		// MUST ENABLE UNICAST I/O for SOCKET ALLOCATION
	  
		if (JvmSettings.getPrivilegeMethod() != null && 
			JvmSettings.getPrivilegeClass() != null &&
			JvmSettings.getNetioArgs() != null)
		{
			try 
			{	
				// The privilege call is made reflectively, and only when JvmSettings supplies a
				// method, a class and arguments; a failure is logged and the thread carries on.
				JvmSettings.getPrivilegeMethod().
					invoke(JvmSettings.getPrivilegeClass(), 
						   JvmSettings.getNetioArgs());
				log.detail("Unicast I/O Privileges Enabled");
			}
			catch (Exception ex) 
			{   
				log.error
					("run(): *** WARNING: Cannot Enable Unicast I/O Privileges." +
					 " This May Cause Connect Failure.", 
					 ex);
			}
		} 
		else
			log.info("run(): *** WARNING: Cannot Enable Unicast I/O Privileges." +
					 " This May Cause Connect Failure.");


		// RUN REQUESTOR OR WATCHDOG BY THREAD NAME
		if(threadName.compareTo(pollThreadName) == 0)
			runPoll();
		else if(threadName.compareTo(watchdogThreadName) == 0)
			runWatchdog();

		}
		catch(Exception e)
		{
			// The failure is stored under lock in the field matching this thread's name, where
			// connect() and the check methods find it.
			log.error("run(): Exception", e);

			synchronized(lock)
			{
				if(Thread.currentThread().getName().equalsIgnoreCase(pollThreadName))
				{
					pollError = e;
				}
				else if(Thread.currentThread().getName().equalsIgnoreCase(watchdogThreadName))
				{
					watchdogError = e;
				}
			}
		}
		// Reached however either thread ends, so the end of one thread also stops the other's
		// loop.
		stopped = true;

	} // run





	/**
	 * Valid only from IDLE: creates queues and streams, moves to PENDING, starts a new poll thread
	 * and waits for its first round trip. It throws TunnelSetupException if the wait is
	 * interrupted, the poll thread recorded an error, or no first poll finished in time.
	 */
	void 
	connect() 
		throws TunnelSetupException
	{
		TunnelSetupException error = null;

		// only valid if connection is idle
		synchronized(super.lock)
		{
			if(state != TunnelMode.IDLE) 
				 throw(new InvalidStateException
					   ("Connect(): Invalid State"));
		} 

		try
		{
			writeQueue = new CircularQueue(spec.bufferSize);
			readQueue = new CircularQueue(spec.bufferSize);

			synchronized(super.lock)
			{
				readStream = new TunnelInputStream(this);
				writeStream = new TunnelOutputStream(this);

				// pending connection status
				state = TunnelMode.PENDING;
			}
		}
		catch(TunnelCheckedException e)
		{
			log.error("Connect(): *** Queue Failure ***", e);
			throw new TunnelSetupException
				(e.getLocalizedMessage()); 
		}
		catch(SocketException e)
		{
			log.error("Connect(): *** Socket Info Failure ***", e); 
			throw new TunnelSetupException
				(e.getLocalizedMessage()); 
		}
		catch(IOException e) 
		{ 
			log.error("Connect(): *** Stream Failure ***", e);
			throw new TunnelSetupException
				(e.getLocalizedMessage()); 
		}

		try
		{
			synchronized(lock)
			{
				// A poll thread left over from an earlier connect is stopped before the new one is
				// created.
				if(pollThread != null && pollThread.isAlive()) 
				{
					pollThread.stop();
					pollThread = null;
				}
					
				// SPAWN PROXY REQUESTOR
				pollThread = new Thread(this, pollThreadName);
				log.detail("Connect(): Starting polling thread");
				pollThread.start();

				// Wait 5x connect time-out before giving up
				int timeOut = 5 * (int)((TunnelBase)spec).connectTimeout;
				// Example: a connectTimeout of 3000 gives a wait of 15000 ms. runPoll notifies
				// lock only after its first successful round trip, so a failing poll thread is
				// noticed after the full wait. A value of 0 makes Object.wait wait until notified.
				log.detail("Connect(): Waiting " + timeOut 
									+ " ms for Connection Attempt");
				lock.wait(timeOut);     // wait 
			}
		}
		catch(InterruptedException i)
		{
			log.error("Connect(): *** Interrupted ***", i); 
			error = new TunnelSetupException("Interrupted"); 
		}
		finally
		{
			if(error != null) { throw(error); }
			else
			{
				synchronized(lock)
				{
					// An error recorded by the poll thread during the wait fails the connect.
					if(pollError != null) throw new TunnelSetupException();
				}
			}
		}

		// either succeeded or timed out
		synchronized(lock)
		{
			// The wait timed out or was woken without a first poll; setting stopped makes the poll
			// thread leave its loop at its next check.
			if(false == firstPollDone)
			{
				// thread will discover stopped 
				// 1st connection failed
				stopped = true; 
				if(null == pollError)
					throw new TunnelSetupException("Failed");
				else
					throw new TunnelSetupException
						(pollError.getLocalizedMessage());
			}
		}
	
	} // connect


	/**
	 * Returns plain unchanged until hashing is on and hashRemaining has counted down to zero, then
	 * returns the digest of plain followed by spec.token. Example: authDelay 2 gives counts 1
	 * (plain), 0 (hashed), -1 (hashed) and so on.
	 */
	byte[]
	hashNonce(byte[] plain)
	{
		// hash after all data has been read
		synchronized(hashLock)
		{
			if(hashEnabled)
			{
				if(--hashRemaining <= 0)
				{
					// uses session id + client message nonce
					if(null == digest)
						digest = MessageDigest.getInstance("MD5");
					digest.update(plain);
					digest.update(spec.token);
					return(digest.digest());
				}
			}
		}

		return(plain);

	}


	/**
	 * Threads are stopped first, so that neither touches the queues, trace, nonce or digest while
	 * they are reset.
	 */
	void teardown() 
		throws IOException
	{
		stopThreads();
		clearErrors();

		// close base streams
		closeQueues();

		// reset variables
		resetPollState();
		resetNonce();
		resetDigest();

	} 

	void resetDigest()
	{
		synchronized(hashLock)
		{
			digest = null;
			hashEnabled = false;
			hashRemaining = -1;
		}
	}

	/**
	 * runPoll dereferences trace without a null check, so this must follow stopThreads.
	 */
	void resetPollState()
	{
		synchronized(watchdogLock)
		{
			packetCount = byteCount = 0;
			watchdogPaused = false;
			trace = null;
		}
	}


	/**
	 * Returns to the state before the first poll, so the next poll thread sends initPollMarker
	 * again.
	 */
	void resetNonce()
	{
		synchronized(pollLock)
		{
			firstPollDone = false;
			nonce = null;
		}
	}
  

	void stopThreads()
	{
		synchronized(watchdogLock)
		{
			if(watchdogThread != null && watchdogThread.isAlive())
				watchdogThread.stop();
			watchdogThread = null;
		}
		synchronized(lock)
		{
			if(pollThread != null && pollThread.isAlive())
				pollThread.stop();
			pollThread = null;
		}
	}

	/**
	 * Clears the recorded errors so the check methods stop reporting them; the base streams are
	 * cleared under the same lock.
	 */
	void clearErrors()
	{
		// clear status/errors
		synchronized(lock) 
		{
			pollError = null;
			watchdogError = null;
			super.clearStreams();
		}
	}


	public String toString()
	{
		return "Poll:\n"; 
	}



	/**
	 * The setting is ignored after the state check.
	 */
	public void setTcpNoDelay(boolean on) 
		throws SocketException 
	{
		checkStateSocket();  
	};

	/**
	 * Always throws once the state check passes.
	 */
	public synchronized void setSoTimeout(int timeout) 
		throws SocketException 
	{
		checkStateSocket();  
		throw new TunnelException
			("Not Supported with HTTP");
	};

	public void setSoLinger(boolean linger, int timeout) 
		throws SocketException 
	{
		checkStateSocket();  
	};

	/**
	 * Fixed values are reported: no-delay false, linger 0, timeout -1, local port 0.
	 */
	public boolean getTcpNoDelay() 
		throws SocketException 
	{
		checkStateSocket();  
		return false;
	};

	public synchronized int getSoLinger() 
		throws SocketException 
	{
		checkStateSocket();
		return 0;  
	};

	public int getSoTimeout() 
		throws SocketException 
	{
		checkStateSocket();
		return -1; 
	};

	/**
	 * URL.getPort gives -1 when the poll URL names no port.
	 */
	public int getPort() 
	{
		checkStateRuntime();
		return ((TunnelBase)spec).host.getPort();
	};

	public int getLocalPort() 
	{
		checkStateRuntime();
		return 0;
	};

	/**
	 * On failure the error is logged and null is returned.
	 */
	public InetAddress getLocalAddress() 
	{
		checkStateRuntime();
		try            
		{ 
			return InetAddress.getLocalHost();
        } 
		catch(Exception e) { log.error("getLocalAddress()", e);}
		return null;
	};

	/**
	 * Resolves the poll URL's host name; null on failure.
	 */
	public InetAddress getInetAddress() 
	{
		checkStateRuntime();
		try            
			{ return InetAddress.getByName
				  (((TunnelBase)spec).host.getHost());
			} 
		catch(Exception e) { log.error("getInetAddress()", e);}
		return null;
	};


	/**
	 * Checks the state first, then the poll error, then the watchdog error. An error already of
	 * the required type is thrown as is; others are wrapped with their toString. This variant
	 * throws unchecked exceptions for methods that declare none.
	 */
	void checkStateRuntime() 
		throws RuntimeException
	{
		synchronized(lock)
		{
			if(state == TunnelMode.ACTIVE)
				 throw new TunnelRuntimeException2
					 ("Socket State is Closed");
			if(pollError != null)
			{
				if(pollError instanceof RuntimeException)
					throw (RuntimeException)pollError;
				else
					throw new TunnelRuntimeException2(pollError.toString());
			}
			if(watchdogError != null)
			{
				if(watchdogError instanceof RuntimeException)
					throw (RuntimeException)watchdogError;
				else
					throw new TunnelRuntimeException2(watchdogError.toString());
			}
		}
	}

	/**
	 * Same checks, reported as SocketException for the socket option methods.
	 */
	void checkStateSocket() 
		throws SocketException
	{
		synchronized(lock)
		{
			if(state == TunnelMode.ACTIVE)
				 throw new SocketException
					 ("Socket State is Closed");
			if(pollError != null)
			{
				if(pollError instanceof SocketException)
					throw (SocketException)pollError;
				else
					throw new SocketException(pollError.toString());
			}
			if(watchdogError != null)
			{
				if(watchdogError instanceof SocketException)
					throw (SocketException)watchdogError;
				else
					throw new SocketException(watchdogError.toString());
			}
		}
	}

	/**
	 * Same checks, reported as IOException.
	 */
	void checkConnected() 
		throws IOException
	{
		synchronized(lock)
		{
			if(state == TunnelMode.ACTIVE)
				 throw new IOException
					 ("Socket is Closed");
			if(pollError != null)
			{
				if(pollError instanceof IOException)
					throw (IOException)pollError;
				else
					throw new IOException(pollError.toString());
			}
			if(watchdogError != null)
			{
				if(watchdogError instanceof IOException)
					throw (IOException)watchdogError;
				else
					throw new IOException(watchdogError.toString());
			}
		}
	}


	/**
	 * Runs teardown when the object is finalized, before the superclass finalizer.
	 */
	protected void finalize() 
		throws Throwable
	{
		// force
		teardown();
		super.finalize();
	}

	/**
	 * trace, IDLE state and stopped are set before connect(), because connect() requires IDLE and
	 * the poll thread it starts uses trace at once. The watchdog is created only after connect()
	 * returns, so a failed connect starts none.
	 */
	HttpPollSocket(ConnectionSpec spec, ConnectionListener listener)
		throws TunnelSetupException, TunnelConfigException
	{
		pollError = watchdogError = null;
		stateLock = new Object();
		pollThread = null;
		watchdogLock = new Object();
		watchdogThread = null;
		packetCount = byteCount = 0;
		// runPoll clears this flag when it starts.
		watchdogPaused = true; // timer thread suspended
		trace = null;
		pollLock = new Object();
		nonce = null;
		firstPollDone = false;
		hashLock = new Object();
		digest = null;
		hashEnabled = false;
		hashRemaining = -1;
		this.listener = null;  	

		this.spec = spec;   
		// Any non-null PACKET_IO entry in these options turns on packetMode.
		endpoints = ((TunnelBase)spec).socketOptions;
		this.listener = listener;

		// check connection type
		if(((TunnelBase)spec).connectionType != ConnectionType.HTTP_POLL) 
			throw new TunnelRuntimeException("Wrong Connection Type");

		// handle raw binary packets
		if(endpoints != null)
			for(int p = 0; p < endpoints.length; p++)
				if(endpoints[p] != null)
					if(endpoints[p].option == TunnelOption.PACKET_IO)
						packetMode = true;
	
		synchronized(counterLock)
		{
			connectionId = connectionCounter;
			connectionCounter++;
		}

		trace = new TraceRecord();
		// set connection idle state
		state = TunnelMode.IDLE;
		stopped = false;
		connect();

		// create watchdog rather than running thread
		watchdogOn = PollConfig.isEnabled();
		checkInterval = PollConfig.getInterval(); 
		reportInterval = PollConfig.getReportMultiple();
		reportLevel = PollConfig.getReportLevel();
		if(watchdogOn)
			synchronized (watchdogLock)
			{
				if(watchdogThread != null && watchdogThread.isAlive())
				{
					watchdogThread.stop();
					watchdogThread = null;
				}
				watchdogThread = new Thread(this, watchdogThreadName);
				if (watchdogThread != null) watchdogThread.start();
			}

	} // constructor

	// true when total falls on, or 2 bytes short of, a packet boundary
	private boolean error4kTest(int total)
	{
		// Example: 4096 and 8190 leave remainders 0 and 4094, so both give true; 4100 gives false.
		int m = total % PACKET_BOUNDARY;
		if(m == 0 || m == PACKET_BOUNDARY - 2)
		{
			return true;
		}
		return false;
	}
}
