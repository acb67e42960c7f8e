/*
 * Escape key handling for UbqDialog: hides the dialog, which notifies its close listeners with the
 * pressedButton value it already holds.
 */
package com.pelrara.sametime.guiutils.misc;

import com.pelrara.sametime.guiutils.accessibility.KeyAction;

class EscapeKeyAction extends KeyAction {
	
	final com.pelrara.sametime.guiutils.misc.UbqDialog dialog;
	
	EscapeKeyAction(com.pelrara.sametime.guiutils.misc.UbqDialog newDialog, int newKeyCode) {
		super(newKeyCode);
		this.dialog = newDialog;
	}
	
	public void executeKeyMethod() {
		dialog.setVisible(false);
	}
}
