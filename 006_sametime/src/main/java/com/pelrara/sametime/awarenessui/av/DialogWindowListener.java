/*
 * Hides the ToolsDialog when the window is closed; its setVisible(false) override then disposes
 * the list and the frame.
 */
package com.pelrara.sametime.awarenessui.av;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogWindowListener extends WindowAdapter {
    final ToolsDialog dialog;
    public void windowClosing(WindowEvent windowevent) {
        dialog.setVisible(false);
    }
    DialogWindowListener(ToolsDialog calendarwizarddialog) {
        dialog = calendarwizarddialog;
    }
}
