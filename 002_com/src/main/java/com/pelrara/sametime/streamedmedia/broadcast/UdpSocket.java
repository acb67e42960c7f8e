package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

/**
 * UDPSocket class is a thin wrapper for a multicast or a datagram socket object.<br>
 * UDPSocket creates a thread that listens on the associated socket object, and informs
 * a UDPPacketListener object via its onPacket method when a packet is received.
 * Note: 'length,' field in a DatagramPacket will be set by the receive() method to the length of the data received. 
 * @see com.pelrara.sametime.streamedmedia.broadcast.UdpPacketListener
 */

public class UdpSocket implements Runnable {
  private Thread    thread;		        // thread for listening the socket
  private boolean   running;            // started ?
  private byte[]    buffer;             		// receiving buffer
  private UdpPacketListener listener;		// UDPPacketListener
  private MulticastSocket multicastSocket;    // multicast socket object.
  private DatagramSocket socket;	    	// datagram socket object.
  private int       sourceId;           		// id passed back to the listener

  private static Diagnostic log = Diagnostic.getDiagnostic(UdpSocket.class.getName());

  /**
   * Only clears the flag. The thread sees it after the current receive returns or times out,
   * within 10 seconds, and then closes the socket itself.
   */
  public void stop() {
    if(running) {
      running = false;
    }
  }

  public void run() {
    DatagramPacket packet = null;

    // obtain unicast security privileges.
    try{
                          // The privilege call is made reflectively, only when all three settings
                          // exist. A failure is logged and receiving still goes ahead.
                          if(JvmSettings.getPrivilegeMethod() != null && JvmSettings.getPrivilegeClass() != null && JvmSettings.getNetioArgs() != null) {
        // call the JVM "Privilege method"
                              JvmSettings.getPrivilegeMethod().invoke(JvmSettings.getPrivilegeClass(),JvmSettings.getNetioArgs());
      }

    } catch(Exception e) {
      log.info("UDPSocket.run(): Cannot Obtain Unicast Security Privileges");
    }

    while(running) {
      try {
        // The same buffer is reused for every packet. onPacket runs on this thread, so the data
        // stays valid only until it returns.
        packet = new DatagramPacket(buffer,buffer.length);
        socket.receive(packet);
        listener.onPacket(sourceId,buffer,packet.getLength());
      } catch(IOException e) {
        // Timeouts exist so the loop can recheck running; they and "Socket closed" are ignored.
        // Any other error while running ends the loop.
        if((true == running) && !e.getMessage().equals("Socket closed") && !e.getMessage().equals("Receive timed out")) {
          log.info("UDPSocket.run: IOException occurred...");
          e.printStackTrace();
          running = false;
        }
      }
    }

    socket.close();
  }

  public void setPriority(int priority) {
    // Has no effect until a receive thread exists.
    if(thread != null) {
      thread.setPriority(priority);
    }
  }

  /**
   * Construct the UDPSocket object, and start the UDP listening thread.<br>
   * @param listener the object informed of received packets
   * @param sourceId id passed back to the listener
   * @param address multicast channel address.
   * @param port multicast channel port.
   * @param bufferSize multicast channel packet buffer.
   */

  public UdpSocket(UdpPacketListener listener,int sourceId,String address,int port,int bufferSize) throws IOException,SocketException {
    this.listener = listener;
    this.sourceId = sourceId;
    this.socket = null;
    this.multicastSocket = null;
    this.buffer = null;
    this.running = true;
    this.thread = null;

    try {
      // obtain multicast security privileges.
            try{
                           // In multicast mode a failed privilege call aborts construction with an
                           // IOException.
                           if(JvmSettings.getPrivilegeMethod() != null && JvmSettings.getPrivilegeClass() != null && JvmSettings.getMulticastArgs() != null) {
          // call the JVM "Privilege method"
                              JvmSettings.getPrivilegeMethod().invoke(JvmSettings.getPrivilegeClass(),JvmSettings.getMulticastArgs());
        }
      } catch(Exception e) {
        log.info("UDPSocket: Cannot Obtain Multicast Security Privileges");
        throw new IOException();
      }

      multicastSocket = new MulticastSocket(port);
      multicastSocket.joinGroup(InetAddress.getByName(address));

      socket = multicastSocket;
      // The 10-second timeout lets the receive loop see stop() even when no packets arrive.
      socket.setSoTimeout(10000);

      buffer = new byte[bufferSize];

      thread = new Thread(this);
                  thread.setName("STGW - UDPSocket - LocalThread[incoming MULTICAST] p:" + port);
      thread.start();
    } catch (java.io.IOException e) {
                  log.info("UDPSocket: unable to create DatagramSocket P2:" + port);
      // No thread has been started when this point is reached, so clearing running only marks the
      // object as stopped.
      running = false;
      throw e;
    }
  }

  /**
   * Construct the UDPSocket object, and start the UDP listening thread.<br>
   * @param listener the object informed of received packets
   * @param sourceId id passed back to the listener
   * @param port datagram channel port.
   * @param bufferSize datagram channel packet buffer.
   */
  public UdpSocket(UdpPacketListener listener,int sourceId,int port,int bufferSize) throws SocketException {
    this.listener = listener;
    this.sourceId = sourceId;
    this.socket = null;
    this.multicastSocket = null;
    this.buffer = null;
    this.running = true;
    this.thread = null;

    try {
      // Binds the port on all local addresses.
      socket = new DatagramSocket(port);
      socket.setSoTimeout(10000);
      buffer = new byte[bufferSize];

      thread = new Thread(this);
                  thread.setName("STGW - UDPSocket - LocalThread[incoming UNICAST] p:" + port);
      thread.start();
    } catch (SocketException e) {
                  log.info("UDPSocket: unable to create DatagramSocket P1:" + port);
      running = false;
      throw e;
    }
  }
}
