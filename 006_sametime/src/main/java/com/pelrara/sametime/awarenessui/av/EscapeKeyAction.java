/*
 * Key action bound to key code 27 in ToolsDialog.createKeyHandler; like the Enter action, it hides
 * the dialog.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.guiutils.accessibility.KeyAction;

class EscapeKeyAction extends KeyAction {
    final ToolsDialog dialog;
    EscapeKeyAction(ToolsDialog calendarwizarddialog, int i) {
        super(i);
        dialog = calendarwizarddialog;
    }
    public void executeKeyMethod() {
        dialog.setVisible(false);
    }
}
