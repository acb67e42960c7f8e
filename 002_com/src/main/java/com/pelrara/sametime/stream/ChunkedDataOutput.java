/*
 * Buffers output in memory and supports nested chunks, each prefixed by a four-byte field that is
 * later patched with the buffer position where the chunk ended.
 */
package com.pelrara.sametime.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

public class ChunkedDataOutput extends DataOutputStream
{
  
  private PatchableByteArrayOutputStream buffer = null;

  public byte[] toByteArray()
  {
    return buffer.toByteArray();  
  }
  
  public void writeByteArray(byte[] value) throws IOException
  {
    if(null != value)
    {
      writeInt(value.length);
      write(value, 0, value.length);
    }
    else
      writeInt(0);
  }
  
  public int getCount()
  {
    return buffer.getCount(); 
  }
  
  private Stack chunkStack = new Stack();
  
  public void endChunk() throws IOException
  {
    if(0 == chunkStack.size())
      throw new IOException("Chunk not started");
  
    Integer where = (Integer)chunkStack.pop();
  
    // The placeholder receives the absolute end position of the chunk
    int length = buffer.getCount();
  
    // At a count of 10 the placeholder fills bytes 10 to 13. Six more bytes make the count 20, so
    // 20 is written at offset 10, the value ChunkedDataInput.startChunk reads.
    buffer.patchInt(where.intValue(), length);
  }
  
  public void startChunk() throws IOException
  {
    chunkStack.push(new Integer(buffer.getCount()));
  
    writeInt(0);
  }
  
  public ChunkedDataOutput()
  {
    super(new PatchableByteArrayOutputStream());
    
    buffer = (PatchableByteArrayOutputStream)out;
  }
}
