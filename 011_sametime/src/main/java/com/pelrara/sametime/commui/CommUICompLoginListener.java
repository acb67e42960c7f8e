/*
 * Links login notifications to CommUIComp: a login goes to onLogin, while a logout is routed to
 * onLoginError rather than to a separate logout handler.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;

class CommUICompLoginListener
    implements LoginListener
{
    final CommUIComp commUIComp;

    public void loggedIn(LoginEvent loginevent)
    {
        commUIComp.onLogin(loginevent);
    }

    CommUICompLoginListener(CommUIComp commuicomp)
    {
        commUIComp = commuicomp;
    }

    public void loggedOut(LoginEvent loginevent)
    {
        commUIComp.onLoginError(loginevent);
    }
}
