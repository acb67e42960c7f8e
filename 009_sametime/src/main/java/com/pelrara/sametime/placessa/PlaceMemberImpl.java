package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the members of a place that a server application manages: keeps the member's
 * listeners and attributes and turns its requests into events for the activity implementation.
 * The first listener subscribes on the member's events; listeners added later get the known
 * attributes replayed.
 */
public class PlaceMemberImpl implements PlaceMember {

  protected STSession m_session;
  private Integer m_memberId;
  private Place m_place;
  /** the member's listeners; changed by copying, so it can be walked while changing */
  protected Vector m_listeners = new Vector();
  private Vector m_incomingListeners = new Vector();
  private Hashtable m_attributes = new Hashtable();
  /**
   * True from the first listener added until the last is removed; it decides between the subscribe
   * (1) and replay (8) requests.
   */
  private boolean m_subscribed = false;

  /** For the place itself, which is member 0 of its own. */
  protected PlaceMemberImpl(STSession session, Integer memberId) {
    m_session = session;
    m_memberId = memberId;
  }

  PlaceMemberImpl(STSession session, Place place, Integer memberId) {
    this(session, memberId);
    m_place = place;
  }

  public Integer getMemberId() {
    return m_memberId;
  }

  public Place getPlace() {
    return m_place;
  }

  /** The member the events of this one are about. */
  PlaceMember self() {
    // Events below are built from self(), so a subclass overriding it changes the member they
    // name.
    return this;
  }

  protected void sendEvent(STEvent event) {
    m_session.getDispatcher().sendEvent(event);
  }

  public void putAttribute(STAttribute attribute) {
    sendEvent(new PlaceMemberEvent(self(), 5, attribute));
  }

  /** Sends data of the given type to the member. */
  public void sendData(int type, byte[] data) {
    sendEvent(new PlaceMemberEvent(self(), 4, type, data));
  }

  public synchronized void addPlaceMemberListener(PlaceMemberListener listener) {
    // Copy, change, then swap: a dispatch loop holding the old Vector never sees it change
    // mid-walk.
    Vector v = (Vector) m_listeners.clone();
    v.addElement(listener);
    m_listeners = v;
    // Only the first listener subscribes; later ones ask for a replay (8), which returns as
    // -2147483638 and reaches only that listener.
    if (!m_subscribed) {
      m_subscribed = true;
      sendEvent(new PlaceMemberEvent(self(), 1));
    } else {
      sendEvent(new PlaceMemberEvent(self(), 8, listener));
    }
  }

  public synchronized void removePlaceMemberListener(PlaceMemberListener listener) {
    Vector v = (Vector) m_listeners.clone();
    // removeElement drops only the first match; a listener added twice still gets events once.
    v.removeElement(listener);
    m_listeners = v;
    // Unsubscribes only when the last listener goes; a later add subscribes again.
    if (m_subscribed && v.isEmpty()) {
      m_subscribed = false;
      sendEvent(new PlaceMemberEvent(self(), 2));
    }
  }

  /** Whether the application subscribed on the member's events (a section's tell of its users). */
  boolean isWatched() {
    return m_subscribed;
  }

  /** Also subscribes the place on the messages of its members. */
  public void addIncomingMessageListener(IncomingMessageListener listener) {
    // Every call, even for a listener already added, calls addMsgSubscriber on the place once, so
    // keep adds and removes paired.
    addIncomingListenerWithoutSubscribing(listener);
    getPlace().addMsgSubscriber();
  }

  public void removeIncomingMessageListener(IncomingMessageListener listener) {
    removeIncomingListenerWithoutSubscribing(listener);
    getPlace().removeMsgSubscriber();
  }

  synchronized void addIncomingListenerWithoutSubscribing(IncomingMessageListener listener) {
    Vector v = (Vector) m_incomingListeners.clone();
    v.addElement(listener);
    m_incomingListeners = v;
  }

  synchronized void removeIncomingListenerWithoutSubscribing(IncomingMessageListener listener) {
    Vector v = (Vector) m_incomingListeners.clone();
    v.removeElement(listener);
    m_incomingListeners = v;
  }

  boolean hasIncomingListeners() {
    return !m_incomingListeners.isEmpty();
  }

  /** No listener of the messages a member sends can be added here. */
  boolean hasOutgoingListeners() {
    return false;
  }

  /** Replays the known attributes to one listener. */
  protected void sendSnapshot(PlaceMemberListener listener) {
    // Clones the table so attributes changing during the replay do not disturb the enumeration;
    // the order is unspecified.
    for (Enumeration e = ((Hashtable) m_attributes.clone()).elements(); e.hasMoreElements();) {
      listener.attributeChanged(new PlaceMemberEvent(self(), -2147483647, (STExtendedAttribute) e.nextElement()));
    }
  }

  protected void processEvent(PlacesServerEvent event) {
    if (event instanceof PlaceMemberEvent) {
      PlaceMemberEvent pme = (PlaceMemberEvent) event;
      // Read once: listeners added or removed while dispatching take effect from the next event.
      Vector listeners = m_listeners;
      switch (event.getId()) {
      case -2147483647:
        // Stored before listeners run, so later replays include it; a Hashtable rejects a null
        // attribute.
        m_attributes.put(new Integer(pme.getAttributeKey()), pme.getAttribute());
        for (int i = 0; i < listeners.size(); i++) {
          ((PlaceMemberListener) listeners.elementAt(i)).attributeChanged(pme);
        }
        break;
      case -2147483646:
        m_attributes.remove(new Integer(pme.getAttributeKey()));
        for (int i = 0; i < listeners.size(); i++) {
          ((PlaceMemberListener) listeners.elementAt(i)).attributeRemoved(pme);
        }
        break;
      // The replay for one listener added after subscribing; no other listener is called.
      case -2147483638:
        sendSnapshot(pme.getListener());
        break;
      }
    } else if (event instanceof MessageEvent) {
      Vector listeners = m_incomingListeners;
      for (int i = 0; i < listeners.size(); i++) {
        IncomingMessageListener l = (IncomingMessageListener) listeners.elementAt(i);
        // Only received text and data are passed on; sent-message ids reach no method.
        if (event.getId() == -2147483647) {
          l.textReceived((MessageEvent) event);
        } else if (event.getId() == -2147483646) {
          l.dataReceived((MessageEvent) event);
        }
      }
    }
  }
}
