package com.pelrara.sametime.storagesa;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STUser;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
    SAppStorageComp class

    <P>Provides to <B>another signed application</B> the service to set or get attributes
    associated with another user. <BR>

    Clients must get this component as follows:
    <PRE>
    SAppStorageService svc = (SAppStorageService)
    m_session.getCompApi("com.pelrara.sametime.storagesa.SAppStorageComp");
    </PRE>

    <P> Use this object API to:
    <UL>
        <LI> Get and set attributes associated with <B>another user</B></LI>
        <LI> Add or remove listeners
    </UL>
    <P> Note that changes made to this data should be done with discretion; since the changes happen on another user's computer,
    you should only change information in that user's data that you've been given implicit permission to change.

    <p>
    This component is part of the <i> Sametime java API</i> product for approved
    applications accessing standardized services of the Sametime environment.
    These applications may reside on the Sametime client or on the Sametime
    server.  The client or server package must be installed corresponding to
    the application environment.


 */

public class SAppStorageComp extends STComp
                             implements SAppStorageService {


    //=====================================================
    //=====================================================
    // PUBLIC CLASS METHODS
    //=====================================================
    //=====================================================

    /**
     *Constructor
     *@param session   a host session representing an attached or a detached community session
     *@exception DuplicateObjectException if this component has previously
     *                    been registered
     *
     */
    public SAppStorageComp(STSession session)  throws DuplicateObjectException {
        // The same name passed to the base class is used below as the registration key.
        super("com.pelrara.sametime.storagesa.SAppStorageComp", session);

        // m_impl is set before the comp is registered, so it already exists once other comps can
        // reach this one.
        m_impl = new StorageImpl(session);
        session.registerComponent(getName(), this);
    } // constructor


    //=====================================================
    //=====================================================
    // PROTECTED CLASS METHODS
    //=====================================================
    //=====================================================


    protected void start() {}
    protected void stop() {}

    //==========================================================================
    /**for querying an attribute*/

    public Integer queryAttr(STUser stUser, int key) {

        if (m_logger.isLoggable(Level.FINE)) {
            m_logger.fine("SAppStorageComp.queryAttr :: userId ==> " + stUser.getId() + ", key ==> " + key);
        }

        Vector attrKeys = new Vector(1);
        // A single key is wrapped in a one-element list, so single and list queries share one path
        // and one request id.
        attrKeys.addElement(new Integer(key));
        return queryAttrList(stUser, attrKeys);
    } // queryAttr


    //==========================================================================
    /** for querying a list of attribute.
        @param stUser user object for whom this list is requested
        @param attrKeys list of keys as Integer objects.
        @return the request id */

    public Integer queryAttrList(STUser stUser, Vector attrKeys) {

        // The id is returned at once. Callers match later StorageEvents against it through
        // getRequestId.
        Integer requestId = getUniqueId();
        // dispatchEvent has no case for STORAGE_GET or STORAGE_SET, so this comp's listeners are
        // not called for the request event itself.
        sendEvent( new StorageEvent(this, attrKeys, StorageEvent.STORAGE_GET, requestId, stUser));
        return requestId;
    } // queryAttrList


   //=========================================================================
   //=========================================================================
    /** for storing an attribute
       @param stUser user object for whom this data is stored
       @param attr   attribute object to store .
       @return the request id */

    public Integer storeAttr(STUser stUser, STAttribute attr) {

        Vector list = new Vector(1);
        list.addElement(attr);
        return storeAttrList(stUser, list);
    } // storeAttr


    //=========================================================================
    //=========================================================================
    /** for storing a list of attribute
        @param stUser user object for whom this the list is stored
        @param attrList list of STAttribute objects.
        @return the request id */

    public Integer storeAttrList(STUser stUser, Vector attrList) {

        // Same as queryAttrList but posted as STORAGE_SET, with the list holding STAttribute
        // objects rather than keys.
        Integer requestId = getUniqueId();
        sendEvent( new StorageEvent(this, attrList, StorageEvent.STORAGE_SET, requestId, stUser));
        return requestId;
    } // storeAttrList





     //=========================================================================
     //=========================================================================
    /**
       Add a service listener

       @param listener listener adds to this component
    */
    public synchronized void addStorageServiceListener(StorageServiceListener listener) {

            // Copy-on-write: dispatchEvent enumerates the current Vector without locking, so an
            // add during dispatch does not disturb an enumeration in progress. A listener added
            // twice is called twice.
            Vector v = (Vector) m_storageListeners.clone();
            v.addElement(listener);
            m_storageListeners = v;
    } // addStorageServiceListener


    //=========================================================================
    //=========================================================================
    /**
    * Removes the specified listener.
    *
    * @param listener the listener to be removed.
    */
   public synchronized void removeStorageServiceListener(StorageServiceListener listener) {

       Vector v = (Vector) m_storageListeners.clone();
       // removeElement drops only the first occurrence, so a listener added twice stays registered
       // once.
       v.removeElement(listener);
       m_storageListeners = v;

   } // removeStorageServiceListener

   //==========================================================================
   //============================================================================
   //============================================================================
    /**
    * Enables or disables buffering in the underlying storage implementation.
    * @param state   use true for enabling buffering.
    */
   public void enableBuffering(boolean state) {
       m_impl.enableBuffering(state);
   } // enableBuffering

   //==========================================================================
   //============================================================================
   //============================================================================
    /**
     * Disables the implicit location of other comps by this comp.
     */
   public void disableDefaultLocate() {
       m_impl.disableDefaultLocate();
   } // disableDefaultLocate



    //=====================================================
    //=====================================================
    // PRIVATE CLASS METHODS
    //=====================================================
    //=====================================================

    protected void processSTEvent (STEvent event) {

        // Events other than StorageEvent are handled by the base class.
        if (event instanceof StorageEvent) {
            dispatchEvent((StorageEvent) event);

        } else {
            super.processSTEvent(event);
        }
    } // processSTEvent


     //=========================================================================
     //=========================================================================

    private void dispatchEvent(StorageEvent event) {
        int id = event.getId();
        StorageServiceListener ll;

        // Ids outside the five result codes reach no listener method.
        for (Enumeration e = m_storageListeners.elements(); e.hasMoreElements(); ) {
            ll = (StorageServiceListener) e.nextElement();
            switch (id) {
            case StorageEvent.STORAGE_STORED:
                ll.attrStored(event);
                break;
            case StorageEvent.STORAGE_QUERIED:
                ll.attrQueried(event);
                break;
            case StorageEvent.STORAGE_FAILED:
                ll.requestFailed(event);
                break;
            case StorageEvent.STORAGE_SERVICE_UNAVAILABLE:
                ll.serviceUnavailable(event);
                break;
            case StorageEvent.STORAGE_SERVICE_AVAILABLE:
                ll.serviceAvailable(event);
                break;
            } // switch
        } // for
    } // dispatchEvent

    //=====================================================
    //=====================================================
    // PRIVATE INSTANCES VARIABLES AND CLASSES
    //=====================================================
    //=====================================================

    private StorageImpl m_impl = null;
    /**
     * Replaced whole and never changed in place; writes happen under the add/remove lock.
     */
    private Vector m_storageListeners = new Vector();
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.storagesa");

} // SAppStorageComp
