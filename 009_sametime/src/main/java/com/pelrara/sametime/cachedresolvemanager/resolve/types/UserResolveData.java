package com.pelrara.sametime.cachedresolvemanager.resolve.types;

import com.pelrara.sametime.core.comparch.STEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A resolve request sent for one external user name, with the time it was sent and the events of
 * every requester waiting for its answer.
 */
public class UserResolveData {

  private String _externalUserId;

  /**
   * Taken when the object is constructed, in milliseconds since the epoch.
   */
  private long _resolveRequestTime = System.currentTimeMillis();

  private List<STEvent> _eventList = new ArrayList<STEvent>();

  public UserResolveData(String externalUserId) {
    _externalUserId = externalUserId;
  }

  /**
   * A request made without an event adds nothing; an empty list means one answer with no event.
   */
  public void addToEventList(STEvent event) {
    // A null event is dropped here, so the list never holds null.
    if (event != null) {
      _eventList.add(event);
    }
  }

  public List<STEvent> getEventList() {
    // Returns the live list, not a copy, so events added later show in it.
    return _eventList;
  }

  public long getResolveRequestTime() {
    return _resolveRequestTime;
  }
}
