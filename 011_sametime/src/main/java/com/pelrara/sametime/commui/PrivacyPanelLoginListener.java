/*
 * Keeps PrivacyPanel in step with the login state: it calls onLogin when a login event arrives and
 * onLogout when a logout event arrives.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;

class PrivacyPanelLoginListener
    implements LoginListener
{
    final PrivacyPanel privacyPanel;

    public void loggedIn(LoginEvent loginevent)
    {
        privacyPanel.onLogin(loginevent);
    }

    PrivacyPanelLoginListener(PrivacyPanel privacypanel)
    {
        privacyPanel = privacypanel;
    }

    public void loggedOut(LoginEvent loginevent)
    {
        privacyPanel.onLogout(loginevent);
    }
}
