/*
 * Decorates an opened tunnel connection so its traffic can be traced and counted. The constructor
 * reads the wrapped connection's socket and builds a SocketAdapter from its host name, port and
 * two inner stream monitors, so the wrapped connection must already be open. Reads and writes on
 * the returned socket pass through the monitors to the wrapped socket's own streams. At log level
 * 5 or higher each transfer is hex-dumped, and totals are kept in rxBytes and txBytes. Lifecycle
 * and description calls simply delegate to the wrapped connection.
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

/**
 * The TunnelConnectionWrapper decorates an existing tunnel connection with diagnostics and logging
 * capabilities for debugging.
 */
public class TunnelConnectionWrapper implements TunnelConnection {

  /**
   * The diagnostics used for logging debugging messages.
   */
  private static final STDiagnostics diagnostics = STDiagnostics
    .createDiagnostics("TunnelConnectionWrapper");
  
  
  /**
   * Passed to Util.hexDump as the size limit for every trace dump; it is static, so setMaxDumpSize
   * changes it for all wrappers at once.
   */
  private static int maxDumpSize = 64;
  
  
  
  /**
   * The wrapped connection.
   */
  private TunnelConnection connection = null;

  /**
   * The socket to be monitored.
   */
  private SocketAdapter socket = null;

  /**
   * Running totals that only grow: rxBytes adds positive read counts, txBytes adds each requested
   * write length once the write returns.
   */
  private long rxBytes = 0;
  private long txBytes = 0;
  
  
  public TunnelConnectionWrapper(TunnelConnection connection) {
    this.connection = connection;

    // Any failure here, such as an unopened connection with a null socket, is only logged; socket
    // then stays null and socket() returns null.
    try {
      socket = new SocketAdapter(connection.socket().getInetAddress().getHostName(), connection
        .socket().getPort(), new InputStreamMonitor(), new OutputStreamMonitor());
    } catch (Exception error) {
      diagnostics.exceptionOutput("TunnelConnectionWrapper: EXCEPTION: " + error, error);
    }
  }

  static void setMaxDumpSize(int size) {
    
    maxDumpSize = size;
  }


  public String toString() {

    return connection.toString();
  }

  public void open() throws IOException {

    connection.open();
  }

  public void close() throws IOException {
    
    connection.close();
  }

  public Socket socket() {
    
    return socket;
  }

  public int type() {
    
    return connection.type();
  }

  public String typeName() {
    
    return connection.typeName();
  }

  public long timeout() {
    
    return connection.timeout();
  }

  public Map properties() {
    
    return connection.properties();
  }

  //---

  /**
   * The InputStreamMonitor extends InputStream and provides logging.
   */
  class InputStreamMonitor extends InputStream {

    /**
     * Scratch buffer that lets read() go through the array read, so single bytes get the same
     * tracing and counting.
     */
    byte[] singleByte = new byte[1];

    InputStream input = null;

    InputStreamMonitor() {

      try {
        // The stream is fetched once; if this fails, input stays null and every later call on this
        // monitor throws NullPointerException.
        input = connection.socket().getInputStream();
      } catch (IOException error) {
        diagnostics.exceptionOutput("InputStreamMonitor: EXCEPTION: " + error, error);
      }
    }

    public int read(byte [] utfdata, int offset, int length) throws IOException {

      int count = 0;

      try {
        count = input.read(utfdata, offset, length);
      } catch (IOException error) {
        throw error;
      }

      if (STDiagnostics.getLogLevel() >= 5) {
        diagnostics.traceOutput("read: " + count + " bytes read\n"
          + Util.hexDump(utfdata, offset, length, TunnelConnectionWrapper.maxDumpSize));
      }

      // End of stream (-1) and zero-length reads add nothing to the total.
      if (count > 0) {
        rxBytes += count;
      }
      
      return count;
    }

    public int read(byte [] utfdata) throws IOException {
      
      return read(utfdata, 0, utfdata.length);
    }

    public int read() throws IOException {
      int singleDataByte = this.read(this.singleByte, 0, this.singleByte.length);

      // Converts the signed byte to 0..255, e.g. a stored -16 becomes 240; a -1 end-of-stream
      // result is returned unchanged.
      if (singleDataByte > 0) {
        singleDataByte = ((int)singleByte[0]) & 0xFF;
      }
      return singleDataByte;
    }

    public int available() throws IOException {
      
      return input.available();
    }

    public void close() throws IOException {
      
      input.close();
    }
    
    public synchronized void mark(int param1) {
      
      input.mark(param1);
    }

    public boolean markSupported() {
      
      return input.markSupported();
    }

    public synchronized void reset() throws IOException {
      
      input.reset();
    }

    public long skip(long param1) throws IOException {
      
      return input.skip(param1);
    }
  }

  //---

  /**
   * OutputStreamMonitor extends OutputStream and provides logging.
   */
  class OutputStreamMonitor extends OutputStream {

    byte[] singleByte = new byte[1];

    OutputStream output = null;

    OutputStreamMonitor() {

      try {
        output = connection.socket().getOutputStream();
      } catch (IOException error) {
        diagnostics.exceptionOutput("OutputStreamMonitor: EXCEPTION: " + error, error);
      }
    }

    public void write(byte [] utfdata, int offset, int length) throws IOException {

      if (STDiagnostics.getLogLevel() >= 5) {
        diagnostics.traceOutput("write: " + length + " byte(s)\n"
          + Util.hexDump(utfdata, offset, length, TunnelConnectionWrapper.maxDumpSize));
      }

      try {
        output.write(utfdata, offset, length);
      } catch (IOException error) {
        throw error;
      }

      // Counted only after the underlying write succeeds; a thrown IOException leaves txBytes
      // unchanged.
      txBytes += length;
    }
    
    public void write(byte [] utfdata) throws IOException {
      
      write(utfdata, 0, utfdata.length);
    }
    
    public void write(int singleDataByte) throws IOException {
      
      // Only the low 8 bits are kept, e.g. 0x1FF is written as 0xFF, matching the
      // OutputStream.write(int) contract.
      singleByte[0] = (byte)(singleDataByte & 0xFF);
      this.write(this.singleByte, 0, this.singleByte.length);
    }
    
    public void close() throws IOException {
      
      output.close();
    }
    
    public void flush() throws IOException {
      
      output.flush();
    }
  }
}
