package com.pelrara.sametime.community.kernel.connhandler;

/**
 * The listener of a master channel: it receives the master channel's messages and the state of
 * the connection.
 */
public interface MasterCnlListener extends CnlMsgListener {
   public void onConnected(ConnectionHandler h);

   public void onConnectFailed(ConnectionHandler h, int reason);

   public void onProtocolErrorOccured(ConnectionHandler h);

   /**
    * The argument order is reason first here, but handler first in onConnectFailed.
    */
   public void onConnectionClosed(int reason, ConnectionHandler h);
}
