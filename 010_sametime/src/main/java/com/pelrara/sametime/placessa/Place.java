package com.pelrara.sametime.placessa;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>Place</code> represents a place which is a group of users, sections
 * and activities.
 * <p>
 * <code>Place</code> extends <code>PlaceMemberImpl</code>, so a place is
 * also a member of itself.
 * <p>
 * The snapshot sent to a new <code>PlaceListener</code> contains the
 * sections and activities of the place.
 */
public class Place extends PlaceMemberImpl {

  /* ************************************************************************
   * Fields
   * ************************************************************************/

  private String m_placeName; // place name
  private int m_placeType = -1; // place type
  private String m_orgName = ""; // organization name
  private STServer m_server;
  private Vector m_channels = new Vector(); // channels
  private Vector m_placeListeners = new Vector(); // Place listeners
  private Hashtable m_placeMembers = new Hashtable(); // Members in place
  private Hashtable m_subscribedMembers = new Hashtable(); // subscribers
  private Hashtable m_waitingSubscriptions = new Hashtable(); // waiting
  private Hashtable m_msgTable = new Hashtable(); // Messages
  // Community Service
  private CommunityService m_commService;
  private int m_msgSubscribers = 0; // messages subscribers count
  // Is connected to the place
  private boolean m_connected = false;

  private Hashtable m_myActivities;

  private STEventHandler m_stEventHandler;

  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.placessa");

  /* ************************************************************************
   * Places Methods
   * ************************************************************************/

  protected Place(
                   STSession session,
                   String placeName,
                   int placeType,
                   String orgName) {
    super(session, new Integer(0));
    m_myActivities = new Hashtable();
    m_stEventHandler = null;
    m_placeName = placeName;
    m_placeType = placeType;
    m_orgName = orgName;
    // Get the community service
    m_commService = (CommunityService) session
        .getCompApi("com.pelrara.sametime.community.STBase");
    m_stEventHandler = new STEventHandler();
    session.getDispatcher().addSTEventListener(m_stEventHandler);
  }

  /**
   * Adds <code>PlaceListener</code> to the <code>Place</code>.
   * @param listener
   *          listener to add
   */
  public void addPlaceListener(PlaceListener listener) {
    synchronized (this) {
      // Copy-on-write: the handlers below enumerate m_placeListeners without holding the lock, so
      // a listener list is never changed in place. Adding or removing a listener during a
      // notification leaves the running loop on the old copy.
      Vector listeners = (Vector) m_placeListeners.clone();
      listeners.addElement(listener);
      m_placeListeners = listeners;
    }
    // Before the first channel arrives, the listener is only stored. handleFirstConnection later
    // registers every stored listener as a member listener.
    if (m_connected) {
      addPlaceMemberListener(listener);
    }
  }

  /**
   * Removes <code>PlaceListener</code> from the <code>Place</code>.
   * @param listener
   *          listener to remove
   */
  public void removePlaceListener(PlaceListener listener) {
    synchronized (this) {
      Vector listeners = (Vector) m_placeListeners.clone();
      listeners.removeElement(listener);
      m_placeListeners = listeners;
    }
    // Called whether or not the place is connected, so a listener added before connection is also
    // removed cleanly.
    removePlaceMemberListener(listener);
  }

  /**
   * Add new users to allowed groups list.
   * @param members
   *      The array of <code>STUser</code> objects to be added.
   */
  public void addAllowedUsers(
                               STUser members[]) {
    // Only sends a request to the server. Nothing is changed locally; listeners learn the outcome
    // through allowedUsersAdded or addAllowedUsersFailed.
    PlaceEvent event = new PlaceEvent(
        this,
        4,
        m_placeName,
        m_placeType,
        m_orgName,
        members);
    sendEvent(event);
  }

  /**
   * Remove users from allowed group list.
   * @param members
   *          The array of <code>STUser</code> objects to be removed.
   */
  public void removeAllowedUsers(
                                  STUser members[]) {
    PlaceEvent event = new PlaceEvent(
        this,
        5,
        m_placeName,
        m_placeType,
        m_orgName,
        members);
    sendEvent(event);
  }

