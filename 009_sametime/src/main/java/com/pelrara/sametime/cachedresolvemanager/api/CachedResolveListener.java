package com.pelrara.sametime.cachedresolvemanager.api;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;

/**
 * Receives the answers and the state changes of the cached resolve manager.
 */
public interface CachedResolveListener {

  /**
   * event is the requester's event, or null when none was given.
   */
  public void nameResolved(String externalUserId, STId userId, STEvent event);

  public void errorEvent(CachedResolveErrorEvent event);

  public void resolverAvailable();

  /**
   * The manager sends this when removing a server session returns 0.
   */
  public void resolverNotAvailable();

  public void flushMemoryToFileCompleted();

  public void loadFileToMemoryCompleted();
}
