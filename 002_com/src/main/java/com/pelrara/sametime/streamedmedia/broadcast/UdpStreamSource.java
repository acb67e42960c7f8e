package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.streamedmedia.event.DataEvent;
import com.pelrara.sametime.streamedmedia.event.DataEventListener;

import java.io.IOException;
import java.net.SocketException;

/**
* This class holds on to, and wires together a UDPSocket object, with a DataEventListener.
*/ 
public class UdpStreamSource implements UdpPacketListener, PlayerSinkListener {

  private UdpSocket socket;                  // UDPSocket object.
  private Object lock;                     // general lock.
  private DataEventListener listener;      // DataEventListener object.
  private BroadcastComponent handler;	   // notified when data arrives while no listener is registered
  private int priority = 0;
  private Integer tag = null;

  private static Diagnostic log = Diagnostic.getDiagnostic(UdpStreamSource.class.getName());

  /**
   * Called when a UDPSocket has received data, 
   * and will in turn dispatch a DataEvent corresponding to it.
   */ 
  public void onPacket(int sourceId,byte[] buffer,int length) {
    // The listener is read under the lock but called outside it, so a slow dataChanged never holds
    // up adding or removing a listener.
    DataEventListener listener = null;

    // fetch the DataEventListener object.
    synchronized(lock) {
      listener = this.listener;
    }

    // check if the reference is valid.
    if(listener == null) {
      // tell the handler that the data has no listener yet
      handler.onSourceReady(tag,priority);

      // Read again after the handler call, because the handler may have registered a listener for
      // this packet. If there is still none, the packet is dropped.
      synchronized(lock) {
        listener = this.listener;
      }

      // double check
      if(listener == null) {
        return;
      }
    }

    // create an event and dispatch it to the listeners.
    DataEvent dataEvent = new DataEvent(1,this);
    dataEvent.setData(buffer);
    // The received byte count travels in the status field. The buffer is the socket's receive
    // buffer and is refilled by the next packet, so a listener that keeps the data must copy it
    // before returning.
    dataEvent.setStatus(length);

    listener.dataChanged(dataEvent);
  }

  /**
   * Stops any service that is on-going.
   */ 
  public void close() {
    if(socket != null) {
      socket.stop();
      // Nulling the socket makes a second close() do nothing. The receive thread ends on its own
      // after its current receive returns or times out.
      socket = null;
    }
  }

  /**
   * Removes a <code>DataEventListener</code> from the set listening to events
   * from this service.
   *
   * @param listener  The <code>DataEventListener</code> to remove.
   */
  public void onEvent(DataEventListener listener) {
    // Only one listener is held. It is cleared only when the argument is that same object;
    // anything else is just logged.
    synchronized(lock) {
      if(this.listener == listener) {
        this.listener = null;
      } else {
        log.detail("STUDPStreamSource: listener not registered");
      }
    }
  }

  /**
   * Adds a <code>DataEventListener</code> to the set listening to events
   * from this service, using the specified priority.
   *
   * @param listener  The <code>DataEventListener</code> to add.
   * @param priority  The priority given to the thread receiving the data.
   */
  public void onEventWithId(DataEventListener listener,int priority) {
    // A second registration is ignored and logged. The priority argument only sets the receive
    // thread's priority; the field passed to the handler keeps its constructor value.
    synchronized(lock) {
      if(this.listener == null) {
        this.listener = listener;
        if(socket != null) {
          socket.setPriority(priority);
        }
      } else {
        log.detail("STUDPStreamSource: listener already registered");
      }
    }
  }

  /**
   * Constructor for multicast communication.
   */
  public UdpStreamSource(String ipAddress,int port,int bufferSize,Integer tag,int priority,BroadcastComponent handler) throws IOException, SocketException {
    lock = new Object();
    this.tag = tag;
    this.priority = priority;
    this.handler = handler;

    // Source id is always 0 here, as in the unicast constructor.
    socket = new UdpSocket(this,0,ipAddress,port,bufferSize);
  }

  /**
   * Constructor for unicast communication.
   */
  public UdpStreamSource(int port,int bufferSize,Integer tag,int priority,BroadcastComponent handler) throws SocketException {
    lock = new Object();
    this.tag = tag;
    this.priority = priority;
    this.handler = handler;
    socket = new UdpSocket(this,0,port,bufferSize);
  }
}
