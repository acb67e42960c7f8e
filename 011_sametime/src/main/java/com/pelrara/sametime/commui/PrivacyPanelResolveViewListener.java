/*
 * Passes resolve view outcomes to PrivacyPanel: a resolved event goes to addResolvedUser and a
 * failed event goes to showUserNotFound.
 */
package com.pelrara.sametime.commui;

class PrivacyPanelResolveViewListener
    implements ResolveViewListener
{
    final PrivacyPanel privacyPanel;

    public void resolveFailed(ResolveViewEvent resolveviewevent)
    {
        privacyPanel.showUserNotFound(resolveviewevent);
    }

    public void resolved(ResolveViewEvent resolveviewevent)
    {
        privacyPanel.addResolvedUser(resolveviewevent);
    }

    PrivacyPanelResolveViewListener(PrivacyPanel privacypanel)
    {
        privacyPanel = privacypanel;
    }
}
