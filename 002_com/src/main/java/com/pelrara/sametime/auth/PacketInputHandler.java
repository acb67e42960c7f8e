package com.pelrara.sametime.auth;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.util.ScheduledTimer;
import com.pelrara.sametime.util.VmPrivilegeSupport;

import java.io.DataInputStream;
import java.io.IOException;

/**
* <b>NOTE: This class should NOT be referenced by applications. It is used
* internally.</b>
* <p>
* Handler for all read operations on a connection.
* Class manufactures Frame objects and enqueues them for later
* processing in FIFO order.
*/
public class PacketInputHandler extends PacketHandler {

   private static Diagnostic inputLog = null;
   
   static {
      inputLog = Diagnostic.getDiagnostic("STPacketHandlerInput");
      inputLog.setEnabledIfUnfiltered(true);
   }

   private DataInputStream input = null;
   private SametimeConnection connection;
   private boolean closed   = false;
   private Object lock      = null;


   // 20 milliseconds to wait for polling the sockets for data.
   private static final int POLL_INTERVAL_MS = 20;
   private static final String CONX_ERROR = new String ("ConxError");
   
   /**
    * PacketInputHandler 'Idle' timeout notification. 
    * If no data is received from the underlying socket within
    * the idle timeout period, close the underlying connection.
    * 
    * @param w
    *    Timer that fired
    */
   public void onIdleTimeout(ScheduledTimer w)
   {
      inputLog.trace("I/O not received in " + getIdleTimeout() + "ms");
      this.connection.closeChannels();
   }
   
   /**
    * Work item timed out notification.
    * @param w
    *    Timer that fired
    */
   public void onIoTimeout(ScheduledTimer w)
   {
      inputLog.trace("I/O failed to complete in " + getIoTimeout() + "ms");
      this.connection.closeChannels();
   }
   
   /**
    * @see com.pelrara.sametime.auth.PacketHandler#runLoop()
    */
   protected void runLoop() 
   {
      Frame2 packet = null;

 
      try {
         while(true) {
            // The idle timer is armed for each wait, so it measures the gap between packets rather
            // than total time.
            if (this.getIdleTimeout() > 0) {
               this.getIdleTimer().start();
            }

            // Poll until data is available or handling stops
            while (input.available() == 0 && isRunning()) {
               try {
                  Thread.sleep(POLL_INTERVAL_MS);
               }
               catch (InterruptedException ie) {
               	ie.printStackTrace();
               }
            }

            // Data arrived or handling stopped, so the idle timeout must not fire during the read.
            this.getIdleTimer().stop();
            if (! this.isRunning())
               break;

            
            // The read runs under the lock shared with the output handler only in this
            // environment, so reads and writes are not interleaved there.
            if (VmPrivilegeSupport.netscapeDetected) {
                synchronized (this.lock) {
                    packet = this.readPacket();
                }
            } 
            else {
               packet = this.readPacket();
            }
            
            
            // A zero-length frame yields null and is dropped, so empty keep alive frames never
            // reach the queue.
            if (packet != null) {
               this.enqueue(packet);
               packet = null;
            }
         }
      }
      catch( Exception e ) {
    	  inputLog.error(e.getMessage(), e);

          // Report the error to the listener
          this.dispatchMessage(new ConnectionEvent( PacketInputHandler.CONX_ERROR,
                  new Object[] { e.getLocalizedMessage() }, ConnectionEvent.ERROR_TYPE,
                  1));

      }

      finally {
         // Runs on any exit, whether normal stop or error, so the connection is always stopped
         // when reading ends.
         this.connection.stop();
      }
   }

   /**
    * Read a packet. This consists of two length octets, flags bits, and
    * a type, followed by a byte stream. The caller synchronizes on the
    * lock when required.
    * <p>
    * @return
    * New packet or null if there was none
    * @throws IOException
    */
   protected Frame2 readPacket() throws IOException
   {
       Frame2 packet  = null;
      // The I/O timer covers the whole frame, so a peer that sends a header and then stalls
      // triggers onIoTimeout.
      if (this.getIoTimeout() > 0) {
    	  this.getIoTimer().start();
      }

         // The length is big endian and unsigned, for example 0x01 0x2C gives 300 bytes; the
         // largest frame is 65535 bytes.
         int length = (input.readByte()&0xff) << 8 | (input.readByte()&0xff);
         byte flags = input.readByte();
         byte type = input.readByte();

         if( 0 != length ) {
            byte[] data = new byte[ length ];
            input.readFully( data, 0, data.length );
            packet  = new Frame2( data, flags, type);
         }

         // Only reached on success; if a read throws, the timer is left running and the caller
         // handles the error.
         this.getIoTimer().stop();
      return packet;
   }

   /**
    * Shuts down the input handler
    *
    */
   public void shutdown( )
   {
      // close the input stream, causes all pending reads
      // to die immediately. This is necessary to avoid blocking on
      // reads when the layers below have hung
      try {
         // Closing the stream first breaks a read blocked in the layers below, which the running
         // flag alone cannot end.
         if( input != null )
            input.close();
      }
      catch( IOException e ) {
         // no op
      }

      super.shutdown();
   }

   /**
    * @param name
    * @param input
    * @param lock
    * @param connection
    */
   public PacketInputHandler(String name, DataInputStream input, Object lock, SametimeConnection connection)
   {
      super(name);
      this.connection = connection;
      this.input = input;
      this.lock = lock;
   }

   public PacketInputHandler()
   {
      super();
   }
}
