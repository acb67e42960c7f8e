/*
 * Key action bound to the Close button's mnemonic in ToolsDialog.createKeyHandler; executing it
 * hides the dialog.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.guiutils.accessibility.KeyAction;

class CloseButtonKeyAction extends KeyAction {
    final ToolsDialog dialog;
    CloseButtonKeyAction(ToolsDialog calendarwizarddialog, int i) {
        super(i);
        dialog = calendarwizarddialog;
    }
    public void executeKeyMethod() {
        dialog.setVisible(false);
    }
}
