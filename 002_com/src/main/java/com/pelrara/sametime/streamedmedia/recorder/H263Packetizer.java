/*
 * Splits each compressed H.263 frame from a NativeVideoDevice into RTP packets, each made of a
 * 12-byte RTP header, a 4-byte mode header and a payload slice. The constructor sizes the frame
 * buffer by format index and wraps it in one reused RtpPacket. Each readPacket call captures a new
 * frame only after the previous one is fully sent, stamping it on a 90 kHz clock. It then emits
 * the next slice and updates the shared statistics.
 */
package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.streamedmedia.RtpStatistics;
import com.pelrara.sametime.streamedmedia.RtpPacket;

/**************************************************************************
* COMPONENT: H263Packetizer();
* DESCRIPTION: This module is responsible for creating RTP packets
*              containing the H263 compressed data.
**************************************************************************/
public class H263Packetizer
extends RtpPacketizer
{
  private static final int MODE_COUNT = 4;

  /**
   * Target payload bits per packet for formats 1 to 3; a packet stops growing once it reaches
   * this, so it may exceed it by up to one macroblock group.
   */
  private static final int MAX_PACKET_BITS = 6000;

  private H263FrameBuffer frameBuffer = null;
  private long packetCount;

  private NativeVideoDevice source = null;

  /**
   * Starting at 30 makes the first captured frame an I-frame.
   */
  private long intraCounter = 30;
  /**
   * Copied to bytes 12 to 15 of every packet; byte 2 is never changed and stays 0.
   */
  private byte[] modeHeader = new byte[]{ 0, 0, 0, 0 };

  private long baseTimeMillis;
  private long baseTimestamp;
  private int formatIndex;
  private int macroblocksPerGroup;

  /**
   * Bytes of the current frame already passed; it advances by whole bytes only, so a partly used
   * last byte is sent again as the next packet's first byte.
   */
  private int dataOffset;
  private int macroblockIndex;
  private int trailingBits;
  /**
   * Bytes of the current frame not yet sent; zero or less makes readPacket capture a new frame.
   */
  private int remainingBytes;
  private VideoDeviceInfo device = null;
  private static Diagnostic logger = Diagnostic.getDiagnostic( "STH263Packetizer" );
  private short reservedShort;

  static
  {
    logger.setEnabledIfUnfiltered( true );
  }

/**************************************************************************
* COMPONENT: H263Packetizer::H263Packetizer();
* DESCRIPTION: This module is responsible for creating RTP packets
*              containing the H263 compressed data.
**************************************************************************/
  public H263Packetizer(
    H263FrameBuffer frameBuffer,
    NativeVideoDevice source,
    VideoDeviceInfo device,
    int formatIndex,
    int ssrc )
  {
    this.frameBuffer = frameBuffer;
    this.source = source;
    this.device = device;
    // The device's data starts after 16 bytes, which is the room readPacket fills with the RTP and
    // mode headers in the same array.
    this.frameBuffer.setOffset( RTP_HEADER_SIZE + 4 );
    this.frameBuffer.setFormat( 1 );
    this.frameBuffer.setTimeStamp( 0 );
    this.remainingBytes = 0;

    this.formatIndex = formatIndex;

    // the format selects the macroblocks per group and the buffer size
    switch( formatIndex )
    {
      case( 1 ):
      {
        this.macroblocksPerGroup = 8;
        byte[] compressedData = new byte[ 49152 ]; 
        this.frameBuffer.setCompressedData( compressedData );
        break;
      }
      case( 2 ):
      {
        this.macroblocksPerGroup = 11;
        byte[] compressedData = new byte[ 101376 ];
        this.frameBuffer.setCompressedData( compressedData );
        break;
      }
      case( 3 ):
      {
        this.macroblocksPerGroup = 22;
        byte[] compressedData = new byte[ 405504 ];
        this.frameBuffer.setCompressedData( compressedData );
        break;
      }
      case( 4 ):
      {
        this.macroblocksPerGroup = 48;
        byte[] compressedData = new byte[ 442368 ];
        this.frameBuffer.setCompressedData( compressedData );
        break;
      }
    }

    // The packet shares the frame buffer's array, so a frame's first slice needs no copy.
    this.packet = new RtpPacket(
      this.frameBuffer.getCompressedData() );

    // 34 is the static RTP payload type for H.263.
    this.packet.setPayloadType( 34 );
    this.packet.setHeaderFlags( 16 );
    this.packet.setPayloadLength( 0 );
    this.packet.setMarker( 0 );
    // Random starting sequence number and timestamp, as RTP recommends.
    this.packet.setSequence(
      ( int )( Math.random() * ( TWO_TO_16 - 1 ) ) );
    this.packet.setSsrc( ssrc );
    this.baseTimestamp =
      ( long )( Math.random() * ( TWO_TO_32 - 1 ) );
    this.packet.setTimestamp( this.baseTimestamp );
    // force timestamp update immediately

    this.baseTimeMillis = System.currentTimeMillis();
    // Starting at -1, the first frame brings it to 0, so readPacket re-anchors the time base on
    // that frame's first packet.
    this.packetCount = -1;

    this.stats = new RtpStatistics();
    this.stats.setReportCount( 0 );
    this.stats.setSentOctets( 0 );
    this.stats.setSentPackets( 0 );
    this.stats.setSsrc( this.packet.getSsrc() );
  }


/**************************************************************************
* COMPONENT: H263Packetizer::reset();
* DESCRIPTION: force an intra frame
**************************************************************************/
  public void reset()
  {
    // Traced with readPacket, two more P-frames follow (counter 29, then 30) and the third capture
    // is an I-frame.
    this.intraCounter = 28;
  }


/**************************************************************************
* COMPONENT: H263Packetizer::getStatistics();
* DESCRIPTION: This module creates the RTP statistics packet.
**************************************************************************/
  public RtpStatistics getStatistics()
  {
    long currentTimeMillis = System.currentTimeMillis();
    this.stats.setNtpTime( currentTimeMillis );
    this.stats.encodeWithoutExtension();
    return( this.stats );
  }

/**************************************************************************
* COMPONENT: H263Packetizer::getFinalStatistics();
* DESCRIPTION: This function is responsible for setting the end time
*              of statistics packet.
**************************************************************************/
  public RtpStatistics getFinalStatistics()
  {
    long currentTimeMillis = System.currentTimeMillis();
    this.stats.setNtpTime( currentTimeMillis );
    this.stats.encodeWithExtension();
    return( this.stats );
  }


/**************************************************************************
* COMPONENT: H263Packetizer::getTimedStatistics();
* DESCRIPTION: This module creates the RTP statistics packet.
**************************************************************************/
  public RtpStatistics getTimedStatistics()
  {
    long currentTimeMillis = System.currentTimeMillis();
    this.stats.setNtpTime( currentTimeMillis );
    // Elapsed milliseconds on the 90 kHz clock, not rounded to frame steps as in readPacket: 500
    // ms after the base gives baseTimestamp + 45000.
    double realTicks =
      ( currentTimeMillis - this.baseTimeMillis ) * 90;
    long timestamp =
      ( long )( this.baseTimestamp + realTicks );

    this.stats.setRtpTimestamp( timestamp );
    return( this.stats );
  }


/**************************************************************************
* COMPONENT: H263Packetizer::readPacket();
* DESCRIPTION: This module retrieves video packets from video device.
**************************************************************************/
  public RtpPacket readPacket(
    boolean   blocking )
    throws StreamedMediaException
  {
    return( readPacket() );
  }


/**************************************************************************
* COMPONENT: H263Packetizer::readPacket();
* DESCRIPTION: This module retrieves video packets from video device.
**************************************************************************/
  public RtpPacket readPacket()
    throws StreamedMediaException
  {
    if( this.remainingBytes <= 0 )
    {
      // get the next unit of data from the capturing device

      if( this.intraCounter >= 30 )
      {
        this.frameBuffer.setFrameType(
          H263FrameBuffer.I_FRAME );
        this.intraCounter = 0;
      }
      else
      {
        this.frameBuffer.setFrameType(
          H263FrameBuffer.P_FRAME );
        this.intraCounter += 1;
      }

      this.source.getNextBuffer( this.device, this.frameBuffer );

      this.remainingBytes = this.frameBuffer.getLength();

      // An empty capture yields a zero-length packet and the next call captures again;
      // intraCounter has advanced but packetCount has not.
      if( this.frameBuffer.getLength() == 0 )
      {
        logger.trace( "getNextRTPPacket: 0 length H263 buffer received." );
        this.packet.setLength( 0 );
        return( this.packet );
      }

      this.packetCount += 1;

      // calculate the next timestamp from the elapsed time,
      // rounded to a whole number of frame intervals

      long real_ticks =
          (( System.currentTimeMillis()
        - this.baseTimeMillis ) * 90 );
      double ticks = this.baseTimestamp + real_ticks;
      ticks -= this.baseTimestamp;
      ticks /= 3003.0;
      ticks += 0.5;

      // Adding then subtracting baseTimestamp leaves the elapsed ticks, rounded to the nearest
      // multiple of 3003 (about 33.4 ms): 100 ms gives 9000 ticks, 9000/3003 + 0.5 = 3.497,
      // truncated to 3, so the timestamp is baseTimestamp + 9009.
      long timeStamp = ( long ) ticks;
      timeStamp *= 3003;
      timeStamp += this.baseTimestamp;

      this.packet.setTimestamp( timeStamp );

      // Past the 32-bit range, the timestamp and the time base restart from 0.
      if( timeStamp >= TWO_TO_32 )
      {
        logger.trace( "timestamp >= TWO_TO_32" );
        this.packet.setTimestamp( 0 );
        this.baseTimeMillis = System.currentTimeMillis();
        this.baseTimestamp = 0;
        this.packetCount = 1;
      }

      this.trailingBits = 0;
      this.macroblockIndex = 0;
      this.dataOffset = 0;

      switch( this.formatIndex )
      {
        case( 1 ):
        {
          modeHeader[ 1 ] = ( byte )0x20;
          break;
        }
        case( 2 ):
        {
          modeHeader[ 1 ] = ( byte )0x40;
          break;
        }
        case( 3 ):
        {
          modeHeader[ 1 ] = ( byte )0x60;
          break;
        }
        case( 4 ):
        {
          modeHeader[ 1 ] = ( byte )0xE0;
          break;
        }
        default:
        {
          break;
        }
      }

      if( this.frameBuffer.getFrameType()
        == H263FrameBuffer.P_FRAME )
      {
        modeHeader[ 1 ] |= 0x10; // the I bit
      }

      modeHeader[ 3 ] = ( byte )(
        this.frameBuffer.getFrameTemporalReference() );
    }

    int payloadLength = 0;
    int bitCount = 0;

    // Format 4 is cut into byte-aligned slices of at most 900 bytes with no bit counts: a
    // 2000-byte frame goes out as 900, 900 and 200 bytes, each after a 10 ms sleep.
    if( this.formatIndex == 4 )
    {
      this.modeHeader[ 0 ] = ( byte )0x00;
      if( this.remainingBytes > 900 )
      {
        payloadLength = 900;
        bitCount = 900;
      }
      else
      {
        payloadLength = this.remainingBytes;
        bitCount = payloadLength;
      }

      // brief pause between packets of this format
      try
      {
        Thread.sleep(10);
      }
      catch( InterruptedException ioe )
      {
        logger.info("run(): Exception: "+ioe);
      }
    }
    else
    {
      // determine the number of bits to be placed into this packet

      long packetBits = 0;
      int index = this.macroblockIndex;
      int maxIndex = this.frameBuffer.getNumberOfMacroblocks();
      int[] bits = this.frameBuffer.getMacroblockBitCount();

      // Adds whole macroblock groups until the total reaches MAX_PACKET_BITS or the frame ends:
      // groups of 2500 bits give 2500, 5000, then 7500 and stop.
      while(( packetBits < MAX_PACKET_BITS )&&( index < maxIndex ))
      {
        int groupBits = 0;
        index = this.macroblockIndex;

        for( int i = 0; i < this.macroblocksPerGroup; ++i )
        {
          groupBits += bits[ index++ ];
        }
        packetBits += groupBits;
        this.macroblockIndex += this.macroblocksPerGroup;
      }

      // calculate the trailing bits and payload length to send to RTP

      int leadingBits = ( ( 8 - trailingBits ) & 0x07 );
      long totalBits = packetBits + leadingBits;

      // From 6100 bits and no leading bits: 762 whole bytes, 4 trailing bits and a 763-byte
      // payload, while dataOffset advances 762, so the next packet starts with 4 leading bits.
      payloadLength = ( int )( totalBits / 8 );
      bitCount = payloadLength;
      trailingBits = ( ( 8 - ( int )( totalBits % 8 ) ) & 0x07  );

      // Byte 0 carries the leading count in bits 3 to 5 and the trailing count in bits 0 to 2.
      this.modeHeader[ 0 ] = ( byte ) ( leadingBits << 3 );
      this.modeHeader[ 0 ] |= ( byte )trailingBits;

      if( ( totalBits % 8 ) != 0 )
      {
        // the total number of bits are not byte-aligned

        ++payloadLength;
      }
    }

    packet.setPayloadLength( payloadLength );

    // Later slices are moved down over already-sent data so they follow the headers;
    // System.arraycopy handles the overlap within one array, and the next call overwrites the
    // packet returned now.
    if( this.dataOffset != 0 )
    {
      byte[] compressedData = this.frameBuffer.getCompressedData();

      System.arraycopy(
        compressedData, this.dataOffset + RTP_HEADER_SIZE + 4,
        compressedData, packet.getPayloadOffset(), payloadLength );
    }

    this.dataOffset += bitCount;

    packet.setLength(
      payloadLength + RTP_HEADER_SIZE + 4 );

    this.remainingBytes -= payloadLength;

    // The marker is set on the packet that completes the frame.
    if( this.remainingBytes <= 0 )
    {
      this.packet.setMarker( 1 );
    }
    else
    {
      this.packet.setMarker( 0 );
    }

    this.packet.nextSequence();

    if( this.packet.getSequence() >= TWO_TO_16 )
    {
      this.packet.setSequence( 0 );
    }

    this.stats.incrementSentPackets();
    this.stats.setSentOctets( this.stats.getSentOctets() + payloadLength );

    // Re-anchors the time base to this packet's timestamp: packetCount is 0 on the first frame, is
    // then reset to 1, and reaches 60 again after 59 more frames.
    if( ( this.packetCount % 60 ) == 0 )
    {
      this.baseTimeMillis = System.currentTimeMillis();
      this.baseTimestamp = this.packet.getTimestamp();
      this.packetCount = 1;
    }

    this.packet.writeHeader();

    byte[] header = this.packet.getBuffer();
    header[ 12 ] = this.modeHeader[ 0 ];
    header[ 13 ] = this.modeHeader[ 1 ];
    header[ 14 ] = this.modeHeader[ 2 ];
    header[ 15 ] = this.modeHeader[ 3 ];

    return( this.packet );
  }
}
