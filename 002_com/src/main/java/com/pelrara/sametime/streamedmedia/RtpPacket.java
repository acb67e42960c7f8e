/*
 * Holds RTP header fields beside a byte buffer. To build a packet, the one-argument constructor
 * wraps a buffer, the setters fill the fields and writeHeader packs the fixed 12-byte header at
 * its start, with payload after getPayloadOffset. The two-argument constructor instead parses
 * marker, payload type, sequence, timestamp and SSRC from a buffer whose first byte is 0x80.
 */
package com.pelrara.sametime.streamedmedia;

public class RtpPacket 
{
  /**
   * Null until the one-argument constructor or setBuffer sets it; writeHeader needs at least
   * HEADER_LENGTH bytes here.
   */
  private byte[] buffer = null;
  
  public static final int HEADER_LENGTH = 12;
  
  private int marker = 0;
  private int payloadType = 0;
  private int sequence = 0;
  private long timestamp = 0;
  private int ssrc = 0;
  private int csrcCount = 0;
  private int extension = 0;
  private int padding = 0;
  private int length = 0;
  private int payloadLength = 0;
  private int payloadOffset = HEADER_LENGTH;
  private int version = 2;
  
  public void writeHeader()
  {
    int index = 0;
    // Byte 0 is always 0x80, so padding, extension and CSRC count never reach the buffer.
    buffer[index++] = (byte)0x80;
    if(0!=marker)
    {
      // Marker is the top bit of byte 1 and payloadType is ORed below it, so the type must stay
      // within 0 to 127; marker 1 with type 34 gives 0xA2.
      buffer[index] = (byte)0x80;
    }
    else
    {
      buffer[index] = (byte)0x00;
    } 
    buffer[index] |= (byte)payloadType;
    index++;
    // Only the low 16 bits of sequence are written: 65536 goes out as 0x00 0x00.
    buffer[index++] = (byte)(((sequence) >>> 8)); 
    buffer[index++] = (byte)((sequence) & 0xFF);     
    // Written as 32 bits big-endian; bits above 31 in the long are dropped.
    buffer[index++] = (byte)(((timestamp) >>> 24)); 
    buffer[index++] = (byte)(((timestamp) >>> 16)& 0xFF); 
    buffer[index++] = (byte)(((timestamp) >>> 8)& 0xFF); 
    buffer[index++] = (byte)((timestamp) & 0xFF); 
    buffer[index++] = (byte)(((ssrc) >>> 24));
    buffer[index++] = (byte)(((ssrc) >>> 16) & 0xFF);
    buffer[index++] = (byte)(((ssrc) >>> 8) & 0xFF);
    buffer[index++] = (byte)((ssrc) & 0xFF); 
  }
  
  public byte[] getBuffer()
  {
    return buffer;
  }
  public void setBuffer(byte[] buffer)
  {
    this.buffer = buffer;
  }
  public int getPadding()
  {
    return padding;
  }
  public void setPadding(int padding)
  {
    this.padding = padding;
  }
  public int getExtension()
  {
    return extension;
  }
  public void setExtension(int extension)
  {
    this.extension = extension;
  }
  public int getCsrcCount()
  {
    return csrcCount;
  }
  public void setCsrcCount(int csrcCount)
  {
    this.csrcCount = csrcCount;
  }
  public int getSsrc()
  {
    return ssrc;
  }
  
  public void setSsrc(int ssrc)
  {
    this.ssrc = ssrc;
  }
  
  public long getTimestamp()
  {
    return timestamp;
  }
  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }
 
  public void nextSequence()
  {
    // The field never wraps, so getSequence can pass 65535 while the written value wraps to 0.
    sequence++;
  }
  
  public int getSequence()
  {
    return sequence;
  }
  public void setSequence(int sequence)
  {
    this.sequence = sequence;
  }
  public int getPayloadType()
  {
    return payloadType;
  }
  public void setPayloadType(int payloadType)
  {
    this.payloadType = payloadType;
  }
  public int getMarker()
  {
    return marker;
  }
  public void setMarker(int marker)
  {
    this.marker = marker;
  }

  /**
   * Length of the whole packet (header and payload) in the buffer; the recorders set it once a
   * packet is built and the senders send that many bytes.
   */
  public int getLength()
  {
    return length;
  }
  public void setLength(int length)
  {
    this.length = length;
  }
  public int getPayloadLength()
  {
    return payloadLength;
  }
  public void setPayloadLength(int payloadLength)
  {
    this.payloadLength = payloadLength;
  }
  /**
   * Sets the length of the headers before the payload: HEADER_LENGTH, or more when a payload
   * header follows the RTP header (16 for H.263).
   */
  public void setHeaderFlags(int headerLength)
  {
    this.payloadOffset = headerLength;
  }
  public int getPayloadOffset()
  {
    return payloadOffset;
  }
  /**
   * Kept for the recorders that set it; writeHeader always writes version 2.
   */
  public void setVersion(int version)
  {
    this.version = version;
  }
  
  public RtpPacket( byte[] buffer, int length )
  {
    marker = 0;
    payloadType = 0;
    sequence = 0;
    timestamp = 0;
    ssrc = 0;
    csrcCount = 0;
    extension = 0;
    padding = 0;
    
    byte b = buffer[ 0 ];
    
    int index = 1;
    
    // Any other first byte, such as one with padding, extension or CSRC bits set, leaves every
    // field at zero.
    if ( b == (byte)0x80 )
    {
      // The second byte is the marker and payload type.
        b = buffer[ index ];
      if ( (b & 0x80) != 0 )
      {
        marker = 1;
      }
      else
      {
        marker  = 0;
      }
      // Get the payload type
      int temp = 0x7F;
      payloadType = buffer[ index++ ] & temp;
      
      // Get the sequence number
      sequence = (buffer[ index++ ] & 0xFF) << 8;
      
      sequence |= buffer[ index++ ] & 0xFF;
      
      // Get the timestamp
      temp = 0xFF000000;      
      // Bytes are signed and shifting sign-extends them, so each mask drops the extra bits; the
      // top byte also goes through 0xFFFFFFFFL so 0x80 gives 2147483648, not a negative long.
      timestamp = ((buffer[ index++ ] << 24) & temp) & 0xFFFFFFFFL;
      temp = 0x00FF0000;
      timestamp |= ( buffer[ index++ ] << 16 ) & temp;
      temp = 0x0000FF00;
      timestamp |= ( buffer[ index++ ] << 8 ) & temp;
      temp = 0x000000FF;
      timestamp |= ( buffer[ index++ ]) & temp;
          
      // Get the SSRC
      temp = 0xFF000000;
      // SSRC stays an int, so a first SSRC byte of 0x80 or more gives a negative ssrc.
      ssrc = ( buffer[ index++ ] << 24 ) & temp;
      temp = 0x00FF0000;
      ssrc |= ( buffer[ index++ ] << 16 ) & temp;
      temp = 0x0000FF00;
      ssrc |= ( buffer[ index++ ] << 8 ) & temp;
      temp = 0x000000FF;
      ssrc |= ( buffer[ index++ ] ) & temp;     
    }

  }
  public RtpPacket( byte[] buffer )
  {
    marker = 0;
    payloadType = 0;
    sequence = 0;
    timestamp = 0;
    ssrc = 0;
    csrcCount = 0;
    extension = 0;
    padding = 0;
    // Keeps the caller's array itself, so writeHeader writes into that array.
    this.buffer = buffer;
  }
}
