/*
 * Forwards resolve outcomes unchanged to AddDialog. A conflict goes to onResolveConflict, a
 * failure to onResolveFailed and a success to onResolved, so the dialog handles every result
 * itself.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;

class AddDialogResolveListener
    implements ResolveListener
{
    final AddDialog addDialog;

    public void resolveConflict(ResolveEvent resolveevent)
    {
        addDialog.onResolveConflict(resolveevent);
    }

    public void resolveFailed(ResolveEvent resolveevent)
    {
        addDialog.onResolveFailed(resolveevent);
    }

    public void resolved(ResolveEvent resolveevent)
    {
        addDialog.onResolved(resolveevent);
    }

    AddDialogResolveListener(AddDialog adddialog)
    {
        addDialog = adddialog;
    }
}
