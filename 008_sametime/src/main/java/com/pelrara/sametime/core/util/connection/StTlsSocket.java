package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
   A socket that carries TLS/SSL traffic using an
   {@link com.pelrara.sametime.core.util.connection.StTlsEngine StTlsEngine}.

   <p>The encrypted data travels either over this socket itself or over an
   underlying TCP socket passed to the constructor. When the first read or
   write is performed, the handshake is carried out before the read or write
   is allowed to proceed.

   @see com.pelrara.sametime.core.util.connection.StTlsConfig
   @see com.pelrara.sametime.core.util.connection.StTlsEngine
*/

public class StTlsSocket extends Socket {

  private static final Logger s_log = Logger.getLogger("com.pelrara.sametime.core.util");
  private final StTlsEngine m_engine;
  private final boolean m_autoClose;
  private final Socket m_tcpSocket;
  private final ReentrantLock m_readLock;
  private final ReentrantLock m_writeLock;
  private final ReentrantLock m_handshakeLock;
  private final ReentrantLock m_engineLock;
  private StTlsInputStream m_inputStream; // protected by m_engineLock
  private StTlsOutputStream m_outputStream; // protected by m_engineLock
  private String m_asString;

  static class StTlsInputStream extends java.io.InputStream {
    private final StTlsSocket m_socket;

    StTlsInputStream(StTlsSocket socket) {
      m_socket = socket;
    }

    /**
     * The byte is masked with 0xFF so that a data byte of 0xFF returns 255 rather than colliding
     * with the -1 end-of-stream value.
     */
    public int read() throws IOException {
      byte[] buf = new byte[1];
      int count = read(buf);
      return count == -1 ? -1 : buf[0] & 0xFF;
    }

    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      return m_socket.receiveAndDecrypt(b, off, len);
    }

    /**
     * The skip count is capped at Integer.MAX_VALUE because the receive path takes an int length.
     * It skips only what is already decrypted or arrives in one batch. End of stream returns 0.
     */
    public long skip(long n) throws IOException {
      int size = 0x7FFFFFFF;
      if (n < size)
        size = (int) n;
      int skipped = m_socket.receiveAndDecrypt(null, 0, size);
      return skipped == -1 ? 0 : skipped;
    }

    /**
     * Counts only cleartext that is already decrypted. Encrypted bytes waiting in the TCP socket
     * are not counted.
     */
    public int available() throws IOException {
      return m_socket.getInAppBufferAvailable();
    }

