package com.pelrara.sametime.streamedmedia.interactive;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.event.DataEvent;
import com.pelrara.sametime.streamedmedia.event.DataEventListener;
import com.pelrara.sametime.streamedmedia.interactive.visitor.ItemVisitor;
import com.pelrara.sametime.streamedmedia.interactive.visitor.VisitableItem;
import com.pelrara.sametime.streamedmedia.RtpStatistics;
import com.pelrara.sametime.streamedmedia.RtpPacket;
import com.pelrara.sametime.streamedmedia.RecorderSinkListener;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.streamedmedia.recorder.NativeRuntime;
import com.pelrara.sametime.tunnelsocket.ProxyTunnel;
import com.pelrara.sametime.tunnelsocket.TunnelBase;
import com.pelrara.sametime.tunnelsocket.TunnelOption;
import com.pelrara.sametime.tunnelsocket.TunnelOptionSetting;
import com.pelrara.sametime.tunnelsocket.TunnelSocket;
import com.pelrara.sametime.util.AppletProxyUtil;
import com.pelrara.sametime.util.ScheduledTimer;
import com.pelrara.sametime.util.TimerManager;
import com.pelrara.sametime.util.VmPrivilegeSupport;
import com.pelrara.sametime.util.pac.PACService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Carries one RTP or RTCP stream over UDP. While discovery runs it sends probe packets every
 * DISCOVERY_INTERVAL_MS; if none comes back it switches to a tunneled TCP connection that frames
 * each packet with a 4-byte header.
 */
