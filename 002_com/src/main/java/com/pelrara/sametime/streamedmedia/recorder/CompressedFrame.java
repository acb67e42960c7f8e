/*
 * Holds one compressed frame: a byte array plus timestamp, offset, length and format values, each
 * reached through a plain getter and setter with no validation. setCompressedData keeps the array
 * reference it is given rather than a copy, so the caller and this object share the same bytes.
 */
package com.pelrara.sametime.streamedmedia.recorder;

public class CompressedFrame 
{          
          /**
           * Stays null until setCompressedData is called; getCompressedData hands back this same
           * reference.
           */
          private byte[] Compressed_Data = null;
         
          private long Time_Stamp;
          /**
           * Nothing here checks Offset plus Length against the size of Compressed_Data, so callers
           * keep that range valid themselves.
           */
          private int Offset;
          private int Length;
          private int Format;



          public long getTimeStamp()
          { return(Time_Stamp);
          }
       
          public void setTimeStamp(long Time_Stamp)
          {  this.Time_Stamp=Time_Stamp;            
          }          
          
          public int getOffset()
          {return Offset;
          }
          
          public void setOffset(int Offset)
          {this.Offset=Offset;
          }          
          
          public int getLength()
          {return Length;
          }

          public void setLength(int Length)
          {this.Length=Length;
          }          
          
          public int getFormat()
          {return Format;
          }
          
          public void setFormat(int Format)
          {this.Format=Format;
          }          
   
          public byte[] getCompressedData()
          { return (this.Compressed_Data);
          }
          
          public void setCompressedData(byte [] Compressed_Data)
          { this.Compressed_Data=Compressed_Data;
          }
   
} // ======================== end of class ========================
