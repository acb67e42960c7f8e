/*
 * Calls refreshLayout on the ResizableContainer given at construction whenever a watched component
 * is resized.
 */
package com.pelrara.sametime.gdk;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ContainerResizeAdapter extends ComponentAdapter
{
  private final ResizableContainer owner;

  ContainerResizeAdapter(ResizableContainer owner)
  {
    this.owner = owner;
  }

  public void componentResized(ComponentEvent event)
  {
    owner.refreshLayout();
  }
}
