/*
 * Adds HTTP polling to HttpConnection. initializeConnection builds a PollingSender for the host,
 * port and base URL and wraps it in a PollingReader; the reader is started before the sender.
 * getConnectionInfo reports the polling type with the same host and base URL.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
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

  protected void initializeConnection(String host, ConnectionInitializer initializer)
    throws IOException
  {
    // A host set at construction takes precedence over the one passed here.
    if (getHost() == null)
      setHost(host);
    PollingSender sender = new PollingSender(getHost(), port, m_baseUrl);
    m_receiver = new PollingReader(sender, this);
    m_receiver.startReceiver();
    m_sender = sender;
    m_sender.startSender();
  }

  public ConnectionInfo getConnectionInfo()
  {
    return new ConnectionInfo(ConnectionInfo.CONNECTION_TYPE_HTTP_POLLING, port, null, 0, null, null,
                              false, getHost(), m_baseUrl, ConnectionInfo.HTTP_CONNECTION);
  }
}
