/*
 * Contract for a tunnel connection: open() before using socket(), and close() to release it. type,
 * name, timeout and a property map describe the connection.
 */
package com.pelrara.sametime.tsocket;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

public interface TunnelConnection
{
  public abstract void open() throws IOException;
  public abstract void close() throws IOException;

  public abstract Socket socket();
  public abstract int type();
  public abstract String typeName();
  public abstract long timeout();
  public abstract Map properties();
}
