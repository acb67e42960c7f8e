/*
 * Holds the local user's access, moderate and invite permissions and an enabled flag for one
 * place. The PlaceListener that this class registers on the place's MyselfInPlace updates them.
 * Each real change is pushed to ActivityListenerHandlers as a ToggleItem visitor, and a newly
 * added handler is first sent the full current state. dispose detaches both the handlers and the
 * place listener.
 */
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
    /**
     * Attribute keys that PlaceListener and getPermission match, though the methods compare
     * against the literal values.
     */
    public static final int ATTR_ENABLED = 3;
    public static final int ATTR_INVITE = 19;
    public static final int ATTR_MODERATE = 2;
    public static final int ATTR_ACCESS = 1;

    synchronized protected Vector getListeners() {         
        if(null == listeners)
            listeners = new Vector();

        return listeners;
    }

    protected void fireEvent(ToggleItem item) {
        
        ActivityListenerHandler handler = null;
        // Iterates over a copy, so a handler may add or remove listeners during dispatch. A
        // handler that throws is logged, and the remaining handlers still run.
        Enumeration enumeration = ((Vector)getListeners().clone()).elements();
        do {
            if(false == enumeration.hasMoreElements())
                break;
            try
            {
                handler = (ActivityListenerHandler)enumeration.nextElement();
                item.accept(handler);
            }
            catch(Exception exception)
            {
                log.error("firePermissionManagerEvent", exception);
            }
        } while(true);
    }

    public void removeListener(ActivityListenerHandler handler) {
        getListeners().removeElement(handler);
    }

    public void addListener(ActivityListenerHandler handler) {
        getListeners().addElement(handler);
        // Replays the three permissions and then the enabled flag to this handler only. It starts
        // in step with the current state without waiting for a change.
        try
        {
            (new ToggleItem(1, 1, getPermission(1), this)).accept(handler);
            (new ToggleItem(1, 2, getPermission(2), this)).accept(handler);
            (new ToggleItem(1, 19, getPermission(19), this)).accept(handler);
            (new ToggleItem(2, isEnabled(), this)).accept(handler);
        }
        catch(Exception exception)
        {
            log.error("addPermissionManagerListener", exception);
        }
    }

    protected void setEnabled(boolean newEnabled) {
        // Fires only when the value actually changes, so repeated identical attribute updates stay
        // silent.
        boolean wasEnabled = enabled;
        enabled = newEnabled;
        if(wasEnabled != enabled)
            fireEvent(new ToggleItem(2, enabled, this));
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Any key other than 1, 2 or 19 reads as false.
     */
    public boolean getPermission(int key) {
        boolean granted = false;
        if(1 == key)
            granted = canAccess;
        else
        if(2 == key)
            granted = canModerate;
        else
        if(19 == key)
            granted = canInvite;
        return granted;
    }

    protected void setPermission(int key, boolean granted) {
        // The old value is read before the write, so the event below is sent only on a change.
        boolean wasGranted = getPermission(key);
        if(1 == key)
            canAccess = granted;
        else
        if(2 == key)
            canModerate = granted;
        else
        if(19 == key)
            canInvite = granted;
        if(wasGranted != granted)
            fireEvent(new ToggleItem(1, key, granted, this));
    }

    public void dispose() {
        // Clears the handlers and unhooks the place listener, so later attribute changes are no
        // longer tracked.
        if(null != listeners)
            listeners.removeAllElements();
        if(null != myself && null != listener)
            myself.removeUserInPlaceListener(listener);
    }

    public ModeratorCheck(Place place) {
        myself = null;
        listener = null;
        myself = place.getMyselfInPlace();
        // Registration happens at once, so attribute events can update state before any handler is
        // added; addListener's replay covers that gap.
        listener = new PlaceListener(this);
        myself.addUserInPlaceListener(listener);
    }

    static {
        log = Diagnostic.getDiagnostic("STPermissionManager");
    }
}
