package com.pelrara.sametime.placessa;

import java.util.EventListener;

/**
 * Receives the answers of the places administration requests.
 */
public interface PlacesAdminListener extends EventListener {

  /**
   * PlacesAdminComp calls these in the order the listeners were added.
   */
  public void placeCreated(PlacesAdminEvent event);

  public void createPersistentPlaceFailed(PlacesAdminEvent event);

  public void placeDestroyed(PlacesAdminEvent event);

  public void activityAdded(PlacesAdminEvent event);

  public void addActivityFailed(PlacesAdminEvent event);

  public void activityRemoved(PlacesAdminEvent event);
}
