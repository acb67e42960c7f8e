/*
 * Relays resolve view outcomes to CommUIComp: a resolved event goes to onResolveViewResolved and a
 * failed event goes to onResolveViewFailed.
 */
package com.pelrara.sametime.commui;

class CommUICompResolveViewListener
    implements ResolveViewListener
{
    final CommUIComp commUIComp;

    public void resolveFailed(ResolveViewEvent resolveviewevent)
    {
        commUIComp.onResolveViewFailed(resolveviewevent);
    }

    public void resolved(ResolveViewEvent resolveviewevent)
    {
        commUIComp.onResolveViewResolved(resolveviewevent);
    }

    CommUICompResolveViewListener(CommUIComp commuicomp)
    {
        commUIComp = commuicomp;
    }
}
