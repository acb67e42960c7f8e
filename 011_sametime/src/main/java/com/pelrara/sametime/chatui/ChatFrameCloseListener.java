/*
 * Clears the frame's childWindow field when the window this listener watches starts or finishes
 * closing, so the frame stops holding it.
 */
package com.pelrara.sametime.chatui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ChatFrameCloseListener extends WindowAdapter
{
  final ChatFrame frame;

  ChatFrameCloseListener(ChatFrame frame)
  {
    this.frame = frame;
  }

  public void windowClosing(WindowEvent event)
  {
    this.frame.childWindow = null;
  }

  public void windowClosed(WindowEvent event)
  {
    this.frame.childWindow = null;
  }
}
