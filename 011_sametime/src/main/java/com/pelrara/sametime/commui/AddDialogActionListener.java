/*
 * Forwards each action event it receives to handleAction on the AddDialog given at construction,
 * so one dialog method handles them.
 */
package com.pelrara.sametime.commui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddDialogActionListener
    implements ActionListener
{
    final AddDialog addDialog;

    public void actionPerformed(ActionEvent actionevent)
    {
        addDialog.handleAction(actionevent);
    }

    AddDialogActionListener(AddDialog adddialog)
    {
        addDialog = adddialog;
    }
}