public class RtpSink extends Object implements Runnable, ActionListener,
  PlayerSinkListener, RecorderSinkListener {

  private String streamName;
  private boolean sendEnabled = true;
  private boolean loopbackDetected;
  private ItemVisitor stateListener;
  private RtpPacket rtpPacket;
  private RtpStatistics rtcpPacket;
  private ConnectionListener mediaListener;
  private DatagramSocket udpSocket;
  private DataInputStream tcpIn;
  private DataOutputStream tcpOut;
  private DataEventListener packetSink;
  private ScheduledTimer discovery;
  private TimerManager networkConfig;
  private PACService pacService;
  
  private int discoveryAttempts, localPort, mediaPort;
  private InetAddress localAddress, mediaAddress;

  // Lock shared by all instances when privileges have to be enabled
  private Object udpLock = null;

  private boolean udpMode;
  private int threadPriority = Thread.NORM_PRIORITY,
    tunnelTimeout = 5000, ssrc = 0;
  private boolean skipPacketCheck = false;

  private InetAddress tunnelAddress;
  private int tunnelPort = 0;
  private DatagramPacket mediaPacket;
  private TunnelSocket tcpSocket;

  private Object receiveLock = new Object(), writeLock = new Object();
  private Thread thread;
  private byte tcpHeaderBuf[] = new byte[4]; // 4 is header size
  private boolean stopped;

  protected void fireEvent(ConnectionEvent event) {
    if (mediaListener != null) {
      mediaListener.handleConnectionEvent(event);
    }
  }

  /**
   * Reads the SSRC from bytes 8 to 11, most significant byte first. For example, bytes 00 00 01 02
   * give 258. Returns 0 when the top two bits of byte 0 are not 2.
   */
  private int getRtpSsrc(byte[] buffer, int length) {
    int ssrc = 0;

    if (((buffer[0] >> 6) & 0x3) != 2) {
      System.out.println("STStreamedMediaConnection: invalid RTP version");
    }
    else {
      ssrc = (((int) buffer[8] & 0xFF) << 24) |
        (((int) buffer[9] & 0xFF) << 16) |
        (((int) buffer[10] & 0xFF) << 8) |
        ((int) buffer[11] & 0xFF);
    }

    return ssrc;
  }


  /**
   * Handle the packet. Check the packet length, loopback condition, and ssrc
   * mismatch.
   *
   * Returns true if packet was handled (i.e. it was a loopback, a short
   * packet or a packet carrying our own ssrc). Returns false if packet
   * was not handled (i.e. it was sent along to the event sink: not a loop
   * back packet, and the ssrc of packet differs from our send ssrc).
   *
   */
  boolean handleUdpPacket(DatagramPacket packet, DataEvent dataEvent) {
    boolean wasHandled = false; // if this packet was a loopback, or a short
    // packet or other exceptional packet.

    // If we haven't already detected a loop back, then see if we are in the
    // process of attempting to discover a udp->tunnel connection. In this
    // instance, see if the received packet looks like a packet that was
    // "loopbacked" to us. If we received one, then stop the discovery of a
    // udp/tunnel connection.
    // Only while the discovery timer is running.
    if (!loopbackDetected && (discovery != null)) {
      // A non-null rtpPacket marks this as the RTP sink. Otherwise it is the RTCP sink, whose
      // probe is recognised by its first report block.
      if (rtpPacket != null) {
        RtpPacket rtpLoopback = new RtpPacket(packet.getData(),
          packet.getLength());

        if (rtpLoopback.getPayloadType() == RTP_LOOPBACK_PAYLOAD_TYPE) {
          log.trace( "<--- UDP Loopback RTP Packet Recived: NOT TUNNELING ---> " + streamName);
          discovery.stop();
          discovery = null;
          loopbackDetected = true;
          // The receive loop restores the full length before the next receive, so zeroing it here
          // only affects this packet.
          packet.setLength(0);
          wasHandled = true;

          fireEvent(new ConnectionEvent(
              udpDiscoverStopEvent, new Object[] {streamName, statusOne}));
        }
      }
      else {
        RtpStatistics rtcpTunnel = new RtpStatistics(packet.getData(),
          packet.getLength());
        int reportBlocks[] = rtcpTunnel.getReportBlocks();

        if ((reportBlocks != null) &&
          (reportBlocks[0] == RTCP_MARKER)) {
          log.trace(
            "<--- UDP Loopback RTCP Packet Recived: NOT TUNNELING ---> " +
            streamName);
          discovery.stop();
          discovery = null;
          loopbackDetected = true;
          packet.setLength(0);
          wasHandled = true;
        }
      }
    }

    // If we received a short (marker) packet, then swallow the packet (so that
    // it does not get sent along to through to event sinks).
    if (packet.getLength() == RTP_HEADER_SIZE) {
      // The RTP probes built in the constructor are exactly this size, so they are also swallowed
      // here once discovery has ended.
      wasHandled = true;
    }

    // If we received a RTP Packet that is not looped and whose ssrc is our
    // own send ssrc, then discard the packet (do not send along to through
    // to event sinks).
    if (!wasHandled && !skipPacketCheck &&
      (getRtpSsrc(packet.getData(), packet.getLength()) == ssrc)) {
      // A packet with a bad version yields SSRC 0, so it is also dropped whenever ssrc is 0.
      wasHandled = true;
    }

    if (!wasHandled) {
      // send packet along to event sinks
      synchronized (receiveLock) {
        // The event's data array is the receive buffer, which the next receive overwrites. The
        // sink must use the bytes before dataChanged returns, reading only the first getStatus()
        // bytes.
        if ((packet.getLength() != 0) && (packetSink != null)) {
          // Set the received packet length of the event
          dataEvent.setStatus(packet.getLength());
          packetSink.dataChanged(dataEvent);
        }
      }
    }

    return wasHandled;
  }

  /**
   * Receive loop. It runs until stopped is set, which stopThreads does.
   */
  public void run() {
    if (VmPrivilegeSupport.netscapeDetected) {
      // We need to turn on privileges for the thread.
      try {
        VmPrivilegeSupport.enablePrivilegeMethod.invoke(
          VmPrivilegeSupport.privilegeManagerClass,
          VmPrivilegeSupport.capabilityArgs);

      }
      catch (Exception e) {
        System.out.println("30Capabilities exception caught " + e);
      }
    }

    log.trace( "run(): " + Thread.currentThread().getName() + " has started");

    // Identity comparison. Only string instances equal by reference to these constants, such as
    // interned literals, get the boost.
    if (streamName == AUDIO_RTP || streamName == AUDIO_RTCP) {
      try {
        // If it is an audio stream, boost the thread priority to realtime.
        NativeRuntime.boostMyThreadPriority();
      }
      catch (Throwable t) {
        // Fail quietly
      }
    }

    if (udpMode) {
      if (udpSocket == null) {
        log.info(
          "run: " + streamName + ": UDP_Sock == null " + streamName);

        return;
      }

      // The packet and event are allocated once and reused for every datagram.
      try {
        DatagramPacket packet = new DatagramPacket(
            new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
        DataEvent dataEvent = new DataEvent(1, this);
        dataEvent.setData(packet.getData());

        while (!stopped) {
          // receive() shrinks the length to the size of the last datagram, so the full capacity is
          // restored first.
          packet.setLength(MAX_PACKET_SIZE);

          // The socket timeout (1 or 50 ms, set in bindLocalPort) lets receive return so the loop
          // can see stopped.
          try {
            // When set, udpLock is one static lock shared by every instance, so sends and receives
            // on all sockets are serialized. The 10 ms sleep after a timeout lets other instances
            // take the lock.
            if (udpLock != null) {
              synchronized (udpLock) {
                udpSocket.receive(packet);
              }
            }
            else {
              udpSocket.receive(packet);
            }

            // if loopback was detected, or we are not waiting to see if we received
            // our own unsolicited packet from the tunneling server, then we will
            // send the received packet along
            handleUdpPacket(packet, dataEvent);
          }
          catch (InterruptedIOException exception) {
            // Timeouts are fine as we're checking to see if we have to quit.
            if (udpLock != null) {
              // Sleep for at least 10ms
              Thread.sleep(10);
            }
          }
        }

      }
      catch (IOException e) {
        log.info(
          "run: " + streamName + ": IOException occured " + streamName);
        log.info(
          "run: " + streamName + ": run thread exiting " + streamName);
        e.printStackTrace();
      }
      catch (Exception e) {
        log.info(
          "run: " + streamName + ": Exception occured " + streamName);
        log.info(
          "run: " + streamName + ": run thread exiting " + streamName);
        e.printStackTrace();
      }

    }
    else if ((tcpIn == null) || (tcpSocket == null)) {
      log.info(
        "run: " + streamName + ": TCP_Socket == null " + streamName);

      return;
    }
    else {
      try {
        int bytes;
        // preamble is version subtype pktsize pktsize (one byte per fld)
        int preamble = 4;
        // The size field counts the 4 header bytes. For example, a size of 176 means 172 payload
        // bytes.
        int data_pkt_size;
        DataEvent dataEvent = new DataEvent(1, this);
        dataEvent.setData(new byte[MAX_PACKET_SIZE]);
        // Reads time out after SOC_TIMEOUT. The available() check below keeps the loop from
        // blocking before a header has arrived.
        tcpSocket.setSoTimeout(SOC_TIMEOUT);
        while (!stopped) {
          if (tcpIn.available() >= 4) {
            // writeLock is held for the whole frame read, so TCP sends in sendPacket wait until
            // the frame has been fully read.
            synchronized (writeLock) {
              // version
              if ((bytes = tcpIn.readByte()) != 0x03) {
                log.info(
                  "MediaConnection receiveFrom: did not get version 0x03");
                // Leaving the loop ends the thread. The tunnel stays open but is no longer read.
                break;
              }

              // subtype
              bytes = tcpIn.readByte();

              // packet size
              data_pkt_size = tcpIn.readShort();

              // Read in the data packet (all the data)
              data_pkt_size -= preamble; // preamble includes version, subtype,
              // and two octets for size
              if ((data_pkt_size < 0) ||
                (data_pkt_size > dataEvent.getData().length)) {
                // readShort is signed, so a size field of 0x8000 or more arrives negative and ends
                // up here, as does any size below 4. Payloads above MAX_PACKET_SIZE (16384) are
                // rejected too.
                log.info(
                  "MediaConnection receiveFrom: invalid packet size " +
                  data_pkt_size);
                break;
              }
              tcpIn.readFully(dataEvent.getData(), 0, data_pkt_size);
            }

            dataEvent.setStatus(data_pkt_size);

            synchronized (receiveLock) {
              // Check the sink because of the possibility
              // that it is removed while we are dispatching
              if (packetSink != null) {
                packetSink.dataChanged(dataEvent);
              }
            }
          }
          else {
            // Sleep for at least 10ms
            try {
              Thread.sleep(10);
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
        }

      }
      catch (IOException e) {
        log.info(
          "run: " + streamName + ": IOException occured " + streamName);
        log.info(
          "run: " + streamName + ": run thread exiting " + streamName);
        e.printStackTrace();
      }
      catch (Exception e) {
        log.info(
          "run: " + streamName + ": Exception occured " + streamName);
        log.info(
          "run: " + streamName + ": run thread exiting " + streamName);
        e.printStackTrace();
      }
    }

    log.trace( "run(): " + Thread.currentThread().getName() + " has ended");
  }

  /**
   * Stops the discovery timer and waits for the receive thread to exit. The thread sees stopped
   * within one socket timeout or one 10 ms sleep.
   */
  private void stopThreads() {
    if (discovery != null) {
      discovery.stop();
      discovery = null;
    }

    if (thread != null) {
      // stopped is left true. Code that starts a new thread resets it first.
      stopped = true;
      try {
        thread.join();
      }
      catch (InterruptedException exception) {
        // Ignore
      }
      thread = null;
    }
  }

  /**
   * Each setter calls this, and discovery starts only once the tunnel address, UDP socket, receive
   * thread and media destination all exist. Those conditions also guarantee that localAddress and
   * mediaAddress are set for the event below. discovery == null prevents a second timer.
   */
  private void startTunnelDiscovery() {

    // Send a discovery probe every DISCOVERY_INTERVAL_MS until a loopback
    // is seen or the attempts run out.
    if ((tunnelAddress != null) && (udpSocket != null) &&
      (thread != null) && (mediaPacket != null) &&
      (discovery == null) && udpMode) {

      if (!loopbackDetected) {
        log.trace(
          "<--- startTunnelDiscoveryProtocol: Starting Tunnel Discovery Protocol ---> " +
          streamName);
        
        // Create discovery timer.
        discovery = new ScheduledTimer(DISCOVERY_INTERVAL_MS, this,
          networkConfig);
        discovery.setRecurring(true);

        discovery.start();
        // The first tick comes one interval after start, so resetting the counter here is early
        // enough.
        discoveryAttempts = 0;

        fireEvent(new ConnectionEvent(udpDiscoverStartEvent,
          new Object[] {streamName, localAddress.getHostName(),
          localAddress.getHostAddress(), "" + localPort,
          mediaAddress.getHostName(), mediaAddress.getHostAddress(),
          "" + mediaPort}));
      }
    }
  }

  /**
   * One timer tick. Ticks 1 to 10 each send one probe. Tick 11, about 5.5 s after start, finds 10
   * attempts and falls back to the tunnel.
   */
  public void actionPerformed(java.awt.event.ActionEvent evt) {
    try {
      if (VmPrivilegeSupport.netscapeDetected) {
        // We need to turn on privileges for this thread.
        try {
          VmPrivilegeSupport.enablePrivilegeMethod.invoke(
            VmPrivilegeSupport.privilegeManagerClass,
            VmPrivilegeSupport.capabilityArgs);

        }
        catch (Exception e) {
          System.out.println("30Capabilities exception caught " + e);
        }
      }

      if (discoveryAttempts == MAX_DISCOVERY_ATTEMPTS) {
        // Report that UDP discovery gave up.
        fireEvent(new ConnectionEvent(udpDiscoverStopEvent,
          new Object[] {streamName, statusZero}));

        // Stops the discovery timer and switches to the tunnel.
        fallBackToTunnel();
        // A tunnel address is present but there is still no socket, so the tunnel connection
        // failed.
        if ((tcpSocket == null) && (tunnelAddress != null)) {
          VisitableItem event = new VisitableItem(
              NETWORK_CONNECTIVITY_FAILED, this);
          event.accept(stateListener);
          log.info(
            "<--- Tunneled Connection Failed: No Connectivity Available ---> " +
            streamName);
        }
      }
      else {
        log.trace(
          "<--- Sending Tunnel Discovery Packet ---> " + streamName);
        discoveryAttempts++;
        if (rtpPacket != null) {
          // The constructor set the CSRC count to RTP_HEADER_SIZE, so the probe sent is the
          // 12-byte header.
          sendPacket(rtpPacket.getBuffer(), rtpPacket.getCsrcCount());
        }
        else {
          byte rtcpbuf[] = rtcpPacket.getBuffer();
          int someLength = rtcpPacket.getLength();

          sendPacket(rtcpbuf, someLength);
        }
      }

    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Sends over the tunnel "T" for an RTCP sink or "R" for an RTP sink, followed by the port. For
   * example, an RTCP sink with port 5004 sends "T5004". Send failures are only printed.
   */
  private void sendProbe(int port) {
    String prefix = (rtcpPacket != null ? "T" : "R");
    String probe = prefix + port; // stream type prefix followed by the port

    byte probeBuf[] = probe.getBytes();

    try {
      sendPacket(probeBuf, probeBuf.length);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on the discovery timer thread. Holding the monitor keeps sends and the setters out while
   * the transport changes.
   */
  private synchronized void fallBackToTunnel() {
    log.trace( "<--- UDP Failed - Initiating a Tunneled connection for: " +
      streamName + " --->");

    // Ends loopback checks in handleUdpPacket and routes sendPacket to the TCP branch from now on.
    loopbackDetected = true;
    udpMode = false;

    // Stop the Player Threads.
    stopThreads();

    if (tunnelAddress != null) {
      fireEvent(new ConnectionEvent(
        tcpConnectStartEvent, new Object[] {streamName}));

      try {
        ProxyTunnel proxyTunnel = null;

        // set streaming properties
        TunnelOptionSetting opts[] = new TunnelOptionSetting[2];
        opts[0] = new TunnelOptionSetting(
            TunnelOption.NETSCAPE_BLOCKING_READ);
        opts[1] = new TunnelOptionSetting(
            TunnelOption.HTTP_TUNNELING_DISABLED);

        proxyTunnel = new ProxyTunnel(pacService, new URL(
            "http", tunnelAddress.getHostName(), tunnelPort, "/"),
            tunnelTimeout, opts, null, 0, 0);
        // Proxy detection failures are only logged, and the tunnel is still attempted with the
        // settings above.
        try {
          AppletProxyUtil aut = new AppletProxyUtil(pacService);
          log.trace(aut.toString());

          // Based on the nature of the proxy, set direct
          proxyTunnel.setDirectToBase(aut.isTryDirect());

          if (aut.isReverseProxy()) {
            if (aut.isDetectEnabled()) {
              URL url = aut.buildUrl((String) null);
              log.trace("RP detected, include " +
                url.getHost() + ":" + tunnelPort);
              proxyTunnel.setBaseUrl(url.toExternalForm());
            }
            else
              log.trace("RP detected, but support disabled");
          }
        }
        catch (Exception e) {
          log.error(e.getMessage(), e);
        }

        tcpSocket = new TunnelSocket(new TunnelBase[] {proxyTunnel}, null,
          mediaListener);
        // Resolve address of tcp socket
        tunnelAddress = tcpSocket.getInetAddress();

        log.trace(
          "Tunnel connection established to " +
          tunnelAddress.getHostName() + "/" +
          tunnelAddress.getHostAddress());

        // run() keeps this timeout for its reads.
        tcpSocket.setSoTimeout(SOC_TIMEOUT);
        tcpSocket.setTcpNoDelay(true);

        tcpIn = new DataInputStream(tcpSocket.getInputStream());
        tcpOut = new DataOutputStream(tcpSocket.getOutputStream());

        // The UDP socket is closed only after both tunnel streams are open. If the tunnel fails it
        // stays open, but sendPacket then throws because udpMode is false.
        if (udpSocket != null) {
          udpSocket.close();
          udpSocket = null;
        }

        // Sent before the receive thread starts.
        sendProbe(mediaPort);
      }
      catch (SocketException exception) {
        log.info(
          "could not set initialize tcp socket: caught SocketException");
        exception.printStackTrace();
        tcpSocket = null;
      }
      catch (IOException exception) {
        // Connection failures (including UnknownHostException) end up here.
        log.info(
          "could not set initialize tcp socket: caught IOException");
        exception.printStackTrace();
        tcpSocket = null;
      }

      // The receive thread is restarted only when the tunnel connected.
      if (tcpSocket != null) {
        stopped = false;
        thread = new Thread(this, streamName);
        thread.start();
        thread.setPriority(threadPriority);
        new VisitableItem(NETWORK_CONNECTIVITY_ESTABLISHED, this).accept(
          stateListener);

        log.trace(
          "<--- Tunneled Connection Succeeded ---> " + streamName);
      }
    }
  }

  /**
   * Synchronized on this, so concurrent senders never share mediaPacket or tcpHeaderBuf.
   */
  private synchronized void sendPacket(byte[] buffer, int length) throws
    IOException {
    if (udpMode) {
      // The caller's array is sent directly. The destination address and port come from
      // setMediaDestination.
      mediaPacket.setData(buffer);
      mediaPacket.setLength(length);

      // Sending may fail while the socket is being closed; such errors
      // are ignored.
      try {
        if (udpSocket != null) {
          if (udpLock != null) {
            synchronized (udpLock) {
              udpSocket.send(mediaPacket);
            }
          }
          else {
            udpSocket.send(mediaPacket);
          }
        }
      }
      catch (Exception e) {
      }
    }
    else if (tcpSocket == null) {
      throw new IOException("Invalid Connection State");
    }
    else {
      // Only the low 16 bits of msg_len are written. For example, a 160-byte payload gives 164, a
      // header of 03 00 00 A4. The reader in run() accepts at most 16384 payload bytes.
      int msg_len = length + 4;

      tcpHeaderBuf[0] = 0x03;
      tcpHeaderBuf[1] = 0x00;
      tcpHeaderBuf[2] = (byte) ((msg_len >> 8) & 0xff);
      tcpHeaderBuf[3] = (byte) (msg_len & 0xff);

      // Media header writes must be synchronized
      synchronized (writeLock) {
        tcpOut.write(tcpHeaderBuf, 0, 4);
        tcpOut.write(buffer, 0, length);
      }
    }
  }

  /**
   * While sending is paused, data is dropped rather than queued.
   */
  public void onData(byte[] buffer, int length) throws IOException {
    if (sendEnabled) {
      sendPacket(buffer, length);
    }
  }

  /**
   * Removes the sink only if it is the one currently registered.
   */
  public void onEvent(DataEventListener eventSink) {
    synchronized (receiveLock) {
      if (packetSink == eventSink) {
        packetSink = null;
      }
    }
  }

  /**
   * The first registered sink wins, and later ones are ignored until it is removed.
   */
  public void onEventWithId(DataEventListener eventSink, int streamId) {
    synchronized (receiveLock) {
      if (packetSink == null) {
        packetSink = eventSink;
      }
    }

    // streamId becomes the thread priority. setPriority throws IllegalArgumentException for values
    // outside 1 to 10.
    threadPriority = streamId;
    if (thread != null) {
      thread.setPriority(threadPriority);
    }
  }

  public void stop() {
    stopThreads();
  }

  public void pauseSending() {
    sendEnabled = false;
  }

  public void resumeSending() {
    sendEnabled = true;
  }

  /**
   * Threads are stopped before the sockets close, so the receive loop is not left reading a closed
   * socket.
   */
  public synchronized void closeSource() {
    log.trace( "closeStreamSource: " + streamName + ": TOP");

    // Stop the discovery timer and the receive thread.
    stopThreads();
    log.trace(
      "closeStreamSource: " + streamName + ": Thread Shutdown Complete");

    try {
      if (udpSocket != null) {
        udpSocket.close();
        udpSocket = null;
      }
      log.trace(
        "closeStreamSource: " + streamName + ": UDP_Sock is closed");

      // An exception from any close skips the remaining closes and leaves those fields set.
      if (tcpSocket != null) {
        tcpIn.close();
        tcpIn = null;
        log.trace(
          "closeStreamSource: " + streamName + ": Input_Stream is closed");

        tcpOut.close();
        tcpOut = null;
        log.trace(
          "closeStreamSource: " + streamName + ": Output_Stream is closed");

        tcpSocket.close();
        tcpSocket = null;
        log.trace(
          "closeStreamSource: " + streamName + ": TCP_Socket is closed");
      }
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * When true, packets carrying this sink's own SSRC are passed to the sink instead of dropped.
   */
  public synchronized void setSkipPacketCheck(boolean shouldSkip) {
    skipPacketCheck = shouldSkip;
  }

  public synchronized void reset() {
  }

  public synchronized void notifyPortChange(String ourName, int newport) {

  }

  /**
   * A zero port returns early and leaves any earlier tunnel settings unchanged.
   */
  public synchronized void setTunnelAddress(String tunnelAddressString,
    int tunnelIpPort, int connectTimeout) {
    if (VmPrivilegeSupport.netscapeDetected) {
      // We need to turn on privileges for this thread.
      try {
        VmPrivilegeSupport.enablePrivilegeMethod.invoke(
          VmPrivilegeSupport.privilegeManagerClass,
          VmPrivilegeSupport.capabilityArgs);
      }
      catch (Exception e) {
        System.out.println("30Capabilities exception caught " + e);
      }
    }

    try {
      // A zero port means there is no tunnel.
      if (tunnelIpPort == 0) return;

      // Resolving the name may block while the monitor is held.
      tunnelPort = tunnelIpPort;
      tunnelAddress = InetAddress.getByName(tunnelAddressString);
      tunnelTimeout = connectTimeout;

      // Start the discovery timer.
      startTunnelDiscovery();
    }

    catch (UnknownHostException exception) {
      // Make sure the tunnel address is cleared.
      tunnelPort = 0;
      tunnelAddress = null;

      log.info(
        "Unknown Host exception occured when setting up Tunnel Address");
      exception.printStackTrace();
    }
  }

  public synchronized void setMediaDestination(String ourName, int newport)
    throws StreamedMediaException {
    boolean fail = false;

    if (VmPrivilegeSupport.netscapeDetected) {
      // We need to turn on privileges for this thread.
      try {
        VmPrivilegeSupport.enablePrivilegeMethod.invoke(
          VmPrivilegeSupport.privilegeManagerClass,
          VmPrivilegeSupport.capabilityArgs);
      }
      catch (Exception e) {
        System.out.println("30Capabilities exception caught " + e);
      }
    }

    try {
      mediaPort = newport;
      mediaAddress = InetAddress.getByName(ourName);
      // The one-byte buffer is a placeholder. sendPacket replaces the data on every send, but
      // address and port stay fixed.
      mediaPacket = new DatagramPacket(new byte[1], 1, mediaAddress,
        mediaPort);

      startTunnelDiscovery();
    }
    catch (UnknownHostException exception) {
      fail = true;
      log.info(
        "Unknown Host exception occured when setting up Media Datagram Socket");
      exception.printStackTrace();
    }

    // The state listener is told of the failure before the exception is thrown.
    if (fail) {
      VisitableItem event = new VisitableItem(
          NETWORK_CONNECTIVITY_FAILED, this);
      event.accept(stateListener);
      throw new StreamedMediaException("Network Connectivity Failure");
    }
  }

  // Binds the local UDP socket (a random even port when newport is 0),
  // starts the receive thread and returns the bound port.
  public synchronized int bindLocalPort(String ourName, int newport)
    throws StreamedMediaException {
    int retries = 0;

    if (VmPrivilegeSupport.netscapeDetected) {
      // We need to turn on privileges for this thread.
      try {
        VmPrivilegeSupport.enablePrivilegeMethod.invoke(
          VmPrivilegeSupport.privilegeManagerClass,
          VmPrivilegeSupport.capabilityArgs);
      }
      catch (Exception e) {
        System.out.println("30Capabilities exception caught " + e);
      }
    }

    try {
      // When a socket is already bound, the arguments are ignored and the existing localPort is
      // returned.
      if (udpSocket == null) {
        stopThreads();

        if (newport == 0) {
          // Candidates range from 49152 to 65532. For example, 0.5 gives 8191 + 49152 = 57343,
          // masked to 57342.
          Random random = new Random();

          // Try to get a random port with a max number of tries.
          while (retries < MAX_RETRIES) {
            // This formula will generate an even random number of at least
            // MIN_UDP_PORT, making sure the LSB is off.
            newport = ((int) (random.nextFloat() * 16382.0) +
              MIN_UDP_PORT) & 0xFFFE;

            try {
              udpSocket = new DatagramSocket(newport);

              break;
            }
            catch (SocketException exception) {
              ++retries;
            }
          }
        }
        else {
          udpSocket = new DatagramSocket(newport);
        }

        // If we were not able to get a valid random udp port
        // then generate exception
        if ((udpSocket == null) || retries >= MAX_RETRIES) {
          // Reached after MAX_RETRIES (10) failed binds.
          log.trace("setStreamSourceAddr: No valid UDP port found");
          throw new StreamedMediaException(
            "setStreamSourceAddr: No valid UDP port found");
        }

        // A 1 ms timeout limits how long a blocked receive holds the shared udpLock.
        if (udpLock != null) {
          udpSocket.setSoTimeout(1);
        }
        else {
          udpSocket.setSoTimeout(50);
        }

        // Record the actual port of the socket.
        localPort = newport;
        // Record the local host
        localAddress = InetAddress.getByName(ourName);

        // Create and start the listening thread.
        stopped = false;
        // Started before discovery, because startTunnelDiscovery requires a running thread.
        thread = new Thread(this, streamName);
        thread.start();

        // This needs all information above to be filled in.
        startTunnelDiscovery();

      }
    }

    catch (SocketException exception) {
      exception.printStackTrace();
      throw new StreamedMediaException(exception.toString());
    }
    catch (UnknownHostException exception) {
      exception.printStackTrace();
      throw new StreamedMediaException(exception.toString());
    }

    return localPort;
  }

  /**
   * rtpOrRtcp true builds an RTP probe, false an RTCP probe. sourceId is both the probe SSRC and
   * the SSRC filtered out on receive.
   */
  public RtpSink(PACService pacService, String myName, boolean rtpOrRtcp,
    TimerManager net, ItemVisitor visitor, int sourceId,
    ConnectionListener listener) {

    loopbackDetected = false;
    mediaPacket = null;
    tunnelAddress = null;
    tunnelPort = 0;
    tunnelTimeout = SOC_TIMEOUT;
    rtpPacket = null;
    rtcpPacket = null;
    udpMode = true;
    discovery = null;
    discoveryAttempts = 0;
    tcpSocket = null;
    tcpIn = null;
    tcpOut = null;
    tcpHeaderBuf = new byte[4];
    sendEnabled = true;
    networkConfig = null;
    this.pacService = null;
    skipPacketCheck = false;
    ssrc = 0;
    writeLock = new Object();
    receiveLock = new Object();

    udpSocket = null;
    localAddress = null;
    mediaAddress = null;
    localPort = 0;
    mediaPort = 0;
    stateListener = null;
    mediaListener = null;
    packetSink = null;
    thread = null;
    threadPriority = Thread.NORM_PRIORITY;
    streamName = null;
    stopped = false;
    // When this holds, every instance uses the single static lock.
    if (VmPrivilegeSupport.netscapeDetected) {
      udpLock = debugLock;
    }

    this.pacService = pacService;
    streamName = myName;
    stateListener = visitor;
    networkConfig = net;
    ssrc = sourceId;
    mediaListener = listener;

    if (rtpOrRtcp) {
      // The probe is a bare 12-byte header with payload type 97, which handleUdpPacket looks for.
      rtpPacket = new RtpPacket(new byte[RTP_HEADER_SIZE]);

      rtpPacket.setPayloadType(RTP_LOOPBACK_PAYLOAD_TYPE);
      rtpPacket.setPadding(RTP_HEADER_SIZE);
      rtpPacket.setCsrcCount(RTP_HEADER_SIZE);
      rtpPacket.setSsrc(sourceId);
      rtpPacket.writeHeader();
    }
    else {
      // The RTCP probe is marked by a single report block of RTCP_MARKER, which handleUdpPacket
      // checks at index 0.
      rtcpPacket = new RtpStatistics();
      int reportBlocks[] = new int[1];
      reportBlocks[0] = RTCP_MARKER;
      rtcpPacket.setReportBlocks(reportBlocks);
      rtcpPacket.setSsrc(sourceId);
      rtcpPacket.encodeWithoutExtension();
    }
  }

  private static final String udpDiscoverStartEvent = new String(
      "AvUdpDiscoverStart"),
    udpDiscoverStopEvent = new String("AvUdpDiscoverStop"),
    tcpConnectStartEvent = new String("AvTcpConnectStart");
  private static final Integer statusZero = new Integer(0);
  private static final Integer statusOne = new Integer(1);

  private static Diagnostic log = null;

  private static final Object debugLock = new Object();

  private static final String AUDIO_RTP = "Audio RTP";
  private static final String AUDIO_RTCP = "Audio RTCP";

  private static final int NETWORK_CONNECTIVITY_FAILED = 1;
  private static final int NETWORK_CONNECTIVITY_ESTABLISHED = 2;

  private static final int SOC_TIMEOUT = 5000;

  /**
   * With DISCOVERY_INTERVAL_MS, this gives 10 × 500 ms = 5 s of probing.
   */
  private static final int MAX_DISCOVERY_ATTEMPTS = 10;
  private static final int DISCOVERY_INTERVAL_MS = 500;  // 0.5 secs

  private static final int RTCP_MARKER = -37;
  private static final int RTP_LOOPBACK_PAYLOAD_TYPE = 97;

  /**
   * This is the largest UDP datagram received and the largest TCP payload accepted.
   */
  private static final int MAX_PACKET_SIZE = 16384;
  private static final int MIN_UDP_PORT = 49152;
  private static final int MAX_RETRIES = 10;
  /**
   * A fixed RTP header without CSRC entries.
   */
  private static final int RTP_HEADER_SIZE = 12;

  static {
    log = Diagnostic.getDiagnostic("STStreamedMediaConnection");
    log.setEnabledIfUnfiltered(true);
  }
}
