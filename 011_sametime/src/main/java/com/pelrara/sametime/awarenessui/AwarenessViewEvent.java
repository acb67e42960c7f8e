package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;

/**
 * Carries a view-level change to model listeners. Which fields are filled depends on the
 * constructor used.
 */
public class AwarenessViewEvent extends STEvent {

	// Events that a view is interested in.

	public final static int USERS_ADDED = 1;  // A list of users has been added
	public final static int ADD_USER_FAILED = 2;  // An attempt to add a user failed
	/**
	 * The type codes are not contiguous. Each constructor below asserts which codes it accepts.
	 */
	public final static int SELECTION_CHANGED = 8; // The selection has changed
	public final static int STATUS_CHANGED = 7;
	public final static int USERS_REMOVED = 12; // A list of users has been removed
	public  final static int AWARENESS_SERVICE_AVAILABLE = 9;
	public  final static int AWARENESS_SERVICE_UNAVAILABLE = 10;

	public int getReason() {
		return reason;
	}

	/**
		Create an AwarenessViewEvent.

		@param event_type The type of the event.
		@param source The creator of this AwarenessViewEvent. See {@link STEvent STEvent.getSource()}
		@param users List of the users that are affected.
	 */
	public AwarenessViewEvent(int event_type, Object source, STUser[] users) {

		super(source, event_type);
		// Only the user-list types are allowed here. ADD_USER_FAILED needs the constructor that
		// takes a reason.
		Debug.assert_(event_type == USERS_ADDED || event_type == USERS_REMOVED || event_type == STATUS_CHANGED ||
					  event_type == SELECTION_CHANGED);
		this.users = users;
	}

	public AwarenessViewEvent(int event_type, Object source, STUser[] users, int reason) {

		super(source, event_type);
		Debug.assert_(event_type == ADD_USER_FAILED);
		this.users = users;
		this.reason = reason;
	}

	/**
	 * Accepts any type, and users stays null.
	 */
	public AwarenessViewEvent(int event_type, Object source, int reason) {

		super(source, event_type);
		this.reason = reason;

	}

	public AwarenessViewEvent(int event_type) {

		// Service availability events carry no source and no users.
		super(null, event_type);
		Debug.assert_(event_type == AWARENESS_SERVICE_UNAVAILABLE || event_type == AWARENESS_SERVICE_AVAILABLE);

	}

	public com.pelrara.sametime.core.types.STUser[] getUsers() {
		return users;
	};




	/**
	 * Represents the list of users affected.
	 */
	private STUser[] users;
	/**
	 * Set only by the constructors that take a reason; otherwise it stays 0.
	 */
	private int reason;
}
