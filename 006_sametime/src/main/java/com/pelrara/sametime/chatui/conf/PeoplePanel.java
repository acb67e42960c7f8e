/*
 * A focusable AWT panel that, whenever it gains focus, passes focus on to the awarenessView of the
 * ConfPanel it was built with.
 */
package com.pelrara.sametime.chatui.conf;

import java.awt.Panel;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class PeoplePanel extends Panel
    implements FocusListener
{
    final ConfPanel confPanel;

    public boolean isFocusTraversable()
    {
        return true;
    }

    public void focusGained(FocusEvent focusevent)
    {
        confPanel.awarenessView.requestFocus();
    }

    public void focusLost(FocusEvent focusevent)
    {
    }

    public PeoplePanel(ConfPanel confpanel)
    {
        this.confPanel = confpanel;
        addFocusListener(this);
    }
}
