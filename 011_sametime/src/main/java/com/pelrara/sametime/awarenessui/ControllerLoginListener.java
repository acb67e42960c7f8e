/*
 * Bridges community login notifications to the controller: loggedIn calls onLogin and loggedOut
 * calls onLogout, both of which subclasses may override to update extra state.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;

/* ControllerLoginListener */
class ControllerLoginListener implements LoginListener {

	ControllerLoginListener(AwarenessViewController controller) {
		super();
		this.controller = controller;
	}

	public void loggedIn(LoginEvent e) {
		controller.onLogin(e);
  }

	public void loggedOut(LoginEvent e) {
		controller.onLogout(e);
	}

	final AwarenessViewController controller;

}
