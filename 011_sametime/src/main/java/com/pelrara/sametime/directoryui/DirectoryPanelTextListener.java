/*
 * Each text change is passed to onSearchTextChanged on the DirectoryPanel supplied at
 * construction.
 */
package com.pelrara.sametime.directoryui;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class DirectoryPanelTextListener
    implements TextListener {

    final DirectoryPanel panel;

    public 
    void textValueChanged(TextEvent e) {
        panel.onSearchTextChanged(e);
    }

    DirectoryPanelTextListener(DirectoryPanel panel) {
        this.panel = panel;
    }
}
