/*
 * Parses raw RTP packets for one SSRC and forwards each accepted one to a StreamRenderer, passing
 * the payload offset and length. parsePacket drops short or duplicate packets and extends the
 * 32-bit timestamp so it keeps rising across wrap-around. reset, setPaused and stop pass control
 * straight to the renderer.
 */
package com.pelrara.sametime.streamedmedia.player;

public class StreamParser{

	private Long ssrc = null;
	private StreamRenderer handler = null;
	private int recentSeqs[] = new int[128];
	
	
	private boolean firstPacket = true;
	/* The 32-bit RTP timestamp is extended to 64 bits: while timestamps are
	        near the 32-bit boundary "wrapped" is set, and once they have passed
	        it the extension is added to timestampOffset. */
	private long timestampOffset = 0;
	private boolean wrapped = false ;
	 
	  
	public void reset() {
    	int i = 0;
		this.handler.flushStreams();
    	firstPacket = true;
		timestampOffset = 0;
		wrapped = false;
    	for (i = 0; i <recentSeqs.length; i++) {
			recentSeqs[i] = 0;
		}
	}
	
	
	public void setPaused(boolean paused) {
		this.handler.setStreamsPaused(paused);;
	}

	public void stop() {
		this.handler.stopStreams();
	}
	
	
	public synchronized void parsePacket(byte[] msg, int len) {
		int i = 0;
		int hdrlen = 0;
		long extts = 0;
		int seq = 0;
		long timestamp = 0;
		int index = 0;
		byte type = 0;
		boolean marker = false;
		
		if (msg == null || len < 12 || len > msg.length) {
			System.out.println("StreamParser: invalid RTP length");
			return;
		}
		
		seq = ((msg[2] & 0xff) << 8) | (msg[3] & 0xff);
		// Example: seq 300 lands in slot 44. It is dropped as a duplicate only while that slot
		// still holds 300, which seq 428 would overwrite.
		index = seq % recentSeqs.length;
		
		
		if (recentSeqs[index] == seq) {
			System.out.println(
				new StringBuffer("StreamParser: ignoring duplicate packet").
				append(" - index:").append(index).
				append(" rtpseq#:").append(seq).toString());
			return;
		}
		
		i = msg[0];
		// The header is 12 bytes plus 4 per CSRC; with the extension bit set, a 4-byte extension
		// header and its length in 32-bit words follow. Example: byte 0 of 0x92 with extension
		// length 3 gives 12+8+4+12 = 36.
		hdrlen = (i & 0xf) * 4;
		hdrlen += 12;
		
		if ((i & 0x10) == 0x10) {
			if (hdrlen + 4 > len) {
				System.out.println("StreamParser: invalid RTP header length");
				return;
			}
			hdrlen += 4 + ((((msg[hdrlen + 2] & 0xff) << 8) | (msg[hdrlen + 3] & 0xff)) * 4);
		}
		if (hdrlen > len) {
			System.out.println("StreamParser: invalid RTP header length");
			return;
		}
		recentSeqs[index] = seq;
		type = (byte) (msg[1] & 0x7f);
		
	    //Additional mask to prevent sign-expansion on bit 31
		timestamp = (msg[4] & 0xffL) <<24;
		timestamp |=(msg[5] & 0xffL) <<16;
		timestamp |=(msg[6] & 0xffL) <<8;
		timestamp |=(msg[7] & 0xffL);
		
		marker = (msg[1] & 0x80) == 0x80;
		
		if (firstPacket) {
			wrapped = timestamp < 0x10000000L || timestamp > 0xF0000000L;
			firstPacket = false;
		}
		// While wrapped, timestamps below 0x10000000 are lifted by 2^32 without touching the
		// offset, so late packets from before the boundary keep their values. The first timestamp
		// between 0x10000000 and 0x20000000 moves the 2^32 into timestampOffset.
		if (!wrapped) {
			if (timestamp > 0xF0000000L) {
				wrapped = true;
			}
		} else if (timestamp < 0x20000000L) {
			if (timestamp < 0x10000000L) {
				timestamp += 0x100000000L;
			} else {
				timestampOffset += 0x100000000L;
				wrapped = false;
			}
		}
		
		extts = timestamp + timestampOffset;
		handler.receiveData(type, marker, this.ssrc, seq, extts, msg, hdrlen, len - hdrlen);	 
	}	
	
	
   public StreamParser(Long ssrc, StreamRenderer handler) {
	   this.ssrc = ssrc;
	   this.handler = handler;
	}
	
	
	
	/**
	 * Requires the top two bits of byte 0 to be version 2, then reads bytes 8-11 as an unsigned
	 * SSRC.
	 */
	public static Long parseSsrc(byte[] msg, int len) throws RtpHeaderException {
		long timestamp = 0;
		int i = 0;
		
		if (len < 12) {
			System.out.println("StreamParser: invalid RTP length");
			throw new RtpHeaderException("invalid RTP header length");
		}
		
		i = (msg[0] >> 6) & 3;
		
		if (i != 2) {
			System.out.println("StreamParser: invalid RTP version");
			throw new RtpHeaderException("invalid RTP version");
		}
		timestamp = (msg[8] & 0xffL) <<24;
		timestamp |=(msg[9] & 0xffL) <<16;
		timestamp |=(msg[10] & 0xffL) <<8;
		timestamp |=(msg[11] & 0xffL);
		return(new Long(timestamp));
	}
	
}
