/*
 * Declares what a viewer controller offers: a ready flag, app-share listener registration, drive
 * mode, and forwarding of mouse moves and button events with modifiers.
 */
package com.pelrara.sametime.appshare.viewer;

import com.pelrara.sametime.appshare.viewer.event.STAppShareViewerListener;

public interface ViewerController {
    void setViewerReady(boolean ready);
    void addAppShareListener(STAppShareViewerListener listener);
    void removeAppShareListener(STAppShareViewerListener listener);
    void setDriveMode(boolean drive);
    void mouseMoved(int x, int y);
    void mousePressed(int x, int y, int modifiers);
    void mouseReleased(int x, int y, int modifiers);
}
