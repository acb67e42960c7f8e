/*
 * Holds the saved settings for one community account: server host and port, login identity and
 * authentication options, presence flags, a map of named service values, six status-message lists
 * and the connection settings used to reach the server. Each status kind (active, away, in a
 * meeting, do not disturb, idle, locked) has its own message container and the same five methods
 * that delegate to it. The display name is derived from host, username and connection: getName
 * falls back to getAlias, which checks the connection type through usingReverseProxy. Copies are
 * made with clone, which shares the containers, map and connection with the original.
 */
package com.pelrara.sametime.buddylist.xml;

import com.pelrara.sametime.buddylist.xml.internal.XmlConnectionInternal;
import com.pelrara.sametime.buddylist.xml.internal.XmlStatusMessageContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XmlCommunity implements Cloneable
{
  private static final Logger logger = Logger.getLogger("com.pelrara.sametime.buddylist.xml");
  /**
   * Placeholder put in the alias when no username is set; getName searches for this exact text to
   * decide whether to fall back to the bare host, so a username containing it gets the same
   * treatment.
   */
  public static final String UNSPECIFIED_USERNAME = "<unspecified-username>";

  // message types
  protected XmlStatusMessageContainer activeMsgs;
  protected XmlStatusMessageContainer awayMsgs;
  protected XmlStatusMessageContainer inAMtgMsgs;
  protected XmlStatusMessageContainer dndMsgs;
  protected XmlStatusMessageContainer idleMsgs;
  protected XmlStatusMessageContainer lockMsgs;

  protected String id;
  protected String name;
  protected String username;
  protected String userId;
  protected String password;
  protected String email;
  protected String host;
  protected String providerId;
  protected String partnerIdType;
  protected String communityIconPath;
  protected String loginToken;

  protected String clientId;
  protected String authServerUrl;
  protected String authType;

  /**
   * Starts at 1533 and changes only through setPort, which accepts any int without a range check.
   */
  protected int port = 1533;

  /**
   * This and watchLimit start at zero; their setters accept any int.
   */
  protected int autoAwayTimeout;
  protected int watchLimit;

  protected boolean loginAtStartup;
  protected boolean savePassword;
  /**
   * The three edit-text flags, useGlobalConnContext and sendKeepAliveSignal start true; every
   * other boolean field starts false.
   */
  protected boolean alwaysEditActiveText = true;
  protected boolean alwaysEditAwayText = true;
  protected boolean alwaysEditDndText = true;
  protected boolean awayWhenLocked;
  protected boolean availableWhenUnlocked;
  protected boolean autoActiveEnabled;
  protected boolean autoAwayTimeoutEnabled;
  protected boolean retrieveBuddiesFromServer;
  protected boolean useCustomTextForAutoAway;
  protected boolean useGlobalConnContext = true;
  protected boolean useAuthServer;
  protected boolean logoutWhenIdle;
  protected boolean logoutWhenLocked;

  /**
   * Raw map from service key to value; getService casts each value back to String, so only strings
   * should be stored, including through the live map that getServiceMappings hands out.
   */
  protected HashMap services;

  // flag for whether to send keep-alive signals to server (defaults to true)
  private boolean sendKeepAliveSignal = true;

  // flag for whether to log in by token
  private boolean loginByToken;

  // flag for whether to login using user's workstation password
  private boolean useOsPassword;

  // connection-keep-alive interval (defaults to 60)
  private int keepAliveInterval = 60;

  /**
   * The constructor fills this with an XmlConnectionInternal and setConnection may replace it;
   * usingReverseProxy reads it without a null check.
   */
  protected XmlConnection conn;

  /**
   * Every container, the services map and the connection are created here, so the message and
   * service methods can use them without null checks until something replaces them.
   */
  public XmlCommunity()
  {
    activeMsgs = new XmlStatusMessageContainer();
    awayMsgs = new XmlStatusMessageContainer();
    inAMtgMsgs = new XmlStatusMessageContainer();
    dndMsgs = new XmlStatusMessageContainer();
    idleMsgs = new XmlStatusMessageContainer();
    lockMsgs = new XmlStatusMessageContainer();

    services = new HashMap();

    conn = new XmlConnectionInternal();
  }

  /**
   * Object.clone copies fields one by one, so the copy shares the six message containers, the
   * services map and the connection with the original, and a change to any of them shows in both.
   * Returns null only when super.clone throws, after logging a warning.
   */
  public Object clone()
  {
    Object o = null;
    try
    {
      o = super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.log(Level.WARNING, e.getMessage(), e);
    }
    return o;
  }

  /**
   * True only when the connection's type equals the reverse-proxy constant; throws
   * NullPointerException if the connection or its type is null.
   */
  protected boolean usingReverseProxy()
  {
    boolean usingProxy = false;
    if (getConnection().getConnectionType().equals(XmlConnection.CONN_TYPE_PROXY_REVERSE))
    {
      usingProxy = true;
    }
    return usingProxy;
  }

  protected String getAlias()
  {
    return this.doGetAlias(true);
  }

  /**
   * Builds server, colon, user. Server is the host when non-null and non-empty, else the
   * reverse-proxy URL when the connection uses one, else nothing. User is userId when useUsername
   * is false, else the username if it has non-blank text (appended untrimmed), else the
   * placeholder. Host "srv1" with username "user1" gives "srv1:user1"; empty host, no reverse
   * proxy and blank username give ":<unspecified-username>".
   */
  protected String doGetAlias(boolean useUsername)
  {
    StringBuffer buffer = new StringBuffer();

    if (null != host && !"".equals(host))
    {
      buffer.append(host);
    }
    else if (usingReverseProxy())
    {
      buffer.append(conn.getReverseProxyUrlString());
    }

    buffer.append(":");

    if (!useUsername)
    {
      buffer.append(userId);
    }
    else if (null != username && !"".equals(username.trim()))
    {
      buffer.append(username);
    }
    else
    {
      buffer.append(UNSPECIFIED_USERNAME);
    }

    return buffer.toString();
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  /**
   * A null or whitespace-only name is replaced by a derived one that is not stored, so it follows
   * later changes to host or username. A blank name with host "srv1" and username "user1" returns
   * "srv1:user1"; with no username it returns "srv1"; with neither, the raw host value, which may
   * be null or empty.
   */
  public String getName()
  {
    if (null == name || "".equals(name.trim()))
    {
      // use host and username as the default name
      String alias = this.getAlias();
      if (alias.indexOf(UNSPECIFIED_USERNAME) > -1)
        alias = this.getHost();
      return alias;
    }
    else
    {
      return name;
    }
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public boolean loginAtStartup()
  {
    return loginAtStartup;
  }

  public void setLoginAtStartup(boolean loginAtStartup)
  {
    this.loginAtStartup = loginAtStartup;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public String getHost()
  {
    return this.host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public String getProviderId()
  {
    return providerId;
  }

  public void setProviderId(String providerId)
  {
    this.providerId = providerId;
  }

  public boolean savePassword()
  {
    return this.savePassword;
  }

  public void setSavePassword(boolean savePassword)
  {
    this.savePassword = savePassword;
  }

  public String getUsername()
  {
    return this.username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public String getUserId()
  {
    return this.userId;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  public boolean alwaysEditActiveText()
  {
    return alwaysEditActiveText;
  }

  public void setAlwaysEditActiveText(boolean alwaysEditActiveText)
  {
    this.alwaysEditActiveText = alwaysEditActiveText;
  }

  public boolean alwaysEditAwayText()
  {
    return alwaysEditAwayText;
  }

  public void setAlwaysEditAwayText(boolean alwaysEditAwayText)
  {
    this.alwaysEditAwayText = alwaysEditAwayText;
  }

  public boolean alwaysEditDndText()
  {
    return alwaysEditDndText;
  }

  public void setAlwaysEditDndText(boolean alwaysEditDndText)
  {
    this.alwaysEditDndText = alwaysEditDndText;
  }

  public boolean awayWhenLocked()
  {
    return awayWhenLocked;
  }

  public void setAwayWhenLocked(boolean awayWhenLocked)
  {
    this.awayWhenLocked = awayWhenLocked;
  }

  public void setAvailableWhenUnlocked(boolean availableWhenUnlocked)
  {
    this.availableWhenUnlocked = availableWhenUnlocked;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public boolean isAutoActiveEnabled()
  {
    return autoActiveEnabled;
  }

  public void setAutoActiveEnabled(boolean autoActiveEnabled)
  {
    this.autoActiveEnabled = autoActiveEnabled;
  }

  public boolean isAutoAwayTimeoutEnabled()
  {
    return autoAwayTimeoutEnabled;
  }

  public void setAutoAwayTimeoutEnabled(boolean autoAwayTimeoutEnabled)
  {
    this.autoAwayTimeoutEnabled = autoAwayTimeoutEnabled;
  }

  public int getAutoAwayTimeout()
  {
    return autoAwayTimeout;
  }

  public void setAutoAwayTimeout(int autoAwayTimeout)
  {
    this.autoAwayTimeout = autoAwayTimeout;
  }

  public boolean useCustomTextForAutoAway()
  {
    return useCustomTextForAutoAway;
  }

  public void setUseCustomTextForAutoAway(boolean useCustomTextForAutoAway)
  {
    this.useCustomTextForAutoAway = useCustomTextForAutoAway;
  }

  public String getPartnerIdType()
  {
    return partnerIdType;
  }

  public void setPartnerIdType(String partnerIdType)
  {
    this.partnerIdType = partnerIdType;
  }

  public boolean sendKeepAliveSignal()
  {
    return this.sendKeepAliveSignal;
  }

  public void setSendKeepAliveSignal(boolean sendKeepAliveSignal)
  {
    this.sendKeepAliveSignal = sendKeepAliveSignal;
  }

  public int getKeepAliveInterval()
  {
    return this.keepAliveInterval;
  }

  public void setKeepAliveInterval(int keepAliveInterval)
  {
    this.keepAliveInterval = keepAliveInterval;
  }

  /**
   * HashMap.get gives null for an unknown key; a non-String value stored under the key raises
   * ClassCastException here.
   */
  public String getService(String key)
  {
    String value = (String) services.get(key);
    return value;
  }

  public void setService(String key, String value)
  {
    services.put(key, value);
  }

  /**
   * Returns the backing map itself, not a copy, so puts and removes by callers change this
   * community's services directly.
   */
  public Map getServiceMappings()
  {
    return services;
  }

  /**
   * The current message is the container's first entry; this getter and the get, contains and
   * reset methods for each status kind use their container field with no null check.
   */
  public String getCurrentActiveMessage()
  {
    return activeMsgs.getFirstMessage();
  }

  public String[] getActiveMessages()
  {
    return activeMsgs.getAllMessages();
  }

  /**
   * With promote true and the check on the container passing, the message goes through
   * promoteMessage; otherwise it is appended with addLast and a true flag. The null check guards
   * only this method. The five other add methods repeat this pattern on their own containers.
   */
  public void addActiveMessage(String message, boolean promote)
  {
    if (activeMsgs != null)
    {
      if (promote && !activeMsgs.equals(this.getCurrentActiveMessage()))
      {
        activeMsgs.promoteMessage(message);
      }
      else
      {
        activeMsgs.addLast(message, true);
      }
    }
  }

  public boolean containsActiveMessage(String message)
  {
    return activeMsgs.containsMessage(message);
  }

  public void resetActiveMessages()
  {
    activeMsgs.reset();
  }

  public String getCurrentAwayMessage()
  {
    return awayMsgs.getFirstMessage();
  }

  public String[] getAwayMessages()
  {
    return awayMsgs.getAllMessages();
  }

  public void addAwayMessage(String message, boolean promote)
  {
    if (awayMsgs != null)
    {
      if (promote && !awayMsgs.equals(this.getCurrentAwayMessage()))
      {
        awayMsgs.promoteMessage(message);
      }
      else
      {
        awayMsgs.addLast(message, true);
      }
    }
  }

  public boolean containsAwayMessage(String message)
  {
    return awayMsgs.containsMessage(message);
  }

  public void resetAwayMessages()
  {
    awayMsgs.reset();
  }

  public String getCurrentInAMtgMessage()
  {
    return inAMtgMsgs.getFirstMessage();
  }

  public String[] getInAMtgMessages()
  {
    return inAMtgMsgs.getAllMessages();
  }

  public void addInAMtgMessage(String message, boolean promote)
  {
    if (inAMtgMsgs != null)
    {
      if (promote && !inAMtgMsgs.equals(this.getCurrentInAMtgMessage()))
      {
        inAMtgMsgs.promoteMessage(message);
      }
      else
      {
        inAMtgMsgs.addLast(message, true);
      }
    }
  }

  public boolean containsInAMtgMessage(String message)
  {
    return inAMtgMsgs.containsMessage(message);
  }

  public void resetInAMtgMessages()
  {
    inAMtgMsgs.reset();
  }

  public String getCurrentDndMessage()
  {
    return dndMsgs.getFirstMessage();
  }

  public String[] getDndMessages()
  {
    return dndMsgs.getAllMessages();
  }

  public void addDndMessage(String message, boolean promote)
  {
    if (dndMsgs != null)
    {
      if (promote && !dndMsgs.equals(this.getCurrentDndMessage()))
      {
        dndMsgs.promoteMessage(message);
      }
      else
      {
        dndMsgs.addLast(message, true);
      }
    }
  }

  public boolean containsDndMessage(String message)
  {
    return dndMsgs.containsMessage(message);
  }

  public void resetDndMessages()
  {
    dndMsgs.reset();
  }

  public String getCurrentIdleMessage()
  {
    return idleMsgs.getFirstMessage();
  }

  public String[] getIdleMessages()
  {
    return idleMsgs.getAllMessages();
  }

  public void addIdleMessage(String message, boolean promote)
  {
    if (idleMsgs != null)
    {
      if (promote && !idleMsgs.equals(this.getCurrentIdleMessage()))
      {
        idleMsgs.promoteMessage(message);
      }
      else
      {
        idleMsgs.addLast(message, true);
      }
    }
  }

  public boolean containsIdleMessage(String message)
  {
    return idleMsgs.containsMessage(message);
  }

  public void resetIdleMessages()
  {
    idleMsgs.reset();
  }

  public String getCurrentLockMessage()
  {
    return lockMsgs.getFirstMessage();
  }

  public String[] getLockMessages()
  {
    return lockMsgs.getAllMessages();
  }

  public void addLockMessage(String message, boolean promote)
  {
    if (lockMsgs != null)
    {
      if (promote && !lockMsgs.equals(this.getCurrentLockMessage()))
      {
        lockMsgs.promoteMessage(message);
      }
      else
      {
        lockMsgs.addLast(message, true);
      }
    }
  }

  public boolean containsLockMessage(String message)
  {
    return lockMsgs.containsMessage(message);
  }

  public void resetLockMessages()
  {
    lockMsgs.reset();
  }

  public XmlConnection getConnection()
  {
    return conn;
  }

  /**
   * Accepts null; after that, getAlias and getName throw NullPointerException whenever the host is
   * empty, because usingReverseProxy is then consulted.
   */
  public void setConnection(XmlConnection conn)
  {
    this.conn = conn;
  }

  public boolean useGlobalConnContext()
  {
    return useGlobalConnContext;
  }

  public void setUseGlobalConnContext(boolean useGlobalConnContext)
  {
    this.useGlobalConnContext = useGlobalConnContext;
  }

  public String getIconPath()
  {
    return communityIconPath;
  }

  public void setIconPath(String communityIconPath)
  {
    this.communityIconPath = communityIconPath;
  }

  public boolean loginByToken()
  {
    return loginByToken;
  }

  public void setLoginByToken(boolean loginByToken)
  {
    this.loginByToken = loginByToken;
  }

  public boolean useOsPassword()
  {
    return this.useOsPassword;
  }

  public void setUseOsPassword(boolean useOsPassword)
  {
    this.useOsPassword = useOsPassword;
  }

  public String getClientId()
  {
    return clientId;
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  public String getAuthServerUrl()
  {
    return authServerUrl;
  }

  public void setAuthServerUrl(String authServerUrl)
  {
    this.authServerUrl = authServerUrl;
  }

  public int getWatchLimit()
  {
    return watchLimit;
  }

  public void setWatchLimit(int watchLimit)
  {
    this.watchLimit = watchLimit;
  }

  public boolean availableWhenUnlocked()
  {
    return availableWhenUnlocked;
  }

  public String getAuthType()
  {
    return authType;
  }

  public void setAuthType(String authType)
  {
    this.authType = authType;
  }

  public boolean useAuthServer()
  {
    return useAuthServer;
  }

  public void setUseAuthServer(boolean useAuthServer)
  {
    this.useAuthServer = useAuthServer;
  }

  public boolean logoutWhenIdle()
  {
    return logoutWhenIdle;
  }

  public void setLogoutWhenIdle(boolean logoutWhenIdle)
  {
    this.logoutWhenIdle = logoutWhenIdle;
  }

  public boolean logoutWhenLocked()
  {
    return logoutWhenLocked;
  }

  public void setLogoutWhenLocked(boolean logoutWhenLocked)
  {
    this.logoutWhenLocked = logoutWhenLocked;
  }

}
