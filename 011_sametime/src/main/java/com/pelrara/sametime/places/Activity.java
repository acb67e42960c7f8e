package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STSession;

/**
 * An activity of a place, such as a shared tool, with its type and creation data.
 */
public class Activity extends PlaceMemberImpl {

	private final Place m_place;
	private final int m_activityType;
	private final byte[] m_activityData;
	private final boolean m_addedByMe;
	private final boolean m_hasWrapper;

	Activity(STSession session, Place place, Integer memberId, int activityType, byte[] activityData,
			boolean addedByMe, boolean hasWrapper) {
		// The member is filed under the place's id; the place itself is also kept for getPlace().
		super(session, place.getPlaceId(), memberId);
		m_place = place;
		m_activityType = activityType;
		m_activityData = activityData;
		m_addedByMe = addedByMe;
		m_hasWrapper = hasWrapper;
	}

	public Place getPlace() {
		return m_place;
	}

	public int getActivityType() {
		return m_activityType;
	}

	/**
	 * Returns the stored array itself, the one given to the constructor, so writes through it
	 * change this activity.
	 */
	public byte[] getActivityData() {
		return m_activityData;
	}

	/** Whether the local user added this activity. */
	public boolean addedByMe() {
		return m_addedByMe;
	}

	public boolean hasWrapper() {
		return m_hasWrapper;
	}

	/**
	 * Registers with the base class, the same as any other member listener.
	 */
	public void addActivityListener(ActivityListener listener) {
		addListener(listener);
	}

	public void removeActivityListener(ActivityListener listener) {
		removeListener(listener);
	}
}
