package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.status.event.StatusEvent;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The TunnelConnectionImpl provides a base implementation of
 * {@link com.pelrara.sametime.tsocket.TunnelConnection TunnelConnection} to provide convenience
 * services.
 * 
 * <p>
 * Detailed documentation is provided in the API definition for each method.
 * 
 * @see com.pelrara.sametime.tsocket.TunnelConnection
 */
public abstract class TunnelConnectionImpl implements TunnelConnection {

  /** Connection type */
  private int type = 0;

  /** Connection timeout */
  private long timeout = 0;

  /** Connection options */
  private int options = 0;

  /** Status service */
  private StatusService statusService = null;

  //---

  /**
   * Construct a TunnelConnectionImpl with the specified connection type, timeout, and options
   * bitmask.
   * 
   * @param type connection type
   * @param timeout connection timeout
   * @param options connection options
   * 
   * @see com.pelrara.sametime.tsocket.TunnelConnection
   */
  public TunnelConnectionImpl(int type, long timeout, int options) {
    this.type = type;
    this.timeout = timeout;
    this.options = options;
  }

  /**
   * Return properties which describe this connection.
   * 
   * @return property map
   */
  public Map properties() {
    // A new map is built on each call, so subclasses can add their own entries without changing
    // later results.
    Map map = new HashMap();

    map.put("type", "" + type);
    map.put("timeout", "" + timeout);
    map.put("options", "" + options);

    return map;
  }

  /**
   * Numeric type set at construction; typeName() gives the readable name.
   */
  public int type() {
    return type;
  }

  public long timeout() {
    return timeout;
  }

  //---

  /**
   * Return if the specified option is set.
   * 
   * @param option option option
   * 
   * @return true if set, false otherwise
   */
  protected boolean isOption(int option) {
    // True when any bit of the mask is set in options, so a mask of several bits needs only one of
    // them. For example, options 5 with mask 4 gives true.
    return ((options & option) == 0 ? false : true);
  }

  //---

  protected void fireStatusEvent(String message, Object[] args) {
    // Shorthand that fires at info level with class 3.
    fireStatusEvent(message, args, StatusEvent.LEVEL_INFO, 3);
  }

  /**
   * Fire status event, if status service is defined.
   * 
   * @param message
   * @param args
   * @param level
   * @param clazz
   */
  protected void fireStatusEvent(String message, Object[] args, String level, int clazz) {
    // Events are dropped quietly while no status service is set, and this class never sets one.
    if (statusService() != null) {
      statusService().fireStatusEvent(new StatusEvent(message, args, level, clazz));
    }
  }

  /**
   * Return the status service for the connection.
   * 
   * @return status service or null if none.
   */
  protected StatusService statusService() {
    return statusService;
  }

  //---

  /**
   * Open the connection.
   * 
   * @exception IOException connection cannot be opened
   * 
   * @see com.pelrara.sametime.tsocket.TunnelConnection
   */
  public abstract void open() throws IOException;

  /**
   * Close the connection.
   * 
   * @exception IOException connection cannot be closed
   * 
   * @see com.pelrara.sametime.tsocket.TunnelConnection
   */
  public abstract void close() throws IOException;

  /**
   * The socket used by this connection.
   * 
   * @return socket
   * 
   * @see com.pelrara.sametime.tsocket.TunnelConnection
   */
  public abstract Socket socket();

  /**
   * The connection type.
   * 
   * @return connection type
   * 
   * @see com.pelrara.sametime.tsocket.TunnelConnection
   */
  public abstract String typeName();
}
