/*
 * Per-frame state for H.263 capture, layered on CompressedFrame. The packetizer sets the frame
 * type before each capture, and the video device fills the frame. The packetizer then reads the
 * length, frame type, temporal reference and per-macroblock bit counts to split the frame into RTP
 * packets. The same instance is reused for every frame.
 */
package com.pelrara.sametime.streamedmedia.recorder;

public class H263FrameBuffer extends CompressedFrame
{
  private int Compressor_Instance_Number;
  private int[] Uncompressed_Data;
  private int Video_Bitrate = 32;
  private int Uncompressed_Frame_Size; 
  private int Frame_Type;
  private int Frame_Temporal_Reference;
  private int[] Macroblock_Bit_Count;
  private int Number_Of_Macroblocks;

  public static final int I_FRAME = 1;
  public static final int P_FRAME = 0;


  public H263FrameBuffer()
  {
    this.Compressor_Instance_Number = -1;
    this.Uncompressed_Data = null;
    // Allocated once and handed out by reference from getMacroblockBitCount, so every caller
    // shares this one array.
    this.Macroblock_Bit_Count = new int[2376];
  }

  public void setCompressorInstanceNumber( int compressorInstanceNumber )
  {
    this.Compressor_Instance_Number = compressorInstanceNumber;
  }

  public int getCompressorInstanceNumber()
  {
    return( this.Compressor_Instance_Number );
  }

  public int[] getUncompressedData()
  {
    return( this.Uncompressed_Data );
  }

  public void setUncompressedData( int[] uncompressedData )
  {
    this.Uncompressed_Data = uncompressedData;
  }

  public void setVideoBitrate( int videoBitrate )
  {
    this.Video_Bitrate  = videoBitrate;
  }

  public int getVideoBitrate()
  {
    return( this.Video_Bitrate );
  }

  public void setUncompressedFrameSize( int uncompressedFrameSize )
  {
    this.Uncompressed_Frame_Size = uncompressedFrameSize;
  }

  public void setFrameType( int frameType )
  {
    this.Frame_Type = frameType;
  }

  public int getFrameType()
  {
    return( this.Frame_Type );
  }

  public int getFrameTemporalReference()
  {
    return( this.Frame_Temporal_Reference );
  }

  public int[] getMacroblockBitCount()
  {
    return( this.Macroblock_Bit_Count );
  }

  public int getNumberOfMacroblocks()
  {
    return( this.Number_Of_Macroblocks );
  }
}
