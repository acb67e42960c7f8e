package com.pelrara.sametime.gdk;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Press and release both move the thumb to the pointer's x, so a plain click sets the value
 * without any drag.
 */
class SliderMouseListener extends MouseAdapter {
	private final Slider slider;

  public void mouseReleased(MouseEvent event) {
    // OK to use the mouse only when the slider is enabled
    // this condition must apply both to the mouseReleased
    // and the mousePressed
    if (true == slider.isEnabled())
      Slider.moveToPixel(slider, event.getX());
  }

  public void mousePressed(MouseEvent event) {
    // OK to use the mouse only when the slider is enabled
    if (true == slider.isEnabled())
      Slider.moveToPixel(slider, event.getX());
  }


	SliderMouseListener(Slider slider) {
		this.slider =  slider;
    }
}
