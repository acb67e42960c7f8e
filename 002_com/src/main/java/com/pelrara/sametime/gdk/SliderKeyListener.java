/*
 * Steps its Slider's value down or up by one on the left or right arrow key, ignoring other keys;
 * setValue clamps the result to the slider's range.
 */
package com.pelrara.sametime.gdk;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SliderKeyListener extends KeyAdapter {
	private final Slider slider;

	public void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_LEFT) {
			slider.setValue(slider.getValue() - 1);
		} else if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
			slider.setValue(slider.getValue() + 1);
		}
	}

    SliderKeyListener(Slider slider) {
		this.slider =  slider;
    }
}
