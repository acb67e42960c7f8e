/*
 * Closing the window first hides the DirectoryDialog and then disposes it; the other window events
 * keep WindowAdapter's empty handlers.
 */
package com.pelrara.sametime.directoryui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DirectoryDialogWindowListener
    extends    WindowAdapter
{
    final DirectoryDialog dialog;
    
    public 
    void windowClosing(WindowEvent e) {
        dialog.setVisible(false);
        dialog.dispose();
    }
    
    DirectoryDialogWindowListener(DirectoryDialog dialog) {
        this.dialog = dialog;
    }
}
