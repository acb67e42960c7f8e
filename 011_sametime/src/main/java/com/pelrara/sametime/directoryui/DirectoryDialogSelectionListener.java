/*
 * Passes directory list selection changes to onSelectionChanged on the owning DirectoryDialog; the
 * other adapter callbacks are inherited unchanged.
 */
package com.pelrara.sametime.directoryui;

class DirectoryDialogSelectionListener
    extends DirectoryListViewAdapter
{
    final DirectoryDialog dialog;

    public
    void selectionChanged(DirectoryListViewEvent e) {
        dialog.onSelectionChanged(e);
    }

    DirectoryDialogSelectionListener(DirectoryDialog dialog) {
        this.dialog = dialog;
    }
}
