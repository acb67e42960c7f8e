/*
 * Watches a window for PrivacyPanel. A close request goes to closeAddDialog. The later
 * windowClosed notification, which AWT sends after the window is disposed, goes to
 * addDialogClosed.
 */
package com.pelrara.sametime.commui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PrivacyPanelWindowAdapter extends WindowAdapter
{
    final PrivacyPanel privacyPanel;

    public void windowClosed(WindowEvent windowevent)
    {
        privacyPanel.addDialogClosed(windowevent);
    }

    public void windowClosing(WindowEvent windowevent)
    {
        privacyPanel.closeAddDialog(windowevent);
    }

    PrivacyPanelWindowAdapter(PrivacyPanel privacypanel)
    {
        privacyPanel = privacypanel;
    }
}
