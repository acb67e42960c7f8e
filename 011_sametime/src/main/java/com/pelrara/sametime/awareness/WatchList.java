package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STObject;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An object that maintains a private list of watch items and notifies listeners 
 * when watch items change status.
 * This is done using <code>StatusListener</code> and 
 * <code>AttributeListener</code>. 
 * The owner creates a <code>WatchList</code> using the 
 * <code>AwarenessComp.createWatchList()</code> method. Once created, 
 * the owner adds watch items to this list using the <code>addItems()</code> 
 * method. 
 * The <code>StatusListener</code> and <code>AttributeListener</code> allow 
 * developers to receive notifications for the items (and only the items) in 
 * the list.
 *  
 * For example:
 * <pre>
 * WatchList firstWatchList;
 * WatchList secondWatchList;
 * 
 * void aMethod(){
 *    firstWatchList = someCompContext.createWatchList();
 *    firstWatchList.addStatusListener(sometListener);
 *    firstWatchList.addAttrListener(someOtherListener);
 *    firstWatchList.addItems(someItems);
 * 
 *    secondWatchList = someCompContext.createWatchList();
 *    secondWatchList.addStatusListener(sometListener);
 *    secondWatchList.addAttrListener(someOtherListener);
 *    secondWatchList.addItems(someItems);
 * }
 * </pre>
 * 
 * @see #addAttrListener
 * @see #removeAttrListener
 * @see #addStatusListener
 * @see #removeStatusListener
 * @see AttributeListener
 * @see StatusListener
 */
public class WatchList
{
/**
 * Adds a <code>AttributeListener</code> to the object so you can receive notifications
 * of changes to attributes.
 *
 * This method is thread-safe.
 * 
 * @param attributeListener The handler for the attribute events to add.
 * @see #removeAttrListener
 */   
   public synchronized void addAttrListener(AttributeListener attributeListener) {
      // Clone, change and swap, so a dispatch already walking the old vector is not disturbed.
      Vector newVector = (Vector) attributeListeners.clone();
      newVector.addElement(attributeListener);
      attributeListeners = newVector;
   }

/**
 * Queries the specified attribute for the specified <code>STObject</code>.
 * 
 * <p> In a case of success, the <code>getId()</code> method of the 
 * <code>AttributeEvent</code> passed to 
 * <code>AttributeListener.attrContentQueried()</code> is 
 * <code>AttributeEvent.QUERY_CONTENT_SUCCESS</code>. The event's 
 * <code>getAttribute()</code> method returns the successfully queried content. 
 *
 * <p> In case of failure, the <code>getId()</code> method of the 
 * <code>AttributeEvent</code> passed to 
 * <code>AttributeListener.queryAttrContentFailed()</code> 
 * is <code>AttributeEvent.QUERY_CONTENT_FAILED</code>.
 * 
 * @param objectToQuery The object whose attribute you want
 * to query.
 * @param attKey The key of the attribute whose value you want to query.
 */ 
   public void queryAttributeContent(STObject objectToQuery, int attKey) {
      // Returns at once. The answer reaches attrContentQueried or queryAttrContentFailed through
      // dispatchAttributeEvent, once the component routes it back by this list's id.
      owner.sendAttributeQuery(listId, objectToQuery, attKey);
   }

/**
 * Removes the <code>AttributeListener</code> from the object so you will
 * not receive notifications of attribute changes.
 * 
 * <p>This method is thread-safe.
 * 
 * @param attributeListener The AttributeListener to remove.
 * @see #addAttrListener
 */   
   public synchronized void removeAttrListener(AttributeListener attributeListener) {
      Vector newVector = (Vector) attributeListeners.clone();
      newVector.removeElement(attributeListener);
      attributeListeners = newVector;
   }

/**
 * Adds a <code>StatusListener</code> to the object so you can receive notifications
 * of changes to user status and group content clearing.
 * 
 * <p>This method is thread-safe.
 * 
 * @param statusListener The handler for the status event to add.  
 * @see #removeStatusListener
 */
   public synchronized void addStatusListener(StatusListener statusListener) {
      Vector newVector = (Vector) statusListeners.clone();
      newVector.addElement(statusListener);
      statusListeners = newVector;
   }

/**
 * Adds a watch item to this list. 
 * 
 * @param watchObject The <code>STObject</code> to add to the watch list.
 */
   public void addItem(STObject watchObject) {
      // Wraps the one item so adding always goes through addItems.
      addItems(new STObject[]{watchObject});
   }
   
/**
 * Adds watch items to this list. 
 * 
 * @param watchObjects The <code>STObject</code>s to add to the watch list.
 */
   public void addItems(STObject[] watchObjects) {
      // The array goes to the owner as given; null or empty input is not checked here.
      owner.fireItemsAdded(listId, watchObjects);
   }

/**
 * Removes all watch items from this list.
 * The owner still holds reference to this <code>WatchList</code> so it can
 * add new items. To permanently remove this list from the owner, use the <code>close()</code> method. 
 */
   public void reset() {
      // Only the items are dropped; the list stays in the owner's table and keeps its listeners.
      owner.fireWatchListReset(listId);
   }

/**
 * Removes an item from the watch list.
 * 
 * @param watchedObject The <code>STObject</code> to remove from the watch list.
 */
   public void removeItem(STObject watchedObject) {
      removeItems(new STObject[]{watchedObject});
   }

/**
 * Removes watches items from the watch list.
 *
 * @param watchObjects The <code>STObject</code>s to remove from the watch list.
 */
   public void removeItems(STObject[] watchObjects) {
      owner.fireItemsRemoved(listId, watchObjects);
   }

/**
 * Removes this list from the owner.
 * 
 * <p>All status listeners will be removed. The owner will never see events
 * for this object again. It must create a new 
 * <code>WatchList</code> object.
 * 
 * <p>This method is thread-safe.
 * 
 */
   public synchronized void close() {
      // The owner first drops this list from its table, so no later event is routed here. Only
      // status listeners are cleared, and they are cleared in place rather than by swapping the
      // vector.
      owner.fireWatchListClosed(listId);
      statusListeners.removeAllElements();
   }
   /**
   * Removes a <code>StatusListener</code> from the object so you will
   * not receive notifications of user status changes.
   * 
   * <p>This method is thread-safe.
   * 
   * @param statusListener The StatusListener to remove.
   * @see #addStatusListener
   */
   public synchronized void removeStatusListener(StatusListener statusListener) {
      Vector newVector = (Vector) statusListeners.clone();
      newVector.removeElement(statusListener);
      statusListeners = newVector;
   }

