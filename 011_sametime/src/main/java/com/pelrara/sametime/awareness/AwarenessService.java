package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

public interface AwarenessService extends STCompApi {

   /**
    * AwarenessComp registers with the session under this name, and a second registration under it
    * fails.
    */
   public static final String COMP_NAME = "Awareness";
   public static final String COMP_VERSION = "2.0.0";

   /**
    * Adds an <code>MyAttributeListener</code> to the object so you can receive
    * events about changes to your own attributes.
    *
    * <p>Remember to remove the listener using the
    * <code>removeMyAttributeListener()</code> method when it no longer needs
    * to receive events.
    *
    * @param listener A handle to the MyAttributeListener to add.
    */
   public void addMyAttributeListener(MyAttributeListener listener);

   /**
    * In AwarenessComp the filter calls only post an event and return. No listener callback is
    * dispatched for ids 203, 205 or 206.
    */
   public void removeFromAttrFilter(int[] keyList);

   public void setAttrFilter(int[] keyList);

   /**
    * Removes the <code>MyAttributeListener</code> from the object so you will
    * not receive notifications of attribute requests.
    *
    * @param listener A handle to the MyAttributeListener to remove.
    */
   public void removeMyAttributeListener(MyAttributeListener listener);

   /**
    * Removes your own attribute with the given attribute key.
    *
    * <p>The calling thread does not wait and returns immediately.  The
    * result of the call arrives as an <code>AttributeEvent</code> via the
    * <code>MyAttributeListener</code>: <code>myAttrRemoved()</code> on
    * success, <code>removeMyAttrFailed()</code> on failure.  On failure
    * the <code>getReason()</code> method of the event returns the reason code.
    *
    * @param key The key of the attribute to remove.
    */
   public void removeMyAttr(int key);

   public void addAwarenessServiceListener(AwarenessServiceListener serviceListener);

   public boolean isServiceAvailable();

   /**
    * The returned list is already registered with the component, so events for its id are routed
    * to it.
    */
   public WatchList createWatchList();

   /**
    * Returns at once. The result reaches MyAttributeListener as myAttrChanged or
    * changeMyAttrFailed.
    */
   public void changeMyAttr(STExtendedAttribute newAtt);

   public void addToAttrFilter(int[] keyList);

   public void removeAwarenessServiceListener(AwarenessServiceListener serviceListener);

   /**
    * Answered by the awareness context from what it already holds, not from a new request.
    */
   public STUserStatus findUserStatus(STUser user);
}
