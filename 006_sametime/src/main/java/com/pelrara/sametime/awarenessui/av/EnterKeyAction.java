/*
 * Key action bound to key code 10 in ToolsDialog.createKeyHandler; executing it hides the dialog.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.guiutils.accessibility.KeyAction;

class EnterKeyAction extends KeyAction
{
    final ToolsDialog dialog;
    EnterKeyAction(ToolsDialog calendarwizarddialog, int i) {
        super(i);
        dialog = calendarwizarddialog;
    }
    public void executeKeyMethod() {
        dialog.setVisible(false);
    }
}
