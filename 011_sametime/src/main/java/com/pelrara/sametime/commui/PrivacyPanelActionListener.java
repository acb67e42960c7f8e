/*
 * Passes each action event to PrivacyPanel.handleAction, so one panel method handles every action
 * this listener is attached to.
 */
package com.pelrara.sametime.commui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrivacyPanelActionListener
    implements ActionListener
{
    final PrivacyPanel privacyPanel;

    public void actionPerformed(ActionEvent actionevent)
    {
        privacyPanel.handleAction(actionevent);
    }

    PrivacyPanelActionListener(PrivacyPanel privacypanel)
    {
        privacyPanel = privacypanel;
    }
}