  /**
   * Creates group of sections in a place
   * @param sectionGroupId
   *          first value describing the section group.
   * @param salesGroupLastId
   *          second value describing the section group.
   * @see Section
   */
  public void addSections(
                           int sectionGroupId,
                           int salesGroupLastId) {
    PlaceEvent event = new PlaceEvent(
        this,
        3,
        m_placeName,
        m_placeType,
        m_orgName,
        sectionGroupId,
        salesGroupLastId);
    sendEvent(event);
  }

  /**
   * Adds an external user to a place.
   * @param userId
   *          The id of the user.
   * @param salesId
   *          Additional user value sent with the request.
   * @param forceLogin
   *          <code>true</code> if force login.
   * @see UserInPlace
   */
  public void addExternalUser(
                               String userId,
                               String salesId,
                               boolean forceLogin) {
    PlaceEvent event = new PlaceEvent(this,
        1,
        userId,
        salesId,
        forceLogin);
    sendEvent(event);
  }

  /**
   * Removes an external user from a place.
   * @param user
   *          one of the external users in a place.
   * @see UserInPlace
   */
  public void removeExternalUser(UserInPlace user) {
    PlaceEvent event = new PlaceEvent(
        this,
        2,
        user);
    sendEvent(event);
  }

  /**
   * Sends <code>PlaceEvent</code> which subscribes a place to incoming
   * network message notifications.
   * @see UserMessage
   */
  protected void subscribeOnMessages() {
    PlaceEvent event = new PlaceEvent(this, 6);
    sendEvent(event);
  }

  /**
   * Sends {@link PlaceEvent} which unsubscribes a place from incoming
   * network message notifications.
   */
  protected void unsubscribeOnMessages() {
    PlaceEvent event = new PlaceEvent(this, 7);
    sendEvent(event);
  }

  /**
   * Obtains the <code>PlaceMember</code> collection.
   * <code>Place</code> members can be either <code>UserInPlace</code>,
   * <code>Section</code> or <code>MyActivity</code>.
   * @return
   *          An <code>Enumeration</code> of <code>PlaceMember</code> objects.
   */
  public Enumeration getMembers() {
    // The enumeration walks a copy, so members added or removed later do not affect it.
    Hashtable tmpHash = (Hashtable) m_placeMembers.clone();
    return tmpHash.elements();
  }

  /**
   * Obtains the place name.
   * @return
   *          Place name in a <code>String</code> format.
   */
  public String getName() {
    return m_placeName;
  }

  /**
   * Obtains the place type.
   * @return
   *          The place type in <code>int</code> format.
   */
  public int getType() {
    return m_placeType;
  }

  /**
   * Retrieves an organization name.
   * @return
   *          The organization name in <code>String</code> format.
   */
  public String getOrganizationName() {
    return m_orgName;
  }

  /**
   * Obtains the place.
   * Since "place" is a member of itself (see {@link PlaceMember}),
   * this returns the place itself.
   * @return
   *          <code>Place</code>.
   */
  public Place getPlace() {
    return this;
  }

  /**
   * Sets the place type.
   * @param type
   *          place type as <code>int</code>.
   */
  public void setPlaceType(int type) {
    m_placeType = type;
  }

  /**
   * Determines whether this place is equal to the specified object.
   * Two instances of <code>Place</code> are equal if both their place
   * name and place type are the same.
   * @param obj the object to compare with
   * @return
   *          <code>true</code> if the objects have same name and type.
   */
  public boolean equals(Object obj) {
    boolean isEqual = false;
    if (obj instanceof Place) {
      Place otherPlace = (Place) obj;
      // Only name and type take part; organization name and member state are ignored. hashCode
      // below uses the same two fields so the two stay consistent.
      isEqual = m_placeName.equals(otherPlace.getName())
          && m_placeType == otherPlace.getType();
    }
    return isEqual;
  }

  /**
   * Obtains a hash code for this place.
   * The hash code of this place is a hash code of string which contains
   * both this place's name and type.
   */
  public int hashCode() {
    StringBuffer sb = new StringBuffer();
    // For example, type 3 and name "lobby" hash the string "3:lobby". Changing the place type
    // through setPlaceType changes the hash, so a Place used as a key should not have its type
    // changed.
    sb.append(Integer.toString(m_placeType)).append(':').append(m_placeName);
    return sb.toString().hashCode();
  }

