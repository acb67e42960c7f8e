package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STObject;

import java.util.Enumeration;
import java.util.Vector;

/*
 * WatchList: the main responsible class holds all the user you requested for 
 *            any status or attribute changes.
 * this class includes method to  
 *      add new status listener 
 *      add new attribute listener
 *      remove existing status  and attribute listener
 *      add, remove , query user attribute
 *      add and remove user 
 *      get the list of entities being watched
 *      get the watched entities by the current endpoint
 */
public class WatchList  
{
    private AwarenessComp m_wioComp;
    /**
     * Listener vectors are copy-on-write: every change builds a new vector under the lock, so
     * dispatch can walk the old one without locking while listeners add or remove themselves.
     */
    private Vector m_statuslisteners = new Vector();      //StatusListener
    private Vector m_attrListeners = new Vector();      //AttributeListener
    private Integer m_listId ;

    WatchList(AwarenessComp comp,Integer listId)
    {
        m_wioComp = comp;
        m_listId = listId;
    }

    public synchronized void addAttrListener(AttributeListener l)
    {
        if (null == l) {
            return;
        }
        Vector listeners = (Vector)m_attrListeners.clone();
        listeners.addElement(l);
        m_attrListeners = listeners;            
    }

    /**
     * Removing a listener that was never added leaves the list unchanged; a null argument is
     * cloned and ignored.
     */
    public synchronized void removeAttrListener(AttributeListener l)
    {
        Vector listeners = (Vector)m_attrListeners.clone();
        listeners.removeElement(l);
        m_attrListeners = listeners; 
    }

    /*
    * Adds a status listener to this watch list
    @param l status listener.
    */
    public synchronized void addStatusListener(StatusListener l)
    {
        if (null == l) {
            return;
        }
         // listener's list replaced in order to prevent  
         // from event to be dispatched on listener which  
         // was just removed by listener while event being  
         // handled by this listener  
         Vector listeners = (Vector)m_statuslisteners.clone();
         listeners.addElement(l);
         m_statuslisteners = listeners;   
   }

    /*
    * Removes a status listener from this watch list
    * @param l status listener
    */
    public synchronized void removeStatusListener(StatusListener l)
    {
        Vector listeners = (Vector)m_statuslisteners.clone();
       listeners.removeElement(l);
        m_statuslisteners = listeners;      
    }

    /*
    * add Array of objects to be monitored.
    @param the objects(users/group s to be monitored.   
    */
    public void addItems(STObject[] items)
    {
        m_wioComp.watchObjects(m_listId,items);
    }
    
  /*
   * add single object to the watch list.
  */
    public void addItem(STObject item)
    {
        STObject[] objs = new STObject[1];
        objs[0] = item;
        addItems(objs);
    }

    /*
    * remove single object from the watch list.
    */
    public void removeItem(STObject item)
    {
        STObject[] objs = new STObject [1];
        objs[0] = item;
        removeItems(objs);
    }
    
   /*
   * removes list of objects from the watch list.
   */

    public void removeItems(STObject[] items)
    {
        m_wioComp.stopWatch(m_listId,items);
    }

    public void reset()
    {
        m_wioComp.resetList(m_listId);
    }


    public synchronized void close()
    {
        // The list is destroyed on the component before listeners are dropped, so any event
        // dispatched meanwhile still reaches the old listeners.
        m_wioComp.destroyList(m_listId);
        Vector listeners = (Vector)m_statuslisteners.clone();
        listeners.removeAllElements();
        m_statuslisteners = listeners;      // end of a critical section to modify the listeners' list 

        listeners = (Vector)m_attrListeners.clone();
        listeners.removeAllElements();
        m_attrListeners = listeners;      // end of a critical section to modify the listeners' list 
    }

    public void queryAttributeContent(STObject entity, int key)
   {
          m_wioComp.getAttributeContent(m_listId,entity,key);
   }

    public Vector getWatchedUsers()
    {
        return m_wioComp.getWatchedUsers(m_listId);
    }

    public Vector getWatchedGroups()
    {
        return m_wioComp.getWatchedGroups(m_listId);
    }
   
    
    /**
    * Dispatches status events to all registered listeners.
    * @param event event.
    */
    protected void dispatchStatusEvent(StatusEvent e)
    {
        // The snapshot is taken once, so a listener removed during dispatch still gets this event
        // and one added during dispatch does not.
        Enumeration list = m_statuslisteners.elements();

        e.setSource(this);
        for (;list.hasMoreElements();) {
            StatusListener l = (StatusListener)list.nextElement();
            switch (e.getId()) {
            // Event ids other than those listed are ignored without any listener being called.
            case StatusEvent.USERS_STATUS_CHANGED:
                l.userStatusChanged(e);
                break;
            case StatusEvent.CLEAR_GROUP_CONTENT:
                l.groupCleared(e);
                break;
            }
        }

    }
    protected void dispatchAttrEvent(AttributeEvent e)
    {
        Enumeration list = m_attrListeners.elements();
        e.setSource(this);
        for (;list.hasMoreElements();) {
            AttributeListener l = (AttributeListener)list.nextElement();
            switch (e.getId()) {
            // Any other attribute event id is silently skipped.
            case 601:    // attribute changed
                l.attrChanged(e);
                break;
            case 602:    // attribute removed
                l.attrRemoved(e);
                break;          
            case 608:    // attribute content query failed
                l.queryAttrContentFailed(e);
                break;
            case 609:    // attribute content queried
                l.attrContentQueried(e);
                break;
            }
        }
    }


}
