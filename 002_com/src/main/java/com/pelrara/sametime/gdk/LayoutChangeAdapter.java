/*
 * Handles size and mode changes the same way: it flags the owner's canvas to clear fully on its
 * next paint, then lays out, validates and refreshes the owner in that order.
 */
package com.pelrara.sametime.gdk;

import com.pelrara.sametime.gdk.event.SizeableAdapter;
import com.pelrara.sametime.gdk.event.SizeableEvent;

class LayoutChangeAdapter extends SizeableAdapter
{
  private final ResizableContainer owner;

  LayoutChangeAdapter(ResizableContainer owner)
  {
    this.owner = owner;
  }

  public void sizeChanged(SizeableEvent event)
  {
    ResizableContainer.getCanvas(owner).setClearPending(true);
    owner.doLayout();
    owner.validate();
    owner.refreshLayout();
  }

  public void modeChanged(SizeableEvent event)
  {
    ResizableContainer.getCanvas(owner).setClearPending(true);
    owner.doLayout();
    owner.validate();
    owner.refreshLayout();
  }
}
