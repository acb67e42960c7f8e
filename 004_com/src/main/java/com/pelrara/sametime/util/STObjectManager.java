package com.pelrara.sametime.util;

import com.pelrara.sametime.util.event.STObjectManagerEvent;
import com.pelrara.sametime.util.event.STObjectManagerListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple little class to keep a table of arbitrary objects that can be easily referenced with a string object id.
 * Listeners are notified when objects are added or removed.
 */
public class STObjectManager
{
    private Hashtable           Object_Table = null;
    private Vector              Listeners = null;

    protected synchronized Hashtable getObjectTable()
    {
        if (Object_Table == null) {
            Object_Table = new Hashtable();
        }
        return Object_Table;
    }

    protected synchronized Vector getListeners()
    {
        if (Listeners == null) {
            Listeners = new Vector();
        }

        return(Listeners);
    }

    /** Add unique object to the table
     * @param id the object id
     * @param object the object
     */
    public synchronized void addObject(String id, Object object) {
        Hashtable table = getObjectTable();
        // Locking the table as well as this object lets notifyAll wake threads in
        // getObjectBlocking, which wait on the table.
        synchronized(table) {
            table.put(id, object);
            table.notifyAll();
        }
        // event type 1: object added
        fireEvent(new STObjectManagerEvent(1, id, object, this));
    }

    /** Remove the object from the table
     * @param id     the object id
     */
    public synchronized void removeObject(String id) {
        Hashtable table = getObjectTable();
        Object object = null;
        // The removed event is fired even if the id was absent, with a null object.
        object = table.remove(id);
        // event type 2: object removed
        fireEvent(new STObjectManagerEvent(2, id, object, this));
    }

    /**
     * Removes all objects from the table
     */
    public synchronized void removeAllObjects() {
        // Unlike removeObject, no removal events are fired here.
        getObjectTable().clear();
    }

    /**
     * Closes the object manager
     */
    public void shutdown()
    {
        removeAllObjects();
        getListeners().removeAllElements();
    }

    /** Blocking method to get an object; waits until the object is in the table
     * @param id the object id to retrieve
     * @param millis interval between checks of the table, or 0 to wait for a notification only
     * @return the object
     * @throws InterruptedException
     */
    public Object getObjectBlocking(String id, int millis)
        throws InterruptedException {
        Hashtable table = getObjectTable();
        Object object = null;
        synchronized(table) {
            // Loops on wake-up because notifyAll fires for any added id, not just this one; a
            // positive millis only sets how often to recheck.
            while ((object = table.get(id)) == null) {
                if (millis > 0)
                    table.wait(millis);
                else
                    table.wait();
            }
        }
        return object;
    }

    /** Blocking method to get an object; waits until the object is in the table
     * @param id the object id to retrieve
     * @return the object
     * @throws InterruptedException
     */
    public Object getObjectBlocking(String id)
    throws InterruptedException
    {
        return getObjectBlocking(id, 0);
    }

    public Object getObject(String id) {
        return getObjectTable().get(id);
    }

    public String[] getObjectList() {
        Hashtable table = getObjectTable();
        String[] ret = null;
        synchronized (table) {
            // Returns null rather than an empty array when the table is empty.
            if (table.size() > 0) {
                ret = new String[table.size()];
                int i=0;
                Enumeration enu = table.keys();
                while (enu.hasMoreElements()) {
                    ret[i++] = (String)enu.nextElement();
                }
            }
        }
        return ret;
    }

    /**
     * Adds the listener to object manager.  As the listener is added,
     * add events are fired for all objects currently in the manager (for your conveinience)
     * @param listener the object manager listener
     */
    public synchronized void addObjectManagerListener(STObjectManagerListener listener)
    {
        getListeners().addElement(listener);

        String key;
        Enumeration enu = getObjectTable().keys();
        while (enu.hasMoreElements()) {
            key = (String)enu.nextElement();
            // Type 1 matches the added event, so new listeners see existing objects as if they had
            // just been added.
            STObjectManagerEvent e = new STObjectManagerEvent(1, key,
                                                              getObject(key), this);
            e.deliver(listener);
        }
    }

    /**
     * Removes the listener from the object manager
     * @param listener the listener
     */
    public void removeObjectManagerListener(STObjectManagerListener listener)
    {
        getListeners().removeElement(listener);
    }

    protected void fireEvent(STObjectManagerEvent e) {
        // A copy is iterated so listeners may add or remove listeners during delivery; one
        // listener's exception does not stop the others.
        Vector listeners = (Vector)getListeners().clone();

        // Deliver the event to each listener in order
        Enumeration enu = listeners.elements();

        while(enu.hasMoreElements())
        {
            try {
                e.deliver((STObjectManagerListener)enu.nextElement());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
