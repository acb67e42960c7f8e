/*
 * Lets the controller receive popup menu actions without implementing ActionListener itself; each
 * event goes to its protected actionPerformed.
 */
package com.pelrara.sametime.awarenessui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControllerActionListener implements ActionListener {

	ControllerActionListener(AwarenessViewController controller) {
		super();
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {

		controller.actionPerformed(e);
  }

	final AwarenessViewController controller;
}
