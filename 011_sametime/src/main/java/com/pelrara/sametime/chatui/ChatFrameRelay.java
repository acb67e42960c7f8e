/*
 * Forwards activation, closing and deactivation events from the watched window to the same-named
 * methods of the held ChatFrame; other window events are ignored.
 */
package com.pelrara.sametime.chatui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ChatFrameRelay extends WindowAdapter
{
  final ChatFrame frame;

  ChatFrameRelay(ChatFrame frame)
  {
    this.frame = frame;
  }

  public void windowActivated(WindowEvent event)
  {
    this.frame.windowActivated(event);
  }

  public void windowClosing(WindowEvent event)
  {
    this.frame.windowClosing(event);
  }

  public void windowDeactivated(WindowEvent event)
  {
    this.frame.windowDeactivated(event);
  }
}
