/*
 * Sends every action event it is registered for to GroupContentDialog.closeDialog, so any such
 * action ends in the dialog's close handling.
 */
package com.pelrara.sametime.commui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GroupContentDialogActionListener
    implements ActionListener
{
    final GroupContentDialog groupContentDialog;

    public void actionPerformed(ActionEvent actionevent)
    {
        groupContentDialog.closeDialog(actionevent);
    }

    GroupContentDialogActionListener(GroupContentDialog groupcontentdialog)
    {
        groupContentDialog = groupcontentdialog;
    }
}
