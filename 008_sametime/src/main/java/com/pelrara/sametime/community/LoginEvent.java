package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.token.Token;

import java.net.InetAddress;

/**
 * The <code>LoginEvent</code> class represents login-related events.
 *
 */
public class LoginEvent extends CommunityEvent
{

    /** <code>fireEvent()</code> event type. */
    static final int LOGIN_BY_PASSWORD = 0;
    /** <code>fireEvent()</code> event type. */
    static final int LOGIN_BY_TOKEN = 1;
    /** <code>fireEvent()</code> event type. */
    static final int LOGIN_ANONYMOUS = 2;
    /** <code>fireEvent()</code> event type. */
    static final int LOGIN_AS_SERVER_APP = 3;
    /** <code>fireEvent()</code> event type. */
    static final int LOGOUT = 4;
    /** <code>fireEvent()</code> event type. */
    static final int SERVICE_UP = 5;
    /** <code>fireEvent()</code> event type. */
    static final int SERVICE_DOWN = 6;
    /** <code>fireEvent()</code> event type. */
    static final int DISABLE_AUTOMATIC_RECONNECT = 7;
    /** <code>fireEvent()</code> event type. */
    static final int ENABLE_AUTOMATIC_RECONNECT = 8;
    /** <code>fireEvent()</code> event type. */
    static final int LOGIN_NO_CREDENTIALS = 9;
    /** <code>fireEvent()</code> event type. */
    static final int LOGIN_BY_TOKENS = 10;
    /** <code>fireEvent()</code> event type. */
    static final int LOGIN_BY_PASSWORD_CHARS = 11;
    /** <code>fireEvent()</code> event type. */
    static final int LOGOUT_WITH_REASON = 12;
    /** <code>fireEvent()</code> event type. */
    static final int LOGIN_ANONYMOUS_BY_TOKEN = 13;

    /** Event type indicating a login has occurred. */
    public static final int LOGGED_IN = 0x80000001;

    /** Event type indicating a logout has occurred. */
    public static final int LOGGED_OUT = 0x80000002;

    /**
     * Fields a constructor does not assign keep Java defaults: null for references, 0 for numbers
     * and false for the flag. So getReason() is 0 and getCommunity() is null on a SERVICE_UP
     * event, for example.
     */
    private String m_host;
    private String m_community;
    private String m_loginName;
    private String m_password;
    private char [] m_passwordChars;
    /**
     * The constructors store the caller's array references as given, and the getters hand back the
     * same references. A change to the array on either side shows through the event.
     */
    private Token [] m_tokens;
    private int m_reason;
    private short m_loginType;
    private int [] m_serviceTypes;
    private InetAddress m_ip;
    private Login m_login;
    private ConnectionHandler m_connectionHandler;
    /**
     * This stays false unless the five-argument LOGGED_OUT constructor sets it. The four-argument
     * LOGGED_OUT constructor leaves it false.
     */
    private boolean m_isReconnecting = false;;
    /**
     * This is set only by the ENABLE_AUTOMATIC_RECONNECT constructor and is 0 for every other
     * event type.
     */
    private int m_reconnectAttempts; // number of times to retry
    private long m_sleepBetweenReconnect; // time to wait between reconnects
	/**
	 * The location is set only by the four credential-login constructors. It is null on logout,
	 * service, reconnect and server-app events.
	 */
	private String m_location;

    /**
     * Constructs a password-login event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param host the login host.
     * @param loginName the login name.
     * @param password the login password.
     * @param community the login community.
     * @param connectionHandler the connection-handler to use for this
     * login.
     * @param ip which local IP to use (null == default).
     */
    LoginEvent (
        Object source,
        int type,
        String host,
        String loginName,
        String password,
        String community,
        ConnectionHandler connectionHandler,
        InetAddress ip,
        String location)
    {
        // The String, char[] and Token[] constructors have the same arity and differ only in the
        // fifth parameter. A bare null in that slot will not compile as ambiguous, so callers must
        // cast it to pick the login form.
        super (source, type);
        // This String-password form accepts three types, so the token-login types are built here
        // as well and carry their credential in the password string.
        Debug.stAssert (type == LOGIN_BY_TOKEN || type == LOGIN_BY_PASSWORD || type == LOGIN_ANONYMOUS_BY_TOKEN);
        m_host              = host;
        m_loginName         = loginName;
        m_password          = password;
        m_community         = community;
        m_connectionHandler = connectionHandler;
        m_ip                = ip;
        m_location          = location;     
    }

    /**
     * Constructs a password-login event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param host the login host.
     * @param loginName the login name.
     * @param passwordChars the login password as a char array
     * @param community the login community.
     * @param connectionHandler the connection-handler to use for this
     * login.
     * @param ip which local IP to use (null == default).
     */
    LoginEvent (
            Object source,
            int type,
            String host,
            String loginName,
            char [] passwordChars,
            String community,
            ConnectionHandler connectionHandler,
            InetAddress ip,
            String location)
    {
        super (source, type);
        // Only LOGIN_BY_PASSWORD_CHARS uses the char array. The String password stays null here,
        // and getPassword() cannot stand in for getPasswordChars().
        Debug.stAssert (type == LOGIN_BY_PASSWORD_CHARS );
        m_host              = host;
        m_loginName         = loginName;
        m_passwordChars     = passwordChars;
        m_community         = community;
        m_connectionHandler = connectionHandler;
        m_ip                = ip;
        m_location          = location;     
    }

