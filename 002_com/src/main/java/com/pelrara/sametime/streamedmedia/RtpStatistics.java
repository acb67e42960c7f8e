/*
 * Holds sender statistics for one RTP source and converts them to and from a report packet. The
 * no-argument constructor allocates a write buffer. The setters fill the fields, then either
 * encode method writes the packet into that buffer and sets length, so getBuffer and getLength are
 * meaningful only after an encode. The other constructor parses received bytes into the same
 * fields.
 */
package com.pelrara.sametime.streamedmedia;

public class RtpStatistics {

private int ssrc = 0;
private long ntpTime = 0;
private long rtpTimestamp = 0;
private long sentPackets = 0L;
private long sentOctets = 0L;
private int reportCount = 0;
private int[] reportBlocks;
private int length = 0;
private byte[] buffer = null;

/**
 * Reads four bytes big-endian, masking each with 0xff so a negative byte does not sign-extend over
 * the higher bits; four bytes must remain from offset.
 */
private int readInt( byte[] buffer, int offset ) {
	int number = 0;
	number = ( ( buffer[offset++] & 0xff ) << 24 ) | ( ( buffer[offset++] & 0xff ) << 16 ) | ( ( buffer[offset++] & 0xff ) << 8 ) | ( buffer[offset++] & 0xff );
	return number;
}
/**
 * Writes only the low 32 bits of number, big-endian, and returns the offset just past them so
 * calls can chain.
 */
private int writeInt( long number, byte buffer[], int offset ) {
	buffer[offset++] = (byte)( number >>> 24 );
	buffer[offset++] = (byte)( ( number >>> 16 ) & 0xff );
	buffer[offset++] = (byte)( ( number >>> 8 ) & 0xff );
	buffer[offset++] = (byte)( number & 0xff );
	return offset;
}
private int writeShort( long number, byte buffer[], int offset ) {
	buffer[offset++] = (byte)( ( number >>> 8 ) & 0xff );
	buffer[offset++] = (byte)( number & 0xff );
	return offset;
}
private void encode( boolean sendFecc ) {
	int offset = 0;
	long seconds = 0L;
	long fraction = 0L;

	buffer[offset++] = (byte)( 0x80 | reportCount );
	buffer[offset++] =  (byte)200;
	offset += 2;	// Skip over the length field until the end
	offset = writeInt( ssrc, buffer, offset);
	// ntpTime is in milliseconds, e.g. 1500 gives seconds 1 and fraction 500 * 2^32 / 1000 = 2147483648.
	seconds = ntpTime / 1000;
	// milliseconds scaled to a 32-bit NTP fraction (about 2^32 / 1000)
	fraction = ( ( ntpTime - seconds * 1000 ) << 32 ) / 1000;
	offset = writeInt( seconds, buffer, offset );
	offset = writeInt( fraction, buffer, offset );
	offset = writeInt( rtpTimestamp, buffer, offset );
	offset = writeInt( sentPackets, buffer, offset );
	offset = writeInt( sentOctets, buffer, offset );
	if ( reportBlocks != null ) {
		for ( int i = 0; i < reportBlocks.length; i++ ) {
			offset = writeInt( reportBlocks[i], buffer, offset );
		}
	}
	// The length is stored in 32-bit words minus one, back in the two skipped bytes; with no
	// report blocks offset is 28, which gives 6.
	writeShort( ( offset / 4 ) - 1, buffer, 2 );
	// The optional trailer is a second 8-byte packet (type byte 203, length 1, same ssrc), so
	// length grows from 28 to 36 and the first length field does not count it.
	if ( sendFecc ) {
		buffer[offset++] = (byte)( 0x80 | 1 );
		buffer[offset++] = (byte)203;
		offset = writeShort( 1L, buffer, offset );
		offset = writeInt( ssrc, buffer, offset );
	}
	length = offset;
}
public void encodeWithExtension() {
	encode( true );
}
public void encodeWithoutExtension() {
	encode( false );
}

public int[] getReportBlocks() {
	return reportBlocks;
}
public void setReportBlocks( int[] reportBlocks ) {
	this.reportBlocks = reportBlocks;
}

public byte[] getBuffer() {
	return buffer;
}
public void setBuffer( byte[] buffer) {
	this.buffer = buffer;
}

public int getLength() {
	return length;
}

public long getSentOctets() {
	return sentOctets;
}
public void setSentOctets( long sentOctets ) {
	this.sentOctets = sentOctets;
}

public void incrementSentPackets() {
	sentPackets++;
}
public long getSentPackets() {
	return sentPackets;
}
public void setSentPackets( long sentPackets ) {
	this.sentPackets = sentPackets;
}

public long getRtpTimestamp() {
	return rtpTimestamp;
}
public void setRtpTimestamp( long rtpTimestamp ) {
	this.rtpTimestamp = rtpTimestamp;
}

public long getNtpTime() {
	return ntpTime;
}
public void setNtpTime( long ntpTime ) {
	this.ntpTime = ntpTime;
}

public int getSsrc() {
	return ssrc;
}
public void setSsrc( int ssrc ) {
	this.ssrc = ssrc;
}

public int getReportCount() {
	return reportCount;
}
public void setReportCount( int reportCount ) {
	this.reportCount = reportCount;
}

/**
 * Parses up to the smaller of length and the array size; fewer than 28 usable bytes leave every
 * field at its default and buffer null, so call setBuffer before encoding.
 */
public RtpStatistics( byte[] buffer, int length ) {

	int offset = 0;
	int rtcpLength = 0;
	int available = Math.min( length, buffer.length );
	if ( available < 28 ) {
		return;
	}
	reportCount = buffer[offset++] & 0x7f;
	offset++;	// skip over rtcp type
	rtcpLength = ( buffer[offset++] << 8 ) | buffer[offset++];
	ssrc = readInt( buffer, offset );
	offset += 4;
	// ntpTime is not read here, so it stays 0 after parsing.
	offset += 8;	// skip over ntp timestamp
	rtpTimestamp = readInt( buffer, offset );
	offset += 4;
	sentPackets = readInt( buffer, offset );
	offset += 4;
	sentOctets = readInt( buffer, offset );
	offset += 4;
	// Skips 24 bytes per counted report, then stores each whole 4-byte word that is left in
	// reportBlocks; a trailing partial word is dropped. For example, 60 usable bytes with
	// reportCount 1 give offset 52 and two blocks.
	offset = offset + ( 6 * 4 ) * reportCount;
	if ( offset < available ) {
		// build a blocks buffer
		int remainingLength = available - offset;
		int blockCount = remainingLength / 4;
		reportBlocks = new int[ blockCount ];
		for ( int i = 0; i < blockCount; i++ ) {
			reportBlocks[i] = readInt( buffer, offset );
			offset += 4;
		}
	}
}

/**
 * Writing side: allocates the buffer that encode fills.
 */
public RtpStatistics() {

	buffer = new byte[ 120000 ];	

}

}
