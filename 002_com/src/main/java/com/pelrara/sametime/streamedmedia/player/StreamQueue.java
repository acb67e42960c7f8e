package com.pelrara.sametime.streamedmedia.player;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Jitter buffer that orders packets by sequence and releases them to the sink when the scaled
 * clock plus offset reaches their timestamp.
 */
public class StreamQueue implements Runnable, SampleListener{
	
	
	final private static int STATE_RUNNING = 0;
	final private static int STATE_PAUSED = 1;
	final private static int STATE_RESET = 2;
	private int mode = STATE_RUNNING;
	
		
	private long sleepInterval = 0;
	private long frameInterval = 0;
	private long delay = 0;
	private long initialDelay = 0;
	
	/* Stream identity, output sink and play-out offset */
	private Long ssrc = null;
	private PacketSink sink = null;
	private long offset = 0;
	
	private Vector packets = new Vector();
	private ScaledClock clock = null;
	
	private long resyncDeadline = 0;
	/**
	 * NO_SKEW is Long.MIN_VALUE, so any real skew is larger and the first sample always replaces
	 * it.
	 */
	private long maxSkew = 0x8000000000000000L;	
	private long lastArrival = 0;
	private int lastSeq = 0;
	private boolean running = true;
	
	private Thread thread = null;
	
	/* A stream that delivers no packet for this long is treated as timed out. */
	private static final long IDLE_TIMEOUT_MS = 60000 ;
	/* Interval at which the play-out offset is re-synchronised with the largest skew seen. */
	private static final long RESYNC_INTERVAL_MS = 60000 ;
	private static final long NO_SKEW = 0x8000000000000000L;
	
	public void reset() {
		
			synchronized (packets) {
				offset = 0;
				lastArrival = 0;
				lastSeq = 0;
				maxSkew = NO_SKEW;
				resyncDeadline = 0;
				
				
				if (delay != initialDelay) {
					delay = initialDelay;
				}
			}
		
		// All queued packets are discarded; the next enqueue leaves RESET mode and sets a fresh
		// offset.
		discardLate(0);		
		mode = STATE_RESET;
	}
	
	
	public void restart(boolean startDrain) {
		
		mode = STATE_RESET;
		/* When draining is requested the play-out cursor is moved to the newest
		queued packet and playback continues from there. */

		if (startDrain == true) {
			synchronized (packets) {
				if (false == packets.isEmpty()) {
					long timestamp = 0;
					long now = 0;
					timestamp = ((RtpPacket)packets.lastElement()).getTimestamp();		
					now = clock.getScaledTime();
					this.lastArrival = System.currentTimeMillis();
					// Offset is chosen so the newest queued packet plays after exactly delay ticks
					// from now.
					this.offset = (timestamp - delay) - now;
					maxSkew = NO_SKEW;
					resyncDeadline = this.lastArrival + RESYNC_INTERVAL_MS;
					mode = STATE_RUNNING;											
				}
			}
		}
	}
	
	
	public void pause() {
		mode = STATE_PAUSED;
	}
	