   /**
    * Every listener receives the same event instance. Only USERS_STATUS_CHANGED and
    * CLEAR_GROUP_CONTENT reach listeners; other ids are ignored.
    */
   protected void dispatchStatusEvent(StatusEvent statusEvent){
      Enumeration enumeration = statusListeners.elements();
      statusEvent.setSource(this);
      StatusListener sListener = null;
      while (enumeration.hasMoreElements()){
         sListener = (StatusListener)enumeration.nextElement();
         switch (statusEvent.getId()) {
            case StatusEvent.USERS_STATUS_CHANGED: sListener.userStatusChanged(statusEvent);
                                                   break;
            case StatusEvent.CLEAR_GROUP_CONTENT : sListener.groupCleared(statusEvent);
                                                   break;
         }
      }
   }

   /**
    * Every listener receives the same event instance with this list as source. Ids other than the
    * four below are ignored.
    */
   protected void dispatchAttributeEvent(AttributeEvent attributeEvent) {
      Enumeration enumeration = attributeListeners.elements();
      attributeEvent.setSource(this);
      AttributeListener attListener = null;
      while (enumeration.hasMoreElements()) {
         attListener = (AttributeListener) enumeration.nextElement();
         switch (attributeEvent.getId()) {
            case AttributeEvent.ATTRIB_CHANGED: attListener.attrChanged(attributeEvent);
                                                break;
            case AttributeEvent.ATTRIB_REMOVED: attListener.attrRemoved(attributeEvent);
                                                break;
            case AttributeEvent.QUERY_CONTENT_SUCCESS:
               attListener.attrContentQueried(attributeEvent);
               break;
            case AttributeEvent.QUERY_CONTENT_FAILED:
               attListener.queryAttrContentFailed(attributeEvent);
               break;
         }
      }
   }

   /**
    * Package-private; AwarenessComp.createWatchList builds lists and records them in its table
    * under listId.
    */
   WatchList(AwarenessComp anAwarenessComp, Integer listId) {
      this.owner = anAwarenessComp;
      this.listId = listId;
   }

   private Integer     listId;
   private Vector      statusListeners = new Vector();
   private Vector      attributeListeners = new Vector();
   private AwarenessComp owner; 
   
}
