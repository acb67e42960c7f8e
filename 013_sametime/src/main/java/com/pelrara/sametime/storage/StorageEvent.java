package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

import java.util.Vector;

/**
 * Carries both internal requests (package-private ids 1 to 3) and notifications delivered to
 * listeners (ids 101 to 105).
 */
public final class StorageEvent extends STEvent{
	/** Request to set attributes */
	static final int STORAGE_SET =  0x01;
	/** Request to get attributes */
	static final int STORAGE_GET =  0x02;
	/**
	 * Reply ids are the request id plus 100, so set gives 101 and get gives 102. No reply is
	 * derived from this id, because 103 is the service-unavailable notification.
	 */
	static final int STORAGE_TIMEOUT = 0x03;

	/** Sent when a set request has completed or failed.
	 */
	public static final int STORAGE_STORED =   100 + STORAGE_SET;
	/** Sent when a query request has completed or failed.
	 */
	public static final int STORAGE_QUERIED =   100 + STORAGE_GET;
	/** Sent when the storage channel closes because the storage service
	 *  is unavailable.
	 */
	public static final int STORAGE_SERVICE_UNAVAILABLE = 103;
	/** Sent when the storage service becomes available.
	 */
	public static final int STORAGE_SERVICE_AVAILABLE = 104;

	/** Sent on the receipt of a one time message of type ST_OTM_STORAGE_CHANGED.
	 */
	public static final int STORAGE_ATTRIB_UPDATED = 105;

	Integer m_requestId;
	Vector m_requestList;
	Vector m_AttrList;
	Vector m_unchangedList;
	Vector m_failedList;
	/**
	 * From StorageImpl: 0 is success, 17 is a partial query result, and other values are failures,
	 * for example Integer.MIN_VALUE after channel loss or timeout.
	 */
	int m_rc;
	/**
	 * Milliseconds; used only by STORAGE_TIMEOUT events.
	 */
	int m_timeout;
    // keys of the attributes reported as updated
    int[] m_updatedAttribList;
	STUser m_stUser;

	/** Used for the timeout event and for notification events */
    StorageEvent(Object source, int id) {
      super(source, id);
      // -1 marks an event that answers no request.
      m_requestId = new Integer(-1);
    }


	// request related constructors
	// used for storeAttr and queryAttr requests
	StorageEvent(Object source, Vector requestList, int id, Integer requestId,
			STUser stUser) {
		super(source, id);
		m_requestId = requestId;
		m_requestList = requestList;
		m_stUser = stUser;
		// The check only prints. The event is still built and can still be sent.
		if( id != STORAGE_GET && id != STORAGE_SET )
			System.err.println("Wrong event id !! "+this); //$NON-NLS-1$

	}
	// response related constructors
	StorageEvent(Object source,int id,Integer requestId, int rc,
			Vector attrArray, Vector failedAttrKeys,STUser stUser) {
		super(source, id);
		m_requestId = requestId;
		m_rc = rc;
		m_AttrList = attrArray;
		m_failedList = failedAttrKeys;
		m_stUser = stUser;
	}

	// used for queryAttr response
	StorageEvent(Object source, int id, Integer requestId, int rc, Vector attrArray,Vector unchangedAttrKeys, Vector failedAttrKeys,STUser stUser) {
		super(source, id);
		m_requestId = requestId;
		m_rc = rc;
		m_AttrList = attrArray;
		m_unchangedList = unchangedAttrKeys;
		m_failedList = failedAttrKeys;
		m_stUser = stUser;
	}


	// used for storeAttr response
	StorageEvent(Object source, int id, Integer requestId, int rc, Vector attrArray, STUser stUser) {
		super(source, id);
		m_requestId = requestId;
		m_rc = rc;
		m_AttrList = attrArray;
		m_stUser = stUser;
	}




	public int getRequestResult(){
		return m_rc;
	}
	public Vector getAttrList(){
		return m_AttrList;
	}


	/**
	 * Returns the Vector of attribute keys that were unchanged on the server
	 * and so their data wasn't sent back to the client.
	 */
	public Vector getUnchangedList(){
		return m_unchangedList;
	}


	/**
	 * Null on a full success. Holds the original request elements, which are Integer keys or
	 * STAttribute objects.
	 */
	public Vector getFailedAttrKeys(){
		return m_failedList;
	}
	/**
	 * Null except on STORAGE_ATTRIB_UPDATED events.
	 */
	public int[] getUpdatedKeys() {
		return m_updatedAttribList;
	}
	public Integer getRequestId(){
		return m_requestId;
	}
	public STUser getSTUser(){
		return m_stUser;
	}

}
