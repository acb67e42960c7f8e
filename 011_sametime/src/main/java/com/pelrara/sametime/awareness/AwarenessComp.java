/*
 * Routes awareness events between the session and per-list WatchList objects. processSTEvent sorts
 * incoming events by class: status events and watched-object attribute events go to the WatchList
 * stored under the event's list id, and results about your own attributes go to every registered
 * MyAttributeListener. The public request methods, and the fire methods that WatchList calls, wrap
 * each request in a StatusEvent or AttributeEvent with a fixed event id and pass it on. Both
 * listener sets are copy-on-write vectors. A watch list is routable from createWatchList until its
 * close removes it from the table.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The awareness component.
 *
 * <p>It creates watch lists using the <code>createWatchList()</code> method
 * and passes status and attribute events on to the watch list they belong to.
 * It also handles changes to your own attributes and to the attribute filter,
 * and notifies the registered <code>MyAttributeListener</code> and
 * <code>AwarenessServiceListener</code> objects.
 *
 * @see AttributeListener
 * @see StatusListener
 * @see AwarenessServiceListener
 * @see WatchList
 */
public class AwarenessComp extends STComp implements AwarenessService {
   /**
    * Constructs an awareness component and registers it with the session.
    *
    * @param session STSession object
    * @exception DuplicateObjectException Awareness Component 
    * already registered.
    */
   public AwarenessComp(STSession session) throws DuplicateObjectException {
      // The superclass gets the name and session first, and the component registers itself with
      // the session only after all its tables exist.
      super(AwarenessService.COMP_NAME, session);
      attributeListeners = new Vector();
      watchLists = new Hashtable();
      statusRegistry = new AwarenessContext(session);
      session.registerComponent(getName(), this);
   }

   /**
    * Any event that is not a status, attribute or service event goes to the superclass handler.
    */
   protected void processSTEvent(STEvent stEvent) {
      if (stEvent instanceof StatusEvent) {
         dispatchStatusEvent((StatusEvent) stEvent);
      } else if (stEvent instanceof AttributeEvent) {
         dispatchAttributeEvent((AttributeEvent) stEvent);
      } else if (stEvent instanceof AwarenessServiceEvent) {
         dispatchServiceEvent((AwarenessServiceEvent) stEvent);
      } else {
         super.processSTEvent(stEvent);
      }
   }

   protected void start() {
      Debug.println(this + " Started");
    }

   protected void stop() {
      Debug.println(this + " Stopped");
   }

   /**
    * The close event is posted before the list leaves the table. After removal, later events
    * carrying this list id find no WatchList and are discarded.
    */
   protected void fireWatchListClosed(Integer listId) {
      a(new StatusEvent(this, 2, listId));
      watchLists.remove(listId);
   }

   protected void fireItemsAdded(Integer listId, STObject[] items) {
      a(new StatusEvent(this, 5, listId, items));
   }

   protected void fireItemsRemoved(Integer listId, STObject[] items) {
      a(new StatusEvent(this, 6, listId, items));
   }

   protected void fireWatchListReset(Integer listId) {
      a(new StatusEvent(this, 3, listId));
   }

   /**
    * The list id travels as the int position argument, because the constructor used for id 204 has
    * no list id parameter.
    */
   protected void sendAttributeQuery(Integer listId, STObject target, int attributeKey) {
      AttributeEvent attEvent = new AttributeEvent(this, 204, target, attributeKey, listId.intValue());
      a(attEvent);
   }

   /**
    * Enumerates the vector that was current on entry. The event id picks serviceUnavailable or
    * serviceAvailable for each listener, and any other id calls nothing.
    */
   protected void dispatchServiceEvent(AwarenessServiceEvent serviceEvent) {
      Enumeration enumeration = serviceListeners.elements();
      AwarenessServiceListener listener = null;
      while (enumeration.hasMoreElements()) {
         listener = (AwarenessServiceListener) enumeration.nextElement();
         switch (serviceEvent.getId()) {
         case -2147483643:
            listener.serviceUnavailable(serviceEvent);
            break;
         case -2147483644:
            listener.serviceAvailable(serviceEvent);
            break;
         }

      }
   }

   /**
    * An event whose list id has no table entry, such as one for a closed list, is dropped
    * silently.
    */
   protected void dispatchStatusEvent(StatusEvent statusEvent) {
      WatchList watchList = (WatchList) watchLists.get(statusEvent.getListId());
      if (watchList != null) {
         watchList.dispatchStatusEvent(statusEvent);
      }
   }

