/*
 * Hands group content query results to AddDialog.onGroupContentQueried. Other GroupContentAdapter
 * callbacks are not overridden, so they keep the base adapter's behaviour.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.lookup.GroupContentAdapter;
import com.pelrara.sametime.lookup.GroupContentEvent;

class AddDialogGroupContentAdapter extends GroupContentAdapter
{
    final AddDialog addDialog;

    public void groupContentQueried(GroupContentEvent groupcontentevent)
    {
        addDialog.onGroupContentQueried(groupcontentevent);
    }

    AddDialogGroupContentAdapter(AddDialog adddialog)
    {
        addDialog = adddialog;
    }
}
