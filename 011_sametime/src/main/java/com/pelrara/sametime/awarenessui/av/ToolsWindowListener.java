/*
 * Routes the window's close request to setVisible(false), so closing the window disposes the
 * dialog and its list just as the Close button does.
 */
package com.pelrara.sametime.awarenessui.av;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ToolsWindowListener extends WindowAdapter {

	ToolsWindowListener(ToolsDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public void windowClosing(WindowEvent e){
		dialog.setVisible(false);
	}

	final ToolsDialog dialog;
}
