/*
 * Listener for the ToolsDialog Close button; any action event from the button calls hideDialog,
 * which hides the dialog.
 */
package com.pelrara.sametime.awarenessui.av;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogButtonListener implements ActionListener {
    final ToolsDialog dialog;
    public void actionPerformed(ActionEvent actionevent) {
        dialog.hideDialog(actionevent);
    }
    DialogButtonListener(ToolsDialog calendarwizarddialog) {
        dialog = calendarwizarddialog;
    }
}