   /**
    * The four watched-object ids are routed by list id to one WatchList, and the four
    * own-attribute result ids go to MyAttributeListeners. Any other id is ignored.
    */
   protected void dispatchAttributeEvent(AttributeEvent attEvent) {
      WatchList watchList;
      switch (attEvent.getId()) {
      case AttributeEvent.QUERY_CONTENT_SUCCESS:
      case AttributeEvent.QUERY_CONTENT_FAILED:
      case AttributeEvent.ATTRIB_CHANGED:
      case AttributeEvent.ATTRIB_REMOVED:
         watchList = (WatchList) watchLists.get(attEvent.getListId());
         if (watchList != null) {
            watchList.dispatchAttributeEvent(attEvent);
         }
         break;
      case AttributeEvent.CHANGE_SUCCESS:
      case AttributeEvent.CHANGE_FAILED:
      case AttributeEvent.REMOVE_SUCCESS:
      case AttributeEvent.REMOVE_FAILED:
         notifyAttributeListeners(attEvent);
         break;
      }
   }

   /**
    * The list is put into the table before its creation event is posted, so events routed by the
    * new id can already find it.
    */
   public WatchList createWatchList() {
      Integer listId = STCompPart.getUniqueId();
      WatchList watchList = new WatchList(this, listId);
      watchLists.put(listId, watchList);
      StatusEvent newListEvent = new StatusEvent(this, 1, listId);
      this.a(newListEvent);
      return watchList;
   }

   /**
    * The vector is cloned, changed and swapped in under the lock, so a dispatch loop already
    * enumerating the old vector is unaffected. A listener added twice is stored twice and called
    * twice per event.
    */
   public synchronized void addMyAttributeListener(MyAttributeListener listener) {
      Vector newVector = (Vector) attributeListeners.clone();
      newVector.addElement(listener);
      attributeListeners = newVector;
   }

   /**
    * removeElement drops only the first matching occurrence, so a listener that was added twice
    * needs two removals.
    */
   public synchronized void removeMyAttributeListener(MyAttributeListener listener) {
      Vector newVector = (Vector) attributeListeners.clone();
      newVector.removeElement(listener);
      attributeListeners = newVector;
   }

   public void changeMyAttr(STExtendedAttribute newAtt) {
      AttributeEvent attEvent = new AttributeEvent(this, 201, newAtt);
      this.a(attEvent);
   }
   public void removeMyAttr(int att) {
      AttributeEvent attEvent = new AttributeEvent(this, 202, att);
      this.a(attEvent);
   }
   /**
    * This method, addToAttrFilter and removeFromAttrFilter differ only in the event id they post,
    * and each stores the key array reference as given.
    */
   public void setAttrFilter(int[] keys) {
      AttributeEvent attEvent = new AttributeEvent(this, 203, keys);
      this.a(attEvent);
   }
   public void addToAttrFilter(int[] keys) {
      AttributeEvent attEvent = new AttributeEvent(this, 205, keys);
      this.a(attEvent);
   }
   public void removeFromAttrFilter(int[] keys) {
      AttributeEvent attEvent = new AttributeEvent(this, 206, keys);
      this.a(attEvent);
   }
   public synchronized void addAwarenessServiceListener(AwarenessServiceListener serviceListener) {
      Vector newVector = (Vector) serviceListeners.clone();
      newVector.addElement(serviceListener);
      serviceListeners = newVector;
   }

   public synchronized void removeAwarenessServiceListener(AwarenessServiceListener serviceListener) {
      Vector newVector = (Vector) serviceListeners.clone();
      newVector.removeElement(serviceListener);
      serviceListeners = newVector;
   }

   /**
    * Availability is read from the AwarenessContext built in the constructor, not from the service
    * events dispatched here.
    */
   public boolean isServiceAvailable() {
      return statusRegistry.isReady();
   }

   /**
    * Every current MyAttributeListener receives each result event, and the id selects which of its
    * four callbacks runs.
    */
   private void notifyAttributeListeners(AttributeEvent attEvent) {
      Enumeration enumeration = attributeListeners.elements();
      MyAttributeListener replyTo = null;
      while (enumeration.hasMoreElements()) {
         replyTo = (MyAttributeListener) enumeration.nextElement();
         switch (attEvent.getId()) {
         case AttributeEvent.CHANGE_FAILED:
            replyTo.changeMyAttrFailed(attEvent);
            break;
         case AttributeEvent.CHANGE_SUCCESS:
            replyTo.myAttrChanged(attEvent);
            break;
         case AttributeEvent.REMOVE_SUCCESS:
            replyTo.myAttrRemoved(attEvent);
            break;
         case AttributeEvent.REMOVE_FAILED:
            replyTo.removeMyAttrFailed(attEvent);
            break;
         }
      }
   }

   public STUserStatus findUserStatus(STUser user) {
      return statusRegistry.getUserStatus(user);
   }

   private AwarenessContext statusRegistry;
   /**
    * Maps an Integer list id to its WatchList. Integer keys compare by value, so an id rebuilt
    * from the same int still finds the list.
    */
   private Hashtable watchLists;
   private Vector attributeListeners;
   private Vector serviceListeners = new Vector();
}
