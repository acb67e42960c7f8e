package com.pelrara.sametime.cachedresolvemanager;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * A request to resolve an external user name, with the requester's event (may be null) that the
 * answer is handed back with.
 */
public class CachedResolveEvent {

  private String _externalUserId;

  /**
   * May be null; it is handed back unchanged with the answer so the requester can match it.
   */
  private STEvent _origEvent;

  public CachedResolveEvent(String externalUserId, STEvent origEvent) {
    _externalUserId = externalUserId;
    _origEvent = origEvent;
  }

  public String getExternalUserId() {
    return _externalUserId;
  }

  public STEvent getOrigEvent() {
    return _origEvent;
  }
}
