package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.ConnectionInfo;

/**
 * Interface of the Sametime Community services. These services are used 
 * to manage logging onto a Sametime server.
 */
public interface CommunityService extends STCompApi
{
    /**
     * String name to uniquely identify the API.
     */
    final String COMP_NAME = "STBase";

    /**
     * The version of the API specification.
     */
    final String COMP_VERSION = "4.1.1";

    /**
     * Type of login indicating that the user is a Java applet.
     */
    final short LT_USER_JAVA_APP = 4099;

    /**
     * Type of login indicating that the user is a Java component.
     */
    final short LT_USER_JAVA_COMP = 4097;

    /**
     * Checks whether this user is currently logged into the Sametime server.
     */
    boolean isLoggedIn();

    /**
     * Returns an object-instance representing the login to the Sametime 
     * community server or null.
     */
    Login getLogin();

    /**
     * Adds a listener for login events.
     */
    void addLoginListener(LoginListener listener);

    /**
     * Removes a listener for login events that had been added.
     * 
     * @see #addLoginListener
     */
    void removeLoginListener(LoginListener listener);

    /**
     * Adds a listener for administration messages.
     */
    void addAdminMsgListener(AdminMsgListener listener);

    /**
     * Removes a listener for administration messages that had been added.
     */
    void removeAdminMsgListener(AdminMsgListener listener);

    /**
     * Adds a listener for service-specific events.
     */
    void addServiceListener(ServiceListener listener);

    /**
     * Removes a listener for service-specific events that had been added.
     */
    void removeServiceListener(ServiceListener listener);

    /**
     * Sets the type of login that the client is requesting from server.
     * @see #LT_USER_JAVA_COMP
     * @see #LT_USER_JAVA_APP
     */
    void setLoginType(short loginType);

    /**
     * Returns the type of login that the client is requesting from server.
     * @see #LT_USER_JAVA_COMP
     * @see #LT_USER_JAVA_APP
     */
    short getLoginType();

    /**
     * Sets the connectivity used to connect to the Sametime server.
     */
    void setConnectivity(Connection[] connectivity);

    /**
     * Returns the connection info of the server the client connected to.
     */
    ConnectionInfo getConnectionInfo();

    /**
     * Sets the rate at which keep-alives are sent.
     */
    void setKeepAliveRate(long msec);
    /**
     * Logs in anonymously.
     */
    void loginAsAnon(String community, String loginName);
    
    /**
     * Logs in to the Sametime server with a password.
     * @param community  The community to log into.
     * @param loginName The name to log in with.
     * @param password The password to log in with.
     *
     * @see #logout
     * @see #addLoginListener
     */
    void loginByPassword(String community, String loginName, String password);

    /**
     * Logs in to the Sametime server with a logon-token.
     * @param community The community to log into.
     * @param loginName The name to log in with.
     * @param token The logon-token for this user.
     * @see #logout
     * @see #loginByPassword
     */
    void loginByToken(String community, String loginName, String token);

    /**
     * Logs out of the Sametime server.
     */
    void logout();

    /**
     * Logs out of the Sametime server, giving the reason.
     */
    void logout(int reason);
 
    /**
     * Senses the service with the given id.
     */
    void senseService(int id);
}
