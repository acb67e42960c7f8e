package com.pelrara.sametime.gdk;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class SliderMouseMotionListener extends MouseMotionAdapter
{
   private final Slider slider;

	/**
	 * Drag updates the value continuously. setThumbPixel clamps x, so dragging past either edge is
	 * harmless.
	 */
	public void mouseDragged(MouseEvent event) {
      // OK to use the mouse only when the slider is enabled
      if (true == slider.isEnabled())
         Slider.moveToPixel(slider, event.getX());
    }

   SliderMouseMotionListener( Slider slider )
   {
		this.slider =  slider;
   }
}