	public void stop() {
		try {
			synchronized (packets) {
				packets.removeAllElements();
			}
			running = false;
			// stop() may only be called once; the second call finds thread null. An interrupt
			// returns before thread is cleared.
			thread.join();
			thread = null;
		} catch (InterruptedException e) {
			return;
		}
	}
	
	
	public void run() {
		RtpPacket packet = null;
		long now = 0;
		long timestamp = 0;
		boolean timeout = false;
		Vector temp = new Vector();
		Enumeration enumvar = null;
		
		try {
			while (running) {
				Thread.sleep(sleepInterval);
				
				if (running == false) {
					return;
				}
				
				if (! (STATE_RUNNING == mode)) {
					continue;
				}
				
				synchronized (packets) {
					// Offset 0 means no timing reference yet, so nothing is released.
					if (offset==0) {
						continue;
					}
					
					now = System.currentTimeMillis();
					
					if ((now - lastArrival) > IDLE_TIMEOUT_MS) {
						timeout = true;
					}
					
					if (now >= resyncDeadline) {
						// Once per interval, if the largest skew seen stayed below delay, the
						// offset is pulled back by the difference so buffering returns to delay.
						if (maxSkew > NO_SKEW) {
							if (maxSkew < delay) {
								offset -= delay - maxSkew;
							}
						maxSkew = NO_SKEW;
						}
						//Update the timeout counter
						resyncDeadline = now + RESYNC_INTERVAL_MS;
					}
					
					now = clock.getScaledTime();
					timestamp = now + offset;
					
					while (false == packets.isEmpty()) {
						packet = (RtpPacket)packets.firstElement();
						if (packet.getTimestamp()> timestamp) {
							break;
						}
						packets.removeElementAt(0);
						// Due packets are collected under the lock but delivered outside it, so a
						// slow sink does not block enqueue.
						temp.addElement(packet);
					}
				}

				
				enumvar = temp.elements();
				
				while (enumvar.hasMoreElements()) {
					packet = (RtpPacket)enumvar.nextElement(); 
					sink.onPacket(packet.getPayloadType(), packet.isMarker(),ssrc, packet.getSequence(), packet.getTimestamp(), packet.getPayload());
				}
				temp.removeAllElements();
			
				
				// After an idle timeout the sink is told once and the thread ends.
				if (true == timeout) {
					sink.onTimeout(ssrc);
					running = false;
				}
								
			}
		} catch (InterruptedException e){
			return;
		}
		
	}
	
	
	/* Recalculates the buffering delay from the average jitter size. */
	public void onSample(Long ssrc, int avgJitterSize) {
		long prevDelay = this.delay;
		long delta = 0; 

		//Re-calculate the overall delay amount. 
		this.delay = (avgJitterSize * frameInterval) + initialDelay;

		/*The offset and the maximum skew move by the same amount as the delay
		so that the play-out cursor stays consistent with the new delay.*/
		delta = this.delay - prevDelay;
		offset -= delta;
		maxSkew += delta;
	}
	
	
	public long getDelay(){
		return this.delay;
	}
	
	
	/* Drops queued packets whose timestamp lies more than dropTime past the play-out
	 * cursor. If dropTime is 0 or less then discards ALL packets. */
	public void discardLate(long dropTime) {
		long ts = 0;
		long now = 0;
		int i = 0;
		RtpPacket packet = null;
		
		synchronized (packets) {
			
			if (dropTime > 0) {
				now = clock.getScaledTime();
				ts = now + offset;
				ts += dropTime;
				
				for (i = 0; i < packets.size(); i++) {
					packet = (RtpPacket)packets.elementAt(i);
					if (packet.getTimestamp() > ts) {
						break;
					}
				}
				
				// Everything from the first packet beyond the cutoff onward is truncated, relying
				// on the queue being in timestamp order.
				if (i < packets.size()) {
					packets.setSize(i);
				}
			} else {
				packets.removeAllElements();
			}
		}
	}
	
	
	//return -1 if seq1 comes after seq2, 1 if it comes before, 0 if equal;
	//differences above 32768 are treated as sequence number wrap-around
	private int compareSeq(int seq1, int seq2) {
		// Example: compareSeq(2, 65534) returns -1, because 2 follows 65534 after wrap.
		if (seq1 > seq2) {
			if (seq1 - seq2 > 32768) {
				//seq1 actually comes before seq2
				return 1;
			}
			return -1;
		}
		if (seq2 > seq1) {
			if (seq2 - seq1 > 32768) {
				//seq1 actually comes after seq2
				return -1;
			}
			return 1;
		}
		return 0;
	}
	
	public void enqueue(byte payloadType, boolean marker, int seqnum, long timestamp, byte[] payload) {
		RtpPacket newPacket = new RtpPacket(payloadType, marker, seqnum, timestamp, payload);
		RtpPacket refPacket = null;
		long skew = 0;
		long now = 0;
		int i = 0;
		
		synchronized (packets) {
			
			now = clock.getScaledTime();
			lastArrival = System.currentTimeMillis();
			
			if (STATE_RESET == mode) {
				mode = STATE_RUNNING;
				offset = 0;
			}
			 
			//offset will only ever be set to 0 when the stream is first started or when a
			//downstream stream has toggled out of the RESET mode (which clears the offset
			//value to 0).
			if (offset == 0) {
				offset = (timestamp - delay) - now;
				/*We set a deadline to recalculate the offset value. We try to always keep an
				amount of delay equal to delay value.*/
				resyncDeadline = lastArrival + RESYNC_INTERVAL_MS;
			} else {				
				/*The skew is the distance between the timestamp of the incoming packet
				and the current play-out position (now + offset).*/
				skew = timestamp - (now + offset);
				/*If the skew is above the delay or negative then the offset is corrected
				so that the skew equals the delay.*/						
				if (skew > delay ||
					skew < 0) {
					// Out-of-range skew shifts the offset so this packet sits exactly delay ahead
					// of the play-out position.
					offset += (skew - delay);
					skew = delay;
				} 
				
				/*I store the maximum amount of delay seen between now and the offset.
				It is used when the offset is re-synchronised.*/
				if (skew > maxSkew) {
					maxSkew = skew;
				}
						
			}
			
			//Insert packets in the right place. We usually assumes that sequence numbers
			//are always received in order.
			if (compareSeq(seqnum, this.lastSeq) == -1 ||
				packets.isEmpty()) {
				packets.addElement(newPacket);
				// lastSeq only advances on tail appends, so late packets never move it backwards.
				lastSeq = seqnum;
				
			} else {
				for (i = packets.size() - 1; i >= 0; i--) {
					refPacket = (RtpPacket)packets.elementAt(i);
					if (compareSeq(seqnum, refPacket.getSequence()) == -1) {
						break;
					}
				}
				packets.insertElementAt(newPacket, i + 1);
				
			}
		}
		return; 
	}
	
	
	public StreamQueue(int initDelay, int interval, int frameTime, ScaledClock playOutClock, Long ssrc, PacketSink sink) {
		sleepInterval = interval;
		frameInterval = frameTime;
		clock = playOutClock;
		// initDelay is in frames; delay and initialDelay are in the same units as frameTime.
		this.delay = initDelay * frameInterval; 
		this.initialDelay = delay;
		this.ssrc = ssrc;
		this.sink = sink;
		// The worker thread starts in the constructor, so the sink and clock must be usable
		// immediately.
		thread = new Thread(this);
		thread.setName("STGW - StreamQueue - Local_Thread");
		thread.start();		
	}

}
