package com.pelrara.sametime.community.kernel.connhandler;

import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;

import java.io.IOException;

/**
 * Receives the messages of the channels it is set for on a ConnectionHandler.
 */
public interface CnlMsgListener {
   public void onReceive(VpkMsgIn msg) throws IOException;
}
