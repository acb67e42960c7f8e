package com.pelrara.sametime.awarenessui;

/**
 * Listener for the events an awareness view sends when the user status
 * changes, users are added or removed, a selection changes, or a service
 * becomes available or unavailable.
 */
public interface AwarenessViewListener {


    /** Event sent when an awareness service becomes unavailable. */
    public void serviceUnavailable (AwarenessViewEvent e);

    /** Event sent when an awareness service becomes available. */
    public void serviceAvailable (AwarenessViewEvent e);



    /** Event sent when a selection changes in an awareness view. */
    public void selectionChanged (AwarenessViewEvent e);

    /** Event sent in the case that adding a user fails. */
    public void addUserFailed (AwarenessViewEvent e);

    /** Event sent when a user is added to an awareness view. */
    public void usersAdded (AwarenessViewEvent e);

    /** Event sent when the user status changes for one or more users in the
     *  list. */
    public void statusChanged (AwarenessViewEvent e);

    /** Event sent when a user is removed from an awareness view. */
    public void usersRemoved (AwarenessViewEvent e);

}
