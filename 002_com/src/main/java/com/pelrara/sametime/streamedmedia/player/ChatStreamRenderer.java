package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stream renderer for chat data.
 *
 * @see StreamRenderer
 */
public class ChatStreamRenderer extends StreamRenderer implements Runnable {
    private StreamChatComponent chatComponent = null;
    private static final int STREAM_TYPE = 1;
    private static final int SLEEP_MS = 200;
    private int    lastSeq = 0;
    private MediaEventConsumer  controller = null;      // controller listener object
    private static Diagnostic     log        = Diagnostic.getLogger (ChatStreamRenderer.class.getName());
    private boolean     running      = false;
    private Thread      watchdogThread = null;          // this class runs as a thread
    /**
     * Counts 200 ms ticks. Only renderData resets it, and only after it parses a complete name and
     * text pair.
     */
    private int         idleTicks          = 0;         // clock tick counter
    /**
     * Starts true so that no timeout fires before the first message. The first message then fires
     * event 10.
     */
    private boolean     watchdogFired      = true;      // do not fire every n seconds !
    /**
     * 300 ticks of 200 ms each is 60 seconds.
     */
    private final static int  WATCHDOG_THRESHOLD = 300; // about 60 seconds before idle
/**
 * <P> The watchdog thread's run method. If no chat data has
 * arrived for about 60 seconds, a stream timeout event is
 * fired to the controller.
 * </P>
 */
    public void run() {
        MediaControllerEvent evt = null;

        try {
            while (running) {
                Thread.sleep (SLEEP_MS);

                if (!running) return;  // stop was requested while sleeping

                // Event 11 fires once per idle period. The flag stays set until renderData
                // delivers new text.
                if (false == watchdogFired) {
                    if (idleTicks >= WATCHDOG_THRESHOLD) {
                        watchdogFired = true;
                        evt = new MediaControllerEvent (11, controller);
                        controller.onMediaEvent (evt);
                        evt = null;
                    }
                }

                idleTicks++;
            }
        } catch (InterruptedException sleepFailed) {}
    }
    /* (non-Javadoc)
     * @see com.pelrara.sametime.streamedmedia.player.StreamRenderer.clearStreams()
     */
    public void clearStreams() {
        super.clearStreams();

        if (null != chatComponent) {
            chatComponent.shutdown();
            chatComponent = null;
        }

        if (watchdogThread != null) {
            try {
                // Cleared before the join so the loop ends within one 200 ms sleep.
                running = false;
                watchdogThread.join();
                watchdogThread = null;
            } catch (InterruptedException exit) {}
        }
    }
/**
 * Set the visual chat component for this stream renderer instance.
 *
 * @param comp
 */
    public void setVisibleComponent(Component comp) {
        // Any component that is not a StreamChatComponent makes this cast throw. A null passes the
        // cast and is only logged.
        chatComponent = (StreamChatComponent)comp;

        if (null == chatComponent) {
            log.debug ("(CSR) setVisibleComponent - SCC is null");
        }
    }
/**
 * <P> Handles incoming chat stream data: checks the sequence
 * number and passes each user name and text pair to the
 * chat component.
 * </P>
 *
 * @param  seq                  Sequence number, wraps at 64k.
 * @param  dataArray            Holds the packet bytes.
 * @param  offset               Offset into dataArray.
 * @param  length               End of the data in dataArray.
 */
    protected synchronized void renderData    (byte currByte, boolean inSync, Long true_ts,
                                               int seq, long markTime,
                                               byte[] dataArray, int offset, int length) {

        if (true == super.enabled)
            return;

        // Sequence numbers are 16 bits wide, so the number expected after 65535 is 0.
        int expectedSeq = lastSeq + 1;
        if (65536 == expectedSeq)
            expectedSeq = 0;
       
        // While lastSeq is 0 no gap is reported. That covers the first packet and the packet right
        // after seq 0.
        if ((seq != expectedSeq) && (0 != lastSeq)) {
            // SEQ number mismatch
            int delta = (seq - expectedSeq);
            log.info ("--------------------<SEQ # ERROR>--------------------");
            log.info (" expecting:" + expectedSeq + " received:" + seq + " -- delta:" + delta);
    
            if (null != chatComponent) {
                chatComponent.notifyDataLoss (delta); // info only
            }
        }

        lastSeq = seq;
  
        String name = null;
        int totalP = offset;
        
        try {
        	// Each pass reads two length-prefixed fields: a user-name record and then a text
        	// record. Both must fit before offset + length.
        	while (totalP + 2 <= offset + length) {
        		// read the two bytes of the length
        		int dataSize = (((dataArray[totalP] << 8) & 0x0000FF00) + ((dataArray[totalP + 1]) & 0x000000FF));
        		if (dataSize > offset + length - totalP - 2) {
        			// the field length > packet length
        			log.info ("(CSR) A field length exceeds packet length... chat not issued...");
        			return;
        		}

        		// the stream includes the two bytes that make up the length so that the string is correctly
        		// read in
        		DataInputStream din = new DataInputStream (new ByteArrayInputStream (dataArray, totalP, dataSize + 2));
        		String text = din.readUTF();
        		totalP += dataSize + 2;

        		String sep = "UserName:";
        		int i = text.indexOf (sep, 0);

        		if (-1 == i) {
        			log.info ("(CSR) A separation token not found... chat not issued...");
        			return;
        		}

        		// Separator text left with nothing past it gives an index beyond the end. The
        		// substring then throws, and the exception is caught below.
        		i += sep.length() + 1;  // skip the separator and one following character

        		try { name  = text.substring (i, text.length()); }
        		catch (Exception e) { log.info ("(CSR) name substring exception... chat not issued..."); return; }

        		// read the length of the text field
        		if (totalP + 2 > offset + length) {
        			log.info ("(CSR) B field length exceeds packet length... chat not issued...");
        			return;
        		}
        		dataSize = (((dataArray[totalP] << 8) & 0x0000FF00) + ((dataArray[totalP + 1]) & 0x000000FF));

        		if (dataSize > offset + length - totalP - 2) {
        			// the field length > packet length
        			log.info ("(CSR) B field length exceeds packet length... chat not issued...");
        			return;
        		}

        		din = new DataInputStream (new ByteArrayInputStream (dataArray, totalP, dataSize + 2));
        		text = din.readUTF();
        		totalP += dataSize + 2;

        		String sep2 = "Text:";
        		i = text.indexOf (sep2, 0);

        		if (-1 == i) {
        			log.info ("(CSR) B separation token not found... chat not issued...");
        			return;
        		}

        		i += sep2.length() + 1;  // skip the separator and one following character

        		try { text  = text.substring (i, text.length()); }
        		catch (Exception e) { log.info ("(CSR) text substring exception... chat not issued..."); return; }
        		
        		// Resets only after both fields of a pair have parsed.
        		idleTicks = 0;                      // reset because a message has arrived

        		// Event 10 fires on the first complete message and again on the first one after
        		// each timeout.
        		if (true == watchdogFired) {        // if the timeout has been reached
        			watchdogFired = false;          // just reset flag to indicate data has arrived
        			MediaControllerEvent evt =
        				new MediaControllerEvent (10, controller);
        			
        			controller.onMediaEvent (evt);  // and notify the controller
        			evt = null;
        		}

        		if (null != chatComponent) {
        			chatComponent.notifyChatText (name, text);
        		} else {
        			log.info ("(CSR) Stream_Chat_Component is null! not sending");
        		}
        	}
        } catch (IOException ioe) {
        	// Malformed modified UTF-8 makes readUTF throw an IOException. Pairs delivered earlier
        	// in the packet stay delivered.
        	log.info ("(CSR) Error: " + ioe.getMessage());
        }  
    } // end - renderData

    public void start (int preroll) {
        super.configure (preroll, SLEEP_MS, STREAM_TYPE);

        // Later calls only reconfigure. The watchdog thread is created again only after
        // clearStreams sets it to null.
        if (null == watchdogThread) {
            running = true;
            watchdogThread = new Thread (this);
            watchdogThread.setName ("ChatStreamRenderer - Stream Watchdog");
            watchdogThread.start();
        }
    }
/**
 * <P> Constructor.
 * </P>
 *
 * @param cont      the controller that receives stream events.
 */
    public ChatStreamRenderer (MediaEventConsumer cont) {
        super();
        controller = cont;
    }
}
