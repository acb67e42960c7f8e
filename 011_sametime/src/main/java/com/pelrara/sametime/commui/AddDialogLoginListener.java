/*
 * Maps login state changes onto AddDialog: a login goes to onLogin and a logout goes to onLogout,
 * each with the original event.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;

class AddDialogLoginListener
    implements LoginListener
{
    final AddDialog addDialog;

    public void loggedIn(LoginEvent loginevent)
    {
        addDialog.onLogin(loginevent);
    }

    AddDialogLoginListener(AddDialog adddialog)
    {
        addDialog = adddialog;
    }

    public void loggedOut(LoginEvent loginevent)
    {
        addDialog.onLogout(loginevent);
    }
}