  /**
   * Obtains the managed activity of the given type, <code>null</code> if
   * there is none.
   */
  public MyActivity getMyActivity(int activityType) {
    return (MyActivity) m_myActivities.get(new Integer(activityType));
  }

  public Enumeration getMyActivities() {
    return m_myActivities.elements();
  }

  /**
   * Get the encryption level of the master channel.
   */
  public EncLevel getEncLevel() {
    // Relies on a master channel being present, which holds only after addChannel has been called
    // and before the place is left.
    return getMasterChannel().getEncLevel();
  }

  /* ************************************************************************
   * Package Methods
   * ************************************************************************/

  /**
   * Adds a <code>MyActivity</code> into the place.
   * @param activity
   *          <code>MyActivity</code> to add.
   */
  void addManagedActivity(MyActivity activity) {
    // Keyed by activity type, so a second activity of the same type replaces the first in this
    // table. It is still added as a member under its own member id.
    m_myActivities.put(new Integer(activity.getActivityType()), activity);
    addMember(activity);
  }

  /**
   * Add a <code>Channel</code> to the place.
   * The first channel added to the place becomes the
   * <em>master channel</em>.
   * @param channel
   *          <code>Channel</code> to add.
   * @see MyActivity
   * @see Activity
   */
  void addChannel(Channel channel) {
    m_channels.addElement(channel);
    // Only the transition from no channels to one channel marks the place connected.
    // handlePlaceLeft empties the list, so the next channel after a leave triggers this again.
    if (m_channels.size() == 1) {
      handleFirstConnection();
    }
  }

  /**
   * We set connected flag to true and add the listeners from the list
   * as place member listeners.
   */
  private void handleFirstConnection() {
    m_connected = true;
    // Add the listeners...
    for (Enumeration e = m_placeListeners.elements(); e.hasMoreElements();) {
      PlaceListener listener = (PlaceListener) e.nextElement();
      addPlaceMemberListener(listener);
    }
  }

  /**
   * Obtains the master channel.
   * @return
   *          master <code>Channel</code> if exists, <code>null</code>
   *          otherwise.
   */
  Channel getMasterChannel() {
    if (m_channels.isEmpty()) {
      if (m_logger.isLoggable(Level.FINER)) {
        m_logger.logp(
            Level.FINER,
            this.getClass().getName(),
            "getMasterChannel",
            "PLACES: No master channel");
      }
      return (null);
    }
    return ((Channel) m_channels.firstElement());
  }

  /**
   * Increases subscribers count by 1. 
   * @see UserMessage
   */
  void addMsgSubscriber() {
    // Reference count: the network subscription is sent only on the change from 0 to 1 and
    // withdrawn only on the change from 1 to 0. Adds and removes must therefore be balanced.
    m_msgSubscribers += 1;
    if (m_msgSubscribers == 1) {
      // If it's the first subscriber call subscribeOnMessages
      subscribeOnMessages();
    }
  }

  /**
   * Decreases subscribers count by 1.
   * @see UserMessage
   */
  void removeMsgSubscriber() {
    m_msgSubscribers -= 1;
    if (m_msgSubscribers == 0) {
      // Last subscriber, call unsubscribeOnMessages
      unsubscribeOnMessages();
    }
  }

  /**
   * Adds a subscriber to the place.
   * @param memberId
   *          The member id of the subscriber.
   * @param networkSubsId
   *          The subscription id of the network.
   * @see UserMessage
   */
  void addSubscriber(Integer memberId, int networkSubsId) {
    // A second call for the same member overwrites the earlier network subscription id.
    m_subscribedMembers.put(memberId, new Integer(networkSubsId));
  }

