/*
 * Callback that receives each packet released for play-out, plus a per-SSRC timeout notice.
 */
package com.pelrara.sametime.streamedmedia.player;

public interface PacketSink {
    
	abstract void onPacket(byte payloadType, boolean marker, Long ssrc, int seqnum, long timestamp, byte[] payload);
	abstract void onTimeout(Long ssrc);
}
