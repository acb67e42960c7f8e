/*
 * Wraps another Connection so that packets pass through RC2 sender and receiver layers built with
 * the given key. Connection state, connection info and keep-alive settings are delegated to the
 * wrapped connection.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;

public class RC2Connection extends Connection
{
  private Connection inner;
  private byte key[];

  public void setKeepAliveParams(long mPollingInterval, byte keepAliveMessage[])
  {
    inner.setKeepAliveParams(mPollingInterval, keepAliveMessage);
  }

  protected boolean isConnecting()
  {
    return inner.isConnecting();
  }

  protected boolean isConnected()
  {
    return inner.isConnected();
  }

  public ConnectionInfo getConnectionInfo()
  {
    return inner.getConnectionInfo();
  }

  protected void connect(String strToAddress, TunnelFactory tunnelFactory)
    throws IOException
  {
    Debug.stAssert(!inner.isConnected() && !inner.isConnecting());
    initLayers();
    inner.connect(strToAddress, tunnelFactory);
  }

  protected void initLayers()
  {
    // Take over the wrapped connection's listeners and put RC2 layers in front of it
    setPacketListener(inner.getPacketListener());
    inner.setPacketListener((PacketListener) null);
    setConnectionListener(inner.getConnectionListener());
    inner.setConnectionListener((ConnectionListener) null);
    try
    {
      // The receiver is created and started before the sender. An IOException here triggers only a
      // debug assertion.
      super.receiver = new Rc2PacketReceiver(inner, key, this);
      super.sender = new Rc2PacketSender(inner, key);
      super.receiver.startReceiving();
      super.sender.startSending();
    }
    catch(IOException e)
    {
      Debug.stAssert(false);
    }
  }

  /**
   * The layers are built at once if the inner connection is already connected; otherwise connect
   * builds them just before connecting the inner one.
   */
  public RC2Connection(Connection inner, byte key[])
  {
    super(0L);
    this.inner = inner;
    this.key = key;
    if(this.inner.isConnected())
      initLayers();
  }
}