  /**
   * Removes a subscriber from the place.
   * @param memberId
   *          The member id of the subscriber.
   * @return
   *          The network subscription id, <code>-1</code> if the subscriber
   *          wasn't found.
   * @see UserMessage
   */
  int removeSubscriber(Integer memberId) {
    Object subscriptionId = m_subscribedMembers.remove(memberId);
    if (subscriptionId == null) {
      // -1 marks "not found", so it cannot be told apart from a stored subscription id of -1.
      return -1;
    }
    Integer intObj = (Integer) subscriptionId;
    return (intObj.intValue());
  }

  /**
   * Checks whether this place has such a subscriber.
   * @param memberId
   *          member's id
   * @return
   *          <code>true</code> if such a subscriber exists.
   * @see UserMessage
   */
  boolean isSubscribed(Integer memberId) {
    return (m_subscribedMembers.containsKey(memberId));
  }

  /**
   * Adds a subscriber which will be waiting for the master channel to be
   * connected.
   * @param memberId
   *          The member id of the member which should be added when
   *          master channel is connected.
   * @param networkSubsId
   *          The subscription id of the network for this member.
   */
  void addWaitingSubscriber(Integer memberId, int networkSubsId) {
    // A subscriber is held here until the master channel connects. An existing entry for the same
    // member is overwritten.
    m_waitingSubscriptions.put(memberId, new Integer(networkSubsId));
  }

  /**
   * Gets a waiting subscriber.
   * @param memberId
   *          The member id of the subscriber.
   * @return
   *          the network subscription id, <code>-1</code> if the subscriber
   *          wasn't found.
   */
  int getWaitingSubscriber(Integer memberId) {
    Object subscriptionId = m_waitingSubscriptions.get(memberId);
    if (subscriptionId == null) {
      return -1;
    }
    Integer intObj = (Integer) subscriptionId;
    return (intObj.intValue());
  }

  /**
   * Removes a subscriber from the waiting subscribers.
   * @param memberId
   *          The member id of the subscriber.
   * @return
   *          The network subscription id, <code>-1</code> if the subscriber
   *          wasn't found.
   */
  int removeWaitingSubscriber(Integer memberId) {
    Object subscriptionId = m_waitingSubscriptions.remove(memberId);
    if (subscriptionId == null) {
      return -1;
    }
    Integer intObj = (Integer) subscriptionId;
    return (intObj.intValue());
  }

  /**
   * Checks whether this place has such a member waiting to subscribe.
   * @param memberId
   *          The member id of the member.
   * @return
   *          <code>true</code> if such a waiting member exists.
   */
  boolean isWaitingSubscriber(Integer memberId) {
    return (m_waitingSubscriptions.containsKey(memberId));
  }

  /**
   * Adds a new message to the place.
   * @param message
   *          The message to add.
   * @return
   *          <code>true</code> if messages of the same party were already
   *          buffered.
   * @see BufferedMessage
   */
  boolean addMessage(BufferedMessage message) {
    Integer key = message.getUnknownPartyId();
    Object buffered = m_msgTable.get(key);
    Vector messages = null;
    boolean bRet = false;
    // A non-null entry means earlier messages from this party are already waiting, and the caller
    // is told so through the return value.
    if (buffered != null) { // Make sure the vector exists
      messages = (Vector) buffered;
      bRet = true;
    } else {
      messages = new Vector();
    }
    messages.addElement(message);
    // Harmless when the vector already existed; needed to store a new one.
    m_msgTable.put(key, messages);
    return (bRet);
  }

  /**
   * Removes and returns the buffered messages of a party.
   * @param key
   *          The party id.
   * @return
   *          The vector of <code>BufferedMessage</code>'s. <code>null</code>
   *          if the vector doesn't exist.
   */
  Vector getMessages(Integer key) {
    // Removing hands the buffered messages over exactly once; a second call for the same party
    // returns null.
    Vector messages = (Vector) m_msgTable.remove(key);
    return messages;
  }

  /**
   * Add member to the place.
   * @param member
   *          Member to add.
   */
  void addMember(PlaceMember member) {
    m_placeMembers.put(member.getMemberId(), member);
  }

  /**
   * Obtains a <code>PlaceMember</code> object from the place.
   * @param memberId
   *          The member id of the member to get.
   * @return
   *          A place member, <code>null</code> if no such member was found.
   */
  PlaceMember getMember(Integer memberId) {
    // See if we're asking for this place
    if (memberId.intValue() == 0) {
      // Member id 0 is the place itself, matching the id passed to the superclass constructor.
      return (this);
    }
    return ((PlaceMember) m_placeMembers.get(memberId));
  }

