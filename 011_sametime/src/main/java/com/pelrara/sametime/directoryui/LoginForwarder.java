/*
 * Passes login and logout events to the panel, which re-queries directories on login and disables
 * itself on logout.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;

class LoginForwarder implements LoginListener {
    final DirectoryPanel panel;

    public void loggedIn(LoginEvent e) {
        panel.handleLoggedIn(e);
    }

    LoginForwarder(DirectoryPanel panel) {
        this.panel = panel;
    }

    public void loggedOut(LoginEvent e) {
        panel.handleLoggedOut(e);
    }
}
