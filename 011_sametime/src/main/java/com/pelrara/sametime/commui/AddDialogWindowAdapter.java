/*
 * Disposes the AddDialog as soon as the user asks to close its window, which releases its native
 * window resources.
 */
package com.pelrara.sametime.commui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AddDialogWindowAdapter extends WindowAdapter
{
    final AddDialog addDialog;

    public void windowClosing(WindowEvent windowevent)
    {
        addDialog.dispose();
    }

    AddDialogWindowAdapter(AddDialog adddialog)
    {
        addDialog = adddialog;
    }
}
