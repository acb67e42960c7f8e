package com.pelrara.sametime.util;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.util.event.STActivityAttributeManagerEvent;
import com.pelrara.sametime.util.event.STActivityAttributeManagerListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manager class for tracking of an activity's attributes. Listener classes can be registered in order to be notified as soon as all pending
 * attributes of an Activity have been received. If all the attributes have been received before a listener is added, the listener is
 * notified immediately.
 * @see #addListener
 */

public class
ActivityAttributeManager
{
    private static final Diagnostic log = Diagnostic.getDiagnostic("STActivityAttributeManager");
    
    private AttributeChangeForwarder activityListener;
    
    private STSession               session;
    private boolean             attributesComplete;
    private Hashtable           attributes;
    private Vector              listeners, pendingKeys;
    private Activity        activity;
    
    /**
     * @return The current Vector of keys that will be retrieved from this Activity Attribute Manager.
     */
    
    protected synchronized Vector
    getPendingKeys() {
        if( null == pendingKeys ) {
            pendingKeys = new Vector();
        }
        return pendingKeys;
    }
    
    /**
     * @return The current Hashtable of STExtendedAttributes received by the Activity Attribute Manager.
     */
    protected synchronized Hashtable
    getAttributes() {
        if( null == attributes ) {
            attributes = new Hashtable();
        }
        return attributes;
    }
    
    /**
     * Returns a Vector containing objects registered to listen for the ActivityAttributeManager
     */
    
    protected synchronized Vector
    getListeners() {
        if( null == listeners ) {
            listeners = new Vector();
        }
        return listeners;
    }
    
    /**
     * Notifies listeners of ActivityAttributeManager events.
     * @param e - The ActivityAttributeManagerEvent to broadcast to registered listeners.
     */
    
    protected void
    notifyListeners(STActivityAttributeManagerEvent e) {
        
        STActivityAttributeManagerListener listener = null;
        Vector
        clone = (Vector)getListeners().clone();
        Enumeration listenerList = clone.elements();
        while( true == listenerList.hasMoreElements() ) {
            try {
                listener = (STActivityAttributeManagerListener)listenerList.nextElement();
                e.deliver(listener);
            } catch( Exception oops ) {
                // A failing listener is logged and the remaining listeners are still notified.
                log.error("fireActivityAttributeManagerEvent",oops);
            }
        }
    }
    
    /**
     * Removes a listener from the current Activity attribute manager.
     * @param listener The listener to remove.
     * @see #addListener
     */
    
    public void
    removeListener(STActivityAttributeManagerListener listener) {
        getListeners().removeElement(listener);
    }
    
    
    /**
     * Add the listener to track the events of this activity attribute manager.
     * @param listener The listener class to be notified of attribute events.
     * @see #removeListener
     */
    public void
    addListener(STActivityAttributeManagerListener listener) {
        getListeners().addElement(listener);
        // A late listener is told about completion at once, as the listener already registered
        // was; it may also be told again by a later completion.
        if( true == isAttributesComplete() ) {
            try {
            	STActivityAttributeManagerEvent e = new STActivityAttributeManagerEvent(1, this);
                e.deliver(listener);
            } catch (Exception oops) {
                log.error("addActivityAttributeManagerListener",oops);
            }
        }
    }
    
    /**
     * @return true if all attributes that are being watched for by the Activity Attribute Manager have been received false otherwise.
     */
    
    public boolean
    isAttributesComplete() {
        return attributesComplete;
    }
    
    /**
     * Variable indicating if all attributes have been received or not.
     * @param complete If true all attributes have been received by this activity attribute manager.
     */
    protected void
    setAttributesComplete(boolean complete) {
        attributesComplete = complete;
        if( true == attributesComplete ) {
            try {
                notifyListeners(new STActivityAttributeManagerEvent(1,this));
            } catch (Exception oops) {
                log.error("setAttributesComplete",oops);
            }
        }
    }
    
    /**
     * Protocol for storing an Extended attribute.
     * @param attr The attribute to store.
     */
    
    protected void
    storeAttribute(STExtendedAttribute attr) {
        // Keys are boxed so that removeElement below matches the Integer added by addPendingKey
        // through equals.
        Integer key = new Integer(attr.getKey());
        getAttributes().put(key,attr);
        Vector pending = getPendingKeys();
        // An attribute that was never pending is stored too; if nothing is pending, every stored
        // attribute signals completion again.
        pending.removeElement(key);
        if( 0 == pending.size() ) {
            setAttributesComplete(true);
        }
    }
    
    /**
     * Returns the extended attribute for the matching Integer key.
     * @return The extended attribute for the matching Integer key or null if none was received.
     */
    
    public STExtendedAttribute
    getAttribute(Integer key) {
        return (STExtendedAttribute)getAttributes().get(key);
    }
    
    /**
     * Returns the extended attribute for the matching Integer key.
     * @param key The attribute key to find.
     * @return The extended attribute for the matching integer key or null if none was received.
     */
    public STExtendedAttribute
    getAttribute(int key) {
        return getAttribute(new Integer(key));
    }
    
    /**
     * Adds the extended attribute to the managed pending keys.
     * @param key The key to add to the list of pending keys.
     */
    
    public void
    addPendingKey(int key) {
        getPendingKeys().addElement(new Integer(key));
    }
    
    /**
     * @return The Activity being managed.
     */
    public Activity
    getActivity() {
        return activity;
    }
    
    public void
    detach() {        
        if( null != activityListener  ) {
            // The listener reference is kept after removal, so calling detach again removes it
            // again.
            activity.removeActivityListener(activityListener);
        }
        
    }
    
    /**
     * Sets the activity to manage. If no keys are pending, the attributes are complete at once;
     * otherwise the activity's attribute changes are tracked.
     */
    
    public void
    setActivity(Activity newVal) {
        activity=newVal;
        // Pending keys must be added before setActivity; keys added later are not seen here and
        // completion may already have been signalled.
        if( 0 == getPendingKeys().size() ) {
            setAttributesComplete(true);
        } else {
            if( null !=  activity ) {
                // Each call registers a new forwarder without removing the earlier one, which
                // stays attached to the previous activity.
                activityListener = new AttributeChangeForwarder(this);
                activity.addActivityListener(activityListener);
            }
        }
    }
    
    /**
     * Constructs a new ActivityAttributeManager
     */
    
    public
    ActivityAttributeManager() {
        activity            = null;
        pendingKeys           = null;
        attributes        = null;
        attributesComplete  = false;
        session             = null;
        activityListener        = null;
    }
}
