package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STAttribute;

import java.util.Vector;

/**
 * This class is meant as an interface for developers who wish to use
 * the Sametime Storage Service. The API contains a list of methods
 * which may be used to store and query a list of attributes.
 */
public interface StorageService
    extends STCompApi
{
  /** Component name used to register with the component architecture. */
  public static String COMP_NAME = "Storage";

  /**
   * Component version used to register with the component architecture
   */
  public static String COMP_VERSION = "2.0.0";

  /**
   * Retrieves a value of an attibute.
   *
   * @param key Which attribute key to retrieve
   * @return The requestId, which is used to match future events
   */
  public Integer queryAttr (int key);

  /**
  * Enables/disables the component from operating in buffered mode.
  *
  * @param enabled A boolean enabling/disabling buffering.
  */
  public void enableBuffering(boolean enabled);

  /**
   * Stores a list of attributes.  This operation can be long running, so a
   * Integer identifier is returned which will tie this query to any
   * future events.
   *
   * @param attributes The attribute list to be stored.
   * @return The requestId, which is used to match future events.
   *
   * @see StorageServiceListener#attrStored
   */
  public Integer storeAttrList (Vector attributes);

  /**
   * Register a StorageServiceListener with the StorageService
   *
   * @param listener The Sametime client to notify for
   * events emanating from this service instance.
   */
  public void addStorageServiceListener(StorageServiceListener listener);

  /**
   * Retrieves a list of attributes.  This operation can be long running, so a
   * Integer identifier is returned which will tie this query to any future
   * events.
   *
   * @param attributes List of Integer keys to be queried
   * @return The requestId, which is used to match future events
   *
   * @see StorageServiceListener#attrQueried
   */
  public Integer queryAttrList (Vector attributes);

  /**
   * Unregister a StorageServiceListener with the StorageService
   *
   * @param listener The Sametime client to no longer notify.
   */
  public void removeStorageServiceListener(StorageServiceListener listener);

  /**
   * Overload of storeAttrList for a single attribute.
   *
   * @param attribute The attribute to store.
   * @return The requestId, which is used to match future events.
   *
   * @see StorageService#storeAttrList
   */
  public Integer storeAttr (STAttribute attribute);

}
