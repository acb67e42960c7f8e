/*
 * Each item state change is handed to handleDirectoryChanged on the DirectoryPanel supplied at
 * construction.
 */
package com.pelrara.sametime.directoryui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DirectoryPanelItemListener
    implements ItemListener
{
    
    final DirectoryPanel panel;
    
    public
    void itemStateChanged(ItemEvent e) {
        panel.handleDirectoryChanged(e);
    }
    
    DirectoryPanelItemListener(DirectoryPanel panel) {
        this.panel = panel;
    }
}
