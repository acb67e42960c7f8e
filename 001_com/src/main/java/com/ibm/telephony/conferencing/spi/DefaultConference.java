/*
 * Represents one conference held by a conferencing service. It keeps the participant list and its
 * lookup indexes, forwards control requests to the owning AbstractConferenceService, and delivers
 * user registered and unregistered events to listeners. Static counters shared by every instance
 * track active calls and connected users per CallType, guarded by countsLock, and calls started
 * per timer interval, guarded by intervalCountsLock. aUserConnected adds to these counters,
 * setIsPointToPoint moves a call out of P2P, and logConferenceSummary or finalize take the call
 * back off. The class-wide setters for SipFactory, proxy URI, internal provider id and
 * TimerManager are meant to run before instances count calls or rewrite MCU URIs.
 */
package com.ibm.telephony.conferencing.spi;

import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.SipConference;
import com.ibm.telephony.conferencing.User;
import com.ibm.telephony.conferencing.event.ConferenceEvent;
import com.ibm.telephony.conferencing.event.ConferenceListener;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import com.ibm.telephony.conferencing.event.PropertyContainerListener;
import com.ibm.telephony.conferencing.log.CallSummary;
import com.ibm.telephony.conferencing.util.ConferenceDocument;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * Instances are mutated under their own monitor for user and listener state, while the static
 * counters use separate lock objects so counting never needs a conference's monitor.
 */
public final class DefaultConference extends AbstractPropertyContainer implements SipConference
{
  /**
   * Used both as the timer period and as the interval length when converting started-call counts
   * into a per-minute rate.
   */
  private static final long TIMER_INTERVAL = 60 * 1000; // 60 seconds
  /**
   * A proxy listening on this port is not copied into MCU URIs, since a URI with no port already
   * implies it.
   */
  private static final int SIP_DEFAULT_PORT = 5060;

  /**
   * A call becomes P2P when isPointToPoint is set at its first connection, PS when its provider id
   * equals the internal one, and MCU for any other non-null provider id.
   */
  public enum CallType
  {
    /**
     * index() is used directly as the offset into static arrays sized by values().length, so the
     * indices must run 0..n-1 with no gaps.
     */
    P2P(0), PS(1), MCU(2); // please keep enums starting with zero

    private final int index;

    CallType(int index)
    {
      this.index = index;
    }

    public int index()
    {
      return index;
    }
  }

  private static final Logger logger = Logger.getLogger(DefaultConference.class.getName());

  /**
   * Summary records go to this separate named logger, and whether it accepts INFO decides if
   * logConferenceSummary writes anything.
   */
  private static final Logger callSummaryLogger = Logger.getLogger("CallSummaryLog");

  private static String CNAME = "DefaultConference";
  private static String internalServiceProviderId = null;

  private static SipFactory sipFactory = null;
  private static SipURI systemSipProxyUri = null;

  /**
   * Guards countCallsByType and countUsersByType; every read or write of those arrays in this
   * class holds it.
   */
  private static Object countsLock = "DefaultConference Counts Lock";
  /**
   * Guards currentCallsStartedByType and previousCallsStartedByType, which the timer thread rolls
   * over.
   */
  private static Object intervalCountsLock = "DefaultConference Interval Counts Lock";
  /**
   * A single listener instance serves all conferences because the interval arrays it rolls are
   * static.
   */
  private static IntervalTimerListener timerListener = new IntervalTimerListener();
  private static TimerManager timerManager = null;
  private static Timer timer = null;

  /**
   * Calls currently in progress per type: raised at a call's first connection, lowered when its
   * summary is logged or it is finalized.
   */
  private static int[] countCallsByType = new int[CallType.values().length];
  /**
   * Users currently connected per type: raised once per aUserConnected and lowered per removed
   * user, clamped so it never goes negative.
   */
  private static long[] countUsersByType = new long[CallType.values().length];

  /**
   * Calls started during the running timer interval; zeroed on each timer expiry.
   */
  private static int[] currentCallsStartedByType = new int[CallType.values().length];
  /**
   * Snapshot of the last completed interval, the only one getCallsStartedByType reports.
   */
  private static int[] previousCallsStartedByType = new int[CallType.values().length];

  /**
   * Null until the first connection classifies the call, and null again after logConferenceSummary
   * or finalize. While it is null, no user counter is changed for this conference.
   */
  private CallType callType;
  private String id = null;
  private AbstractConferenceService service = null;
  private List listenerList = null;
  /**
   * userList is the membership record; the four maps below are lookup indexes that updateUser and
   * removeUser keep in step under this object's monitor.
   */
  private List userList = new ArrayList();
  private Map usersByName = new HashMap();
  private Map usersByDelegate = new HashMap();
  private Map usersByPin = new HashMap();
  private Map usersByUri = new HashMap();
  /**
   * Only counted here; nothing in this class acts when it reaches zero.
   */
  private int referenceCount = 0;

  // max conference size, maximum number of users for audio conferences, maximum number of users for video conferences
  private int confUsersLimit = -1;
  /**
   * -1 means no per-media limit; filled once by retrieveUserLimits on the first validation.
   */
  private int audioConfUsersLimit = -1;
  private int videoConfUsersLimit = -1;
  private boolean retrievedUserLimits = false;

