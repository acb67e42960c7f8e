package com.pelrara.sametime.storagesa;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 StorageEvent class

    <P> An event indicating updates in user's remote storage.

    <p>This event is part of the <i> Sametime Java API</i> product for approved
   applications accessing standardized services of the Sametime environment. These applications may reside on the Sametime client
   or on the Sametime server. The client or server package must be installed corresponding to the application environment.

 */



public final class StorageEvent extends STEvent {

   /**
    * 1 and 2 mark outgoing requests and are package-private. 101 to 105 are the results listeners
    * see.
    */
   static final int STORAGE_SET  = 1;
   static final int STORAGE_GET  = 2;

    //=====================================================
    //=====================================================
    // PUBLIC CLASS DEFINITIONS
    //=====================================================
    //=====================================================


    /**
        This events is posted in response to an attribute storage.
    <P><DL>
    <DT><I>Publish methods of the class</I>
    </DL>
       @see StorageServiceListener#attrStored
    */

    public static final int STORAGE_STORED = 101;

    /**
        This events is posted in response to an attribute query.
    <P><DL>
    <DT><I>Publish methods of the class</I>
    </DL>
       @see StorageServiceListener#attrQueried
    */

    public static final int STORAGE_QUERIED = 102;


    /**
        This events is posted in response to an attribute storage or
        query error.
    <P><DL>
    <DT><I>Publish methods of the class</I>
    </DL>
       @see StorageServiceListener#requestFailed
    */

    public static final int STORAGE_FAILED = 103;


    /**
        This events is posted to indicate that storage service has gone
        down.
    <P><DL>
    <DT><I>Publish methods of the class</I>
    </DL>
       @see StorageServiceListener#serviceUnavailable
    */

    public static final int STORAGE_SERVICE_UNAVAILABLE = 104;



    /**
        This events is posted to indicate that storage service is back up again.
    <P><DL>
    <DT><I>Publish methods of the class</I>
    </DL>
       @see StorageServiceListener#serviceAvailable
    */

    public static final int STORAGE_SERVICE_AVAILABLE = 105;





  /**
   * Gets the request status
   * <P><DL>
   * <DT><I>Publish methods of the class</I>
   * </DL>
   *
   *    @return request status.
   */

   public int getRequestResult() {
       // This is 0 for events built without a result code, including request events.
       return m_rc;
   } // getRequestResult

   //===================================
   //===================================
  /** Gets the list of attribute being stored or queried.
   * @return the list of attribute.
   * <P><DL>
   * <DT><I>Publish methods of the class</I>
   * </DL>
   *
   *
   */

   public Vector getAttrList() {
       // This is null for request events, because the request constructor stores its list in
       // m_requestList instead.
       return m_AttrList;
   } // getAttrList



    //=============================================================
    //=============================================================
   /** Gets the list of attributes that failed to be retrieved.
   * <P><DL>
   * <DT><I>Publish methods of the class</I>
   * </DL>
   *
   * @return list of attribute keys that failed to be retrieved.
   */

   public Vector getFailedAttrKeys() {
       // This is null unless the event was built by the constructor that takes a failed list.
       return m_failedList;
   } // getFailedAttrKeys


    //=============================================================
    //=============================================================
   /** Gets the requestId as returned by the original request
   * <P><DL>
   * <DT><I>Publish methods of the class</I>
   * </DL>
   *
   *    @return requestId
   */

   public Integer getRequestId() {
       return m_requestId ;
   } // getRequestId

  /**
     * Gets the user this event refers to.
     * <P><DL>
     * <DT><I>Publish methods of the class</I>
     * </DL>
     *
     *    @return the STUser object
     */



     public STUser getSTUser() {
        return m_stUser;
    } // getSTUser






    //======================================
    //======================================
    // PRIVATE CLASS METHODS
    //======================================
    //======================================

   StorageEvent(Object source, int id) {
       super(source, id);
       // Events that only carry an id get request id -1. The (source, id, rc) constructor leaves
       // the id null instead.
       m_requestId  = new Integer(-1);
   } // constructor

    //======================================
    //======================================
   StorageEvent(Object source, int id, int rc) {
       super(source, id);
       m_rc = rc;

   } // constructor

    //======================================
    //======================================
   StorageEvent( Object source,
                        Vector requestList,
                        int type,
                        Integer requestId,
                        STUser stUser) {

       super(source, type);
       m_requestId = requestId;
       m_requestList = requestList;
       m_stUser = stUser;

       // A wrong type is only logged; the event is still built with that id.
       if ((type != StorageEvent.STORAGE_GET) && (type != StorageEvent.STORAGE_SET)) {

            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.warning("Wrong event id !! " + this);
            }
        } // if

   } // EVENT CONSTRUCTOR (request)


    //======================================
    //======================================

   StorageEvent(Object source, int id,
                       Integer requestId,
                       int requestResult,
                       Vector attrList,
                       Vector failedList,
                       STUser stUser) {
       super (source, id);
       m_requestId = requestId;
       m_rc = requestResult;
       m_AttrList = attrList;
       m_failedList = failedList;
       m_stUser = stUser;

   } // constructor


    //======================================
    //======================================

   StorageEvent(Object source, int id,
                        Integer requestId,
                        int requestResult,
                        Vector requestList,
                        STUser stUser) {
       super (source, id);
       m_requestId = requestId;
       m_rc = requestResult;
       // This constructor puts the list where getAttrList returns it and leaves the failed list
       // null.
       m_AttrList = requestList;
       m_stUser = stUser;
    } // constructor


    //=====================================================
    //=====================================================
    // PRIVATE INSTANCES VARIABLES AND CLASSES
    //=====================================================
    //=====================================================

    Integer m_requestId;
    /**
     * Set only by the request constructor; getAttrList does not return it.
     */
    Vector m_requestList;
    Vector m_AttrList;
    Vector m_failedList;
    int m_rc;
    STUser m_stUser;

    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.storagesa");

} // class StorageEvent
