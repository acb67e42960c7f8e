package com.pelrara.sametime.connection;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.tsocket.ConnectionStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Reads data packets from an input stream and queues them.
 **/
public class STPacketHandlerInput extends STPacketHandler {	

	/**  Class for displaying diagnostics */
	private static STDiagnostics diagnostics = STDiagnostics.createDiagnostics(STPacketHandlerInput.class);	
	
	/** time to wait before asking again if input is available */ 
	private static final int AVAILABLE_TIMEOUT = 20; 	
    
    /** Stream used for input */
    private volatile DataInputStream Input_Stream = null;
    /**
     * Kept here but not read anywhere in this class.
     */
    private Object		    Stream_Monitor = null;

	/** The connection that manages this input stream */
    private STConnection	Connection        = null;
    
    /** Logger for log files */
    private Logger logger = Logger.getLogger("com.pelrara.sametime.connection");
    
    /**
     * Creates a new Meta-Protocol reader, in inactive state, which requires
     * that the <code>start</code> method must be called before reading packets.
     *
     * @see #start
     * @see #stop
     */
    public STPacketHandlerInput() {
    	// nothing to do
    }
    
    /** 
     * Creates a new Meta-Protocol reader, in inactive state, which requires
     * that the <code>start</code> method must be called before reading packets.
     *
     * @see #start
     * @see #stop
     */
    public STPacketHandlerInput(String Read_Thread_Name, DataInputStream In_Stream, Object Stream_Monitor, 
                         STConnection connection) {
        super(Read_Thread_Name);
        Input_Stream       = In_Stream;
        this.Stream_Monitor = Stream_Monitor;
        Connection	       = connection;
    } 
   
    /** 
     * Informs this thread to stop running and closes the input stream.
     *
     * @see #start
     **/
    public void stop() {    	
    	// check input stream status
    	DataInputStream stream = Input_Stream;
    	if(stream == null) {
			// A second stop() returns here, so super.stop() runs at most once per stream.
			return;
    	}
    	
		// Cleared before closing so that readPacket() and later stop() calls see the stream as closed.
		Input_Stream = null;

    	// close stream 
    	try {
    		stream.close();
		} catch (IOException ex) {
		}    	
		
		// stop everything else
		super.stop();        
    }

	/**
	 * packet handler i/o
	 */
    protected STDataPacket readPacket() throws IOException {
        STDataPacket packet = null;
        if(Input_Stream == null) {
        	diagnostics.errorOutput("readPacket: invalid input stream");
        	return null;
        }
        // fetch length of data
        int  length  = (Input_Stream.readByte() & 0xFF) << 8 |
                       (Input_Stream.readByte() & 0xFF);
        
        // priority & id of this packet
        byte priority     = Input_Stream.readByte();
        byte multiplex_id = Input_Stream.readByte();

        // read data
        if (length != 0) {
            // A zero length, which is the keep-alive sent by the output handler, gives no packet
            // and nothing is queued.
            byte[] data = new byte[length];
            Input_Stream.readFully(data, 0, length);

            packet = new STDataPacket(data, priority, multiplex_id);
        }
        return packet;
    }
	
    /**
     * Reads packets from the stream and queues them.
     *
     * On an exception the connection loss is reported and the
     * connection is shut down.
     */
    protected void processPackets() {
    	TimerTask 	listenerTimerTask = null;
		STDataPacket packet			  = null;
		
    	logger.info("processPackets()");
    	try {
			while (true) {
					// abort the connection if no input arrives within the idle timeout
					if(getIdleTimeout() > 0) {
					    // A new task is made on every pass, one per packet read; if no input
					    // arrives before it fires, the connection is aborted.
					    listenerTimerTask = new TimerTask() {
						    public  void run() {
						    	idleTimeout();
						    }};
						scheduleExistingIdleTimerTask(listenerTimerTask);
					}
					
				// spin waiting for input available.
    			while (Input_Stream.available()==0 && isProcessingPackets()) {
	    			try {
	    			    // Polls available() every 20 ms so that stop() is noticed without blocking
	    			    // inside a read.
	    			    Thread.sleep(20);
	    			}
	    			catch (InterruptedException e) {
	    				logger.severe("processPackets: EXCEPTION - " + e.getStackTrace());	    			
	    				diagnostics.traceOutput("processPackets: EXCEPTION - " + e);
	    			}
		    	}		
	    			
	    		// if input is available or while loop was aborted, cancel idleTimerTask
	    		if (listenerTimerTask != null) {
	    			// Cancelled before the read, so a packet that is slow to arrive in full does
	    			// not count as idle time.
	    			listenerTimerTask.cancel();
	    			listenerTimerTask = null;
	    		}
    		
	    		if (isProcessingPackets()) {
	    			// read the next packet from the stream
		    		packet = readPacket();
			        if (packet != null) {
			            // queue them up
			            addPacket(packet);
			            packet = null;
			        }
	    		} else {
	    			break;
	    		}
			}
    	} catch(Exception ex) {
    		if (STDiagnostics.getLogLevel() > 1) {
    			diagnostics.exceptionOutput("processPackets: EXCEPTION - " + ex, ex);
                logger.severe("processPackets: EXCEPTION - " + ex + ex.getStackTrace());    			
    		} else {
    			diagnostics.traceOutput("processPackets: EXCEPTION - " + ex);
    			logger.severe("processPackets: EXCEPTION - " + ex + ex.getStackTrace());
    		}

    		if (Input_Stream != null) {
    			ConnectionStatus.connectionLost(getStatusService(), ex);
    		}
    	} finally {
    		// Runs both on an orderly stop and after an error.
    		Connection.shutdownConnection();
    	}
    }
    
    public void idleTimeout() {
    	diagnostics.traceOutput("idleTimeout: input I/O not received in " + getIdleTimeout() + "ms ");
    	logger.severe("idleTimeout: input I/O not received in " + getIdleTimeout() + "ms");
    	Connection.abortConnection();
    }
    
}
