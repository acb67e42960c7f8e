/*
 * Forwards awareness attribute events to AVController: attrChanged goes to onAttributeAdded and
 * attrRemoved goes to onAttributeRemoved, which update the controller's capability flags.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;

class AVAttributeListener extends AttributeAdapter
{
  final AVController controller;

  public void attrChanged(AttributeEvent attrevent)
  {
    controller.onAttributeAdded(attrevent);
  }

  public void attrRemoved(AttributeEvent attrevent)
  {
    controller.onAttributeRemoved(attrevent);
  }

  AVAttributeListener(AVController avcontroller)
  {
    this.controller = avcontroller;
  }
}
