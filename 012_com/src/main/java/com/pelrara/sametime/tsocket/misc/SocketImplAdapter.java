package com.pelrara.sametime.tsocket.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.HashMap;
import java.util.Map;

/**
 * The SocketImplAdapter is used to adapt an input and output stream so that a Socket can be
 * created.
 * 
 * @see com.pelrara.sametime.tsocket.misc.SocketAdapter
 */
public class SocketImplAdapter extends SocketImpl {

  protected InputStream input = null;
  
  protected OutputStream output = null;
  
  /**
   * Option values are kept in this map only; nothing is applied to a real socket.
   */
  protected Map options = new HashMap();

  
  //---
  
  /**
   * Construct the SocketImplAdapter with the specified input and output streams.
   * 
   * @param input input stream
   * @param output output stream
   */
  public SocketImplAdapter(InputStream input, OutputStream output) {
    
    this.input = input;
    this.output = output;
  }

  //---

  // java.net.SocketImpl
  protected void accept(SocketImpl implementation) throws IOException {
  }

  // java.net.SocketImpl
  /**
   * Return the number of bytes available in the input stream.
   * 
   * @return number of bytes
   * 
   * @exception IOException stream error
   * 
   * @see InputStream#available()
   */
  protected int available() throws IOException {

    return input.available();
  } 

  // java.net.SocketImpl
  protected void bind(InetAddress address, int port) throws IOException {

    // Binding only records the port; the address is ignored.
    this.localport = port;
  }

  // java.net.SocketImpl
  protected void close() throws IOException {
  }
  
  // java.net.SocketImpl
  protected void connect(String host, int port) throws IOException {

    // The host name is resolved here and can throw UnknownHostException.
    connect(InetAddress.getByName(host), port);
  }

  // java.net.SocketImpl
  protected void connect(InetAddress address, int port) throws IOException {

    this.address = address;
    this.port = port;
  }

  // java.net.SocketImpl
  protected void connect(SocketAddress address, int timeout) throws IOException {

    // Only the address is recorded; the port and timeout are ignored, and a SocketAddress that is
    // not an InetSocketAddress throws ClassCastException.
    this.address = ((InetSocketAddress)address).getAddress();
  }
  
  // java.net.SocketImpl
  protected void create(boolean stream) throws IOException {
  }

  // java.net.SocketImpl
  /**
   * Return the input stream.
   * 
   * @return input stream
   * 
   * @exception IOException stream error
   * 
   * @see InputStream
   */
  protected InputStream getInputStream() throws IOException {

    return input;
  }

  public Object getOption(int option) throws SocketException {

    return options.get(new Integer(option));
  }

  // java.net.SocketImpl
  /**
   * Return the output stream.
   * 
   * @return output stream
   * 
   * @exception IOException stream error
   * 
   * @see OutputStream
   */
  protected OutputStream getOutputStream() throws IOException {

    return output;
  }

  // java.net.SocketImpl
  protected void listen(int backlog) throws IOException {
  }

  // java.net.SocketImpl
  protected void sendUrgentData(int c) throws IOException {
  }
  
  // java.net.SocketImpl
  public void setOption(int option, Object value) throws SocketException {

    options.put(new Integer(option), value);
  }
}
