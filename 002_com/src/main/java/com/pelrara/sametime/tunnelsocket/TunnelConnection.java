/*
 * Declares the abstract contract that each concrete tunnel connection fulfils: byte-level writes,
 * flush, reads, available and half-shutdown, plus public accessors that mirror java.net.Socket
 * options, ports, addresses and streams. TunnelSocket keeps one instance and forwards its socket
 * methods to it, with close2 as the release call behind TunnelSocket.close. Only skip has a body,
 * and it is built on readByte; finalize is an empty override.
 */
package com.pelrara.sametime.tunnelsocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

abstract class TunnelConnection {
  // ----- PROTECTED -----
  static final int DEFAULT_SIZE = 20;

  protected void finalize() throws Throwable {
  }

  // ----- PACKAGE -----

  abstract void write(byte[] buffer, int offset, int count)
      throws IOException;

  abstract void write(byte[] buffer)
      throws IOException;

  abstract void writeByte(int b)
      throws IOException;

  abstract void flush() throws IOException;

  abstract void shutdownOutput()
      throws IOException;

  /**
   * Calls readByte n times and discards each result, then returns n unchanged. For n at or below
   * zero nothing is read and n is returned as given. An IOException from readByte stops the loop
   * and propagates, so the return value never reports a partial skip.
   */
  long skip(long n) throws IOException {
    // just read the bytes one at a time
    for (int i = 0; i < n; ++i) readByte();
    return n;
  }

  abstract int read2(byte[] buffer, int offset, int length)
      throws IOException;

  abstract int read3(byte[] buffer)
      throws IOException;

  abstract int readByte()
      throws IOException;

  abstract void shutdownInput()
      throws IOException;

  abstract int available()
      throws IOException;

  // ----- PUBLIC --------------------------------------------------------------
  public abstract String toString();

  public abstract void setTcpNoDelay(boolean on)
      throws SocketException;

  public abstract void setSoTimeout(int timeout)
      throws SocketException;

  public abstract void setSoLinger(boolean on, int linger)
      throws SocketException;

  //-----
  public abstract boolean getTcpNoDelay()
      throws SocketException;

  public abstract int getSoTimeout()
      throws SocketException;

  public abstract int getSoLinger()
      throws SocketException;


  //-----
  public abstract int getPort();

  public abstract TunnelOutputStream getOutputStream()
      throws IOException;

  public abstract int getLocalPort();

  public abstract InetAddress getLocalAddress();

  public abstract TunnelInputStream getInputStream()
      throws IOException;

  public abstract InetAddress getInetAddress();

  public abstract void close2()
      throws IOException;
}
