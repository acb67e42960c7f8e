package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Sametime component implementing the Storage Client API. To use this
 * component, attach to it from the Component Architecture for your
 * application.
 * 
 * @see com.pelrara.sametime.core.comparch.STSession
 */
public class StorageComp extends STComp implements StorageService
{
  /**
   * Internal timer for scheduling future events.
   */
  private StorageTimer timer;

  /**
   * Timeout in milliseconds for requests waiting for a response.
   */
  private int timeoutMillis = 1 * 60 * 1000;

  /**
   * Registered StorageServiceListeners.
   */
  private Vector listeners = new Vector();

  /**
   * The implementation of the storage logic.
   */
  private StorageImpl impl = null;

  /**
   * Notifies the listeners of incoming StorageEvents and passes other
   * events to the super class.
   * 
   * @param event STEvent to be processed
   */
  protected void processSTEvent(
      STEvent event)
  {
    // Every StorageEvent reaching this component goes to notifyListeners. Ids other than 101-105,
    // such as the request ids 1-3, match no case there and reach no listener.
    if (event instanceof StorageEvent) {
      notifyListeners((StorageEvent) event);
    } else {
      super.processSTEvent(event);
    }
  }
  
  /**
   * Retrieves the value of an attribute.
   * 
   * @param key Which attribute key to retrieve
   * @return The request id, used to match future events
   */
  public Integer queryAttr (
      int key)
  {
    // The key is wrapped as an Integer because StorageRequest.writeTo looks at the first element's
    // type to decide between integer keys and attributes.
    Vector v = new Vector(1);
    v.addElement(new Integer(key));
    return (queryAttrList(v));
  }

  /**
   *  Starts and maintains a Timer that schedules events.
   *
   */
  protected void start ()
  {
    // This is the only place the timer is created, so stop depends on start having run.
    timer = new StorageTimer(timeoutMillis, this);
    timer.start();
  }

  /**
   * Enables/disables the component from operating in buffered mode. In buffered
   * mode the Storage Component queues store/query requests while the storage
   * service is unavailable instead of failing them immediately.
   *
   * @param enabled A boolean enabling/disabling buffering.
   */
  public void enableBuffering(
      boolean enabled)
  {
    // impl is built in the constructor, so this can be called at any time. The flag is read when a
    // request is queued and when the channel goes away; requests that have already failed are not
    // affected.
    impl.buffering = enabled;
  }

  /**
   * Expires requests that were sent to the server after the response
   * was supposed to be received.
   */
  void expireRequests ()
  {
    // event id 3 asks the implementation to expire stale requests
    StorageEvent event = new StorageEvent(this, 3);
    // StorageImpl fails sent requests whose timestamp plus this timeout is at or before now. With
    // the default 60000 ms, a request sent at t fails on the first expiry event at or after
    // t+60000.
    event.timeout = timeoutMillis;
    postEvent(event);
  }

  /**
   * Stores a list of attributes.  This operation can be long running, so a
   * Integer identifier is returned which will tie this query to any future
   * events.
   *
   * @param attrs The attribute list to be stored
   * @return The request id, used to match future events
   */
  public Integer storeAttrList (
      Vector attrs)
  {
    // The id is returned immediately; the request itself is queued later, when StorageImpl
    // processes the posted event.
    Integer uid = STCompPart.getUniqueId();
    // event id 1 is a store request
    postEvent(new StorageEvent(this, attrs, 1, uid));
    return(uid);
  }

  /**
   * Register a StorageServiceListener with the StorageComp
   *
   * @param listener Listeners at this level are notified of all StorageEvents.
   */
  public synchronized void addStorageServiceListener (
      StorageServiceListener listener)
  {
    // Copy-on-write: notifyListeners enumerates the old Vector without locking. Swapping in a
    // modified copy keeps a notification in progress on an unchanged list, and a listener added
    // during dispatch is first notified on the next event.
    Object lc = listeners.clone();
    ((Vector)lc).addElement(listener);
    listeners = (Vector) lc;
  }

  /**
   * Notifies all listeners that a StorageEvent has occured
   *
   * @param ev The StorageEvent that occurred
   */
  private void notifyListeners (
      StorageEvent ev)
  {
    // The field is read once, so this enumeration stays on that snapshot even if listeners are
    // added or removed meanwhile.
    for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
    {
      StorageServiceListener l = (StorageServiceListener)e.nextElement();
      switch (ev.getId())
      {
        case StorageEvent.STORAGE_STORED:
          l.attrStored(ev);
          break;
        case StorageEvent.STORAGE_QUERIED:
          l.attrQueried(ev);
          break;
        case StorageEvent.STORAGE_SERVICE_UNAVAILABLE:
          l.serviceUnavailable(ev);
          break;
        case StorageEvent.STORAGE_SERVICE_AVAILABLE:
          l.serviceAvailable(ev);
          break;
        case StorageEvent.STORAGE_ATTRIB_UPDATED:
          l.attrUpdated(ev);
          break;
      }
    }
  }


  /**
   * Creates the local Storage logic, and
   * registers with the Component Architecture
   *
   * @param session Interface to the Component Architecture
   * @exception DuplicateObjectException Unable to register this Component
   */
  public StorageComp (
     STSession session)
    throws DuplicateObjectException
  {
    // The name must match StorageImpl's, since both are built from StorageService.COMP_NAME.
    super(StorageService.COMP_NAME, session);

    impl = new StorageImpl(session);

    // Registration comes last, so the component is only published once impl exists.
    session.registerComponent(this.getName(), this);
  }


  /**
   * Retrieves a list of attributes.  This operation can be long running, so a
   * Integer identifier is returned which will tie this query to any future
   * events.
   *
   * @param attrs List of Integer keys to be queried
   * @return The request id, used to match future events
   */
  public Integer queryAttrList (
      Vector attrs)
  {
    // attrs should hold Integer keys. The same Vector is used later to work out which keys a
    // partial query did not return.
    Integer uid = STCompPart.getUniqueId();
    // event id 2 is a query request
    postEvent(new StorageEvent(this, attrs, 2, uid));
    return(uid);
  }

  /**
   *  Stops the Timer.
   *
   */
  protected void stop ()
  {
    timer.stop();
  }
  /**
   * Unregister a StorageServiceListener with the StorageComp
   *
   * @param listener Listeners at this level are NOT notified of all StorageEvents.
   */
  public synchronized void removeStorageServiceListener (
      StorageServiceListener listener)
  {
    // Same copy-on-write as add; removing a listener that is absent leaves an equal copy.
    Object lc = listeners.clone();
    ((Vector)lc).removeElement(listener);
    listeners = (Vector) lc;
  }

  /**
   * Overload of storeAttrList for a single attribute.
   *
   * @param attr The attribute to store.
   * @return The request id, used to match future events
   *
   * @see #storeAttrList
   */
  public Integer storeAttr (
      STAttribute attr)
  {
    Vector v = new Vector(1);
    v.addElement(attr);
    return (storeAttrList(v));
  }
}
