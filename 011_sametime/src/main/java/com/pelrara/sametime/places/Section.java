package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A section of a place. Its users become known once it has a listener: the first listener
 * subscribes the section, and the users then arrive as USERS_ENTERED events.
 */
public class Section extends PlaceMemberImpl {

	private final Place m_place;
	/** The users in this section; replaced as a whole on change, like the listener lists. */
	private Vector m_users = new Vector();
	/**
	 * Only the SectionListeners, kept apart so dispatchSectionEvent can call their section
	 * methods; they are also in the base list.
	 */
	private Vector m_sectionListeners = new Vector();
	/** The flags the server sends with the section; 0 for the local user's own section. */
	private final int m_flags;

	/** The flag that marks the stage section of a place. */
	private static final int FLAG_STAGE = 1;

	Section(STSession session, Place place, Integer memberId) {
		// Flags 0, so this section is not the stage.
		this(session, place, memberId, 0);
	}

	Section(STSession session, Place place, Integer memberId, int flags) {
		super(session, place.getPlaceId(), memberId);
		m_place = place;
		m_flags = flags;
	}

	public Place getPlace() {
		return m_place;
	}

	public boolean isStage() {
		// Example: flags 3 has bit 1 set, so this is the stage; flags 2 is not.
		return (m_flags & FLAG_STAGE) != 0;
	}

	/** The users known in this section, as UserInPlace objects. */
	public Enumeration getUsers() {
		// Enumerates the vector held now; a later change replaces it and does not disturb this
		// enumeration.
		return m_users.elements();
	}

	public void addSectionListener(SectionListener listener) {
		synchronized (this) {
			// Copy on write, so a dispatch that is iterating the old list is not affected.
			Vector v = (Vector) m_sectionListeners.clone();
			v.addElement(listener);
			m_sectionListeners = v;
		}
		// Done outside the lock, once the section list already holds the listener.
		addListener(listener);
	}

	public void removeSectionListener(SectionListener listener) {
		synchronized (this) {
			Vector v = (Vector) m_sectionListeners.clone();
			v.removeElement(listener);
			m_sectionListeners = v;
		}
		removeListener(listener);
	}

	public void addAllowedUsers(STUser[] users) {
		// Request id 1 adds allowed users and 2 removes them; both carry the place and member ids.
		sendEvent(new SectionEvent(this, 1, placeId, memberId, users));
	}

	public void removeAllowedUsers(STUser[] users) {
		sendEvent(new SectionEvent(this, 2, placeId, memberId, users));
	}

	public void processPlacesEvent(PlacesEvent evt) {
		if (evt instanceof SectionEvent)
			dispatchSectionEvent((SectionEvent) evt);
		else
			super.processPlacesEvent(evt);
	}

	/** A listener added after the first one also gets the users already in the section. */
	protected void replayAttributes(PlaceMemberListener listener) {
		super.replayAttributes(listener);
		// Reads the field once so the size check and the copy use the same vector even if it is
		// replaced meanwhile.
		Vector users = m_users;
		// Users are replayed only to SectionListeners, and only when there are some.
		if (listener instanceof SectionListener && !users.isEmpty()) {
			UserInPlace[] array = new UserInPlace[users.size()];
			users.copyInto(array);
			((SectionListener) listener).usersEntered(new SectionEvent(this, SectionEvent.USERS_ENTERED, array));
		}
	}

	private void dispatchSectionEvent(SectionEvent evt) {
		// Listeners are taken before the state changes, so one added during dispatch misses this
		// event.
		Enumeration e = m_sectionListeners.elements();
		switch (evt.getId()) {
		case SectionEvent.USERS_ENTERED:
			synchronized (this) {
				Vector v = (Vector) m_users.clone();
				UserInPlace[] users = evt.getUsers();
				for (int i = 0; i < users.length; i++) {
					// Users already present are skipped, so each user is listed once even if
					// reported again.
					if (!v.contains(users[i]))
						v.addElement(users[i]);
				}
				m_users = v;
			}
			while (e.hasMoreElements())
				((SectionListener) e.nextElement()).usersEntered(evt);
			break;
		case SectionEvent.USER_LEFT:
			synchronized (this) {
				Vector v = (Vector) m_users.clone();
				// A user not in the section leaves the list unchanged.
				v.removeElement(evt.getUser());
				m_users = v;
			}
			while (e.hasMoreElements())
				((SectionListener) e.nextElement()).userLeft(evt);
			break;
		case SectionEvent.ADD_ALLOWED_USERS_FAILED:
			while (e.hasMoreElements())
				((SectionListener) e.nextElement()).addAllowedUsersFailed(evt);
			break;
		case SectionEvent.REMOVE_ALLOWED_USERS_FAILED:
			while (e.hasMoreElements())
				((SectionListener) e.nextElement()).removeAllowedUsersFailed(evt);
			break;
		default:
			// Unknown ids return without being marked consumed.
			return;
		}
		// Every handled id is marked consumed, failures included, though they change no state.
		evt.setConsumed(true);
	}
}