  /**
   * Removes a member from the place.
   * In case it is a section, it also removes all the users in that section.
   * @param memberId
   *          The member id of the member to remove.
   * @return
   *          A place member, <code>null</code> if no such member was found.
   */
  PlaceMember removeMember(Integer memberId) {
    PlaceMember member = (PlaceMember) m_placeMembers.remove(memberId);
    if (member != null) {
      if (member instanceof Section) {
        // Users of a removed section are dropped from the place too, each through removeMember.
        removeAllSectionUsers((Section) member);
      }
    }
    return (member);
  }

  /**
   * Add incoming message listener.
   */
  public void addIncomingMessageListener(IncomingMessageListener listener) {
    super.addIncomingListenerWithoutSubscribing(listener);
  }

  /**
   * Remove incoming message listener.
   */
  public void removeIncomingMessageListener(
                                             IncomingMessageListener listener) {
    super.removeIncomingListenerWithoutSubscribing(listener);
  }

  // ***********************************************************************
  // Private Methods
  // ***********************************************************************

  /**
   * Removes users in a section.
   * @param section
   *          section to clean up.
   */
  private void removeAllSectionUsers(Section section) {
    Enumeration users = section.getUsers();
    while (users.hasMoreElements()) {
      UserInPlace user = (UserInPlace) users.nextElement();
      Integer memberId = user.getMemberId();
      removeMember(memberId);
    }
  }

  protected void sendSnapshot(PlaceMemberListener listener) {
    super.sendSnapshot(listener);
    // The cast requires that only PlaceListener objects reach this method, which holds for
    // listeners registered through addPlaceListener.
    PlaceListener placeListener = (PlaceListener) listener;
    // First we send the Sections and activities...
    Hashtable tmpMembers = (Hashtable) m_placeMembers.clone();
    PlaceMember member;
    for (Enumeration e = tmpMembers.elements(); e.hasMoreElements();) {
      member = (PlaceMember) e.nextElement();
      if (member instanceof Section) {
        // Uses the same event ids as live section and activity notifications, so a new listener
        // handles the snapshot like ordinary updates.
        PlaceEvent event = new PlaceEvent(
            this,
            -2147483644,
            (Section) member);
        placeListener.sectionAdded(event);
      } else if (member instanceof Activity) {
        PlaceEvent event = new PlaceEvent(
            this,
            -2147483646,
            (Activity) member);
        placeListener.activityAdded(event);
      }
    }
  }

  /**
   * PlaceEvent and SectionEvent are handled here; every other server event falls through to the
   * member handling in the superclass.
   */
  protected void processEvent(PlacesServerEvent event) {
    if (event instanceof PlaceEvent) {
      processPlaceEvent((PlaceEvent) event);
    } else if (event instanceof SectionEvent) {
      processSectionEvent((SectionEvent) event);
    } else {
      super.processEvent(event);
    }
  }

  protected void processPlaceEvent(PlaceEvent event) {
    // Events arrive from the shared dispatcher, so the source is reset to this place before
    // listeners see it.
    event.setSource(this);
    switch (event.getId()) {
      case -2147483647 : // place left
        handlePlaceLeft(event);
        event.setConsumed(true);
        break;
      case -2147483644 : // section added
        handleSectionAdded(event);
        event.setConsumed(true);
        break;
      case -2147483646 : // activity added
        handleActivityAdded(event);
        event.setConsumed(true);
        break;
      case -2147483645 : // activity removed
        handleActivityRemoved(event);
        event.setConsumed(true);
        break;
      // These events can concern any place, so only those naming this place are handled and
      // consumed. Others are left unconsumed.
      case -2147483643 : // add allowed users failed
        if (event.getPlaceName().equals(m_placeName)) {
          handleAddAllowedUsersFailed(event);
          event.setConsumed(true);
        }
        break;
      case -2147483642 : // remove allowed users failed
        if (event.getPlaceName().equals(m_placeName)) {
          handleRemoveAllowedUsersFailed(event);
          event.setConsumed(true);
        }
        break;
      case -2147483641 : // allowed users added
        if (event.getPlaceName().equals(m_placeName)) {
          handleAllowedUsersAdded(event);
          event.setConsumed(true);
        }
        break;
      case -2147483640 : // allowed users removed
        if (event.getPlaceName().equals(m_placeName)) {
          handleAllowedUsersRemoved(event);
          event.setConsumed(true);
        }
        break;

    }
  }

