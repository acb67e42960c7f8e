/*
 * Only hides the PrivacyDialog when its window is asked to close. The dialog is not disposed, so
 * it can be shown again.
 */
package com.pelrara.sametime.commui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PrivacyDialogWindowAdapter extends WindowAdapter
{
    final PrivacyDialog privacyDialog;

    public void windowClosing(WindowEvent windowevent)
    {
        privacyDialog.setVisible(false);
    }

    PrivacyDialogWindowAdapter(PrivacyDialog privacydialog)
    {
        privacyDialog = privacydialog;
    }
}