    /**
     * Constructs a token-login event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param host the login host.
     * @param loginName the login name.
     * @param tokens the array of login tokens.
     * @param community the login community.
     * @param connectionHandler the connection-handler to use for this
     * login.
     * @param ip which local IP to use (null == default).
     */
    LoginEvent (
        Object source,
        int type,
        String host,
        String loginName,
        Token [] tokens,
        String community,
        ConnectionHandler connectionHandler,
        InetAddress ip,
        String location)
    {
        super (source, type);
        // Only LOGIN_BY_TOKENS is built through the Token[] form, even though LOGIN_BY_TOKEN uses
        // the String form.
        Debug.stAssert (type == LOGIN_BY_TOKENS);
        m_host              = host;
        m_loginName         = loginName;
        m_tokens            = tokens;
        m_community         = community;
        m_connectionHandler = connectionHandler;
        m_ip                = ip;
        m_location          = location;     
    }

    /**
     * Constructs an anonymous-login event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param host the login host.
     * @param loginName the login name.
     * @param community the login community.
     * @param connectionHandler the connection-handler to use for this
     * login.
     * @param ip which local IP to use (null == default).
     */
    LoginEvent (
        Object source,
        int type,
        String host,
        String loginName,
        String community, 
        ConnectionHandler connectionHandler,
        InetAddress ip,
        String location)
    {
        super (source, type);
        // The anonymous and no-credentials types carry neither a password nor tokens, so both
        // getters return null for them.
        Debug.stAssert (type == LOGIN_ANONYMOUS || type == LOGIN_NO_CREDENTIALS);
        m_host              = host;
        m_loginName         = loginName;
        m_community         = community;
        m_connectionHandler = connectionHandler;
        m_ip                = ip;
        m_location          = location;     
    }

    /**
     * Constructs a server-login event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param host the login host.
     * @param loginType the server-login type.
     * @param loginName the server-login name.
     * @param serviceTypes an array containing the service types.
     */
    LoginEvent (
        Object source,
        int type,
        String host,
        short loginType,
        String loginName,
        int [] serviceTypes)
    {
        // This server-app form sets no community, connection handler, IP or location. Those
        // getters return null for LOGIN_AS_SERVER_APP.
        super (source, type);
        Debug.stAssert (type == LOGIN_AS_SERVER_APP);
        m_host         = host;
        m_loginType    = loginType;
        m_loginName    = loginName;
        m_serviceTypes = serviceTypes;
    }

    /**
     * Constructs a logout-event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     */
    LoginEvent (Object source, int type)
    {
        super (source, type);
        // A logout or disable-reconnect event carries no data beyond source and type.
        Debug.stAssert (type == LOGOUT || type == DISABLE_AUTOMATIC_RECONNECT);
    }

    /**
     * Constructs a login-signoff-event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param reason the reason for the logout
     */
    LoginEvent (Object source, int type, int reason)
    {
        super (source, type);
        // This constructor takes (Object, int, int). It is distinct from the reconnect form only
        // by that form's extra long argument.
        Debug.stAssert (type == LOGOUT_WITH_REASON);
        m_reason = reason;
    }
    
    /**
     * Constructs an enable-automatic-reconnect event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param reconnectAttempts the number of times to try reconnect if connection is lost
     * @param sleepBetweenReconnect the time interval to keep sleeping between 
     * attempts to reconnect
     */
    LoginEvent (Object source, int type, int reconnectAttempts, long sleepBetweenReconnect)
    {
        // Passing an int for the last argument still resolves here, through widening to long, not
        // to the reason constructor. The argument count is what tells the two apart.
        super (source, type);
        Debug.stAssert (type == ENABLE_AUTOMATIC_RECONNECT);
        m_reconnectAttempts = reconnectAttempts;
        m_sleepBetweenReconnect = sleepBetweenReconnect;
    }
    
    /**
     * Constructs a login event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param host where you are logging into
     */
    LoginEvent (Object source, int type, String host)
    {
        super (source, type);
        // LOGGED_IN and LOGGED_OUT have the high bit set and are negative as ints. They cannot
        // collide with the internal command types, which run 0 to 13.
        Debug.stAssert (type == LOGGED_IN);
        m_host = host;
    }

    /**
     * Constructs a logout event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param reason the logout reason.
     * @param host where you are logging out from
     */
    LoginEvent (Object source, int type, int reason, String host)
    {
        super (source, type);
        // This event sets no isReconnecting flag, so listeners see false. Use the five-argument
        // form when a reconnect may follow.
        Debug.stAssert (type == LOGGED_OUT);
        m_reason = reason;
        m_host = host;
    }