  protected void processSectionEvent(SectionEvent event) {
    // Section events for other places are ignored; every Place instance receives all dispatcher
    // events.
    if (!event.getPlaceName().equals(m_placeName)) {
      return;
    }
    Section section = (Section) getMember(event.getSectionId());
    // An event for a section not known here is dropped silently.
    if (section != null) {
      event.setSource(section);
      section.processEvent(event);
    }
  }

  // ************************************************************************
  // Places Event Handlers
  // ************************************************************************

  protected void handlePlaceLeft(PlaceEvent event) {
    // State is cleared before listeners are notified, so a listener querying the place inside
    // placeLeft sees it disconnected and empty. Listeners themselves are kept.
    m_connected = false;
    m_channels.removeAllElements();
    m_subscribedMembers.clear();
    m_waitingSubscriptions.clear();
    m_placeMembers.clear();
    m_msgTable.clear();
    m_myActivities.clear();

    Enumeration e = m_placeListeners.elements();
    while (e.hasMoreElements()) {
      ((PlaceListener) e.nextElement()).placeLeft(event);
    }
    // After the handler is unregistered, this place no longer receives server events.
    if (m_session != null) {
      if (m_session.getDispatcher() != null) {
        m_session.getDispatcher().removeSTEventListener(m_stEventHandler);
      }
    }
  }

  protected void handleSectionAdded(PlaceEvent event) {
    Enumeration e = m_placeListeners.elements();
    while (e.hasMoreElements()) {
      ((PlaceListener) e.nextElement()).sectionAdded(event);
    }
  }

  protected void handleActivityAdded(PlaceEvent event) {
    Enumeration e = m_placeListeners.elements();
    while (e.hasMoreElements()) {
      ((PlaceListener) e.nextElement()).activityAdded(event);
    }
  }

  protected void handleActivityRemoved(PlaceEvent event) {
    Enumeration e = m_placeListeners.elements();
    while (e.hasMoreElements()) {
      ((PlaceListener) e.nextElement()).activityRemoved(event);
    }
  }

  protected void handleAddAllowedUsersFailed(PlaceEvent event) {
    Enumeration e = m_placeListeners.elements();
    while (e.hasMoreElements()) {
      ((PlaceListener) e.nextElement()).addAllowedUsersFailed(event);
    }
  }

  protected void handleRemoveAllowedUsersFailed(PlaceEvent event) {
    Enumeration e = m_placeListeners.elements();
    while (e.hasMoreElements()) {
      ((PlaceListener) e.nextElement()).removeAllowedUsersFailed(event);
    }
  }

  protected void handleAllowedUsersAdded(PlaceEvent event) {
    Enumeration e = m_placeListeners.elements();
    while (e.hasMoreElements()) {
      ((PlaceListener) e.nextElement()).allowedUsersAdded(event);
    }
  }

  protected void handleAllowedUsersRemoved(PlaceEvent event) {
    Enumeration e = m_placeListeners.elements();
    while (e.hasMoreElements()) {
      ((PlaceListener) e.nextElement()).allowedUsersRemoved(event);
    }
  }

  /**
   * Registered with the session dispatcher in the constructor. It forwards only places server
   * events, and each place filters out those not meant for it.
   */
  class STEventHandler implements STEventListener {

    /**
     * Dispatcher calls this method anytime an event occurs which this listener
     * has registered to receive.
     * @param event  the associated event object.
     */
    public void processSTEvent(STEvent event) {
      if (event instanceof PlacesServerEvent) {
        Place.this.processEvent((PlacesServerEvent) event);
      }
    }

    public void componentLoaded(STCompApi api) {
    }

  }

}
