/*
 * Typed application-sharing event that deliver() routes to one of four AppShareListener callbacks
 * based on its type. Each constructor first resets every field to false, 0 or null and then sets
 * only the fields its kind of event carries. As a result, a getter for a field the chosen
 * constructor did not set returns that default. The three constructors carry a single flag, a
 * locale with an IME list, or three availability flags.
 */
package com.pelrara.sametime.appshare.event;

import com.pelrara.sametime.util.TypedEvent;

import java.util.Vector;

public class AppShareEvent extends TypedEvent {

    public static final int APPSHARE_AVAILABLE = 1;
    public static final int HOST_PRESENT = 2;
    public static final int HOSTS_LOCALE = 3;
    public static final int DRIVE_PERMISSION_CHANGED = 4;
	
    private Vector IME_Action_List;
    private boolean Drive_Enabled;
    private boolean Host_Enabled;
    private boolean Viewer_Enabled;
    private boolean Host_Is_Present;
    private boolean Allowed_To_Drive;
    private int Host_Locale_Id;
    private int Event_Tag;

    /**
     * Types other than the four constants match no case, so no listener method is called.
     */
    public void deliver(AppShareListener listener) {

		switch (getType()) {
		case APPSHARE_AVAILABLE:
			 listener.appshareAvailable(this);
			 break;
		case HOST_PRESENT:
			 listener.currentHostChanged(this);
			 break;
		case HOSTS_LOCALE:
			 listener.hostLocaleChanged(this);
			 break;
		case DRIVE_PERMISSION_CHANGED:
			 listener.controlPermissionChanged(this);
			 break;
		}
    }

    /**
     * Reads Drive_Enabled, which only the three-flag constructor sets.
     */
    public boolean isRemoteControlAvailable() {
		return Drive_Enabled;
    }

    public boolean isSharingAvailable() {
		return Host_Enabled;
    }

    public boolean isViewerAvailable() {
		return Viewer_Enabled;
    }

    public boolean allowedToRemoteControl() {
		return Allowed_To_Drive;
    }

    public boolean isHostPresent() {
		return Host_Is_Present;
    }

    public Vector getIMEActionList() {
		return IME_Action_List;
    }

    public int getHostLocaleId() {
		return Host_Locale_Id;
    }
	
    /**
     * When the tag is HOST_PRESENT the value goes to Host_Is_Present. For any other tag it goes to
     * Allowed_To_Drive; for example, tag 4 with true makes allowedToRemoteControl() return true.
     */
    public AppShareEvent(boolean value, int eventTag, Object source) {

		super(eventTag, source);
		Event_Tag = 0;
		Host_Locale_Id = 0;
		Allowed_To_Drive = false;
		Host_Is_Present = false;
		Viewer_Enabled = false;
		Host_Enabled = false;
		Drive_Enabled = false;
		IME_Action_List = null;

		if (HOST_PRESENT == eventTag) {
		    Host_Is_Present = value;
		    return;
		}

		Allowed_To_Drive = value;
    }
	
    /**
     * The given Vector is stored by reference, so getIMEActionList() returns the caller's own
     * list.
     */
    public AppShareEvent(int localeId, Vector imeList, int eventTag, Object source) {
	
		super(eventTag, source);
		Event_Tag = 0;
		Host_Locale_Id = 0;
		Allowed_To_Drive = false;
		Host_Is_Present = false;
		Viewer_Enabled = false;
		Host_Enabled = false;
		Drive_Enabled = false;
		IME_Action_List = null;
	
		Host_Locale_Id = localeId;
		IME_Action_List = imeList;
    }

    /**
     * viewer, host and drive map to isViewerAvailable(), isSharingAvailable() and
     * isRemoteControlAvailable() respectively.
     */
    public AppShareEvent(boolean viewer, boolean host, boolean drive, int eventTag, Object source) {

		super(eventTag, source);
		Event_Tag = 0;
		Host_Locale_Id = 0;
		Allowed_To_Drive = false;
		Host_Is_Present = false;
		Viewer_Enabled = false;
		Host_Enabled = false;
		Drive_Enabled = false;
		IME_Action_List = null;

		Viewer_Enabled = viewer;
		Host_Enabled = host;
		Drive_Enabled = drive;
    }
}
