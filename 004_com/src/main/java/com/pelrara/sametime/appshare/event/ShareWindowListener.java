/*
 * Callbacks for shared-window events: the window closing, an invalid video mode, a change in
 * remote control permission, and the switch-to event.
 */
package com.pelrara.sametime.appshare.event;

public interface ShareWindowListener
{

    public abstract void windowClosed(ShareWindowEvent shareWindowEvent);

    public abstract void invalidVideoMode(ShareWindowEvent shareWindowEvent);

    public abstract void controlPermissionChanged(ShareWindowEvent shareWindowEvent);

    public abstract void switchToEvent(ShareWindowEvent shareWindowEvent);
}
