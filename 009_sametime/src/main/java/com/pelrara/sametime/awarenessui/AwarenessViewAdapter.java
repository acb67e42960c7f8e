/*
 * Gives every AwarenessViewListener callback an empty body, so a subclass overrides only the
 * events it needs.
 */
package com.pelrara.sametime.awarenessui;

public class AwarenessViewAdapter implements AwarenessViewListener{

	public void statusChanged(AwarenessViewEvent e){}

    public void usersAdded(AwarenessViewEvent e){}

    public void usersRemoved(AwarenessViewEvent e){}

    public void addUserFailed(AwarenessViewEvent e){}

	public void selectionChanged(AwarenessViewEvent e){}

    public void serviceAvailable(AwarenessViewEvent e){}

	public void serviceUnavailable(AwarenessViewEvent e){}

}