    /**
     * Constructs a logout event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param reason the logout reason.
     * @param host where you are logging out from
     * @param isReconnecting whether the login module is trying to automatically
     * reconnect.
     */
    LoginEvent (Object source, int type, int reason, String host, boolean isReconnecting)
    {
        super (source, type);
        // This shares its type with the four-argument constructor and adds only the reconnect
        // flag.
        Debug.stAssert (type == LOGGED_OUT);
        m_reason = reason;
        m_host = host;
        m_isReconnecting = isReconnecting;
    }

    /**
     * Constructs a service event. To be used by internal components only.
     *
     * @param source the object on which the event occurred.
     * @param type the type of the event.
     * @param serviceTypes an array containing the service types.
     */
    LoginEvent (Object source, int type, int [] serviceTypes)
    {
        super (source, type);
        // The same constructor serves both directions. The type, not the array, tells whether the
        // services came up or went down.
        Debug.stAssert (type == SERVICE_UP || type == SERVICE_DOWN);
        m_serviceTypes = serviceTypes;
    }

    /**
     * Returns the host from which this event was generated.
     *
     * @return value the host.
     */
    public String getHost() {
        // This is null for logout, disable/enable-reconnect, reason-logout and service events,
        // whose constructors take no host.
        return m_host;
    }

    /**
     * Returns the community that relates to this event.
     *
     * @return value the community.
     */
    public String getCommunity() {
        return m_community;
    }

    /**
     * Returns the login name that relates to this event.
     *
     * @return value the login name.
     */
    public String getLoginName() {
        return m_loginName;
    }

    /**
     * Returns the password that relates to this event.
     *
     * @return value the password.
     */
    String getPassword() {
        // This is non-null only for events built through the String-password constructor.
        return m_password;
    }

    /**
     * Returns the reason for the logout.
     *
     * @return value the logout reason.
     */
    public int getReason() {
        // The value is meaningful only for LOGOUT_WITH_REASON and LOGGED_OUT events. Otherwise it
        // is 0.
        return m_reason;
    }

    /**
     * Returns the <code>Login</code> object that relates to this event.
     *
     * @return value the <code>Login</code> object; if not available
     * <code>null</code> is returned instead.
     */
    public Login getLogin() {
        // This stays null until setLogin() is called. No constructor assigns it.
        return m_login;
    }

    /**
     * Returns the login type.
     *
     * @return value the login type.
     */
    public short getLoginType() {
        // This is set only for LOGIN_AS_SERVER_APP, and 0 for all other events.
        return m_loginType;
    }

    /**
     * Returns the service types.
     *
     * @return value the service types.
     */
    public int [] getServiceTypes() {
        // This is the array passed at construction, not a copy. It is null for events other than
        // SERVICE_UP, SERVICE_DOWN and LOGIN_AS_SERVER_APP.
        return m_serviceTypes;
    }

    /**
     * Returns the local IP to use.
     *
     * @return value the local IP to use.
     */
    public InetAddress getIp() {
        // A null result means the default local address, as the constructor docs state. It is also
        // null for every event type without a credential-login constructor.
        return m_ip;
    }

    /**
     * This is null unless the event came from one of the four credential-login constructors.
     */
    protected ConnectionHandler getConnectionHandler() {
        return m_connectionHandler;
    }

    /**
     * Sets the session object.
     *
     * @param login the session object.
     */
    void setLogin (Login login) {
        // This is the only way m_login gets a value. Later calls overwrite it.
        m_login = login;
    }



    /**
     * Returns whether the login module is trying to automatically reconnect
     * after this LOGGED_OUT.
     *
     * @return value whether a reconnect is in progress.
     */
    public boolean isReconnecting()
    {
        return m_isReconnecting;
    }
    
    /**
     * This returns 0 unless the event is ENABLE_AUTOMATIC_RECONNECT.
     */
    int getNumOfReconnectAttempts()
    {
        return m_reconnectAttempts;
    }


    /**
     * The value is returned as stored, and this code applies no unit conversion. It is 0 unless
     * the event is ENABLE_AUTOMATIC_RECONNECT.
     */
    long getSleepTimeBetweenReconnects()
    {
        return m_sleepBetweenReconnect;
    }

    /**
     * Returns the location property that relates to this event.
     *
     * @return value - the location
     */
	public String getLocation() {
		return m_location;
    	
	}

    /**
     * Returns the tokens that relates to this event.
     *
     * @return value the token array.
     */
    Token [] getTokens() {
        // This is set only for LOGIN_BY_TOKENS, and the returned array is the caller's original.
        return m_tokens;
    }

    /**
     * Returns the password char array that relates to this event.
     *
     * @return char array the password char array.
     */
    char [] getPasswordChars() {
        // This is set only for LOGIN_BY_PASSWORD_CHARS. It returns the original array, so clearing
        // it also clears what the event holds.
        return m_passwordChars;
    }
}
