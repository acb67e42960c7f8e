/*
 * Reads primitive values from a wrapped stream while enforcing the nested chunk limits that
 * ChunkedDataOutput writes. startChunk reads a chunk's end offset and pushes it, every read first
 * passes checkBoundary against the innermost limit, and endChunk pops the limit and skips up to
 * it. Positions count from where the stream stood at construction, derived from available().
 */
package com.pelrara.sametime.stream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class ChunkedDataInput implements DataInput
{
 
  private DataInputStream input = null;

  /**
   * Expects a four-byte length followed by that many bytes, the layout
   * ChunkedDataOutput.writeByteArray produces, so a zero length yields an empty array.
   */
  public byte[] readByteArray() throws IOException
  {
    byte[] result;
    
    int length = readInt();
    result     = new byte[length];
    readFully(result);
    
    return result;
  }
  
  public int read(byte b[], int off, int len) throws IOException
  {
    checkBoundary(len);
    
    return input.read(b, off, len); 
  }

  public String readLine()
  {
    System.out.println("readLine not supported");
    return null;
  }

  /**
   * Passing this object makes the length prefix and the bytes of the string go through the
   * boundary checks too.
   */
  public String readUTF() throws IOException
  {
    return DataInputStream.readUTF(this);
  }
  
  public int skipBytes(int len) throws IOException
  {
    checkBoundary(len);
    return input.skipBytes(len);
  }
  
  public boolean readBoolean() throws IOException
  {
    checkBoundary(1);
  
    return input.readBoolean();
  }
  
  public int readUnsignedShort() throws IOException
  {
    checkBoundary(2);
    return input.readUnsignedShort();
  }
  
  public short readShort() throws IOException
  {
    checkBoundary(2);
    return input.readShort();
  }
  
  public void readFully(byte b[], int off, int len) throws IOException
  {
    checkBoundary(len);
  
    input.readFully(b, off, len);
  }
  
  public void readFully(byte b[]) throws IOException
  {
    checkBoundary(b.length);
    
    input.readFully(b);
  }
  
  public long readLong() throws IOException
  {
    checkBoundary(8);
  
    return input.readLong();
  }
  
  public double readDouble() throws IOException
  {
    checkBoundary(8);
  
    return input.readDouble();
  }
  
  public float readFloat() throws IOException
  {
    checkBoundary(4);
  
    return input.readFloat();
  }
  
  public int readUnsignedByte() throws IOException
  {
    checkBoundary(1);
    return input.readUnsignedByte();
  }
  
  public byte readByte() throws IOException
  {
    checkBoundary(1);
    return input.readByte();
  }
  
  public int readInt() throws IOException
  {
    checkBoundary(4);
  
    return input.readInt();
  }
  
  public char readChar() throws IOException
  {
    checkBoundary(2);
  
    return input.readChar();
  }
  
  /**
   * Only the innermost chunk is checked. With a boundary of 20 and a position of 18, readInt asks
   * for 4 bytes, and 22 exceeds 20, so it throws. With no open chunk every read passes.
   */
  protected void checkBoundary(int nBytes) throws IOException
  {
    if(chunkStack.size() > 0)
    {
      Integer boundary = (Integer)chunkStack.peek();
  
      if(null != boundary && getPosition() + nBytes > boundary.intValue())
        throw new ChunkBoundaryException("Trying to read past chunk boundry " + boundary);
    }
  }
  
  private int initialAvailable = 0;
  
  /**
   * Position is the number of bytes available at construction minus the number available now.
   */
  public int getPosition() throws IOException
  {
    return initialAvailable - input.available();
  }
  
  private Stack chunkStack = new Stack();
  
  public void endChunk() throws IOException
  {
    if(0 == chunkStack.size())
      throw new IOException("Chunk not started");
  
    // Move ahead to the chunk boundary
    skipBytes( ((Integer)chunkStack.pop()).intValue() - getPosition() );
  }
  
  public void startChunk() throws IOException
  {
    chunkStack.push(new Integer( readInt() ));
  }
  
  public ChunkedDataInput(InputStream wrapped)
  {
    try
    {
      input           = new DataInputStream(wrapped);
      initialAvailable  = input.available();
    }
    catch(IOException ex)
    {
      ex.printStackTrace();
    }
  }
}
