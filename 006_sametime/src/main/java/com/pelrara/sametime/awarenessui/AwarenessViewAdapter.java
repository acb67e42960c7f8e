package com.pelrara.sametime.awarenessui;

/**
 * AwarenessViewAdapter is an empty implementation of the AwarenessViewListener
 * interface. This is a helper class to be used by listeners who don't want to
 * implement all methods from the interface, but only need to implement a few.
 */
public class AwarenessViewAdapter implements AwarenessViewListener {

    /**
     * Every callback is empty; subclasses override only the events they need.
     */
    public AwarenessViewAdapter() {
    }

    public void serviceUnavailable (AwarenessViewEvent e) {
    }

    public void serviceAvailable (AwarenessViewEvent e) {
    }

    public void selectionChanged (AwarenessViewEvent e) {
    }

    public void addUserFailed (AwarenessViewEvent e) {
    }

    public void usersAdded (AwarenessViewEvent e) {
    }

    public void statusChanged (AwarenessViewEvent e) {
    }

    public void usersRemoved (AwarenessViewEvent e) {
    }

}
