/*
 * Reports every item state change, such as a checkbox toggle, to PrivacyPanel.onCheckboxChanged
 * with the original ItemEvent.
 */
package com.pelrara.sametime.commui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class PrivacyPanelItemListener
    implements ItemListener
{
    final PrivacyPanel privacyPanel;

    public void itemStateChanged(ItemEvent itemevent)
    {
        privacyPanel.onCheckboxChanged(itemevent);
    }

    PrivacyPanelItemListener(PrivacyPanel privacypanel)
    {
        privacyPanel = privacypanel;
    }
}
