package com.pelrara.sametime.community;

import com.pelrara.sametime.core.util.Debug;

/**
 *  Community login event.
 *
 *  @see com.pelrara.sametime.community.LoginListener for the list of possible events.
 */
public class LoginEvent extends CommunityEvent
{
    /**
     * Each constructor fills a different subset; fields it skips stay null or 0.
     */
    private String userId;
    private int reason;
    private String serverHost;
    private String community;
    /**
     * Null until setLogin is called; no constructor sets it.
     */
    private Login login;

    /**
     * The user is now logged into the community.
     *
     *  @see #getCommunity
     */
    public static final int LOGGED_IN       = 0x80000001;

    /**
     * The user was logged out of the community.
     * @see #getReason
     */
    public static final int LOGGED_OUT      = 0x80000002;

    /**
     * Returns the reason for <code>LOGGED_OUT</code>.
     * @see #LOGGED_OUT
     */
    public int getReason()                  { return reason; }

    /**
     * Get the community of this event.
     */
    public String getCommunity()            { return community; }

    /**
     * Get the user id of this event.
     */
    String getUserId()                      { return userId; }

    /**
     * Get the server host of this event.
     */
    String getServerHost()                  { return serverHost; }

    /**
     * Get the Login object associated with this event.
     */
    public Login getLogin()                 { return login; }

    /**
     * Used internally. Assigns the existing Login object to the event.
     */
    void  setLogin(Login login)             { this.login = login; }

    /**
     * Used for events with id 3.
     */
    LoginEvent(Object source, int id)
    {
        super(source, id);
        // An id 3 event carries no payload: community, userId, serverHost and reason all stay at
        // their defaults.
        Debug.assert_(id == 3);
    }

    /**
     * Used for events with id 0 or 1.
     * @param community   The requested community or null.
     */
    LoginEvent(Object source, int id, String community, String userId, String serverHost)
    {
        super(source, id);
        // Only ids 0 and 1 carry serverHost.
        Debug.assert_(id == 1
                || id == 0);
        this.community = community;
        this.userId = userId;
        this.serverHost = serverHost;
    }

    /** 
     * Used for events with id 2.
     * @param community   The requested community or null.
     */
    LoginEvent(Object source, int id, String community, String userId)
    {
        super(source, id);
        // Id 2 carries community and userId but no serverHost.
        Debug.assert_(id == 2);
        this.community = community;
        this.userId = userId;
    }

    /**
     *  Used internally by the communication architecture.
     *  @see #LOGGED_OUT
     */
    LoginEvent(Object source, int id, int reason, String community)
    {
        super(source, id);
        // Only LOGGED_OUT carries a reason; every other constructor leaves it at 0.
        Debug.assert_(id == LOGGED_OUT);
        this.reason = reason;
        this.community = community;
    }

    /**
     *  Used internally by the communication architecture.
     *  @see #LOGGED_IN
     */
    LoginEvent(Object source, int id, String community)
    {
        super(source, id);
        // LOGGED_IN carries only the community; userId and serverHost stay null.
        Debug.assert_(id == LOGGED_IN);
        this.community = community;
    }
}
