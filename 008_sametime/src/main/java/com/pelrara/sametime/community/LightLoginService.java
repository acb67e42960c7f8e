package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;

import java.net.InetAddress;

/**
 * Login over the connection of another community instance, a server application.
 */
public interface LightLoginService extends STCompApi
{
    /**
     * The results of loginWithoutCredentials reach these listeners as LoginEvents.
     */
    void addLoginListener(LoginListener listener);

    void removeLoginListener(LoginListener listener);

    boolean isLoggedIn();

    void setLoginType(short loginType);

    void setLoginProperty(short loginProperty);

    /**
     * Logs the user in without credentials over the connection of the given server application.
     */
    void loginWithoutCredentials(String userName, ServerAppService connector, InetAddress remotePovIp);

    void logout();
}
