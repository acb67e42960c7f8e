/*
 * A MediaController that also supplies an AWT Component for display.
 */
package com.pelrara.sametime.streamedmedia;

import java.awt.Component;

public interface VideoView extends MediaController
{
  public Component getViewableComponent();
}
