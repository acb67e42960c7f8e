/*
 * Forwards an IM model's send-failure reason to ChatUIComp.sendFailed with the second argument
 * false; other IM model events are ignored.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.im.ImModelAdapter;

class ImSendFailedRelay extends ImModelAdapter
{
  final ChatUIComp chatComp;

  ImSendFailedRelay(ChatUIComp chatComp)
  {
    this.chatComp = chatComp;
  }

  public void sendFailed(int reason)
  {
    this.chatComp.sendFailed(reason, false);
  }
}
