package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.util.connection.Connection;

/**
 * Login of a server application, which provides services to the community.
 */
public interface ServerAppService extends STCompApi
{
    /**
     * The results of loginAsServerApp reach these listeners as LoginEvents.
     */
    void addLoginListener(LoginListener listener);

    void removeLoginListener(LoginListener listener);

    boolean isLoggedIn();

    void setConnectivity(Connection[] connectivity);

    /**
     * Logs in as a server application that provides the given service ids.
     */
    void loginAsServerApp(String serviceName, short loginType, String guid, int[] services);

    void logout();

    /** Tells the server that the given services are up. */
    void serviceUp(int[] services);

    /** Tells the server that the given services are down. */
    void serviceDown(int[] services);
}
