/*
 * Holds the type, timeout and option bits shared by tunnel connections and reports them as a
 * string map. isOption() lets subclasses test option bits. fireStatusEvent() sends events only
 * when statusService() returns a service.
 */
package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.status.event.StatusEvent;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public abstract class TunnelConnectionImpl implements TunnelConnection
{
  private int type = 0;
  private long timeout = 0;
  /**
   * Bit set. Each bit is tested on its own by isOption().
   */
  private int options = 0;
  private StatusService statusService = null;

  //===================================================================

  public TunnelConnectionImpl( int type, long timeout, int options )
  {
    this.type = type;
    this.timeout = timeout;
    this.options = options;
  }

  //===================================================================

  public Map properties()
  {
    // A new map is built on every call, so subclasses can add their own keys to it, as
    // TLSConnection does.
    Map properties = new HashMap();
    properties.put("type", (new StringBuilder()).append(type).toString());
    properties.put("timeout", (new StringBuilder()).append(timeout).toString());
    properties.put("options", (new StringBuilder()).append(options).toString());

    return properties;
  }

  public int type()
  {
    return type;
  }

  public long timeout()
  {
    return timeout;
  }

  protected boolean isOption( int option )
  {
    // For example, options 5 makes isOption(1) and isOption(4) true and isOption(2) false. A mask
    // with several bits is true if any one of them is set.
    if ((options & option) != 0)
    {
      return true;
    }
    return false;
  }

  protected void fireStatusEvent(String type, Object[] params)
  {
    // The short form fires at info level with severity 3.
    fireStatusEvent(type, params, StatusEvent.LEVEL_INFO, 3);
  }

  protected void fireStatusEvent(String type, Object[] params, String info, int severity)
  {
    // With no service the event is dropped silently.
    if (statusService() != null)
    {
      statusService().fireStatusEvent(new StatusEvent(type, params, info, severity));
    }
  }

  protected StatusService statusService()
  {
    return statusService;
  }

  public abstract void open() throws IOException;
  public abstract void close() throws IOException;
  public abstract Socket socket();
  public abstract String typeName();
}
