/*
 * Forwards every button action event to onButtonAction on the DirectoryDialog supplied at
 * construction.
 */
package com.pelrara.sametime.directoryui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DirectoryDialogActionListener
    implements ActionListener
{
    final DirectoryDialog dialog;

    public
    void actionPerformed(ActionEvent e) {
        dialog.onButtonAction(e);
    }

    DirectoryDialogActionListener(DirectoryDialog dialog) {
        this.dialog = dialog;        
    }
}
