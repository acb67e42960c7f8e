/*
 * Typed event for a sharing window that deliver() routes to one of three ShareWindowListener
 * callbacks; only the boolean constructor sets the remote-control flag.
 */
package com.pelrara.sametime.appshare.event;

import com.pelrara.sametime.util.TypedEvent;

public class ShareWindowEvent extends TypedEvent {

    public static final int WINDOW_CLOSED = 1;
    public static final int INVALID_VIDEO_MODE = 2;
    public static final int CONTROL_PERMISSION_CHANGED = 3;
	
    private boolean Control_Is_Allowed = false;

    public void deliver(ShareWindowListener listener) {

		switch (getType()) {
		case WINDOW_CLOSED:
			 listener.windowClosed(this);
			 break;
		case INVALID_VIDEO_MODE:
			 listener.invalidVideoMode(this);
			 break;
		case CONTROL_PERMISSION_CHANGED:
			 listener.controlPermissionChanged(this);
			 break;
		}
    }

    public boolean isRemoteControlAllowed() {
		return Control_Is_Allowed;
    }

    public ShareWindowEvent(boolean control, int eventTag, Object source) {

		super(eventTag, source);
		Control_Is_Allowed = control;
    }
	
    /**
     * With this constructor isRemoteControlAllowed() keeps its initial value, false.
     */
    public ShareWindowEvent(int eventTag, Object source) {
		super(eventTag, source);
    }
}
