/*
 * Mirrors keyboard focus changes onto its Slider through setFocused, which stores the flag that
 * hasFocus reads and repaints the focus frame.
 */
package com.pelrara.sametime.gdk;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class SliderFocusListener extends FocusAdapter {
	private final Slider slider;

	public void focusLost(FocusEvent event) {
		slider.setFocused(false);
    }

	public void focusGained(FocusEvent event) {
		slider.setFocused(true);
    }

	SliderFocusListener(Slider slider) {
		this.slider =  slider;
    }
}
