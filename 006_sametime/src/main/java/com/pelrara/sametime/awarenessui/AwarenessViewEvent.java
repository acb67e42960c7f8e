package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event sent by an awareness view to registered listeners when users are
 * added or removed, adding a user fails, the user status changes, a selection
 * changes, or the awareness service becomes available or unavailable.
 */
public class AwarenessViewEvent extends STEvent {

    private STUser[] users;
    private int reason;

/** Event sent when one or more users are removed from the view. */
    public static final int USERS_REMOVED                  = 12;
/** Event sent when the requested service is unavailable. */
    public static final int AWARENESS_SERVICE_UNAVAILABLE  = 10;
/** Event sent when the requested service is available. */
    public static final int AWARENESS_SERVICE_AVAILABLE    = 9;
/** Event sent when a user is selected in this view. */
    public static final int SELECTION_CHANGED              = 8;
/** Event send when the user status changes for one or more users in the list. */
    public static final int STATUS_CHANGED                 = 7;
/** Event sent in the case that adding a user fails. */
    public static final int ADD_USER_FAILED              = 2;
/** Event sent when a user is added to the view. */
    public static final int USERS_ADDED                  = 1;

    /**
     * Returns the reason code of this event.
     *
     * @return    int
     */
    public int getReason() {
        return reason;
    }

    public AwarenessViewEvent (int id) {
        super (null, id);
        // This form carries no users and no reason, so it is limited to the two service events.
        Debug.stAssert (id == AWARENESS_SERVICE_AVAILABLE || id == AWARENESS_SERVICE_UNAVAILABLE);
    }


    public AwarenessViewEvent (int id, Object source, STUser[] users) {
        super (source, id);
        // Only the four user-list events carry users without a reason code.
        Debug.stAssert ((id == USERS_ADDED || id == USERS_REMOVED) || id == STATUS_CHANGED || id == SELECTION_CHANGED);

        this.users = users;
    }


    public AwarenessViewEvent (int id, Object source, STUser[] users, int reason) {
        super (source, id);

        // Only a failed add carries both users and a reason code.
        Debug.stAssert (id == ADD_USER_FAILED);

        this.users = users;
        this.reason = reason;
    }

    /**
     * No assertion here, so any id can be paired with a reason; getUsers then returns null.
     */
    public AwarenessViewEvent (int id, Object source, int reason) {
        super (source, id);
        this.reason = reason;
    }

    /**
     * Returns the list of STUsers associated with this event.
     *
     * @return an array of STUser
     */
    public STUser[] getUsers() {
        return users;
    }

}
