/*
 * When a UbqDialog closes, detaches itself from that dialog and returns keyboard focus to
 * PrivacyPanel's addDialog. The int and boolean arguments are ignored.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.guiutils.misc.UbqDialogListener;

class PrivacyPanelUbqDialogListener
    implements UbqDialogListener
{
    final PrivacyPanel privacyPanel;

    public void ubqDialogClosed(UbqDialog ubqdialog, int i, boolean flag)
    {
        // Unregistering here means a later reuse of the same dialog does not run this handler
        // again.
        ubqdialog.removeListener(this);
        privacyPanel.addDialog.requestFocus();
    }

    PrivacyPanelUbqDialogListener(PrivacyPanel privacypanel)
    {
        privacyPanel = privacypanel;
    }
}
