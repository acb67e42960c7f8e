package com.pelrara.sametime.gdk;

import com.pelrara.sametime.gdk.event.SizeableListener;

/**
 *
 * Gives indication to a renderer how to size and layout itself
 * It also provides drawing hints to renderers allowing them to
 * trade completeness for faster drawing.
 */
public interface Sizeable
{
  /**
   * The drawing hint constant for a sizeable draw focusing on complete
   * quality instead of speed when possible.
   */
  public static final int HIGH_QUALITY = 0x02;
  /**
   * The drawing hint constant for a sizeable draw focusing on speed instead
   * of completeness when possible.
   */
  public static final int DRAFT_QUALITY = 0x01;
  /**
   * The rendering mode constant when a sizeable represents the bounds for the
   * containing component.
   */
  public static final int FIT_TO_COMPONENT = 0x02;
  /**
   * The rendering mode constant when a sizable represents the bounds for the
   * the data it displays.
   */
  public static final int FIT_TO_DATA = 0x01;

  /**
   * removes the given sizable listener
   */
  public abstract void removeSizeableListener(SizeableListener listener);

  /**
   * adds the given shape change listener.
   *
   * @param listener the listener that will be notified if the shape is changed
   * @message sent when one of the dimensions of the shape changes.
   * The listener should get the new shape bounds and refresh
   * its caches of the shape.
   */
  public abstract void addSizeableListener(SizeableListener listener);

  /**
   * Returns an integer describing how the object should be drawn
   * The constant FIT_TO_COMPONENT or FIT_TO_DATA should be returned
   *
   * FIT_TO_COMPONENT - Asks how the control which has this object as a model should display it
   * FIT_TO_DATA - Asks how the model should display itself
   */
  public abstract int getRenderingMode();

  /**
   * Sets on of the rendering modes. The constant FIT_TO_COMPONENT or FIT_TO_DATA should be passed
   * in this method.
   */
  public abstract void setRenderingMode(int mode);

  /**
   * Returns one of the mode's HIGH_QUALITY or DRAFT_QUALITY
   */
  public abstract int getRenderingHint();

  /**
   * Sets one of the hints HIGH_QUALITY or DRAFT_QUALITY
   */
  public abstract void setRenderingHint(int hint);
}
