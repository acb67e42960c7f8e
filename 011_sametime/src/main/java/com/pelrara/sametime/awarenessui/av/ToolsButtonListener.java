/*
 * Sends the Close button's action to ToolsDialog.onClose, which hides and disposes the dialog.
 */
package com.pelrara.sametime.awarenessui.av;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToolsButtonListener implements ActionListener {

	ToolsButtonListener(ToolsDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
			dialog.onClose(e);
		}

	final ToolsDialog dialog;
}
