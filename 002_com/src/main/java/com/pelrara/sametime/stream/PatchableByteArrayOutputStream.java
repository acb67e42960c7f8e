/*
 * Exposes the byte count and lets a four-byte big-endian int overwrite four already written bytes
 * at a given offset.
 */
package com.pelrara.sametime.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PatchableByteArrayOutputStream extends ByteArrayOutputStream
{
  public int getCount()
  {
    return count; 
  }
  
  public void patchInt(int where, int what) throws IOException
  {
    buf[where + 0] = (byte)((what >>> 24) & 0xFF);
    buf[where + 1] = (byte)((what >>> 16) & 0xFF);
    buf[where + 2] = (byte)((what >>> 8) & 0xFF);
    buf[where + 3] = (byte)((what >>> 0) & 0xFF);
  }
}
