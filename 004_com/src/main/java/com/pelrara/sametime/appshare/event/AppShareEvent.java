/*
 * Carries app-share state changes to an AppShareListener; the type number given at construction
 * picks which callback deliver calls. Each constructor first resets every field to zero, false or
 * null. It then fills only the fields for its own kind: availability flags, a host locale with a
 * list, or a single boolean. Any field a constructor leaves alone reads back as its default.
 */
package com.pelrara.sametime.appshare.event;

import com.pelrara.sametime.util.STEvent;

import java.util.Vector;

public class AppShareEvent extends STEvent
{

    /**
     * deliver matches these ids by their literal numbers, so the constants and the switch cases
     * must change together.
     */
    public static final int APPSHARE_AVAILABLE = 1;
    public static final int HOST_PRESENT = 2;
    public static final int HOSTS_LOCALE = 3;
    public static final int DRIVE_PERMISSION_CHANGED = 4;
    private int Host_Locale_Id;
    private boolean Allowed_To_Drive;
    private boolean Host_Is_Present;
    private boolean Viewer_Enabled;
    private boolean Host_Enabled;
    private boolean Drive_Enabled;
    private boolean Library_Loaded;
    private Vector IME_Action_List;

    /**
     * Used for availability events; the locale, list, drive-permission and host-presence fields
     * keep their defaults.
     */
    public AppShareEvent(boolean _viewer_enabled, boolean _host_enabled, boolean _drive_enabled, boolean _lib_loaded, int _Id, Object source)
    {
        super(_Id, source);
        Host_Locale_Id = 0;
        Allowed_To_Drive = false;
        Host_Is_Present = false;
        Viewer_Enabled = false;
        Host_Enabled = false;
        Drive_Enabled = false;
        Library_Loaded = false;
        IME_Action_List = null;
        Viewer_Enabled = _viewer_enabled;
        Host_Enabled = _host_enabled;
        Drive_Enabled = _drive_enabled;
        Library_Loaded = _lib_loaded;
    }

    /**
     * Stores the locale id and the given Vector reference itself; every boolean getter returns
     * false.
     */
    public AppShareEvent(int _value, Vector vect, int _Id, Object source)
    {
        super(_Id, source);
        Host_Locale_Id = 0;
        Allowed_To_Drive = false;
        Host_Is_Present = false;
        Viewer_Enabled = false;
        Host_Enabled = false;
        Drive_Enabled = false;
        Library_Loaded = false;
        IME_Action_List = null;
        Host_Locale_Id = _value;
        IME_Action_List = vect;
    }

    /**
     * An id of 2 (HOST_PRESENT) stores the flag as host presence. Any other id, such as
     * DRIVE_PERMISSION_CHANGED, stores it as drive permission.
     */
    public AppShareEvent(boolean _value, int _Id, Object source)
    {
        super(_Id, source);
        Host_Locale_Id = 0;
        Allowed_To_Drive = false;
        Host_Is_Present = false;
        Viewer_Enabled = false;
        Host_Enabled = false;
        Drive_Enabled = false;
        Library_Loaded = false;
        IME_Action_List = null;
        if(2 == _Id)
            Host_Is_Present = _value;
        else
            Allowed_To_Drive = _value;
    }

    public int getHostLocaleId()
    {
        return Host_Locale_Id;
    }

    /**
     * Returns null unless the event was built with the locale constructor.
     */
    public Vector getIMEActionList()
    {
        return IME_Action_List;
    }

    public boolean isHostPresent()
    {
        return Host_Is_Present;
    }

    public boolean allowedToRemoteControl()
    {
        return Allowed_To_Drive;
    }

    public boolean isViewerAvailable()
    {
        return Viewer_Enabled;
    }

    public boolean isSharingAvailable()
    {
        return Host_Enabled;
    }

    public boolean isRemoteControlAvailable()
    {
        return Drive_Enabled;
    }

    public boolean isLibraryLoaded()
    {
        return Library_Loaded;
    }

    /**
     * HOST_PRESENT goes to currentHostChanged and HOSTS_LOCALE goes to hostLocaleChanged. Any id
     * outside 1 to 4 reaches no callback.
     */
    public void deliver(AppShareListener handler)
    {
        switch(getType())
        {
        case 1:
            handler.appshareAvailable(this);
            break;

        case 2:
            handler.currentHostChanged(this);
            break;

        case 3:
            handler.hostLocaleChanged(this);
            break;

        case 4:
            handler.controlPermissionChanged(this);
            break;
        }
    }
}
