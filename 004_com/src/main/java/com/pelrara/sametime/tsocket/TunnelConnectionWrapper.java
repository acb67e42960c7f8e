/*
 * Wraps a tunnel connection so that all socket traffic is hex-dumped to the trace and counted.
 * Control calls pass straight through to the wrapped connection. socket() instead returns an
 * adapter whose streams are monitors around the real socket streams. The adapter and the monitors
 * take the real socket and its streams once, at construction, so the wrapped connection must
 * already be open. A later reopen is not seen by them.
 */
package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.tsocket.misc.SocketAdapter;
import com.pelrara.sametime.tsocket.misc.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

public class TunnelConnectionWrapper implements TunnelConnection
{
  private static final STDiagnostics diagnostics = STDiagnostics.createDiagnostics("TunnelConnectionWrapper");

  // hex dump size
  private static int maxDumpSize = 64;
  private TunnelConnection connection = null;
  /**
   * Stays null if building the adapter failed in the constructor, and socket() then returns null.
   */
  private SocketAdapter socket = null;

  // counts
  private long rxBytes = 0L;
  /**
   * Running totals. rxBytes grows only on positive reads, and txBytes grows only after a write
   * returns without an exception.
   */
  private long txBytes = 0L;

  //===================================================================

  public TunnelConnectionWrapper( TunnelConnection connection )
  {
    this.connection = connection;

    // open socket wrapper
    try
    {
      // If the wrapped connection has no socket yet, this throws. The exception is only logged, so
      // the wrapper is still created.
      socket = new SocketAdapter( this.connection.socket().getInetAddress().getHostName(),
        this.connection.socket().getPort(), new InputStreamMonitor(),
        new OutputStreamMonitor());
    }
    catch (Exception e)
    {
      diagnostics.exceptionOutput("TunnelConnectionWrapper: EXCEPTION: " + e, e);
    }
  }
  
  //===================================================================

  // set statics
  static void setMaxDumpSize( int size )
  {
    // Has effect on the next dump from any wrapper, because the field is static.
    TunnelConnectionWrapper.maxDumpSize = size;
  }

  //===================================================================

  public String toString()
  {
    return connection.toString();
  }

  public void open() throws IOException
  {
    // simply open underlying connection
    connection.open();
  }

  public void close() throws IOException
  {
    // simple close underlying connection
    connection.close();
  }

  /**
   * Callers get the adapter rather than the real socket, so their I/O passes through the monitors
   * and is counted.
   */
  public Socket socket()
  {
    // return monitoring socket adapter
    return socket;
  }

  public int type()
  {
    return connection.type();
  }

  public String typeName()
  {
    return connection.typeName();
  }

  public long timeout()
  {
    return connection.timeout();
  }

  public Map properties()
  {
    return connection.properties();
  }

  //===================================================================

  // socket wrapper class for monitoring stream reads
  class InputStreamMonitor extends InputStream
  {
    /**
     * Scratch buffer for read(), so reading a single byte reuses the bulk path and is counted and
     * dumped like any other read.
     */
    byte single[] = new byte[1];
    InputStream input = null;

    InputStreamMonitor()
    {
      // get the real stream for this connection
      try
      {
        // If this fails, input stays null and every later read throws NullPointerException.
        input = connection.socket().getInputStream();
      }
      catch (IOException e)
      {
        diagnostics.exceptionOutput("InputStreamMonitor: EXCEPTION: " + e, e);
      }
    }

    public int read( byte[] b, int off, int len ) throws IOException
    {
      int bytesRead = 0;
      try
      {
        // get bytes from the stream first
        bytesRead = input.read( b, off, len );
      }
      catch (IOException e)
      {
        // handle exceptions by passing them back
        throw e;
      }

      // dump buffer
      if (STDiagnostics.getLogLevel() >= 5)
      {
        // The dump covers the whole requested range from off for len bytes, not only the bytesRead
        // bytes filled, and runs before the end-of-stream check.
        diagnostics.traceOutput("read: " + bytesRead + " bytes read\n" + Util.hexDump( b, off, len, maxDumpSize ) );
      }

      // update stats
      if (bytesRead > 0)
      {
        // A -1 at end of stream or a 0-byte read leaves the count unchanged.
        rxBytes += bytesRead;
      }
      return bytesRead;
    }

    public int read( byte[] b ) throws IOException
    {
      // just call through w/o offset and length
      return read(b, 0, b.length);
    }

    public int read() throws IOException
    {
      // read a single byte 
      int bytesRead = read(single, 0, single.length);

      // make sure we only return unsigned integer
      if (bytesRead > 0)
      {
        // Masking maps a signed byte to 0..255, for example byte -1 becomes 255. A -1
        // end-of-stream result is returned unchanged.
        bytesRead = single[0] & 0xFF;
      }
      return bytesRead;
    }


    public int available() throws IOException
    {
      // The remaining stream operations go directly to the real stream, with no dump or count.
      return input.available();
    }

    public void close() throws IOException
    {
      input.close();
      return;
    }

    public synchronized void mark(int readlimit)
    {
      input.mark(readlimit);
    }

    public boolean markSupported()
    {
      return input.markSupported();
    }

    public synchronized void reset() throws IOException
    {
      input.reset();
    }

    public long skip(long n) throws IOException
    {
      return input.skip(n);
    }
  }

  // socket wrapper class for monitoring stream writes
  class OutputStreamMonitor extends OutputStream
  {
    byte single[] = new byte[1];
    OutputStream output = null;

    OutputStreamMonitor()
    {
      // get the real stream for this connection
      try
      {
        // As with input, a failure leaves output null and later writes throw.
        output = connection.socket().getOutputStream();
      }
      catch (IOException e)
      {
        diagnostics.exceptionOutput("OutputStreamMonitor: EXCEPTION: " + e, e);
      }
    }

    public void write( byte[] b, int off, int len ) throws IOException
    {
      // dump buffer
      if (STDiagnostics.getLogLevel() >= 5)
      {
        // Unlike reads, the dump runs before the bytes are written, so a failed write is still
        // traced.
        diagnostics.traceOutput("write: " + len + " byte(s)\n" + Util.hexDump( b, off, len, maxDumpSize));
      }

      try
      {
        // write bytes through to stream
        output.write( b, off, len );
      }
      catch (IOException e)
      {
        // handle exceptions by passing them back
        throw e;
      }

      // update stats
      txBytes += len;
    }

    public void write( byte[] b ) throws IOException
    {
      write(b, 0, b.length);
    }

    public void write( int b ) throws IOException
    {
      // write single byte
      single[0] = (byte) (b & 0xFF);
      // Only the low 8 bits of b are sent, for example 0x1FF is written as 0xFF. The byte goes
      // through the bulk path, so it is counted as one.
      write( single, 0, single.length );
    }

    public void close() throws IOException
    {
      output.close();
    }

    public void flush() throws IOException
    {
      output.flush();
    }
  }
}
