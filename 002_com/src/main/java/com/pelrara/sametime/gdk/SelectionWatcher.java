package com.pelrara.sametime.gdk;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
* Selects a button in its group when the button reports that it became selected.
* @see com.pelrara.sametime.gdk.ToggleGroup
*/
class SelectionWatcher
        implements PropertyChangeListener
{
    private final ToggleGroup group;

    public void propertyChange(PropertyChangeEvent e)
    {
        // Only a change to selected=true is acted on. Deselections are ignored, so the group
        // turning off its old item does not call back into select. The source must be an
        // ActionButton.
        if (e.getPropertyName().equals(ButtonAction.SELECTED_PROPERTY) && ((Boolean) e.getNewValue()).booleanValue())
        {
            group.select((ActionButton) e.getSource());
        }
    }

    SelectionWatcher(ToggleGroup group)
    {
        this.group = group;
    }
}
