package com.pelrara.sametime.gdk;

import java.awt.Component;
import java.awt.Point;

/**
 * Interface to be implemented by components which can be placed inside a
 * Resizable Container.
 */
public interface ComponentHolder
{
  /**
   * Sets the parent host of this Component.
   *
   * @param parent The container of this component.
   */
  public void setHost(ResizableContainer parent);

  /**
   * Sets the position that this Component will be added to the container.
   *
   * @param position The position of this Component in the Container.
   */
  public void setPosition(Point position);

  /**
   * Returns the component held by this ComponentHolder.
   *
   * @return The component held by this ComponentHolder.
   */
  public Component getComponent();
}
