/*
 * Relays attribute removal and attribute change events, unchanged, to the AddDialog it was built
 * with. Any other AttributeAdapter callbacks keep the adapter's own behaviour.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.awareness.AttributeAdapter;
import com.pelrara.sametime.awareness.AttributeEvent;

class AddDialogAttributeListener extends AttributeAdapter
{
    final AddDialog addDialog;

    public void attrRemoved(AttributeEvent attributeevent)
    {
        addDialog.onAttributeRemoved(attributeevent);
    }

    public void attrChanged(AttributeEvent attributeevent)
    {
        addDialog.onAttributeChanged(attributeevent);
    }

    AddDialogAttributeListener(AddDialog adddialog)
    {
        addDialog = adddialog;
    }
}
