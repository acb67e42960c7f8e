/*
 * Forwards a conference model's send-failure reason to ChatUIComp.sendFailed with the second
 * argument true; other conference events are ignored.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.conf.ConfModelAdapter;

class ConfSendFailedRelay extends ConfModelAdapter
{
  final ChatUIComp chatComp;

  ConfSendFailedRelay(ChatUIComp chatComp)
  {
    this.chatComp = chatComp;
  }

  public void sendFailed(int reason)
  {
    this.chatComp.sendFailed(reason, true);
  }
}
