/*
 * Forwards only key-pressed events to the controller's onKeyPressed; released and typed events
 * keep KeyAdapter's empty defaults.
 */
package com.pelrara.sametime.awarenessui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/* ControllerKeyListener */
class ControllerKeyListener extends KeyAdapter{

	ControllerKeyListener(AwarenessViewController controller) {
		super();
		this.controller = controller;
	}

	public void keyPressed(KeyEvent e) {
		controller.onKeyPressed(e);
	}

	final AwarenessViewController controller;

}
