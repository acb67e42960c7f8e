package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.util.visitor.ActivityListenerHandler;
import com.pelrara.sametime.util.visitor.ToggleItem;

import java.util.Enumeration;
import java.util.Vector;

public class ModeratorCheck {
    private static Diagnostic log = null;
    private boolean canAccess = false;
    private boolean canModerate = false;
    private boolean canInvite = false;
    private boolean enabled = false;
    private Vector listeners = null;
    private MyselfInPlace myself = null;
    private PlaceListener listener = null;
    public static final int ATTR_ENABLED = 3;
    public static final int ATTR_INVITE = 19;
    public static final int ATTR_MODERATE = 2;
    public static final int ATTR_ACCESS = 1;

    synchronized protected Vector getListeners() {         
        if(null == listeners)
            listeners = new Vector();

        return listeners;
    }

    protected void fireEvent(ToggleItem togglepermission) {
        
        ActivityListenerHandler stuistateactivitylistener = null;
        Enumeration enumeration = ((Vector)getListeners().clone()).elements();
        do {
            if(false == enumeration.hasMoreElements())
                break;
            try
            {
                stuistateactivitylistener = (ActivityListenerHandler)enumeration.nextElement();
                togglepermission.accept(stuistateactivitylistener);
            }
            catch(Exception exception)
            {
                log.error("firePermissionManagerEvent", exception);
            }
        } while(true);
    }

    public void removeListener(ActivityListenerHandler stuistateactivitylistener) {
        getListeners().removeElement(stuistateactivitylistener);
    }

    public void addListener(ActivityListenerHandler stuistateactivitylistener) {
        getListeners().addElement(stuistateactivitylistener);
        try
        {
            (new ToggleItem(1, 1, getPermission(1), this)).accept(stuistateactivitylistener);
            (new ToggleItem(1, 2, getPermission(2), this)).accept(stuistateactivitylistener);
            (new ToggleItem(1, 19, getPermission(19), this)).accept(stuistateactivitylistener);
            (new ToggleItem(2, isEnabled(), this)).accept(stuistateactivitylistener);
        }
        catch(Exception exception)
        {
            log.error("addPermissionManagerListener", exception);
        }
    }

    protected void setEnabled(boolean flag) {
        boolean flag1 = enabled;
        enabled = flag;
        if(flag1 != enabled)
            fireEvent(new ToggleItem(2, enabled, this));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean getPermission(int i) {
        boolean flag = false;
        if(1 == i)
            flag = canAccess;
        else
        if(2 == i)
            flag = canModerate;
        else
        if(19 == i)
            flag = canInvite;
        return flag;
    }

    protected void setPermission(int i, boolean flag) {
        boolean flag1 = getPermission(i);
        if(1 == i)
            canAccess = flag;
        else
        if(2 == i)
            canModerate = flag;
        else
        if(19 == i)
            canInvite = flag;
        if(flag1 != flag)
            fireEvent(new ToggleItem(1, i, flag, this));
    }

    public void dispose() {
        if(null != listeners)
            listeners.removeAllElements();
        if(null != myself && null != listener)
            myself.removeUserInPlaceListener(listener);
    }

    public ModeratorCheck(Place place) {
        myself = null;
        listener = null;
        myself = place.getMyselfInPlace();
        listener = new PlaceListener(this);
        myself.addUserInPlaceListener(listener);
    }

    static {
        log = Diagnostic.getDiagnostic("STPermissionManager");
    }
}
