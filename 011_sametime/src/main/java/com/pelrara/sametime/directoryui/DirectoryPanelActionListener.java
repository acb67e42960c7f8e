/*
 * Routes every action event to handleActionPerformed on the DirectoryPanel supplied at
 * construction.
 */
package com.pelrara.sametime.directoryui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DirectoryPanelActionListener
    implements ActionListener
{

    final DirectoryPanel panel;

    public 
    void actionPerformed(ActionEvent ae) {
        panel.handleActionPerformed(ae);
    }
    
    DirectoryPanelActionListener(DirectoryPanel panel) {
        this.panel = panel;
    }
}
