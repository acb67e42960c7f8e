package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.comparch.STSession;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A section of a place and the users in it.
 */
public class Section extends PlaceMemberImpl {

  private int m_sectionData;
  private Hashtable m_users = new Hashtable();

  Section(STSession session, Place place, Integer memberId, int sectionData) {
    super(session, place, memberId);
    m_sectionData = sectionData;
  }

  public void addSectionListener(SectionListener listener) {
    addPlaceMemberListener(listener);
  }

  /** The users in the section. */
  public Enumeration getUsers() {
    // Enumerates a clone, so users entering or leaving during the walk do not affect it.
    return ((Hashtable) m_users.clone()).elements();
  }

  protected void sendSnapshot(PlaceMemberListener listener) {
    super.sendSnapshot(listener);
    // Runs after the attribute replay; users go only to SectionListeners, and only when at least
    // one user is in.
    if (listener instanceof SectionListener && !m_users.isEmpty()) {
      Vector users = new Vector(m_users.values());
      UserInPlace[] entered = new UserInPlace[users.size()];
      users.copyInto(entered);
      ((SectionListener) listener).usersEntered(new SectionEvent(this, -2147483647, entered));
    }
  }

  protected void processEvent(PlacesServerEvent event) {
    if (!(event instanceof SectionEvent)) {
      super.processEvent(event);
      return;
    }
    SectionEvent se = (SectionEvent) event;
    if (event.getId() == -2147483647) {
      UserInPlace[] entered = se.getEnteredUsers();
      for (int i = 0; i < entered.length; i++) {
        // Keyed by member id: a user entering again replaces the earlier entry.
        m_users.put(entered[i].getMemberId(), entered[i]);
      }
    } else if (event.getId() == -2147483646) {
      m_users.remove(se.getDepartedUser().getMemberId());
    } else {
      // Other section answers change no users and reach no listener here.
      return;
    }
    Vector listeners = m_listeners;
    for (int i = 0; i < listeners.size(); i++) {
      // Plain PlaceMemberListeners get attribute events only, never user events.
      if (listeners.elementAt(i) instanceof SectionListener) {
        SectionListener l = (SectionListener) listeners.elementAt(i);
        if (event.getId() == -2147483647) {
          l.usersEntered(se);
        } else {
          l.userLeft(se);
        }
      }
    }
  }
}
