/*
 * Forwards resolve outcomes unchanged to CommUIComp. A conflict goes to onResolveConflict, a
 * failure to onResolveFailed and a success to onResolved, so CommUIComp handles each case.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;

class CommUICompResolveListener
    implements ResolveListener
{
    final CommUIComp commUIComp;

    public void resolveConflict(ResolveEvent resolveevent)
    {
        commUIComp.onResolveConflict(resolveevent);
    }

    public void resolveFailed(ResolveEvent resolveevent)
    {
        commUIComp.onResolveFailed(resolveevent);
    }

    public void resolved(ResolveEvent resolveevent)
    {
        commUIComp.onResolved(resolveevent);
    }

    CommUICompResolveListener(CommUIComp commuicomp)
    {
        commUIComp = commuicomp;
    }
}
