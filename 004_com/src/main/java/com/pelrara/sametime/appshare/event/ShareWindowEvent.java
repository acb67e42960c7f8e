/*
 * Notifies a ShareWindowListener about a shared window; deliver uses the event id to choose the
 * callback.
 */
package com.pelrara.sametime.appshare.event;

import com.pelrara.sametime.util.STEvent;

public class ShareWindowEvent extends STEvent
{
	public static final int WINDOW_CLOSED = 1;
	public static final int INVALID_VIDEO_MODE = 2;
	public static final int CONTROL_PERMISSION_CHANGED = 3;
	public static final int SWITCH_TO_EVENT = 4;

	/**
	 * Set only by the boolean constructor; the id-only constructor leaves it false.
	 */
	private boolean Control_Is_Allowed;

	public ShareWindowEvent(int _Id, Object source)
	{
		super(_Id, source);
		Control_Is_Allowed = false;
	}

	public ShareWindowEvent(boolean _allowed, int _Id, Object source)
	{
		super(_Id, source);
		Control_Is_Allowed = false;
		Control_Is_Allowed = _allowed;
	}

	public boolean isRemoteControlAllowed()
	{
		return Control_Is_Allowed;
	}

	/**
	 * Ids outside 1 to 4 fall to the default case and reach no callback.
	 */
	public void deliver(ShareWindowListener handler)
	{
		switch(getType())
		{
			case WINDOW_CLOSED:
				handler.windowClosed(this);
				break;

			case INVALID_VIDEO_MODE:
				handler.invalidVideoMode(this);
				break;

			case CONTROL_PERMISSION_CHANGED:
				handler.controlPermissionChanged(this);
				break;

			case SWITCH_TO_EVENT:
				handler.switchToEvent(this);
				break;

			default:
				break;
		}
	}
}