    public void close() throws IOException {
      m_socket.close();
    }
  }

  static class StTlsOutputStream extends java.io.OutputStream {
    private final StTlsSocket m_socket;
    private static final ThreadLocal<ByteBuffer> s_tempBuffer =
        new ThreadLocal<>();

    StTlsOutputStream(StTlsSocket socket) {
      m_socket = socket;
    }

    /**
     * Reuses a per-thread staging buffer, allocating a new one only when the current one is
     * smaller than len. The returned buffer is in write mode with position 0.
     */
    private ByteBuffer prepareTempBuffer(int len) {
      ByteBuffer buffer = s_tempBuffer.get();
      if (buffer == null || buffer.capacity() < len) {
        buffer = ByteBuffer.allocate(len);
        s_tempBuffer.set(buffer);
      } else
        buffer.clear();
      return buffer;
    }

    private void encryptAndSend(byte b) throws IOException {
      // The buffer is flipped so that the engine reads from position 0 to the bytes just put in.
      ByteBuffer buffer = prepareTempBuffer(1);
      buffer.put(b);
      buffer.flip();
      m_socket.encryptAndSend(buffer);
    }

    private void encryptAndSend(byte[] b, int off, int len) throws IOException {
      ByteBuffer buffer = prepareTempBuffer(len);
      buffer.put(b, off, len);
      buffer.flip();
      m_socket.encryptAndSend(buffer);
    }

    public void write(int b) throws IOException {
      encryptAndSend((byte) b);
    }

    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      encryptAndSend(b, off, len);
    }

    public void flush() throws IOException {
      m_socket.flush();
    }

    public void close() throws IOException {
      m_socket.close();
    }
  }

  /**
   * These buffers are thread-local so that the engine lock can be dropped during blocking I/O
   * without another thread overwriting them.
   */
  private static final ThreadLocal<ByteBuffer> s_inNetBuffer =
      new ThreadLocal<>(); // Per-thread buffer for incoming encrypted network data
  private static final ThreadLocal<byte[]> s_outNetByteArray =
      new ThreadLocal<>(); // Per-thread buffer for outgoing encrypted network data

  private int tcpRead(byte[] b, int off, int len) throws IOException {
    return getTcpInputStream().read(b, off, len);
  }

  private void tcpWrite(byte[] b, int off, int len) throws IOException {
    getTcpOutputStream().write(b, off, len);
  }

  /**
   * Returns true only when this call performed the handshake. Callers must hold the handshake lock
   * and the engine lock.
   */
  private boolean handshakeIfNeeded() throws IOException {
    if (m_engine.handshakeCompleted())
      return false;
    handshake();
    return true;
  }

  /**
   * Starts the initial handshake if it has not run, otherwise asks the engine to renegotiate.
   * Returns true when the initial handshake was performed by this call or a renegotiation was
   * started, and false when a renegotiation is already under way. Throws IOException if the engine
   * refuses to renegotiate.
   */
  public boolean startHandshake() throws IOException {
    // Locks are always taken in the order read or write, handshake, engine, here and in every
    // other method, so that two threads can never each hold a lock the other is waiting for.
    m_writeLock.lock();
    m_handshakeLock.lock();
    m_engineLock.lock();
    try {
      try {
        if (handshakeIfNeeded()) // Initial handshake was not yet
          return true; // complete and has been performed
      } finally { // now.  Return true.
        // The handshake lock is held only across the initial handshake check. The engine lock
        // stays held for the renegotiation step below.
        m_handshakeLock.unlock();
      }
      if (m_engine.handshakeInProgress()) // Handshake renegotiation
        return false; // already in progress. Return false.
      if (!m_engine.renegotiate()) {
        if (s_log.isLoggable(Level.FINE))
          s_log.logp(Level.FINE, s_log.getName(), "startHandshake",
              this.toString() + " renegotiate failure");
        throw new IOException("Renegotiate failure on " + this);
      }
      // The engine has queued handshake records in the outbound network buffer, and they must
      // reach the peer before any reply can arrive.
      flushOutNetBuffer(); // Renegotiation started,
    } finally { // so flush the outbound network buffer.
      m_engineLock.unlock();
      m_writeLock.unlock();
    }
    return true;
  }

  /**
   * Runs the handshake loop. The caller must hold the write lock, the handshake lock and the
   * engine lock. Only a client that has not started sends the first message. A server, or a client
   * whose handshake has already started, waits for peer data first. Each decoded record may
   * produce replies, so the outbound buffer is drained after every decode.
   */
  private void handshake() throws IOException {
    if (!m_engine.handshakeStarted() && m_engine.isClient()) {
      if (!m_engine.encode(null)) {
        if (s_log.isLoggable(Level.FINE))
          s_log.logp(Level.FINE, s_log.getName(), "handshake",
              this.toString() + " initial encode failure");
        throw new IOException("Initial encode failure on " + this);
      }
      flushOutNetBuffer();
    }
    while (!m_engine.handshakeCompleted()) {
      ByteBuffer inNetBuffer = receiveInNetData();
      // A zero-length read is treated the same as end of stream. A handshake that cannot complete
      // becomes an IOException rather than a hang or a partial session.
      if (inNetBuffer == null || inNetBuffer.remaining() == 0) {
        if (s_log.isLoggable(Level.FINE))
          s_log.logp(Level.FINE, s_log.getName(), "handshake",
              this.toString() + " end of stream during handshake");
        throw new IOException("End of stream during handshake on " + this);
      }
      if (!m_engine.decode(inNetBuffer)) {
        if (s_log.isLoggable(Level.FINE))
          s_log.logp(Level.FINE, s_log.getName(), "handshake",
              this.toString() + " decode failure");
        throw new IOException("Handshake decode failure on " + this);
      }
      flushOutNetBuffer();
    }
  }

  // Reads encrypted data from the network; assumes engineLock is held.
  // Releases the engineLock while the blocking socket read is performed
  // and reacquires it afterwards.
  private ByteBuffer receiveInNetData() throws IOException {
    // Reuses a per-thread buffer sized to the current receive buffer size. The buffer is only
    // replaced when it is too small, so it never shrinks.
    ByteBuffer inNetBuffer =
        prepareInNetBuffer(getReceiveBufferSize());
    byte[] inNetByteArray = inNetBuffer.array();
    int off = inNetBuffer.arrayOffset() + inNetBuffer.position();
    int len = inNetBuffer.remaining();
    // The engine lock is released for the blocking read so that a writer or flush on another
    // thread can use the engine meanwhile. The read lock or the write lock still keeps
    // same-direction callers out. The buffer is thread-local, so no other thread touches it while
    // the lock is released.
    m_engineLock.unlock();
    int bytes = 0;
    try {
      bytes = tcpRead(inNetByteArray, off, len);
    } finally {
      // The finally block reacquires the lock even when the read throws. This keeps the caller's
      // later unlock balanced.
      m_engineLock.lock();
    }
    if (bytes == -1)
      return null;
    // The buffer was just cleared, so its position is 0. Setting the limit to the byte count makes
    // remaining() equal the bytes read. For example, 512 bytes read leaves position 0 and limit
    // 512.
    inNetBuffer.limit(bytes);
    return inNetBuffer;
  }

  private ByteBuffer prepareInNetBuffer(int len) {
    ByteBuffer buffer = s_inNetBuffer.get();
    if (buffer == null || buffer.capacity() < len) {
      buffer = ByteBuffer.allocate(len);
      s_inNetBuffer.set(buffer);
    } else
      buffer.clear();
    return buffer;
  }

  // Called by the input stream's available() method
  int getInAppBufferAvailable() {
    m_engineLock.lock();
    try {
      return m_engine.getInAppBuffer().remaining();
    } finally {
      m_engineLock.unlock();
    }
  }

  // Called by the input stream read* methods, (i) perform the handshake if
  // necessary, (ii) return the requested amount of cached cleartext data
  // decrypting new network data if necessary in order to satisfy the request.
  int receiveAndDecrypt(byte[] b, int off, int len) throws IOException {
    if (s_log.isLoggable(Level.FINEST))
      s_log.logp(Level.FINEST, s_log.getName(), "receiveAndDecrypt",
          this.toString() + " Enter");
    m_readLock.lock();
    m_handshakeLock.lock();
    m_engineLock.lock();
    ByteBuffer inAppBuffer;
    try {
      try {
        handshakeIfNeeded();
      } finally {
        m_handshakeLock.unlock();
      }
      // Decoding one network read may yield no application data, for example a partial record or a
      // handshake message. The loop keeps reading until cleartext appears.
      while ((inAppBuffer = m_engine.getInAppBuffer()).remaining() == 0) {
        ByteBuffer inNetBuffer =
            receiveInNetData();
        if (inNetBuffer == null || inNetBuffer.remaining() == 0) {
          if (s_log.isLoggable(Level.FINE))
            s_log.logp(Level.FINE, s_log.getName(), "receiveAndDecrypt",
                this.toString() + " End of stream encountered");
          return -1;
        }
        if (!m_engine.decode(inNetBuffer)) {
          if (s_log.isLoggable(Level.FINE))
            s_log.logp(Level.FINE, s_log.getName(), "receiveAndDecrypt",
                this.toString() + " decode failure");
          throw new IOException("Decode failure on " + this);
        }
      }
      // A null target array means the data is skipped rather than copied.
      int lenRemaining = inAppBuffer.remaining();
      // The request is capped at what is already decrypted, so this call never blocks for more
      // network data once some cleartext is available.
      if (len > lenRemaining)
        len = lenRemaining;
      if (b == null)
        inAppBuffer.position(inAppBuffer.position() + len);
      else
        inAppBuffer.get(b, off, len);
    } finally {
      m_engineLock.unlock();
      m_readLock.unlock();
    }
    if (s_log.isLoggable(Level.FINEST))
      s_log.logp(Level.FINEST, s_log.getName(), "receiveAndDecrypt",
          this.toString() + " Exit");
    return len;
  }

  // Called by the output stream write methods to (i) perform the handshake
  // if necessary, (ii) encrypt the provided buffer of cleartext data, and
  // (iii) send the resultant encrypted data across the network.
  void encryptAndSend(ByteBuffer outAppBuffer) throws IOException {
    if (s_log.isLoggable(Level.FINEST))
      s_log.logp(Level.FINEST, s_log.getName(), "encryptAndSend",
          this.toString() + " Enter");
    m_writeLock.lock();
    m_handshakeLock.lock();
    m_engineLock.lock();
    try {
      try {
        handshakeIfNeeded();
      } finally {
        m_handshakeLock.unlock();
      }
      if (!m_engine.encode(outAppBuffer)) {
        if (s_log.isLoggable(Level.FINE))
          s_log.logp(Level.FINE, s_log.getName(), "encryptAndSend",
              this.toString() + " encode failure");
        throw new IOException("Encode failure on " + this);
      }
      flushOutNetBuffer();
    } finally {
      m_engineLock.unlock();
      m_writeLock.unlock();
    }
    if (s_log.isLoggable(Level.FINEST))
      s_log.logp(Level.FINEST, s_log.getName(), "encryptAndSend",
          this.toString() + " Exit");
  }

  // Called by the output stream flush
  void flush() throws IOException {
    m_writeLock.lock();
    m_engineLock.lock();
    try {
      flushOutNetBuffer();
    } finally {
      m_engineLock.unlock();
      m_writeLock.unlock();
    }
  }

  // This internal method assumes that the caller already holds the
  // writeLock and engineLock.  It remains active until it has completely
  // drained the outbound network data.  The socket I/O is blocking I/O, and
  // thus the engineLock is released around each write so that other threads
  // can use the engine object meanwhile.
  private void flushOutNetBuffer() throws IOException {
    ByteBuffer outNetBuffer = m_engine.getOutNetBuffer();
    int len = outNetBuffer.remaining();
    while (len > 0) {
      int chunk = Math.min(len, getSendBufferSize());
      byte[] b = s_outNetByteArray.get();
      if (b == null || b.length < chunk) {
        b = new byte[chunk];
        s_outNetByteArray.set(b);
      }
      // The bytes are copied out of the engine's buffer before the engine lock is released, so the
      // engine may append to that buffer during the write without racing this copy.
      outNetBuffer.get(b, 0, chunk);
      m_engineLock.unlock();
      try {
        tcpWrite(b, 0, chunk);
      } finally {
        m_engineLock.lock();
      }
      // The loop counts down the length read at entry. Data the engine adds while the lock is
      // released is left for a later flush.
      len -= chunk;
    }
  }

  /**
   * Closes the TLS session and the socket. The underlying socket, if any, is
   * closed only when auto close was requested. If the handshake has completed,
   * the close_notify alert is sent and the peer's close_notify is awaited
   * before the socket is closed.
   */
  public void close() throws IOException {
    // The Socket superclass constructor runs before m_engine is assigned. A close invoked from
    // there finds the engine null and only closes the plain socket.
    if (m_engine == null) {
      if (s_log.isLoggable(Level.FINE))
        s_log.logp(Level.FINE, s_log.getName(), "close",
            "Socket close called during initialization. Closing socket.");
      super.close();
      if (s_log.isLoggable(Level.FINE))
        s_log.logp(Level.FINE, s_log.getName(), "close",
            "Socket close called during initialization. Socket closed.");
      return;
    }
    if (s_log.isLoggable(Level.FINEST))
      s_log.logp(Level.FINEST, s_log.getName(), "close", this.toString()
      + " Enter");
    // All four locks are taken, so no read, write, handshake or flush overlaps the shutdown
    // exchange.
    m_readLock.lock();
    m_writeLock.lock();
    m_handshakeLock.lock();
    m_engineLock.lock();
    try {
      try {
      // The close_notify exchange happens only after a completed handshake. Without one, the
      // socket is closed directly.
      if (m_engine.handshakeCompleted()) {
        while (m_engine.handshakeInProgress()) {
          // close_notify might get wedged behind a handshake in progress; in
          // order to write it, that handshake is finished first.
          flushOutNetBuffer();
          // Same message receiving loop as in the handshake method.
          ByteBuffer inNetBuffer = receiveInNetData();
          if (inNetBuffer == null || inNetBuffer.remaining() == 0) {
            if (s_log.isLoggable(Level.FINE))
              s_log.logp(Level.FINE, s_log.getName(), "close",
                  this.toString() + " end of stream during close");
            throw new IOException("End of stream during close on " + this);
          }
          if (!m_engine.decode(inNetBuffer)) {
            if (s_log.isLoggable(Level.FINE))
              s_log.logp(Level.FINE, s_log.getName(), "close",
                  this.toString() + " handshake decode failure during close");
            throw new IOException("Handshake decode failure during close on "
                + this);
          }
          flushOutNetBuffer();
        }
        if (!m_engine.close()) {
          if (s_log.isLoggable(Level.FINE))
            s_log.logp(Level.FINE, s_log.getName(), "close", this.toString()
            + " close failure");
          throw new IOException("Close failure on " + this);
        }
        flushOutNetBuffer();
        // Wait for the peer to send its close_notify message before
        // closing the lower layer.
        while (m_engine.handshakeCompleted()) {
          ByteBuffer inNetBuffer = receiveInNetData();
          if (inNetBuffer == null || inNetBuffer.remaining() == 0) {
            if (s_log.isLoggable(Level.FINE))
              s_log.logp(Level.FINE, s_log.getName(), "close",
                  this.toString() + " end of stream waiting for close_notify");
            throw new IOException(
                "End of stream waiting for close_notify on " + this);
          }
          if (!m_engine.decode(inNetBuffer)) {
            if (s_log.isLoggable(Level.FINE))
              s_log.logp(Level.FINE, s_log.getName(), "close", this.toString()
              + " decode failure");
            throw new IOException("Decode failure on " + this);
          }
          flushOutNetBuffer();
        }
      }
      } finally {
      // When an underlying socket was given, it is closed only if autoClose was requested.
      // Otherwise it stays open for the caller after the TLS session ends.
      if (m_tcpSocket == null)
        super.close();
      else if (m_autoClose)
        m_tcpSocket.close();
      }
    } finally {
      m_engineLock.unlock();
      m_handshakeLock.unlock();
      m_writeLock.unlock();
      m_readLock.unlock();
    }
    if (s_log.isLoggable(Level.FINEST))
      s_log.logp(Level.FINEST, s_log.getName(), "close",
          this.toString() + " Exit");
  }

  /**
   * Returns an input stream for this socket.
   */
  public InputStream getInputStream() throws IOException {
    // The stream is created lazily and only once. The second null check under the engine lock
    // keeps two racing callers from creating two streams.
    if (m_inputStream == null) {
      m_engineLock.lock();
      try {
        if (m_inputStream == null)
          m_inputStream = new StTlsInputStream(this);
      } finally {
        m_engineLock.unlock();
      }
    }
    return m_inputStream;
  }

  /**
   * Returns an output stream for this socket.
   */
  public OutputStream getOutputStream() throws IOException {
    // The same lazy, single creation as the input stream.
    if (m_outputStream == null) {
      m_engineLock.lock();
      try {
        if (m_outputStream == null)
          m_outputStream = new StTlsOutputStream(this);
      } finally {
        m_engineLock.unlock();
      }
    }
    return m_outputStream;
  }

  /**
   * The encrypted bytes travel over the supplied socket if there is one, and otherwise over this
   * socket's own connection. Every option getter and setter below follows the same rule.
   */
  private OutputStream getTcpOutputStream() throws IOException {
    return m_tcpSocket == null ? super.getOutputStream() : m_tcpSocket
    .getOutputStream();
  }

  private InputStream getTcpInputStream() throws IOException {
    return m_tcpSocket == null ? super.getInputStream() : m_tcpSocket
    .getInputStream();
  }

  /**
   * @return the size of the TCP receive buffer
   * @exception SocketException
   *              if there is an error in the underlying protocol
   */
  public int getReceiveBufferSize() throws SocketException {
    return m_tcpSocket == null ? super.getReceiveBufferSize() : m_tcpSocket
    .getReceiveBufferSize();
  }

  /**
   * Retrieve the remote IP address the socket is connected to.
   * 
   * @return the remote IP address of the underlying socket, if one exists,
   *         otherwise of this socket.
   */
  public InetAddress getInetAddress() {
    return m_tcpSocket == null ? super.getInetAddress() : m_tcpSocket
    .getInetAddress();
  }

  /**
   * Retrieve the local IP address the socket is bound to.
   * 
   * @return the local IP address of the underlying socket, if one exists,
   *         otherwise of this socket.
   */
  public InetAddress getLocalAddress() {
    return m_tcpSocket == null ? super.getLocalAddress() : m_tcpSocket
    .getLocalAddress();
  }

  /**
   * Retrieve the remote port the socket is connected to.
   * 
   * @return the remote port of the underlying socket, if one exists,
   *         otherwise of this socket.
   */
  public int getPort() {
    return m_tcpSocket == null ? super.getPort() : m_tcpSocket.getPort();
  }

  /**
   * Get the local port this socket is bound to.
   * 
   * @return the local port of the underlying socket, if one exists,
   *         otherwise of this socket.
   */
  public int getLocalPort() {
    return m_tcpSocket == null ? super.getLocalPort() : m_tcpSocket
    .getLocalPort();
  }

  /**
   * Return the remote endpoint SocketAddress this socket is connected to, or
   * null if it is unconnected.
   */
  public SocketAddress getRemoteSocketAddress() {
    return m_tcpSocket == null ? super.getRemoteSocketAddress() : m_tcpSocket
    .getRemoteSocketAddress();
  }

  /**
   * Return the local endpoint SocketAddress this socket is bound to, or null if
   * it is unbound.
   */
  public SocketAddress getLocalSocketAddress() {
    return m_tcpSocket == null ? super.getLocalSocketAddress() : m_tcpSocket
    .getLocalSocketAddress();
  }

  /**
   * Disable/Enable TCP_NODELAY (disable/enable Nagle's algorithm)
   * 
   * @param on
   *          true to turn TCP_NODELAY on, false to turn it off.
   * @exception SocketException
   *              if there is an error in the underlying protocol
   */
  public void setTcpNoDelay(boolean on) throws SocketException {
    if (m_tcpSocket == null)
      super.setTcpNoDelay(on);
    else
      m_tcpSocket.setTcpNoDelay(on);
  }

  /**
   * Returns setting for TCP_NODELAY (Disable/Enable TCP_NODELAY (disable/enable
   * Nagle's algorithm))
   * 
   * @return true, if TCP_NODELAY is enabled
   * @exception SocketException
   *              if there is an error in the underlying protocol
   */
  public boolean getTcpNoDelay() throws SocketException {
    return m_tcpSocket == null ? super.getTcpNoDelay() : m_tcpSocket
    .getTcpNoDelay();
  }

  /**
   * Sets the SO_LINGER option.
   * 
   * @param on
   *          whether to linger on close
   * @param linger
   *          how long to linger, if on is true
   * @exception SocketException
   *              if there is an error in the underlying protocol
   */
  public void setSoLinger(boolean on, int linger) throws SocketException {
    if (m_tcpSocket == null)
      super.setSoLinger(on, linger);
    else
      m_tcpSocket.setSoLinger(on, linger);
  }

  /**
   * Returns socket linger value
   * 
   * @return -1 means SO_LINGER is turned off. Otherwise, linger value is
   *         returned.
   * @exception SocketException
   *              if there is an error in the underlying protocol
   */
  public int getSoLinger() throws SocketException {
    return m_tcpSocket == null ? super.getSoLinger() : m_tcpSocket.getSoLinger();
  }

  /**
   * This operation is not supported on a TLS socket.
   * <p>
   * <strong>Do not invoke this methods.</strong>
   * </p>
   * 
   * @param value
   *          the int value
   * @exception IOException
   *              always
   */
  public void sendUrgentData(int value) throws IOException {
    throw new SocketException(
    "Operation sendUrgentData is not supported on StTlsSocket");
  }

  /**
   * This operation is not supported on a TLS socket.
   * <p>
   * <strong>Do not invoke this methods.</strong>
   * </p>
   * 
   * @param on
   *          is true, enable OOB data
   * @exception SocketException
   *              always
   */
  public void setOOBInline(boolean on) throws SocketException {
    throw new SocketException(
    "Operation setOOBInline is not supported on StTlsSocket");
  }

  /**
   * This operation is not supported on a TLS socket.
   * <p>
   * <strong>Do not invoke this methods.</strong>
   * </p>
   * 
   * @return never returns
   * @exception SocketException
   *              always
   */
  public boolean getOOBInline() throws SocketException {
    throw new SocketException(
    "Operation getOOBInline is not supported on StTlsSocket");
  }

  /**
   * Get the timeout, in milliseconds, used by this socket object.
   * 
   * @throws SocketException
   *           if there is an error in the underlying protocol
   */
  public int getSoTimeout() throws SocketException {
    return m_tcpSocket == null ? super.getSoTimeout() : m_tcpSocket.getSoTimeout();
  }

  /**
   * Set the timeout in milliseconds to be used when waiting for new data.
   * 
   * @param milliseconds
   *          is the timeout, in milliseconds, to support
   * @exception SocketException
   *              if there is an error in the underlying protocol
   */
  public void setSoTimeout(int milliseconds) throws SocketException {
    if (m_tcpSocket == null)
      super.setSoTimeout(milliseconds);
    else
      m_tcpSocket.setSoTimeout(milliseconds);
  }

  /**
   * Get the size of the TCP send buffer.
   * 
   * @return the send buffer size
   * @exception SocketException
   *              if there is an error in the underlying protocol
   * @see #setSendBufferSize
   */
  public int getSendBufferSize() throws SocketException {
    return m_tcpSocket == null ? super.getSendBufferSize() : m_tcpSocket.getSendBufferSize();
  }

  /**
   * Set the size of the TCP send buffer.
   * 
   * @param milliseconds
   *          is the buffer size to support
   * @exception SocketException
   *              if there is an error in the underlying protocol
   */
  public void setSendBufferSize(int milliseconds) throws SocketException {
    if (m_tcpSocket == null)
      super.setSendBufferSize(milliseconds);
    else
      m_tcpSocket.setSendBufferSize(milliseconds);
  }

  /**
   * Set the size of the TCP receive buffer.
   * 
   * @param milliseconds
   *          is the buffer size to support
   * @exception SocketException
   *              if there is an error in the underlying protocol
   * @see #getReceiveBufferSize
   */
  public void setReceiveBufferSize(int milliseconds) throws SocketException {
    if (m_tcpSocket == null)
      super.setReceiveBufferSize(milliseconds);
    else
      m_tcpSocket.setReceiveBufferSize(milliseconds);
  }

  public void setKeepAlive(boolean value) throws SocketException {
    if (m_tcpSocket == null)
      super.setKeepAlive(value);
    else
      m_tcpSocket.setKeepAlive(value);
  }

  public boolean getKeepAlive() throws SocketException {
    return m_tcpSocket == null ? super.getKeepAlive() : m_tcpSocket.getKeepAlive();
  }

  public void setTrafficClass(int tc) throws SocketException {
    if (m_tcpSocket == null)
      super.setTrafficClass(tc);
    else
      m_tcpSocket.setTrafficClass(tc);
  }

  public int getTrafficClass() throws SocketException {
    return m_tcpSocket == null ? super.getTrafficClass() : m_tcpSocket.getTrafficClass();
  }
  public void setReuseAddress(boolean value) throws SocketException {
    if (m_tcpSocket == null)
      super.setReuseAddress(value);
    else
      m_tcpSocket.setReuseAddress(value);
  }

  public boolean getReuseAddress() throws SocketException {
    return m_tcpSocket == null ? super.getReuseAddress() : m_tcpSocket.getReuseAddress();
  }

  /**
   * This operation is not supported on a TLS socket.
   * <p>
   * <strong>Do not invoke this methods.</strong>
   * </p>
   * 
   * @exception IOException
   *              always
   */
  public void shutdownInput() throws IOException {
    throw new SocketException(
    "Operation shutdownInput is not supported on StTlsSocket");
  }

  /**
   * This operation is not supported on a TLS socket.
   * <p>
   * <strong>Do not invoke this methods.</strong>
   * </p>
   * 
   * @exception IOException
   *              always
   */
  public void shutdownOutput() throws IOException {
    throw new SocketException(
    "Operation shutdownOutput is not supported on StTlsSocket");
  }

  /**
   * Returns true if the socket is connected.
   * 
   * Note: A connected socket may have been closed.
   * 
   * @return true if the socket is connected.
   */
  public boolean isConnected() {
    return m_tcpSocket == null ? super.isConnected() : m_tcpSocket.isConnected();
  }

  /**
   * Returns true if the socket has been bound.
   * 
   * Note: A bound socket may have been closed.
   * 
   * @return true if the socket has been bound.
   */
  public boolean isBound() {
    return m_tcpSocket == null ? super.isBound() : m_tcpSocket.isBound();
  }

  /**
   * Returns true if the socket is closed.
   * 
   * @return true if the socket is closed.
   */
  public boolean isClosed() {
    return m_tcpSocket == null ? super.isClosed() : m_tcpSocket.isClosed();
  }

  /**
   * Returns true if the input side of the socket has been shut down.
   * 
   * @return true if the input has been shut down.
   */
  public boolean isInputShutdown() {
    return m_tcpSocket == null ? super.isInputShutdown() : m_tcpSocket
    .isInputShutdown();
  }

  /**
   * Returns true if the output side of the socket has been shut down.
   * 
   * @return true if the output has been shut down.
   */
  public boolean isOutputShutdown() {
    return m_tcpSocket == null ? super.isOutputShutdown() : m_tcpSocket
    .isOutputShutdown();
  }

  /**
   * Sets performance preferences for this socket.
   * 
   * @param connectionTime
   *          relative importance of a short connection time
   * @param latency
   *          relative importance of low latency
   * @param bandwidth
   *          relative importance of high bandwidth
   */
  public void setPerformancePreferences(int connectionTime, int latency,
      int bandwidth) {
    if (m_tcpSocket == null)
      super.setPerformancePreferences(connectionTime, latency, bandwidth);
    else
      m_tcpSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
  }

  /**
   * Returns <code>true</code> if the socket is operating in client mode
   * (meaning the socket initiates the handshake), or <code>false</code> if
   * it is operating in server mode.
   */
  public boolean getUseClientMode() {
    return m_engine.isClient();
  }

  public StTlsConfig getConfig() {
    return m_engine.getConfig();
  }

  /**
   * Constructs a TLS socket connected to the given remote address and port,
   * bound to the given local address and port.
   * 
   * @param config
   *          the configuration to support
   * @param address
   *          the remote address
   * @param port
   *          the remote port
   * @param localAddress
   *          the local address to bind to
   * @param localPort
   *          the local port to bind to
   * @exception IOException
   *              if there is an error in the underlying protocol
   */
  public StTlsSocket(StTlsConfig config, InetAddress address,
      int port, InetAddress localAddress,
      int localPort) throws IOException {
    // The superclass connects and binds before the engine exists. An I/O failure there leaves no
    // engine behind.
    super(address, port, localAddress,
        localPort);
    m_engine = new StTlsEngine(config, true);
    m_tcpSocket = null; // no underlying socket
    m_readLock = new ReentrantLock();
    m_writeLock = new ReentrantLock();
    m_handshakeLock = new ReentrantLock();
    m_engineLock = new ReentrantLock();
    m_autoClose = false; // no tcpSocket to close, use Socket.close()
    m_asString = null;
  }

  /**
   * Constructs a TLS socket without an underlying socket.
   * 
   * @param config
   *          the configuration to support
   */
  public StTlsSocket(StTlsConfig config) {
    this(config, null, false);
  }

  /**
   * A null tcpSocket means the encrypted data uses this socket's own connection, which must be
   * connected before the first read or write.
   */
  public StTlsSocket(StTlsConfig config, Socket tcpSocket, boolean autoClose) {
    m_engine = new StTlsEngine(config, true);
    m_tcpSocket = tcpSocket; // underlying socket carrying the encrypted data
    m_readLock = new ReentrantLock();
    m_writeLock = new ReentrantLock();
    m_handshakeLock = new ReentrantLock();
    m_engineLock = new ReentrantLock();
    m_autoClose = autoClose; // whether close() also closes tcpSocket
    m_asString = null;
  }

  /**
   * Returns "StTlsSocket [engine id]".
   */
  public String toString() {
    // The string is built once and cached, because the engine ID used in every log line does not
    // change.
    if (m_asString == null) {
      int tlsEngineID = m_engine.getEngineID();
      StringBuilder sb = new StringBuilder(32);
      sb.append("StTlsSocket [").append(tlsEngineID).append(']');
      m_asString = sb.toString();
    }
    return m_asString;
  }
}
