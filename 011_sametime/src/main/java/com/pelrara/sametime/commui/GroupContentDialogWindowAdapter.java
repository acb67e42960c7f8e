/*
 * Hides the GroupContentDialog when its window is asked to close. It does not dispose it, so the
 * same dialog object can be shown again later.
 */
package com.pelrara.sametime.commui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class GroupContentDialogWindowAdapter extends WindowAdapter
{
    final GroupContentDialog groupContentDialog;

    public void windowClosing(WindowEvent windowevent)
    {
        groupContentDialog.setVisible(false);
    }

    GroupContentDialogWindowAdapter(GroupContentDialog groupcontentdialog)
    {
        groupContentDialog = groupcontentdialog;
    }
}
