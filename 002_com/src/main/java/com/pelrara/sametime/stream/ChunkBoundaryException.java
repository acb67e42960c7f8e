/*
 * Signals a read that would cross the end of the innermost chunk of a ChunkedDataInput.
 */
package com.pelrara.sametime.stream;

import java.io.IOException;

public class ChunkBoundaryException extends IOException
{
  public ChunkBoundaryException(String message)
  {
    super(message);
  }

  public ChunkBoundaryException()
  {
    super();
  }
}
