package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.Vector;

/**
 * The activity component of a server application's session. Get it with
 * {@code session.getCompApi("com.pelrara.sametime.placessa.ActivityComp")}.
 */
public class ActivityComp extends STComp implements ActivityService {

  private ActivityImpl m_impl;
  /**
   * Copy-on-write: adding replaces the whole Vector, so a dispatch loop holding the old one never
   * sees it change.
   */
  private Vector m_listeners = new Vector();

  public ActivityComp(STSession session) throws DuplicateObjectException {
    super("com.pelrara.sametime.placessa.ActivityComp", session);
    m_impl = new ActivityImpl(session);
    session.registerComponent(getName(), this);
  }

  public synchronized void addActivityServiceListener(ActivityServiceListener listener) {
    Vector v = (Vector) m_listeners.clone();
    v.addElement(listener);
    m_listeners = v;
  }

  public void acceptActivity(MyActivity activity, byte[] data) {
    // Sent as an event with id 1, the accept request, rather than handled in this call.
    sendEvent(new ActivityServiceEvent(this, 1, activity, data));
  }

  protected void processSTEvent(STEvent event) {
    if (event instanceof ActivityServiceEvent && event.getId() == -2147483647) {
      // Reads the field once, so a listener added during dispatch is told only from the next event
      // on.
      Vector listeners = m_listeners;
      for (int i = 0; i < listeners.size(); i++) {
        ((ActivityServiceListener) listeners.elementAt(i)).activityRequested((ActivityServiceEvent) event);
      }
    } else {
      super.processSTEvent(event);
    }
  }
}
