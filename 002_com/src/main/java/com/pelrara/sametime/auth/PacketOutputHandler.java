package com.pelrara.sametime.auth;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.util.ScheduledTimer;
import com.pelrara.sametime.util.VmPrivilegeSupport;

import java.io.DataOutputStream;
import java.io.IOException;

/** <b>NOTE: This class should NOT be referenced by applications. It is used
 * internally.</b>
 * <p>
 * Handler for all write operations on a connection.
 * Operation serializes Frame objects 
 */
public class PacketOutputHandler extends PacketHandler
{
   private static final String CONX_ERROR = new String ("ConxError");
   /**
    * One shared zero-length frame is used for every keep alive, so it is written as just the four
    * header bytes.
    */
   private static final Frame2 EMPTY_PACKET
      = new Frame2( new byte[0], (byte)0, (byte)0 );
   
   private static Diagnostic outputLog = null;
   static {
      outputLog = Diagnostic.getDiagnostic("STPacketHandlerOutput");
      outputLog.setEnabledIfUnfiltered(true);
   }
   
   private DataOutputStream output = null;
   private SametimeConnection connection;
   private boolean closed		= false;
   private Object lock			= null;
   
   /**
    * PacketOutputHandler 'Idle' timeout notification. This method
    * is invoked when no 'packets' have traversed the outbound 
    * queue. When invoked, an empty keep alive packet is queued
    * and the idle timer is restarted.
    * @param w
    */
   public void onIdleTimeout(ScheduledTimer w)
   {
      this.sendKeepAlive();
      // Restarting the timer keeps keep alives going while the queue stays empty.
      w.start();
   }
   
   /**
    * Work item timed out notification.
    * @param w
    */
   public void onIoTimeout(ScheduledTimer w)
   {
      outputLog.trace("I/O failed to complete in " + getIoTimeout() + "ms");
      this.connection.closeChannels();
   }
   
   /**
    * Ask packet handler to send a keep alive heartbeat
    * message to the server.
    */
   protected void sendKeepAlive()
   {
      try {  
         this.enqueue(PacketOutputHandler.EMPTY_PACKET);
      }
      catch( java.io.IOException e ) {
         // Log the failure to queue the keep alive packet
	 outputLog.error(e.getMessage(),e);
      }
   }
   
   /**
    * Serialize packets to data output stream
    */
    protected void runLoop()
    {
      Frame2 packet = null;
      // One buffer is reused for all writes; the 4-byte header plus payload must fit in 8192
      // bytes.
      byte[] iodata = new byte[8192];
      
      try {
         while(isRunning()) {
            
            if (this.getIdleTimeout() > 0) {
               this.getIdleTimer().start();
            }

            // Blocks until a packet arrives or shutdown wakes the queue, which throws and ends the
            // loop through the catch.
            packet = this.takePacket();
            
            // Stopping the idle timer here means a keep alive is only sent after a full idle
            // period with nothing to send.
            this.getIdleTimer().stop();
            
            if ( (! this.isRunning()) || (packet == null)) {
               break;
            }
            
            // The shared lock keeps writes from overlapping reads in the environment that needs
            // it.
            if (VmPrivilegeSupport.netscapeDetected) {
               synchronized (lock) {
                  this.writePacket(packet, iodata);
               }
            } else {
               this.writePacket(packet, iodata);
            }
            
            packet = null;
         }
      }
      catch( Exception e ) {
    	  outputLog.error(e.getMessage(),e);
          this.dispatchMessage(new ConnectionEvent( PacketOutputHandler.CONX_ERROR,
                  new Object[] { e.getLocalizedMessage() }, ConnectionEvent.ERROR_TYPE,
                  1));

      }
      finally  {
         this.connection.stop();
      }
      
   }
   
   protected void writePacket(Frame2 packet, byte[] iodata) throws IOException {
       byte[] payload = packet.getPayload();
       if (payload.length + 4 > iodata.length) iodata = new byte[payload.length + 4];
       
       // The length goes out in big endian order to match readPacket; a 300 byte payload gives
       // 0x01 0x2C.
       iodata[0] = (byte)(payload.length >> 8);
       iodata[1] = (byte)(payload.length & 0xFF);
       iodata[2] = packet.getFlags();
       iodata[3] = packet.getType();
       
       System.arraycopy(payload, 0, iodata, 4, payload.length);
       
       if (this.getIoTimeout() > 0) {
           this.getIoTimer().start();
        }
       
       // Header and payload go out in a single write, so the frame is not split across calls.
       output.write(iodata, 0, payload.length + 4);
       
       this.getIoTimer().stop();
   }
   
   /**
    * Shuts down the output handler
    * 
    */
   public void shutdown()
   {
      // flush and close the output stream
      try {
         if( output != null ) {
            // Flushing before close sends any buffered frames instead of discarding them.
            output.flush();
            output.close();
         }

      }
      catch( IOException e ) {
         // no op
      }

      super.shutdown();
   }
   
   /**
    * @param name
    * @param output
    * @param lock
    * @param connection
    */
   public PacketOutputHandler(String name, DataOutputStream output, Object lock, SametimeConnection connection)
   {
      super(name);
      this.connection = connection;
      this.output = output;
      this.lock = lock;
   }
   
   public PacketOutputHandler()
   {
      super();
   }
}
