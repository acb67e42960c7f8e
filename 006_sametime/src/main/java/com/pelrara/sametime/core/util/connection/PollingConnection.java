package com.pelrara.sametime.core.util.connection;

import java.net.URL;

public class PollingConnection extends HttpConnection
{

  public PollingConnection(URL baseUrl, long timeout)
  {
    super(baseUrl, timeout);
  }

  public PollingConnection(int receiverId, long timeout)
  {
    this(null, receiverId, timeout);
  }

  public PollingConnection(String host, int receiverId, long timeout)
  {
    super(host, receiverId, timeout);
  }
}
