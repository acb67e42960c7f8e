package com.pelrara.sametime.placessa;

import java.util.EventListener;

/**
 * Told when a place asks this server application for one of its activities.
 */
public interface ActivityServiceListener extends EventListener {

  /**
   * Implementers accept or decline the requested activity through the ActivityService.
   */
  public void activityRequested(ActivityServiceEvent event);
}
