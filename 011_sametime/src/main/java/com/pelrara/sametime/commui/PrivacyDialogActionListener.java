/*
 * Sends every action event it receives to PrivacyDialog.handleAction, so the dialog itself decides
 * what each action means.
 */
package com.pelrara.sametime.commui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrivacyDialogActionListener
    implements ActionListener
{
    final PrivacyDialog privacyDialog;

    public void actionPerformed(ActionEvent actionevent)
    {
        privacyDialog.handleAction(actionevent);
    }

    PrivacyDialogActionListener(PrivacyDialog privacydialog)
    {
        privacyDialog = privacydialog;
    }
}
