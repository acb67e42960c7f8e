/*
 * Closes a DirectoryDialog when the user asks to close its window. It hides the dialog first, so
 * it leaves the screen, and then disposes it to free its resources.
 */
package com.pelrara.sametime.commui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DirectoryDialogWindowAdapter extends WindowAdapter
{
    final DirectoryDialog directoryDialog;

    public void windowClosing(WindowEvent windowevent)
    {
        directoryDialog.setVisible(false);
        directoryDialog.dispose();
    }

    DirectoryDialogWindowAdapter(DirectoryDialog directorydialog)
    {
        directoryDialog = directorydialog;
    }
}
