/*
 * Listens to the IM service and passes each received instant-message event straight to the chat
 * component's onImEvent method.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImServiceListener;

class ImReceivedRelay
  implements ImServiceListener
{
  final ChatUIComp chatComp;

  ImReceivedRelay(ChatUIComp chatComp)
  {
    this.chatComp = chatComp;
  }

  public void imReceived(ImEvent event)
  {
    this.chatComp.onImEvent(event);
  }
}
