package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.comparch.STEvent;

import java.util.Vector;

/**
 * STEvent object that indicates some event has transpired.
 *
 * StorageEvents have the following methods:
 * <ul>
 * <li>getSource - Returns the object that fired the Event
 * <li>getId - Returns the Storage event id
 * <li>getAttrList - Returns a list of STAttributes for queries, keys for stores
 * <li>getFailedAttrKeys - Returns the keys that could not be queried
 * <li>getRequestId - Returns a unique identifier that associates or links this event
 * to originating call
 * </ul>
 */
public final class StorageEvent extends STEvent
{
  /**
   * The keys or attributes of a store or query request
   */
  Vector  attrs;

  /**
   * The attribute list retrived after the Query
   */
  Vector  attrList;
  /**
   * The user defined request id that links back to the original request
   */
  Integer requestId;
  /**
   * The time (in ms) that the request will wait for a response
   */
  int     timeout; // in milli seconds

  /**
   * The result of the query
   */
  int requestResult;

  /**
   * The failed AttrKeys of the storeAttrList operation
   */
  Vector failedAttrKeys;

  /**
   * The array of updated keys
   */
  int [] updatedKeys;

  /**
   * Construct an event with the specified id.
   *
   * @param source The originator of the event
   * @param id  The event id
   */

  StorageEvent(Object source, int id) {
    // Events built this way answer no request, so getRequestId returns -1 rather than null for
    // them.
    super(source, id);
    requestId = new Integer(-1);
  }

  /**
   * Construct an event with the specified Storage request specifics.
   *
   * @param source The originator of the event, normally a Storage Service Provider
   * @param keyList  The original requested key list
   * @param id  The event id
   * @param requestId The storage reqeust id
   *
   */
  StorageEvent(Object source, Vector keyList, int id, Integer requestId) {
    // StorageImpl reads attrs only for ids 1 (store) and 2 (query). Any other id just logs, and
    // the event is still built.
    super(source,id);
    this.requestId = requestId;
    attrs = keyList;
    // only query (2) and store (1) requests carry a key list
    if (!((id == 2) || (id == 1)))
       System.err.println("Wrong event id !! " + this);
  }

  /**
   * Construct an event with the specified request specifics.
   *
   * @param source The originator of the event, normally a Storage Service Provider
   * @param id  The event id
   * @param requestId The storage reqeust id
   * @param requestResult the result of the request
   * @param attributes The result attributes
   *
   */
  StorageEvent(Object source, int id, Integer requestId, int requestResult, Vector attributes){
    // Used for store results, so failedAttrKeys stays null.
    super(source, id);
    this.requestId = requestId;
    this.requestResult = requestResult;
    this.attrList = attributes;
  }

  /**
   * Construct an event with the specified request specifics.
   *
   * @param source The originator of the event, normally a Storage Service Provider
   * @param id  The event id
   * @param requestId The storage reqeust id
   * @param requestResult the result of the request
   * @param attributes The result attributes
   * @param failedAttrKeys the failed AttrKeys if the operation failed
   *
   */
  StorageEvent(Object source, int id, Integer requestId, int requestResult, Vector attributes, Vector failedAttrKeys){
    // Used for query results. attributes is null when the query failed outright, and
    // failedAttrKeys is null when the result is 0.
    super(source, id);
    this.requestId = requestId;
    this.requestResult = requestResult;
    this.attrList = attributes;
    this.failedAttrKeys = failedAttrKeys;
  }

  /**
   * Return the request id to link this response back to
   *
   * @return requestId - The user key which linked back to the original request
   */
  public Integer getRequestId(){
    // Response events carry the id that storeAttrList or queryAttrList returned; events that
    // answer no request return -1.
    return requestId;
  }

  /**
   * Return a list of STAttributes that were requested
   * for a query
   *
   * @return AttrList - The attributes that were requested
   */
  public Vector getAttrList(){
    // For STORAGE_STORED this is the attribute list that was sent, not values read back.
    return attrList;
  }

  /**
   * Return the specific Storage event result id
   *
   * @return result - The storage result
   */
  public int getRequestResult(){
    // 0 means success and 17 means a partial query. Integer.MIN_VALUE is set when a request
    // expires or its channel goes away; -2147483635 is the service-unavailable code.
    return requestResult;
  }

   /**
   * Returns failed AttrKeys if the operation
   * has failed partially.
   *
   * @return failedKeys - The ATTR_KEYS that have failed
   */
  public Vector getFailedAttrKeys(){
    // Null when a query result is 0; for 17 it holds only the keys with no returned attribute.
    return failedAttrKeys;
  }

  /**
   * Returns the updated keys array.
   *
   * @return updatedKeys - The updated keys
   */
  public int [] getUpdatedKeys(){
    // Only STORAGE_ATTRIB_UPDATED events set this; it is null otherwise.
    return updatedKeys;
  }

  /** A storage attribute has been stored */
  public static final int STORAGE_STORED        = 101;
  /** A storage attribute has been queried */
  public static final int STORAGE_QUERIED       = 102;
  /** Storage service is unavailble */
  public static final int STORAGE_SERVICE_UNAVAILABLE = 103;
  /** Storage service is available */
  public static final int STORAGE_SERVICE_AVAILABLE   = 104;
  /** Storage attributes are updated */
  public static final int STORAGE_ATTRIB_UPDATED = 105;

}
