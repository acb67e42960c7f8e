package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;

import java.util.Vector;

/**
 * The places administration component of a server application's session. Get it with
 * {@code session.getCompApi("com.pelrara.sametime.placessa.PlacesAdminComp")}.
 */
public class PlacesAdminComp extends STComp implements PlacesAdminService {

  private PlacesAdminImpl m_impl;
  private Vector m_listeners = new Vector();

  public PlacesAdminComp(STSession session) throws DuplicateObjectException {
    super("com.pelrara.sametime.placessa.PlacesAdminComp", session);
    m_impl = new PlacesAdminImpl(session);
    // Registered under the same name getCompApi looks it up by.
    session.registerComponent(getName(), this);
  }

  public synchronized void addPlacesAdminListener(PlacesAdminListener listener) {
    Vector v = (Vector) m_listeners.clone();
    v.addElement(listener);
    m_listeners = v;
  }

  public synchronized void removePlacesAdminListener(PlacesAdminListener listener) {
    Vector v = (Vector) m_listeners.clone();
    v.removeElement(listener);
    m_listeners = v;
  }

  public void createPersistentPlace(String placeName, String orgName, String displayName, int placeType,
                                    String password, EncLevel encLevel) {
    // The event takes the organization before the display name and the place type after it, unlike
    // this method.
    sendEvent(new PlacesAdminEvent(this, 1, placeName, orgName, displayName, placeType, password, encLevel));
  }

  public void destroyPlace(String placeName, String orgName, int placeType) {
    sendEvent(new PlacesAdminEvent(this, 2, placeName, placeType, orgName));
  }

  public void destroyPlace(String placeName, int placeType) {
    destroyPlace(placeName, "", placeType);
  }

  public void addActivity(String placeName, int placeType, String orgName, int activityType, byte[] data) {
    // The event constructor takes the activity type before the place type, the reverse of this
    // method's order.
    sendEvent(new PlacesAdminEvent(this, 5, placeName, activityType, placeType, orgName, data));
  }

  public void removeActivity(String placeName, int placeType, String orgName, int activityType) {
    sendEvent(new PlacesAdminEvent(this, 6, placeName, activityType, placeType, orgName));
  }

  protected void processSTEvent(STEvent event) {
    // Other events go on to STComp's handling unchanged.
    if (!(event instanceof PlacesAdminEvent)) {
      super.processSTEvent(event);
      return;
    }
    PlacesAdminEvent pae = (PlacesAdminEvent) event;
    Vector listeners = m_listeners;
    for (int i = 0; i < listeners.size(); i++) {
      PlacesAdminListener l = (PlacesAdminListener) listeners.elementAt(i);
      // Ids not listed, such as service available (-2147483645), reach no listener.
      switch (event.getId()) {
      case -2147483647:
        l.placeCreated(pae);
        break;
      case -2147483643:
        l.createPersistentPlaceFailed(pae);
        break;
      case -2147483646:
        l.placeDestroyed(pae);
        break;
      case -2147483636:
        l.activityAdded(pae);
        break;
      case -2147483637:
        l.addActivityFailed(pae);
        break;
      case -2147483634:
        l.activityRemoved(pae);
        break;
      }
    }
  }
}
