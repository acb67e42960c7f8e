/*
 * Adapts a UbqDialog close to DialogListener, reporting OK (1) if a button was pressed and FAIL
 * (-1) otherwise.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.misc.UbqDialogListener;

class UbqDialogHandler implements UbqDialogListener {
    DialogListener m_listener;

    static final int OK   = 1;
    static final int FAIL = -1;

    public UbqDialogHandler(DialogListener listener) {
        m_listener = listener;
    }

    public void ubqDialogClosed(UbqDialog dialog, int point, boolean checked) {
        int code;

        // A pressed-button value of -1 means the dialog closed without a button.
        if ( dialog.getPressedButton() != -1 )
            code = OK;
        else
            code = FAIL;
        m_listener.dialogClosed(code);
    }
}