  private boolean isMeetingRoom = false;
  private boolean isPointToPoint = false;
  private Login login = null;
  private String serviceProviderId = null;
  private String mcuSipUri = null;
  private String logId = null;
  private Object sipAppSession = null;
  private Object delegate = null;
  /**
   * High-water mark of userList size, reported as the user count in the call summary. It never
   * decreases: 3 users, one leaves and another joins still leaves it at 3.
   */
  private int maxUsers = 0;
  /**
   * Zero means no user has connected yet; aUserConnected uses this to classify and count the call
   * exactly once.
   */
  private long startTime = 0;
  private long endTime = 0;
  private User moderator = null;
  private String title = "";
  private String owner = null;
  private boolean videoCall = false;
  /**
   * Ensures a summary is written at most once even if logConferenceSummary runs again.
   */
  private boolean callLogged = false;
  private boolean sipEnabled = false;

  /**
   * getConferenceDocument calls properties.size(), so properties must not be null. Without a
   * conference document, logId and owner stay null, title stays empty and sipEnabled stays false.
   */
  public DefaultConference(Login login, String id, List properties, Object delegate,
      AbstractConferenceService service)
  {
    if (logger.isLoggable(Level.FINER)) logger.finer("DefaultConference");
    this.login = login;
    this.id = id;
    this.delegate = delegate;
    this.service = service;

    // Processs the input conference properties.  Will only set if present
    setProperties(properties);

    // Only the first property named ConferenceDocument is parsed; any later one is ignored.
    ConferenceDocument conferenceDoc = getConferenceDocument(properties);
    if (conferenceDoc != null)
    {
      Property logIdProperty = conferenceDoc
          .getProperty("com.ibm.telephony.conferencing.property.STMeetingId");
      if (logIdProperty != null)
      {
        logId = logIdProperty.getValue();
        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CNAME, "DefaultConference",
            "logId for Conference with Id " + id + " is " + logId);
      }
      // Checks to see if the conference is SIP controlled or not
      sipEnabled = isSipEnabled(conferenceDoc);

      if (logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CNAME, "DefaultConference",
          "For Conference with Id " + id + " sipEnabled = " + sipEnabled);

      title = conferenceDoc.getTitle();
      owner = conferenceDoc.getOwner();
    }
  }

  // Used to keep track of the number of references to this conference
  public synchronized void addReference()
  {
    referenceCount++;
    if (logger.isLoggable(Level.FINEST)) logger.finest("addReference " + referenceCount);
  }

  public synchronized void removeReference()
  {
    referenceCount--;
    if (logger.isLoggable(Level.FINEST)) logger.finest("removeReference " + referenceCount);
  }

  public synchronized int getReferenceCount()
  {
    return referenceCount;
  }

  public Login getLogin()
  {
    return login;
  }

  public String getId()
  {
    return id;
  }

  public boolean getSipEnabled()
  {
    return sipEnabled;
  }

  /**
   * @return the title
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * @return the owner
   */
  public String getOwner()
  {
    return owner;
  }

  public Object getSipApplicationSession()
  {
    return sipAppSession;
  }

  /**
   * Passes this conference and the handler straight to the service; no local state changes here.
   */
  public void stopControl(ConferenceResponseHandler confRespHdlr)
  {
    service.stopConferenceControl(this, confRespHdlr);
  }

  public void mediaControl(User user, int action, int media,
      ConferenceResponseHandler confRespHdlr)
  {
    service.mediaControl(user, action, media, confRespHdlr);
  }

  /**
   * Forwards by login and conference id rather than by this object, and does not itself touch
   * userList or the indexes.
   */
  public void registerUser(String name, String displayName, String pin,
      ConferenceResponseHandler confRespHdlr)
  {
    service.registerUser(getLogin(), getId(), name, displayName, pin, confRespHdlr);
  }

  public void registerUserSip(String name, String displayName, String pin,
      String sipUri, ConferenceResponseHandler confRespHdlr)
  {
    service.registerUserSip(getLogin(), getId(), name, displayName, pin, sipUri, confRespHdlr);
  }

  /**
   * Goes through the service with a response handler, unlike setProperty(Property), which applies
   * the value locally.
   */
  public void setProperty(Property property, ConferenceResponseHandler confRespHdlr)
  {
    service.setConferenceProperty(this, property, confRespHdlr);
  }

  public void setSipApplicationSession(Object sipAppSession)
  {
    this.sipAppSession = sipAppSession;
  }

  /**
   * The listener is added and the user iterator obtained under the monitor. Existing users are
   * then replayed to this listener alone as type 2 (registered) events, so a late listener sees
   * the same membership as earlier ones. The service is told last.
   */
  public void addConferenceListener(ConferenceListener listener)
  {
    if (logger.isLoggable(Level.FINEST)) logger.finest("addConferenceListener");

    Iterator users = null;

    // gather up the existing users and add the listener
    synchronized(this)
    {
      getConferenceListenerList().add(listener);
      users = getUserList().iterator();
    }

    // deliver user registered events for the current users
    while (users.hasNext())
    {
      deliverEvent(new ConferenceEvent(2, (User) users.next(), this), listener);
    }

    if (service != null)
    {
      service.conferenceListenerAdded(this, listener);
    }
  }

  /**
   * Removal happens under the monitor so it cannot interleave with fireEvent's copy of the list;
   * the service is notified afterward.
   */
  public void removeConferenceListener(ConferenceListener listener)
  {
    if (logger.isLoggable(Level.FINEST)) logger.finest("removeConferenceListener");

    synchronized(this)
    {
      getConferenceListenerList().remove(listener);
    }

    // Notify the service
    if (service != null)
    {
      service.conferenceListenerRemoved(this, listener);
    }
  }

  /**
   * Holds the monitor while delegating; updateUser takes the same monitor again, which Java locks
   * allow.
   */
  public synchronized void addUser(DefaultUser user)
  {
    if (logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CNAME, "addUser", "addUser +  name=" + user.getName() + ", uri="
        + user.getUri());

    updateUser(user);
  }

  /**
   * The event is fired after addUser returns, so listeners run without this monitor held and may
   * call back into the conference.
   */
  public void registerUser(DefaultUser user)
  {
    if (logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CNAME, "registerUser", "registerUser name=" + user.getName() + ", uri="
        + user.getUri());
    addUser(user);
    // user registered
    fireEvent(new ConferenceEvent(2, user, this));
  }

  /**
   * Adds the user to userList only if not already present by equals, but always refreshes the
   * indexes. A repeat call can therefore rebind a changed name, PIN or URI, though the old keys
   * stay mapped.
   */
  public void updateUser(DefaultUser user)
  {
    if(logger.isLoggable(Level.FINEST))logger.logp(Level.FINEST, CNAME, "updateUser", "updateUsername=" + user.getName() + ", uri=" + user.getUri());

    synchronized(this)
    {
      if (!userList.contains(user))
      {
        userList.add(user);

        // Keep track of the max concurrent users in a conference.
        if (maxUsers < userList.size()) maxUsers = userList.size();
      }
      // The most recent user carrying the moderator role wins, and the field is not cleared when
      // that user leaves.
      if ("com.ibm.telephony.conferencing.property.ModeratorUserRole".equals(user.getRole()))
      {
        moderator = user;
      }
      usersByName.put(user.getName(), user);
      usersByDelegate.put(user.getDelegate(), user);
      // Null or empty PINs and URIs are not indexed, so a user with PIN "" is never found by
      // getUserWithPIN.
      if (user.getPin() != null && !user.getPin().equals(""))
      {
        usersByPin.put(user.getPin(), user);
      }
      if (user.getUri() != null && !user.getUri().equals(""))
      {
        usersByUri.put(user.getUri(), user);
      }
    }
  }

  /**
   * Removes the user from every index even when it was not in userList, but lowers the per-type
   * user count only when the list actually held it, so a duplicate removal does not count twice.
   */
  public void removeUser(DefaultUser user)
  {
    logger.logp(Level.FINER, CNAME, "removeUser", "name=" + user.getName() + ", uri="
        + user.getUri());

    synchronized(this)
    {
      boolean userRemoved = userList.remove(user);

      usersByName.remove(user.getName());
      usersByDelegate.remove(user.getDelegate());
      usersByPin.remove(user.getPin());
      if (user.getUri() != null)
      {
        usersByUri.remove(user.getUri());
      }

      if (userRemoved)
      {
        logger.logp(Level.FINER, CNAME, "removeUser",
            "User is really removed - decrementing user count for User with uri=" + user.getUri());

        // User count for respective call type
        synchronized (countsLock)
        {
          if (callType != null)
          {
            // Clamped at zero: a user removed before the call was counted, or after the counts
            // were reset, cannot drive the counter negative.
            if (countUsersByType[callType.index()] > 0)
            {
              countUsersByType[callType.index()] -= 1;
            } // end if countUsersByType
          } // end if callType
        } // end synchronized
      } // end if userRemoved

      else
      {
        logger.logp(Level.FINER, CNAME, "removeUser",
            "User is NOT removed - as seems like duplicate user for uri=" + user.getUri());
      }
    }
  }

  /**
   * Fires the unregistered event (type 3) whether or not removeUser found the user in the list.
   */
  public void unregisterUser(DefaultUser user)
  {
    if(logger.isLoggable(Level.FINEST))logger.finest("unregisterUsername=" + user.getName() + ", uri=" + user.getUri());
    removeUser(user);
    // user unregistered
    fireEvent(new ConferenceEvent(3, user, this));
  }

  public String getServiceProviderId()
  {
    return this.serviceProviderId;
  }

  public String getSipMcuUri()
  {
    return this.mcuSipUri;
  }

  public boolean getIsMeetingRoom()
  {
    return isMeetingRoom;
  }

  public void setIsMeetingRoom(boolean isMeetingRoom)
  {
    this.isMeetingRoom = isMeetingRoom;
  }

  public boolean getIsPointToPoint()
  {
    return isPointToPoint;
  }

  /**
   * Only a true-to-false change for a started call counted as P2P moves counters. Example: a P2P
   * call with 2 users and a non-internal provider id gives P2P calls -1, P2P users -2, MCU calls
   * +1, MCU users +2, and one more MCU start in the current interval.
   */
  public void setIsPointToPoint(boolean isPointToPoint)
  {
    logger.entering(CNAME, "setIsPointToPoint");

    boolean oldP2PValue = this.isPointToPoint;
    this.isPointToPoint = isPointToPoint;

    // Setting true, or setting false before any user has connected, only stores the flag;
    // aUserConnected will then classify from the new value.
    if (!this.isPointToPoint && oldP2PValue)
    {
      if (startTime != 0 && callType == CallType.P2P)
      {
        synchronized (countsLock)
        {
          if (countCallsByType[CallType.P2P.index()] > 0)
          {
            countCallsByType[CallType.P2P.index()]--;
            if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CNAME, "setIsPointToPoint",
                "countCallsByType[CallType.P2P.index] DECREMENTED... Decremented value = "
                    + countCallsByType[CallType.P2P.index()]);
          }
          int currentUserSize = userList.size();
          // User count for P2P
          if (countUsersByType[CallType.P2P.index()] >= currentUserSize)
          {
            countUsersByType[CallType.P2P.index()] -= currentUserSize;
            if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CNAME, "setIsPointToPoint",
                "countCallsByType[CallType.P2P.index] DECREMENTED > user size... Decremented value = "
                    + countCallsByType[CallType.P2P.index()]);
          }
          else
          {
            countUsersByType[CallType.P2P.index()] = 0;
            if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CNAME, "setIsPointToPoint",
                "countCallsByType[CallType.P2P.index] value = "
                    + countCallsByType[CallType.P2P.index()]);
          }

          // Can increment PS or MCU here
          if (this.serviceProviderId != null)
          {
            // PS Type increments
            if (internalServiceProviderId.equals(this.serviceProviderId))
            {
              callType = CallType.PS;
              countCallsByType[CallType.PS.index()]++;
              countUsersByType[CallType.PS.index()] += currentUserSize;
              if (logger.isLoggable(Level.FINE))
              {
                logger.logp(Level.FINE, CNAME, "setIsPointToPoint", "Internal Service Provider Id = "
                    + internalServiceProviderId);
                logger.logp(Level.FINE, CNAME, "setIsPointToPoint", "Service Provider Id = "
                    + this.serviceProviderId);
                logger.logp(Level.FINE, CNAME, "setIsPointToPoint",
                    "incremented user count for PS to : " + countUsersByType[CallType.PS.index()]);
                logger.logp(Level.FINE, CNAME, "setIsPointToPoint",
                    " incremented user count for PS by " + currentUserSize);
              }
            }
            // MCU  type increments
            else
            {
              callType = CallType.MCU;
              countCallsByType[CallType.MCU.index()]++;
              countUsersByType[CallType.MCU.index()] += currentUserSize;
              if (logger.isLoggable(Level.FINE))
              {
                logger.logp(Level.FINE, CNAME, "setIsPointToPoint", "Internal Service Provider Id = "
                    + internalServiceProviderId);
                logger.logp(Level.FINE, CNAME, "setIsPointToPoint", "Service Provider Id = "
                    + this.serviceProviderId);
                logger.logp(Level.FINE, CNAME, "setIsPointToPoint",
                    "countCallsByType[CallType.MCU.index] INCREMENTED... Incremented value = "
                        + countCallsByType[CallType.MCU.index()]);
                logger.logp(Level.FINE, CNAME, "setIsPointToPoint",
                    " incremented user count for MCU by " + currentUserSize);
              }
            }

            // Add to intervals
            synchronized (intervalCountsLock)
            {
              currentCallsStartedByType[callType.index()]++;
              if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CNAME,
                  "setIsPointToPoint",
                  "increment  call count for currentCallsStartedByType for " 
                      + callType.name() + " to : " + currentCallsStartedByType[callType.index()]);
            }
          }
        }
      }
    }
  }

  public String getLogId()
  {
    return logId;
  }

  public void setServiceProviderId(String serviceProviderId)
  {
    this.serviceProviderId = serviceProviderId;
  }

  /**
   * When the proxy URI and SipFactory are set and the MCU URI's host matches the proxy host
   * ignoring case, the proxy's port and transport are filled in where the MCU URI lacks them.
   * Example: proxy on host H port 5070 with transport=tcp turns sip:conf@H into
   * sip:conf@H:5070;transport=tcp; a proxy on 5060 adds no port.
   */
  public void setSipMcuUri(String sipMcuUriString)
  {
    String outUriString = sipMcuUriString;

    if (systemSipProxyUri != null && sipFactory != null)
    {
      try
      {
        URI uri = sipFactory.createURI(sipMcuUriString);
        if (uri.isSipURI())
        {
          SipURI sipUri = (SipURI)uri;

          if (sipUri.getHost().equalsIgnoreCase(systemSipProxyUri.getHost()))
          {
            boolean hasChanged = false;
            int proxyPort = systemSipProxyUri.getPort();

            if ((proxyPort > 0) && (proxyPort != SIP_DEFAULT_PORT))
            {
              if (sipUri.getPort() <= 0)
              {
                sipUri.setPort(proxyPort);
                hasChanged = true;
              }
            }

            String proxyTransport = systemSipProxyUri.getTransportParam();
            if ((proxyTransport != null) && (sipUri.getTransportParam() == null))
            {
              sipUri.setTransportParam(proxyTransport);
              hasChanged = true;
            }

            // Re-serializes only when something was added, so untouched URIs keep their exact
            // original spelling.
            if (hasChanged)
            {
              outUriString = sipUri.toString();
            }
          }

        }
      }
      catch (Exception e)
      {
        logger.logp(Level.SEVERE, CNAME, "setSipMcuUri", e.getMessage(), e);
      }
    }

    this.mcuSipUri = outUriString;
  }

  public synchronized DefaultUser getUserWithName(String name)
  {
    return (DefaultUser) usersByName.get(name);
  }

  public synchronized DefaultUser getUserWithDelegate(Object delegate)
  {
    return (DefaultUser) usersByDelegate.get(delegate);
  }

  public synchronized DefaultUser getUserWithPIN(String pin)
  {
    return (DefaultUser) usersByPin.get(pin);
  }

  public synchronized DefaultUser getUserWithUri(String uri)
  {
    return (DefaultUser) usersByUri.get(uri);
  }

  /**
   * Tries an exact key first, then scans every indexed URI comparing normalizeUri forms, so
   * sip:u@h:5061 can match a stored sip:u@h;transport=tcp. The scan is linear in user count, and
   * among several matches the HashMap iteration order decides which one is returned.
   */
  public synchronized DefaultUser getUserWithNormalizedUri(String uri)
  {
    DefaultUser user = (DefaultUser) usersByUri.get(uri);
    if (user == null)
    {
      String normUri = normalizeUri(uri);

      Iterator iter = usersByUri.keySet().iterator();
      while (user == null && iter.hasNext())
      {
        String key = (String) iter.next();
        if (normUri.equals(normalizeUri(key)))
        {
          user = (DefaultUser) usersByUri.get(key);
        }
      }
    }

    return user;
  }


  public static void setSipFactory(SipFactory sipF)
  {
    sipFactory = sipF;

    if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CNAME, "setSipFactory", "SipFactory set to " + sipFactory);
  }

  /**
   * A null or non-SIP URI is ignored and leaves any earlier proxy URI in place.
   */
  public static void setSystemSipProxyUri(URI uri)
  {
    if (uri != null && uri.isSipURI())
    {
      systemSipProxyUri = (SipURI)uri;
      if(logger.isLoggable(Level.FINE))logger.logp(Level.FINE, CNAME, "setSystemSipProxyUri", "System SIP Proxy URI set to " + systemSipProxyUri);
    }
  }

  /**
   * Schedules the shared interval listener to fire first after one interval and then every
   * interval. Each call schedules anew and keeps only the newest Timer reference; a scheduling
   * failure is logged.
   */
  public static void setTimerManager(TimerManager timerMgr)
  {
    timerManager = timerMgr;
    if (timerManager!=null)
    {
      try
      {
        timer = timerManager.schedule(timerListener, TIMER_INTERVAL, TIMER_INTERVAL);
      } catch (Exception e)
      {
        logger.logp(Level.SEVERE, CNAME, "setTimerManager", e.getMessage(), e);
      }
    }
  }

  public static void setInternalServiceProviderId(String id)
  {
    internalServiceProviderId = id;
    if(logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CNAME, "setInternalServiceProviderId", "Internal ServiceProviderId set to " + id);
  }
  
  /**
   * Cancels the rolling timer; previousCallsStartedByType then keeps its last snapshot.
   */
  public static void stopTimers()
  {
    if (timer != null)
    {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Returns a copy taken under countsLock, so the caller gets one consistent snapshot and cannot
   * change the live counters.
   */
  public static int[] getCountCallsByType()
  {
    logger.entering(CNAME, "getCountCallsByType");
    int size = CallType.values().length;
    int CountCalls[] = new int[size];
    synchronized (countsLock)
    {
      for (int i = 0; i < size; i++)
      {
        CountCalls[i] = countCallsByType[i];
        logger.fine("getCountCallsByType : " + CountCalls[i] + "index :" + i + "index type "
            + CallType.values()[i].name());
      }
    }
    logger.exiting(CNAME, "getCountCallsByType", Arrays.toString(CountCalls));
    return CountCalls;
  }

  public static long[] getCountUsersByType()
  {
    logger.entering(CNAME, "getCountUsersByType");
    int size = CallType.values().length;
    long CountUsers[] = new long[size];
    synchronized (countsLock)
    {
      for (int i = 0; i < size; i++)
      {
        logger.fine("Count for user by type : " + countUsersByType[i] + "index :" + i
            + "index type " + CallType.values()[i].name());
        CountUsers[i] = countUsersByType[i];
      }
    }
    logger.exiting(CNAME, "getCountUsersByType", Arrays.toString(CountUsers));
    return CountUsers;
  }

  /**
   * Rate per minute = previous interval count x 60 / interval seconds. With the 60 second
   * interval, 7 starts last interval gives 7.0. The multiplication is done in int before the cast
   * to double.
   */
  public static double[] getCallsStartedByType()
  {
    logger.entering(CNAME, "getCallsStartedByType");
    int size = CallType.values().length;
    double startedCalls[] = new double[size];

    int intervalDuration = (int)(TIMER_INTERVAL/1000); // in secs

    synchronized (intervalCountsLock)
    {
      for (int i = 0; i < size; i++)
      {
        startedCalls[i] = (double) (previousCallsStartedByType[i] * 60) / intervalDuration;
        logger.fine("getCallsStartedByType : " + startedCalls[i] + "index :" + i + "index type "
            + CallType.values()[i].name());
      }
    }
    logger.exiting(CNAME, "getCallsStartedByType", Arrays.toString(startedCalls));
    return startedCalls;
  }

  /**
   * Unlike the conference listener methods, this calls service without a null check, so it expects
   * a service to be present.
   */
  public void addPropertyContainerListener(PropertyContainerListener listener)
  {
    super.addPropertyContainerListener(listener);

    // Notify the service
    service.conferencePropertyContainerListenerAdded(this, listener);
  }

  public void removePropertyContainerListener(PropertyContainerListener listener)
  {
    super.removePropertyContainerListener(listener);

    // Notify the service
    service.conferencePropertyContainerListenerRemoved(this, listener);
  }

  // Fire a conference event -- notify all of the listeners that the event occurred.
  protected void fireEvent(ConferenceEvent event)
  {
    if (logger.isLoggable(Level.FINER)) logger.finer("fireEvent " + event.getType());

    List l = null;
    synchronized(this)
    {
      l = new ArrayList(getConferenceListenerList());
    }

    // Run through the listeners...
    for (Iterator i = l.iterator(); i.hasNext();)
    {
      deliverEvent(event, (ConferenceListener) i.next());
    }
  }

  // Deliver an event to a listener
  protected void deliverEvent(ConferenceEvent event, ConferenceListener listener)
  {
    if (logger.isLoggable(Level.FINEST)) logger.finest("fireEvent " + event.getType());

    try
    {
      // Switch on the type of event.
      switch (event.getType())
      {

        case 2: // user registered
          listener.userRegistered(event);
          break;

        case 3: // user unregistered
          listener.userUnregistered(event);
          break;

        default:
          logger.logp(Level.WARNING, DefaultConference.class.getName(), "deliverEvent", "Unhandled event " + this);
      }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.SEVERE))
      {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    }
  }

  /**
   * On the first connection (startTime 0) it records the start, picks the CallType, counts the
   * call and one interval start. Every connection, including the first, then adds one user to that
   * type. Example: not point-to-point with the internal provider id gives PS calls +1 and PS users
   * +1 on the first user, then PS users +1 for each later one.
   */
  protected void aUserConnected()
  {
    logger.entering(CNAME, "aUserConnected");
    if (startTime == 0)
    {
      this.startTime = System.currentTimeMillis();
      synchronized (countsLock)
      {
        if (isPointToPoint)
        {
          callType = CallType.P2P;
          countCallsByType[CallType.P2P.index()]++;
          logger.logp(Level.FINE, CNAME, "aUserConnected",
              "countCallsByType[CallType.P2P.index] INCREMENTED... Incremented value = "
                  + countCallsByType[CallType.P2P.index()]);
        }
        else if (this.serviceProviderId != null)
        {
          if (internalServiceProviderId.equals(this.serviceProviderId))
          {
            callType = CallType.PS;
            countCallsByType[CallType.PS.index()]++;
            logger.logp(Level.FINE, CNAME, "aUserConnected",
                "Inside PS : Internal Service Provider Id = " + internalServiceProviderId);
            logger.logp(Level.FINE, CNAME, "aUserConnected", "Service Provider Id = "
                + this.serviceProviderId);
            logger.logp(Level.FINE, CNAME, "aUserConnected",
                "countCallsByType[CallType.PS.index] INCREMENTED... Incremented value = "
                    + countCallsByType[CallType.PS.index()]);
          }
          else
          {
            callType = CallType.MCU;
            countCallsByType[CallType.MCU.index()]++;
            logger.logp(Level.FINE, CNAME, "aUserConnected",
                "Inside MCU : Internal Service Provider Id = " + internalServiceProviderId);
            logger.logp(Level.FINE, CNAME, "aUserConnected", "Service Provider Id = "
                + this.serviceProviderId);
            logger.logp(Level.FINE, CNAME, "aUserConnected",
                "countCallsByType[CallType.MCU.index] INCREMENTED... Incremented value = "
                    + countCallsByType[CallType.MCU.index()]);
          }

        }
      }
      // Add to intervals
      if (callType != null)
      {
        synchronized (intervalCountsLock)
        {
          currentCallsStartedByType[callType.index()]++;
          logger.logp(Level.FINE, CNAME, "aUserConnected",
              "currentCallsStartedByType INCREMENTED to : "
                  + currentCallsStartedByType[callType.index()] + "for : " + callType.name());
        }
      }

    }

    // Runs on every connection, separate from the first-connection block, so later users are
    // counted against whatever type was chosen then.
    synchronized (countsLock)
    {
      if (callType == CallType.P2P)
      {
        countUsersByType[CallType.P2P.index()] += 1;
        logger.logp(Level.FINE, CNAME, "aUserConnected", " incremented user count for P2P to : "
            + countUsersByType[CallType.P2P.index()]);
      }
      else if (callType == CallType.PS)
      {
        countUsersByType[CallType.PS.index()] += 1;
        if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CNAME, "aUserConnected",
            " incremented user count for PS to : " + countUsersByType[CallType.PS.index()]);
      }
      else if (callType == CallType.MCU)
      {
        countUsersByType[CallType.MCU.index()] += 1;
        logger.logp(Level.FINE, CNAME, "aUserConnected", "incremented user count for MCU  to : "
            + countUsersByType[CallType.MCU.index()]);
      }
    }
    logger.exiting(CNAME, "aUserConnected");    
  }

  /**
   * One-way flag that only affects the isVideo field of the call summary.
   */
  public void setIsVideo()
  {
    videoCall = true;
  }

  // **************  Accessors    ******************

  protected synchronized List getConferenceListenerList()
  {
    if (listenerList == null)
    {
      listenerList = new ArrayList();
    }

    return listenerList;
  }

  public Object getDelegate()
  {
    return delegate;
  }

  /**
   * Returns the live list, not a copy; code iterating it outside this monitor can see concurrent
   * changes from updateUser or removeUser.
   */
  public List getUserList()
  {
    return userList;
  }

  public Map getUsersByName()
  {
    return usersByName;
  }

  /**
   * When the Valid property arrives as false, users are disconnected first and the property is
   * then stored through the superclass as usual.
   */
  @Override
  public void setProperty(Property property)
  {
    if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CNAME, "setProperty", "Setting property: " + property);
    // disconnect the current users if the conference has been marked as invalid
    if (property.getName().equals("com.ibm.telephony.conferencing.property.Valid") && !property.getBooleanValue())
    {
      disconnectCurrentUsers();
    }

    super.setProperty(property);
  }

  // terminate calls
  public void disconnectCurrentUsers()
  {
    if (logger.isLoggable(Level.FINE))
      logger.logp(Level.FINE, CNAME, "disconnectCurrentUsers", "Disconnecting users in conference with Id " + getId());
    @SuppressWarnings("unchecked")
    Iterator<DefaultUser> iter = getUserList().iterator();
    while (iter.hasNext())
    {
      DefaultUser user = iter.next();
      user.setProperty(new Property("com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType",
          "com.ibm.telephony.conferencing.property.Connection",
          "com.ibm.telephony.conferencing.property.Connection.Disconnected", true));
    }
  }

  /**
   * Takes the call's counts off first, then clears callType so a later finalize or repeated call
   * does not subtract again. The summary is written once, and only if the summary logger accepts
   * INFO; otherwise callLogged stays false and a later call may still log. endTime is refreshed on
   * every call.
   */
  public void logConferenceSummary()
  {
    logger.entering(CNAME, "logConferenceSummary");
    this.endTime = System.currentTimeMillis();
    synchronized (countsLock)
    {
      if (callType != null)
      {
        // Count call On CRS conference ending
        int index = callType.index();
        countCallsByType[index]--;
        logger.logp(Level.FINE, CNAME, "logConferenceSummary", "+++CRS decremented user count for "
            + callType.name());

        // Subtracts the users still listed. Users already removed through removeUser were
        // subtracted then, so each user is taken off once.
        int currentUserSize = userList.size();
        if (countUsersByType[callType.index()] >= currentUserSize)
        {
          countUsersByType[callType.index()] -= currentUserSize;
          logger.logp(Level.FINE, CNAME, "logConferenceSummary", "+++CRS decremented user count for "
              + callType.name() + " by " + currentUserSize);
          logger.logp(Level.FINE, CNAME, "logConferenceSummary", "countUsersByType["
              + callType.name() + "] = " + countUsersByType[callType.index()]);

        }
        else
        {
          countUsersByType[callType.index()] = 0;
          logger.logp(Level.FINE, CNAME, "logConferenceSummary", "countUsersByType["
              + callType.name() + "] = 0");
        }

        callType = null;
      }
    }

    // Write a call summary log for this conference
    if (!callLogged && callSummaryLogger.isLoggable(Level.INFO))
    {
      this.callLogged = true;
      String modName = null;
      if (moderator != null)
      {
        modName = moderator.getName();
      }
      
      // maxUsers is read under the monitor because updateUser writes it there.
      int userCount;
      synchronized(this)
      {
        userCount = maxUsers;
      }

      CallSummary summary = new CallSummary(title, modName, startTime, endTime, serviceProviderId, userCount);
      summary.setField("confId", id);
      summary.setField("placeId", logId);
      summary.setField("isMeeting", Boolean.valueOf(isMeetingRoom));
      summary.setField("isVideo", Boolean.valueOf(videoCall));
      callSummaryLogger.logp(Level.INFO, CNAME, "logConferenceSummary",
          "Call Summary logged for confId : " + id, new Object[] { summary });
    }
  }

  /**
   * Determines whether the current number of conference participants is within the audio conference limit.
   * 
   * @return - true if the number of conference participants does not exceed the value of property
   *         MaximumAudioConferenceUsers, if present, or else the value of MaximumConferenceUsers. Result is false
   *         otherwise.
   */
  public synchronized boolean validateParticipantCount()
  {
    // audio media flag
    return this.validateParticipantCount(1);
  }

  /**
   * Measures the current userList size under the monitor and checks it against the limit for the
   * given media.
   */
  public synchronized boolean validateParticipantCount(int theMediaFlags)
  {
    // get current number of conference participants
    int totalUserCount = getUserList().size();

    if (logger.isLoggable(Level.FINEST))
      logger.logp(Level.FINEST, CNAME, "validateParticipantCount", "Current participant count is " + totalUserCount);

    return validateParticipantCount(theMediaFlags, totalUserCount);
  }

  /**
   * Picks the video limit if bit 2 is set, else the audio limit, falling back to the general limit
   * when that one is unset. The check fails only when the count exceeds the limit. Example: flags
   * 3, video limit unset, general 10: 10 users pass and 11 fail.
   */
  public synchronized boolean validateParticipantCount(int theMediaFlags, int totalUserCount)
  {
    boolean validateOK = true;

    if (logger.isLoggable(Level.FINEST))
      logger.logp(Level.FINEST, CNAME, "validateParticipantCount", "mediaFlag=" + theMediaFlags + ", userCount="
          + totalUserCount);

    // retrieve all maximum participant limits
    retrieveUserLimits();

    int usersLimit = -1;

    // determine the limit that needs to be taken into account for the type of call (2 = video flag)
    if ((theMediaFlags & 2) != 0)
    {
      usersLimit = this.videoConfUsersLimit;
      if (logger.isLoggable(Level.FINEST))
        logger.logp(Level.FINEST, CNAME, "validateParticipantCount", "Maximum video conference users value is "
            + usersLimit);
    }
    else
    {
      // audio mode
      usersLimit = this.audioConfUsersLimit;
      if (logger.isLoggable(Level.FINEST))
        logger.logp(Level.FINEST, CNAME, "validateParticipantCount", "Maximum audio conference users value is "
            + usersLimit);
    }

    // if a per type limit was not found, use the general one
    if (usersLimit <= 0)
    {
      usersLimit = this.confUsersLimit;
      if (logger.isLoggable(Level.FINEST))
        logger.logp(Level.FINEST, CNAME, "validateParticipantCount", "Maximum conference users value is " + usersLimit);
    }

    // Only perform check of current number of participants if we have a non negative and non zero user limit
    if (usersLimit > 0)
    {
      // check whether the number of users exceeds the limit
      if (totalUserCount > usersLimit)
      {
        if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CNAME, "validateParticipantCount", "Cannot add new user to conference with ID "
              + this.getId() + " participant count limit of " + usersLimit + " reached");
        validateOK = false;
      }
    }

    return validateOK;
  }

  /**
   * Non-Property entries are skipped, and the loop stops at the first ConferenceDocument property;
   * null is returned when there is none.
   */
  protected ConferenceDocument getConferenceDocument(List properties)
  {
    ConferenceDocument conferenceDoc = null;
    for (int i = 0; conferenceDoc == null && i < properties.size(); i++)
    {
      Object item = properties.get(i);
      if (item instanceof Property)
      {
        Property property = (Property) item;
        if (property.getName().equals("com.ibm.telephony.conferencing.property.ConferenceDocument"))
        {
          conferenceDoc = new ConferenceDocument(property.getValue());
        }
      }
    }

    return conferenceDoc;
  }

  // Checks the SIPControl field in the conference document to see if the conference
  // is controlled via SIP or not.  Default = false;
  protected boolean isSipEnabled(ConferenceDocument conferenceDoc)
  {
    boolean ret_val = false;
    if (conferenceDoc != null)
    {
      Property property = conferenceDoc.getProperty("com.ibm.telephony.conferencing.property.SIPControl");
      if (property != null)
      {
        String value = property.getValue();
        // Any other value, such as "yes" or "0", leaves the conference not SIP controlled.
        if (value.equalsIgnoreCase("true") || value.equals("1"))
        {
          ret_val = true;
        }
      }
    }
    return ret_val;
  }

  /**
   * Performs a lenient normalization for input URI - strips off port and any other parameters, but does not change any
   * other part of the URI string.
   * 
   * @param uriString
   *          - the input URI string to parse
   * @return normalized URI string, or input argument if no changes
   */
  public static String normalizeUri(String uriString)
  {
    String outUriString = uriString;
    int colonIndex, semicolonIndex, currentIndex;

    if (uriString != null)
    {
      colonIndex = outUriString.indexOf(':');
      if (colonIndex > 0)
      {
        // chop the port
        currentIndex = outUriString.lastIndexOf(':');
        if (currentIndex > colonIndex)
        {
          outUriString = outUriString.substring(0, currentIndex);
        }

        // chop parameters
        semicolonIndex = outUriString.indexOf(';');
        if (semicolonIndex > 0)
        {
          outUriString = outUriString.substring(0, semicolonIndex);
        }
      }
    }

    return outUriString;
  }

  /**
   * Reads the service configuration only once per conference, so later configuration changes are
   * not seen by an existing conference. The general limit defaults to MAX_VALUE, while the audio
   * and video limits stay -1 when absent or invalid.
   */
  protected synchronized void retrieveUserLimits()
  {
    if (!retrievedUserLimits)
    {
      // retrieve the service configuration properties
      Properties configProps = service.getConfiguration();
      if (logger.isLoggable(Level.FINEST))
        logger.logp(Level.FINEST, CNAME, "retrieveUserLimits", "Retrieved service configuration properties are "
            + configProps);

      // load up the various limits from the service configuration
      int conferenceMaxUsers = getConferenceUserLimit(configProps, "MaximumConferenceUsers");
      if (conferenceMaxUsers > 0)
      {
        this.confUsersLimit = conferenceMaxUsers;
        if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CNAME, "retrieveUserLimits", "Generic conference users limit is "
              + conferenceMaxUsers);
      }
      else
      {
        if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CNAME, "retrieveUserLimits",
              "No valid generic maximum conference user properties found, defaulting to Integer.MAX_VALUE");
        this.confUsersLimit = Integer.MAX_VALUE;
      }

      int audioConferenceMaxUsers = getConferenceUserLimit(configProps,
          "MaximumAudioConferenceUsers");
      if (audioConferenceMaxUsers > 0)
      {
        this.audioConfUsersLimit = audioConferenceMaxUsers;
        if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CNAME, "retrieveUserLimits", "Audio conference users limit is "
              + audioConferenceMaxUsers);
      }

      int videoConferenceMaxUsers = getConferenceUserLimit(configProps,
          "MaximumVideoConferenceUsers");
      if (videoConferenceMaxUsers > 0)
      {
        this.videoConfUsersLimit = videoConferenceMaxUsers;
        if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CNAME, "retrieveUserLimits", "Video conference users limit is "
              + videoConferenceMaxUsers);
      }

      this.retrievedUserLimits = true;
    }
  }

  /**
   * Returns -1 for a missing or non-numeric value. A zero or negative number is returned as parsed
   * and only logged, so callers must treat any value of 0 or below as absent. Example: "abc" gives
   * -1, "0" gives 0, "25" gives 25.
   */
  protected synchronized int getConferenceUserLimit(Properties configProps, String limitName)
  {
    int limitValue = -1;

    // check in the configuration whether this property is present
    String propValue = configProps.getProperty(limitName);
    if (propValue != null)
    {
      // the property is present, convert its value to integer
      try
      {
        limitValue = Integer.parseInt(propValue);
      }
      catch (NumberFormatException nfe)
      {
        limitValue = -1;
      }

      // if the value is not positive, it is ignored
      if (limitValue <= 0)
      {
        if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CNAME, "getConferenceUserLimit", "Value for " + limitName + "=" + propValue
              + " not valid. It is ignored");
      }
    }

    return limitValue;
  }

  /**
   * If a counted conference is collected without its summary being logged, its call and listed
   * users are taken off the shared counters here, clamped at zero. A conference already summarized
   * has a null callType and changes nothing.
   */
  @Override
  protected void finalize()
  {
    CallType localCallType = this.callType;
    if (localCallType != null)
    {
      int index = localCallType.index();
      synchronized (countsLock)
      {
        if (countCallsByType[index] > 0)
        {
          countCallsByType[index]--;
        }
        int currentUserSize = userList.size();
        if (countUsersByType[this.callType.index()] >= currentUserSize)
        {
          countUsersByType[this.callType.index()] -= currentUserSize;
        }
        else
        {
          countUsersByType[this.callType.index()] = 0;
        }

        this.callType = null;
      } // end synchronized
    }
  }

  /**
   * Each expiry copies the running counts into the previous snapshot and zeroes them under
   * intervalCountsLock, so readers always see one complete interval and never a half-rolled one.
   */
  public static class IntervalTimerListener implements TimerListener
  {
    public void timerExpired(Timer timer)
    {
      synchronized (intervalCountsLock)
      {
        for (int i = 0; i < CallType.values().length; i++)
        {
          previousCallsStartedByType[i] = currentCallsStartedByType[i];
          currentCallsStartedByType[i] = 0;
        }
      }
    }
  }

}
