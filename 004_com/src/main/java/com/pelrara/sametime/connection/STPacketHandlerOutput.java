package com.pelrara.sametime.connection;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.tsocket.ConnectionStatus;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * (1) send to wire O/G data packets queued by an upper layer of the Sametime client stack
 * (2) sends a zero-length packet if no O/G packet is queued within the idle timeout,
 * 		to keep the connection alive.
 * (3)	O/G packets are sent as queued.
 * (4) packets expressed as byte arrays
 *  
 **/
public class STPacketHandlerOutput extends STPacketHandler {
    
	/** Class for displaying diagnostics */
	private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics(STPacketHandlerOutput.class);

	/** dummy data packet used to keep connection alive */
	private static final STDataPacket NULL_PACKET = 
        new STDataPacket(new byte[0], (byte)0x00, (byte)0x00);
	
    /** Stream used for output */
    private DataOutputStream Output_Stream = null;
	/** The connection that manages this output stream */
    private STConnection	 Connection	   = null;
    
    /** Logger for log files from java.util.logging. */
    private Logger logger = Logger.getLogger("com.pelrara.sametime.connection");
    
    /**
     * Creates a new Meta-Protocol Writer, in inactive state, which requires
     * that the <code>start</code> method must be called before writing packets.
     *
     * @see #start
     * @see #stop
     */
    public STPacketHandlerOutput() {
    	// nothing to do
    }
    
    /** 
     * Creates a new Meta-Protocol Writer, in inactive state, which requires
     * that the <code>start</code> method must be called before writing packets.
     *
     * @see #start
     * @see #stop
     */
    public STPacketHandlerOutput(String Write_Thread_Name , DataOutputStream Data_Stream, Object Stream_Monitor,
    		STConnection connection) {
        super(Write_Thread_Name);				
        Output_Stream = Data_Stream;
        Connection	  = connection;
    }
    
    /** 
     * Informs this thread to stop running, flushes and closes
     * the output stream.
     *
     * @see #start
     **/    
    public void stop() {    	
    	// check output stream status
    	if(Output_Stream == null) {
			return;
    	}
    	
    	// first flush all output
    	try {
    		// Pending bytes are flushed before close; flush and close errors are ignored so that
    		// super.stop() still runs.
    		Output_Stream.flush();
		} catch (IOException ex) {
		}
    	
    	// close stream 
    	try {
    		Output_Stream.close();
		} catch (IOException ex) {
		}    	
		Output_Stream = null;
		
		// stop everything else
		super.stop();
    }

    /**
     * Writes packets to the wire
     *
     */
    protected void writePacket (STDataPacket packet, byte[] data) throws IOException {
    	if(Output_Stream == null) {
        	diagnostics.errorOutput("writePacket: invalid output stream");
        	return;
    	}
    	byte[] raw_data = packet.getPacket();
    	
        // The 4-byte header matches readPacket(): a big-endian length, then priority, then
        // multiplex ID. A 300-byte payload starts with 0x01 0x2C.
        data[0] = (byte)(raw_data.length >> 8);
        data[1] = (byte)(raw_data.length & 0xFF);
        data[2] = packet.getPriority();
        data[3] = packet.getMultiplexID();
        // A payload too large for the shared buffer is written from a buffer of its own; one
        // above the 16-bit length still throws here and ends the connection.
        if (raw_data.length + 4 > data.length && raw_data.length <= 0xFFFF) {
            byte[] larger = new byte[raw_data.length + 4];
            System.arraycopy(data, 0, larger, 0, 4);
            data = larger;
        }
        System.arraycopy(raw_data, 0, data, 4, raw_data.length);
        Output_Stream.write(data, 0, raw_data.length + 4);
    }
    
    /**
     * Takes queued packets and writes them to the stream.
     *
     * On an exception the connection loss is reported and the
     * connection is shut down.
     */
     protected void processPackets() {
    		// One buffer is reused for every write, which avoids allocating per packet.
    		byte[] 	  	custom_data      = new byte[8192];
			STDataPacket	  	data_packet       = null;
			TimerTask 	heartBeatTimerTask = null;
    	logger.finest("ENTER on: " + Thread.currentThread().getName());
    	try {
			while (isProcessingPackets()) {
				logger.finest("while (isProcessingPackets())");

			   if(getIdleTimeout() > 0) {
				   logger.finest("getIdleTimeout() > 0");
				    // Create a TimerTask that keeps the connection alive
					heartBeatTimerTask = new TimerTask() {
							public  void run() {
								idleTimeout();
							}};
				    // Schedule Timer to add NULL_PACKET to outgoing queue
					scheduleExistingIdleTimerTask(heartBeatTimerTask);
			   } else {
					logger.finest("getIdleTimeout() <= 0");
			   }
				// wait for a packet
                logger.finest("waitForPacket()");
				// Blocks until a packet arrives; after stop() it throws PacketHandlingStopped,
				// which goes to the catch and reports connection loss.
				data_packet = waitForPacket();
				
				// cancel the pending keepalive
                logger.finest("getIdleTimer().cancel()");
				if (heartBeatTimerTask != null) {
					// Cancelled once any packet is taken, so a keep-alive is sent only after a
					// full idle period without traffic.
					heartBeatTimerTask.cancel();
				}
				
		    	// stop if no longer processing or no packet was received
				if ( !isProcessingPackets() || (data_packet == null) ) {
					logger.finest("isProcessingPackets == false || data_packet == null");
					break;
				}
					
				logger.finest("isProcessingPackets == TRUE && data_packet != null");
				logger.finest("writePacket()");
				// NULL_PACKET is written as a 4-byte header with length 0, which the input side
				// reads and discards.
				writePacket(data_packet, custom_data );
				data_packet = null;
			}
    	} catch(Exception ex) {
    		if (STDiagnostics.getLogLevel() > 1) {
    			diagnostics.exceptionOutput("processPackets: EXCEPTION - " + ex, ex);
                logger.severe("processPackets: EXCEPTION - " + ex);    			
    		} else {
    			diagnostics.traceOutput("processPackets: EXCEPTION - " + ex);
    			logger.severe("processPackets: EXCEPTION - " + ex);
    		}

    		ConnectionStatus.connectionLost(getStatusService(), ex);
    	} finally {
    		logger.finest("Connection.shutdownConnection()");
    		Connection.shutdownConnection();
		}
    }
    
    /** 
     * Queues the null packet to keep the connection alive.
     **/
    protected void sendKeepAlive() {
    	try { 
    		// The one shared zero-length instance may be queued many times.
    		addPacket(NULL_PACKET); 
    	} catch (IOException ex) {
    		diagnostics.exceptionOutput("sendKeepAlive: EXCEPTION - " + ex, ex);
    		logger.severe("sendKeepAlive: EXCEPTION - " + ex);
    	}
    }
    
    public void idleTimeout() {
    	// Runs on the Timer thread; when the queue is full, addPacket() blocks that thread until
    	// space frees or the handler stops.
    	sendKeepAlive();
    }
}
