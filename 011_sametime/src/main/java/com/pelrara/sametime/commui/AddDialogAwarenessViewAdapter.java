/*
 * Passes selection changes from an awareness view to AddDialog.onSelectionChanged. Other
 * AwarenessViewAdapter callbacks are not overridden, so they keep the base behaviour.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.awarenessui.AwarenessViewAdapter;
import com.pelrara.sametime.awarenessui.AwarenessViewEvent;

class AddDialogAwarenessViewAdapter extends AwarenessViewAdapter
{
    final AddDialog addDialog;

    public void selectionChanged(AwarenessViewEvent awarenessviewevent)
    {
        addDialog.onSelectionChanged(awarenessviewevent);
    }

    AddDialogAwarenessViewAdapter(AddDialog adddialog)
    {
        addDialog = adddialog;
    }
}
